/*
 * Overlay view that draws a location accuracy circle and an optional heading wedge at a screen
 * point. setState supplies the point, a bearing and a scale; onDraw divides the accuracy by that
 * scale to get a pixel radius and tilts the drawing with a Camera before drawing. animateAccuracy
 * and animateOrientation run ObjectAnimators on the "accuracy" and "orientation" properties, which
 * reach setAccuracy and setOrientation by name, so renaming those setters stops the animations.
 * hideHeading keeps the wedge hidden until the next animateOrientation.
 */
package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

final class AccuracyView extends View {

    private PointF location;
    private float accuracy;
    private float orientation = 0;
    private double bearing;
    private float pixelScale;
    private int size = 300;
    private RectF arcBounds = new RectF();
    private int headingSweep = 30;
    private Paint accuracyPaint;
    private Paint headingPaint = new Paint();
    private Matrix matrix;
    private Camera camera;
    private boolean showHeading = false;
    /**
     * Set by hideHeading so that setOrientation, which the animator calls on every frame, does not
     * bring the wedge back; only animateOrientation clears it.
     */
    private boolean headingSuspended = false;

    public AccuracyView(Context context) {
        super(context);
        initView();
    }

    public AccuracyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AccuracyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AccuracyView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    void animateAccuracy(float newAccuracy) {
        PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat("accuracy", accuracy, newAccuracy);
        ObjectAnimator accuracyAnimator = ObjectAnimator.ofPropertyValuesHolder(this, propertyValuesHolder);
        accuracyAnimator.setDuration(1000L);
        accuracyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        accuracyAnimator.start();
    }

    private void initView() {
        size = getResources().getDimensionPixelSize(R.dimen.orientation_size);
        size += size / 3;

        final int color = ContextCompat.getColor(getContext(), R.color.accuracy_view);
        final int centerColor = Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));

        headingPaint.setColor(color);
        headingPaint.setAntiAlias(true);
        headingPaint.setStyle(Paint.Style.FILL);
        // The gradient is centered on the origin, where onDraw places the location, and fades from
        // the half-alpha color to transparent over size/3; for example, a size of 120 gives 40 px.
        headingPaint.setShader(new RadialGradient(0, 0, size / 3, centerColor, Color.TRANSPARENT, Shader.TileMode.CLAMP));

        accuracyPaint = new Paint();
        // The color is set before the alpha because setColor replaces the paint's alpha;
        // setRingColor restores the previous alpha, and setPaintAlpha then applies the configured
        // one.
        setRingColor(color);
        setPaintAlpha(getResources().getInteger(R.integer.accuracy_view_alpha));

        matrix = new Matrix();
        camera = new Camera();
        camera.setLocation(0, 0, -1000);

        if (isInEditMode()) {
            return;
        }

        setEnabled(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setRingColor(int color) {
        int alpha = accuracyPaint.getAlpha();
        accuracyPaint.setColor(color);
        accuracyPaint.setAlpha(alpha);
    }

    private void setPaintAlpha(int alpha) {
        accuracyPaint.setAlpha(alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (location == null) {
            return;
        }

        // Accuracy is converted to pixels by the scale from setState; for example, 10 with a scale
        // of 0.5 gives a 20 px radius. location stays null until setState runs, so the scale is
        // set before the first division.
        final float scaledAccuracy = accuracy / pixelScale;

        matrix.reset();
        camera.save();
        // Camera.rotate takes x, y and z angles, so bearing tilts the drawing about the horizontal
        // axis. The translation comes after the tilt and moves the tilted origin onto the
        // location.
        camera.rotate((float) bearing, 0, 0);
        camera.getMatrix(matrix);
        matrix.postTranslate(location.x, location.y);
        canvas.concat(matrix);
        camera.restore();

        if (showHeading) {
            // The square is shifted left by size/12; for example, size 120 spans x -70..50 and y
            // -60..60, which puts the wedge's apex slightly behind the location.
            final int left = -size / 2 - size / 12;
            final int top = -size / 2;
            arcBounds.set(left, top, left + size, top + size);

            canvas.save();
            // Subtracting 90 makes orientation 0 point up, since arc angle 0 lies along +x. A
            // start of -headingSweep/2 (integer -15) with a 30-degree sweep centers the wedge on
            // that direction.
            canvas.rotate(orientation - 90f);
            canvas.drawArc(arcBounds, -headingSweep / 2, headingSweep, true, headingPaint);
            canvas.restore();
        }

        canvas.drawCircle(0, 0, scaledAccuracy, accuracyPaint);
    }

    protected void setState(final PointF newLocation, final double newBearing, final float newPixelScale) {
        bearing = newBearing;
        location = newLocation;
        pixelScale = newPixelScale;
        postInvalidate();
    }

    public void setAccuracy(float newAccuracy) {
        accuracy = newAccuracy;
        postInvalidate();
    }

    public void setOrientation(float newOrientation) {
        orientation = newOrientation;
        if (!headingSuspended) {
            showHeading = true;
        }
        postInvalidate();
    }

    public void hideHeading() {
        showHeading = false;
        headingSuspended = true;
        postInvalidate();
    }

    public void animateOrientation(final float newOrientation) {
        headingSuspended = false;

        // With the wedge hidden there is nothing to animate, so the value jumps. Because the
        // suspension was just cleared, setOrientation shows the wedge again.
        if (!showHeading) {
            // No animation if hidden.
            setOrientation(newOrientation);
            return;
        }

        PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat("orientation", orientation, newOrientation);
        final ObjectAnimator arcAnimator = ObjectAnimator.ofPropertyValuesHolder(this, propertyValuesHolder);
        arcAnimator.setDuration(500L);
        arcAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        arcAnimator.start();
    }
}
