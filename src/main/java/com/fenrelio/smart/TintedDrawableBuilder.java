/*
 * Produces tinted drawables and bitmaps from resources. The builder path needs setDrawable and
 * setColor, then applyTint, then build, otherwise applyTint or build throws. The static helpers
 * work without a builder, rasterizing a drawable or tinting one with a color filter.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * <pre>
 * Usage:
 *     Drawable tintedDrawable  = TintedDrawableBuilder.create(context)
 *                               .setDrawable(R.drawable.image)
 *                               .setColor(R.color.color)
 *                               .applyTint()
 *                               .build();
 * <pre/>
 */
final class TintedDrawableBuilder {

    private Context context;
    private Drawable drawable;
    private Drawable tintedDrawable;
    private int color;

    public TintedDrawableBuilder(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static TintedDrawableBuilder create(@NonNull Context context) {
        return new TintedDrawableBuilder(context);
    }

    public TintedDrawableBuilder setDrawable(@DrawableRes int drawableResId) {
        this.drawable = ContextCompat.getDrawable(context, drawableResId);
        return this;
    }

    public TintedDrawableBuilder setColor(@ColorRes int colorResId) {
        this.color = ContextCompat.getColor(context, colorResId);
        return this;
    }

    public TintedDrawableBuilder applyTint() {
        if (drawable == null) {
            throw new NullPointerException("Invalid Drawable");
        }
        // A resolved color of 0 (fully transparent black) is treated as unset, since the field
        // starts at 0.
        if (color == 0) {
            throw new IllegalStateException("Invalid Color");
        }
        // mutate gives the drawable its own state, so the tint doesn't spread to other drawables
        // loaded from the same resource; SRC_IN keeps the image's alpha and fills it with the
        // color.
        tintedDrawable = drawable.mutate();
        tintedDrawable = DrawableCompat.wrap(tintedDrawable);
        DrawableCompat.setTint(tintedDrawable, color);
        DrawableCompat.setTintMode(tintedDrawable, PorterDuff.Mode.SRC_IN);

        return this;
    }

    public Drawable build() {
        if (tintedDrawable == null) {
            throw new NullPointerException("Invalid Drawable");
        }
        return tintedDrawable;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // An existing bitmap is returned as is, not copied.
        if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = null;

        // Drawables without an intrinsic size, such as plain colors reporting -1, are drawn into a
        // 1x1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This changes the passed drawable's bounds as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmap(Resources resources, int drawableRes) {

        return toBitmap(resources.getDrawable(drawableRes));

    }

    public static Drawable loadTintedDrawable(Resources resources,
                                            int drawableRes,
                                            int colorRes) {

        // Tints through a color filter rather than DrawableCompat; mutate keeps the filter off
        // other users of the same resource.
        final Drawable drawable = resources.getDrawable(drawableRes).mutate();

        int color = resources.getColor(colorRes);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        return drawable;

    }
    public static Drawable loadDrawable(Resources resources,
                                              int drawableRes) {
        // Returns the resource drawable without mutate, so changing it may affect other drawables
        // sharing its state.
        return resources.getDrawable(drawableRes);

    }
}
