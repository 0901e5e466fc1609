/*
 * Draws the user's position marker as a pulsing ring under a pointer image, and turns compass
 * readings into map bearing while tracking is on. The constructors build both child images, start
 * the pulse, then apply XML attributes; application lifecycle callbacks pause and resume the pulse
 * with the activity hosting this view. The accuracy circle lives in the map view, so it is found
 * in onMapAttached and this view forwards visibility, accuracy and heading changes to it. Headings
 * flow from HeadingSensor through onHeadingChanged to HeadingReceiver, which sets a fixed bearing
 * on the map controller.
 */
package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;

/**
 * The user location view.
 */
@SuppressWarnings("WeakerAccess")
final class UserLocationView extends BaseMarkerView {

    private static final int PULSE_DURATION_MS = 2000;

    private ImageView pulseView;
    private ImageView pointerView;
    private AccuracyView accuracyView;
    private ObjectAnimator pulseAnimator;
    private MapController compass;
    private HeadingSensor headingSensor;
    /**
     * Receives each unwrapped heading; startHeadingUpdates also calls it once with the last stored
     * heading.
     */
    private HeadingListener headingListener = new HeadingReceiver();
    /**
     * Last heading passed on, in degrees, starting at 0; it can leave the 0–360 range because of
     * the unwrapping in onHeadingChanged.
     */
    private float heading;
    private boolean tracking = false;
    
    /**
     * Walks the ContextWrapper chain from the view's context until it reaches an Activity, and
     * returns null when the chain ends without one.
     */
    private Activity findActivity() {
        Context context = getContext();
        
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            
            context = ((ContextWrapper)context).getBaseContext();
        }
        
