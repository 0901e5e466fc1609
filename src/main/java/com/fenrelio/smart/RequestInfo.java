package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geofence as reported in a transition: its request id, info and transition, passed through a
 * Parcel.
 */
final class RequestInfo implements TriggeredGeofence, Parcelable {
    private final String requestId;
    private final String info;
    private final int transition;

    RequestInfo(String requestId, String info, int transition) {
        this.requestId = requestId;
        this.info = info;
        this.transition = transition;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public int getTransitionTypes() {
        return transition;
    }

    @Override
    public String toString() {
        return ToStringHelper.formatAs(Geofence.class, this, "requestId=" + this.requestId, "info=" + this.info);
    }

    public static final Parcelable.Creator<RequestInfo> CREATOR = new Parcelable.Creator<RequestInfo>() {
        public RequestInfo createFromParcel(Parcel source) {
            return new RequestInfo(source);
        }

        public RequestInfo[] newArray(int size) {
            return new RequestInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written as requestId, info, transition. The Parcel constructor must read them back
     * in the same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.requestId);
        dest.writeString(this.info);
        dest.writeInt(this.transition);
    }

    protected RequestInfo(Parcel in) {
        this.requestId = in.readString();
        this.info = in.readString();
        this.transition = in.readInt();
    }

    /**
     * Always reports disabled, whatever the fields hold.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

}
