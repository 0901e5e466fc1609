// Stand-in for the Mapbox Maps SDK class IconFactory: makes marker Icons.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Each Icon gets an id from one shared counter in a single instance. getInstance ignores its
 * context, whereas the SDK keeps the application context.
 */
public final class IconFactory {

    private static IconFactory instance;
    private int nextId;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon("com.mapbox.icons.icon_" + ++nextId, bitmap);
    }
}
