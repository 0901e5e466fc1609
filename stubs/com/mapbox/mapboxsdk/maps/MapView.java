// Stand-in for the Mapbox Maps SDK class MapView: a FrameLayout holding the compass and a MapboxMap; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.mapboxsdk.R;

/**
 * Draws no map. It adds an empty ImageView under the compass id and builds one MapboxMap. It
 * handles only taps and drags, with none of the SDK's zoom, rotate, tilt or fling gestures.
 */
public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapboxMap mapboxMap;
    private AndroidGesturesManager gesturesManager;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        initialize(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * The options are ignored, whereas the SDK applies them to the map's camera and UI settings.
     */
    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        ImageView compassView = new ImageView(context);
        compassView.setId(R.id.compassView);
        addView(compassView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        mapboxMap = new MapboxMap(this, compassView);
    }

    /** The map is handed over on the main looper, unless the view is destroyed by then. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The callback is always posted. The SDK calls it at once when its map is already ready.
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    /**
     * All the lifecycle calls are empty here, whereas in the SDK they drive rendering and save or
     * restore the map state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Pending map callbacks, style loads and camera animations are dropped. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** A tap goes to the map click listeners, a drag pans the camera and goes to the move listeners. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return super.onTouchEvent(event);
        }
        if (gesturesManager == null) {
            gesturesManager = new AndroidGesturesManager(getContext());
            gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    mapboxMap.onTap(new android.graphics.PointF(motionEvent.getX(), motionEvent.getY()));
                    return true;
                }
            });
            gesturesManager.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
                @Override
                public boolean onMoveBegin(MoveGestureDetector detector) {
                    return mapboxMap.onMoveBegin(detector);
                }

                @Override
                public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                    mapboxMap.onMove(detector, distanceX, distanceY);
                    return true;
                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                    mapboxMap.onMoveEnd(detector);
                }
            });
        }
        return gesturesManager.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
