package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A FixLocation that can carry its coordinates as an encoded payload (PayloadEncoder's format),
 * which CoordinateDecoder reads in preference to the plain latitude and longitude. The positioning
 * guide stores its position this way, and the codec caches payloads on the fixes it handles.
 */
class EncodedFixLocation extends FixLocation {

    private byte[] payload;

    EncodedFixLocation(String provider) {
        super(provider);
    }

    protected EncodedFixLocation(Parcel in) {
        super(in);
        payload = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(payload);
    }

    public static final Parcelable.Creator<EncodedFixLocation> CREATOR = new Parcelable.Creator<EncodedFixLocation>() {
        @Override
        public EncodedFixLocation createFromParcel(Parcel source) {
            return new EncodedFixLocation(source);
        }

        @Override
        public EncodedFixLocation[] newArray(int size) {
            return new EncodedFixLocation[size];
        }
    };

    /**
     * The encoded coordinates, or null when none are stored.
     */
    byte[] getPayload() {
        return payload;
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