        return null;
    }
    
    private void startPulse() {
        // The null check makes repeated starts harmless, and nothing is animated in the layout
        // editor.
        if (pulseAnimator != null || isInEditMode()) {
            return;
        }
        
        // Each 2000 ms cycle grows the ring from scale 0 to 1 while fading it from opaque to
        // clear, then restarts from scale 0 until stopPulse ends it.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha",  1, 0);
        
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView, pvhX, pvhY, pvhA);
        pulseAnimator.setDuration(PULSE_DURATION_MS);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ObjectAnimator.RESTART);
        pulseAnimator.start();
    }
    
    private void stopPulse() {
        if (pulseAnimator == null) return;
        
        // The animator is dropped after ending so that startPulse builds a fresh one next time.
        pulseAnimator.end();
        pulseAnimator = null;
    }
    
    public UserLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Views are created before attributes are read because the setters applyAttributes calls
        // write to pulseView and pointerView.
        initViews(context);
        applyAttributes(context, attrs);
    }

    public UserLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        initViews(context);
        applyAttributes(context, attrs);
    }
    
    public UserLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        
        initViews(context);
        applyAttributes(context, attrs);
    }
    
    @SuppressWarnings("deprecation")
	private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserLocationView, 0, 0);
        
        try {
            ta.hasValue(R.styleable.UserLocationView_accuracyColor);
            
            if (ta.hasValue(R.styleable.UserLocationView_pulseColor)) {
                setPulseColor(ta.getColor(R.styleable.UserLocationView_pulseColor, Color.BLUE));
            }
            
            if (ta.hasValue(R.styleable.UserLocationView_pulseImage)) {
                setPulseImage(ta.getDrawable(R.styleable.UserLocationView_pulseImage));
            }
            
            if (ta.hasValue(R.styleable.UserLocationView_locationPointer)) {
                setLocationPointer(ta.getDrawable(R.styleable.UserLocationView_locationPointer));
            }
            
            // The pointer is resized only when both width and height are given; one of them alone
            // is ignored.
            if (ta.hasValue(R.styleable.UserLocationView_pointerWidth) && ta.hasValue(R.styleable.UserLocationView_pointerHeight)) {
                int width = ta.getDimensionPixelSize(R.styleable.UserLocationView_pointerWidth, getResources().getDimensionPixelSize(R.dimen.location_point));
                int height = ta.getDimensionPixelSize(R.styleable.UserLocationView_pointerHeight, getResources().getDimensionPixelSize(R.dimen.location_point));
                setPointerSize(width, height);
            }
        } finally {
            ta.recycle();
        }
    }
    
    private void initViews(Context context) {
        Context applicationContext = context.getApplicationContext();
        
        // Pulse pausing depends on these callbacks, so without an Application context the pulse
        // keeps running through activity pause and resume.
        if (applicationContext instanceof Application) {
            registerLifecycle((Application) applicationContext);
        }
        
        pulseView = new ImageView(context);
        pulseView.setLayoutParams(new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.pulse_size), context.getResources().getDimensionPixelSize(R.dimen.pulse_size)));
        pulseView.setImageResource(R.drawable.pulse);
        // The pulse is added before the pointer, so the pointer is drawn on top of it.
        addView(pulseView);
        
        startPulse();
        
        pointerView = new ImageView(context);
        pointerView.setLayoutParams(new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.location_point), context.getResources().getDimensionPixelSize(R.dimen.location_point)));
        pointerView.setImageResource(R.drawable.location_pointer);
        addView(pointerView);
        
        headingSensor = new HeadingSensor(context);
        headingSensor.setListener(degrees -> onHeadingChanged(degrees));
    }

    void setPointerSize(int width, int height) {
        if (pointerView == null) return;
        
        ViewGroup.LayoutParams lps = pointerView.getLayoutParams();
        lps.width = width;
        lps.height = height;
        pointerView.setLayoutParams(lps);
    }
    
    @Override
    void setMapController(MapController compass) {
        super.setMapController(compass);
        // Kept here as well because HeadingReceiver sets the bearing on this controller.
        this.compass = compass;
    }

    private void registerLifecycle(Application application) {
        if (application == null) return;
        
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /*empty*/ }
            
            @Override
            public void onActivityStarted(Activity activity) { /*empty*/ }
            
            @Override
            public void onActivityResumed(Activity activity) {
                // Callbacks fire for every activity in the app, so each first checks that the
                // activity is the one this view sits in.
                if (isCurrentActivity(activity)) {
                    resumePulse();
                }
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
                if (isCurrentActivity(activity)) {
                    pausePulse();
                }
            }
            
            @Override
            public void onActivityStopped(Activity activity) { /*empty*/ }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /*empty*/ }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
                // When the hosting activity is destroyed the callbacks unregister themselves, so
                // the application stops calling into this view.
                if (isCurrentActivity(activity)) {
                    Context applicationContext = getContext().getApplicationContext();
                    
                    if (applicationContext != null && applicationContext instanceof Application) {
                        Application app = (Application) applicationContext;
                        app.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }
    
    private boolean isCurrentActivity(Activity activity) {
        Activity thisActivity = findActivity();
        return thisActivity != null && thisActivity.equals(activity);
    }
    
    void pausePulse() {
        stopPulse();
    }
    
    void resumePulse() {
        startPulse();
    }
    
    @Override
    public void onMapAttached(MapView mapView) {
        super.onMapAttached(mapView);
        if (mapView != null) {
            // accuracyView stays null until this runs with a map, and updateAccuracyPosition,
            // setAccuracy and setAccuracyRadius use it without a check, so they need the map
            // attached first.
            accuracyView = mapView.findViewById(R.id.fenrelio_map_user_location_accuracy_view);
        }
    }
    
    @Override
    protected void updateAccuracyPosition(PointF screenPosition, CameraPosition cameraPosition, float accuracyRadius) {
        accuracyView.setState(screenPosition, cameraPosition.tilt, accuracyRadius);
    }
    
    void startHeadingUpdates() {
        // Starts the sensor only while tracking, and replays the stored heading at once so the
        // bearing is applied before the next reading arrives.
        if (tracking) {
            headingSensor.start();
            headingListener.onHeading(this.heading);
        }
    }
    
    void stopHeadingUpdates() {
        headingSensor.stop();
        
        if (accuracyView != null) {
            accuracyView.hideHeading();
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        // The accuracy view is not a child of this view, so visibility has to be copied to it.
        if (accuracyView != null) {
            accuracyView.setVisibility(visibility);
        }
    }
    
    void setLocationActive(boolean active) {
        // An active location resets accuracy to 0, stops the pulse and hides this marker; an
        // inactive one restarts the pulse and shows the marker unless it is GONE.
        if (active) {
            if (accuracyView != null) {
                accuracyView.setAccuracy(0.0f);
            }
            
            stopPulse();
            pointerView.setImageResource(R.drawable.location_pointer);
            this.setVisibility(View.INVISIBLE);
        } else {
            startPulse();
            pointerView.setImageResource(R.drawable.location_pointer);
            
            if (this.getVisibility() != View.GONE) {
                this.setVisibility(View.VISIBLE);
            }
        }
    }
    
    void setAccuracy(float accuracy) {
        accuracyView.setAccuracy(accuracy);
    }
    
    public void setPulseColor(int color) {
        pulseView.setColorFilter(color);
    }
    
    public void setPulseImage(Drawable drawable) {
        pulseView.setImageDrawable(drawable);
    }
    
    public void setLocationPointer(Drawable drawable) {
        pointerView.setImageDrawable(drawable);
    }
    
    void setAccuracyRadius(float accuracyRadius) {
        accuracyView.animateAccuracy(accuracyRadius);
    }
    
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
        
        if (!tracking) {
            stopHeadingUpdates();
        } else {
            startHeadingUpdates();
        }
    }
    
    private void onHeadingChanged(double heading) {
        if (!tracking) return;
        
        float newHeading = (float) heading;
        // E.g. heading 350 followed by a reading of 10 gives diff 340, so 370 is used; 10 followed
        // by 350 gives diff -340, so -10 is used. Successive values thus stay within 180 degrees
        // of each other.
        float diff = this.heading - newHeading;
        
        // Keep the heading continuous when it crosses the 0/360 boundary
        if (diff > 180.0f) {
            newHeading += 360.0f;
        } else if (diff < -180.0f) {
            newHeading -= 360.0f;
        }
        
        this.heading = newHeading;
        this.headingListener.onHeading(this.heading);
    }
    
    private class HeadingReceiver implements HeadingListener {
        @Override
        public void onHeading(float heading) {
            // The bearing is applied only once the mapView field is set, and the accuracy view's
            // orientation is then animated back to 0.
            if (mapView != null) {
                compass.setFixedBearing(heading);
                accuracyView.animateOrientation(0);
            }
        }
    }
    
    interface HeadingListener {
        void onHeading(float heading);
    }
}
