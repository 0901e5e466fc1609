// Stand-in for the Mapbox Maps SDK class MapboxMapOptions: the options a MapView is created with (none are read here).
package com.mapbox.mapboxsdk.maps;

import android.os.Parcel;
import android.os.Parcelable;

public class MapboxMapOptions implements Parcelable {

    public static final Parcelable.Creator<MapboxMapOptions> CREATOR = new Parcelable.Creator<MapboxMapOptions>() {
        @Override
        public MapboxMapOptions createFromParcel(Parcel in) {
            return new MapboxMapOptions();
        }

        @Override
        public MapboxMapOptions[] newArray(int size) {
            return new MapboxMapOptions[size];
        }
    };

    public MapboxMapOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
