/*
 * Rebuilds a geofencing event, meaning a transition code plus the fences it concerns, either from
 * an Intent's extras or from a single fence. fromIntent reads the transition, then turns each
 * parcelable in the geofence array into a Geofence by a parcel round trip.
 * FenceManager.onGeofencingEvent then switches on getTransition and walks getGeofences.
 */
package com.fenrelio.smart;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class GeofencingEvent {
    private List<Geofence> geofences;
    private int transition;

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent yields null rather than an empty event, so callers must check before
        // reading the transition.
        if (intent == null) {
            return null;
        }

        GeofencingEvent result = new GeofencingEvent();
        int errorCode = intent.getIntExtra("com.fenrelio.geofencingevent.errorCode", -1);
        // Defaults to 0 when the intent carries no transition extra.
        result.transition = intent.getIntExtra("com.fenrelio.geofencingevent.geofenceTransition", 0);
        SteerLocation enteredLocation = intent.getParcelableExtra("com.fenrelio.geofencingevent.coordinate");
        // Starts empty, so an intent without the geofence array still yields a usable, empty list.
        result.geofences = new ArrayList<>();
        if (intent.getExtras() != null && intent.getExtras().containsKey("com.fenrelio.geofencingevent.geofences")) {
            Parcelable[] parcelables = intent.getExtras().getParcelableArray("com.fenrelio.geofencingevent.geofences");
            for (Parcelable parcelable : parcelables) {
                // Each entry is written to a Parcel and read back through RequestInfo.CREATOR.
                // That way it becomes a Geofence whatever its runtime class. The rewind to
                // position 0 is required before reading.
                Parcel parcel = Parcel.obtain();
                parcelable.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Geofence geofence = RequestInfo.CREATOR.createFromParcel(parcel);
                // The geofence has already been read out, so the parcel can go back to the pool
                // here.
                parcel.recycle();
                result.geofences.add(geofence);
            }
        }
        return result;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    @Override
    public String toString() {
        return ToStringHelper.describe(this, "transition=" + transition, TextUtils.join(", ", geofences));
    }

    public int getTransition() {
        return transition;
    }

    /**
     * Builds an event holding only the given fence and transition, with no Intent involved.
     */
    public static GeofencingEvent create(Geofence fence, int transition, String payload) {
        GeofencingEvent event = new GeofencingEvent();
        event.transition = transition;
        event.geofences = new ArrayList<>();
        event.geofences.add(fence);
        return event;
    }
}
