/*
 * Holds telemetry settings as an immutable parcelable value: an API key, a user id, lists and
 * capture endpoints built from one base URL, three interval values and three string options. A
 * Builder supplies defaults, loads or creates a persistent user id and validates the required
 * fields in build. The Parcel constructor restores an instance by reading fields in exactly the
 * order writeToParcel writes them. Equality and hashing cover all ten fields and tolerate null
 * only in the three string options.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

final class TelemetryConfig implements Parcelable {

    public final String apiKey;
    public final Uri captureUri;
    public final Uri listsUri;
    public final String userId;
    public final int locationInterval;
    public final int transmissionInterval;
    public final String beaconLevel;
    public final String locationType;
    public final String backgroundPolicy;
    /**
     * Still written, read, compared and hashed like the other fields, but the Builder has no
     * setter for it, so built instances always carry 15.
     */
    @Deprecated
    public final int burstInterval;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TelemetryConfig)) {
            return false;
        }
        TelemetryConfig config = (TelemetryConfig) obj;
        // Plain equals is used on the four fields that build guarantees are non-null.
        // Objects.equals is used on the string options, which setters may set to null.
        return config.apiKey.equals(this.apiKey)
                && config.listsUri.equals(this.listsUri)
                && config.captureUri.equals(this.captureUri)
                && config.userId.equals(this.userId)
                && config.locationInterval == this.locationInterval
                && config.burstInterval == this.burstInterval
                && config.transmissionInterval == this.transmissionInterval
                && Objects.equals(config.beaconLevel, this.beaconLevel)
                && Objects.equals(config.locationType, this.locationType)
                && Objects.equals(config.backgroundPolicy, this.backgroundPolicy);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals compares them, multiplying by 31 at each step,
        // so equal configs give equal hashes.
        int result = 527 + apiKey.hashCode();
        result = 31 * result + listsUri.hashCode();
        result = 31 * result + captureUri.hashCode();
        result = 31 * result + userId.hashCode();
        result = 31 * result + locationInterval;
        result = 31 * result + burstInterval;
        result = 31 * result + transmissionInterval;
        result = 31 * result + Objects.hashCode(beaconLevel);
        result = 31 * result + Objects.hashCode(locationType);
        result = 31 * result + Objects.hashCode(backgroundPolicy);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out apiKey, both URIs, locationType and burstInterval.
        return ToStringHelper.format("TelemetryConfig", this,
                "userId=" + userId, "locationInterval=" + locationInterval,
                "transmissionInterval=" + transmissionInterval, "beaconLevel=" + beaconLevel,
                "backgroundPolicy=" + backgroundPolicy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; adding or reordering a write
        // without the matching read shifts every later value.
        dest.writeString(this.apiKey);
        dest.writeParcelable(this.listsUri, flags);
        dest.writeParcelable(this.captureUri, flags);
        dest.writeString(this.userId);
        dest.writeInt(this.locationInterval);
        dest.writeInt(this.burstInterval);
        dest.writeInt(this.transmissionInterval);
        dest.writeString(this.beaconLevel);
        dest.writeString(this.locationType);
        dest.writeString(this.backgroundPolicy);
    }

    /**
     * Copies the builder values as they are; build has already done all validation before calling
     * this.
     */
    private TelemetryConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.listsUri = builder.listsUri;
        this.captureUri = builder.captureUri;
        this.userId = builder.userId;
        this.locationInterval = builder.locationInterval;
        this.burstInterval = builder.burstInterval;
        this.transmissionInterval = builder.transmissionInterval;
        this.beaconLevel = builder.beaconLevel;
        this.locationType = builder.locationType;
        this.backgroundPolicy = builder.backgroundPolicy;
    }

    public static class Builder {
        private String apiKey = null;
        /**
         * Uri.EMPTY passes build's null checks, so without setBaseUrl the config carries empty
         * endpoints.
         */
        private Uri captureUri = Uri.EMPTY;
        private Uri listsUri = Uri.EMPTY;
        private String userId;
        private int locationInterval = 30;
        private int burstInterval = 15;
        private int transmissionInterval = 1800;
        private String beaconLevel = "ALL";
        private String locationType = "INDOOR";
        private String backgroundPolicy = "ACTIVITY";

        public Builder(Context context) {
            this.userId = loadOrCreateGuid(context);
        }

        /**
         * Returns the id stored under "guid" in PrefsStore. On first use it generates a random
         * UUID and stores it, so later builders reuse that id while it stays stored.
         */
        private static String loadOrCreateGuid(Context context) {
            String guid = PrefsStore.getInstance().getString("guid", null);
            if (guid == null) {
                guid = UUID.randomUUID().toString();
                PrefsStore.getInstance().putString("guid", guid);
            }
            return guid;
        }

        public Builder setTransmissionInterval(int interval) {
            this.transmissionInterval = interval;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            if (baseUrl == null) {
                throw new IllegalArgumentException("Telemetry baseUrl cannot be null");
            }
            // Only one trailing separator is stripped. With "/" as the separator, "base/" gives
            // "base/lists" and "base/capture", while "base//" gives "base//lists".
            if (baseUrl.endsWith(File.separator)) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            this.listsUri = Uri.parse(baseUrl + File.separator + "lists");
            this.captureUri = Uri.parse(baseUrl + File.separator + "capture");
            return this;
        }

        public Builder setBeaconLevel(String level) {
            this.beaconLevel = level;
            return this;
        }

        public Builder setLocationType(String type) {
            this.locationType = type;
            return this;
        }

        public Builder setUserId(String userId) {
            // A null argument is ignored, which keeps the loaded or generated id.
            if (userId != null) {
                this.userId = userId;
            }
            return this;
        }

        public Builder setBackgroundPolicy(String backgroundPolicy) {
            this.backgroundPolicy = backgroundPolicy;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setLocationInterval(int locationInterval) {
            this.locationInterval = locationInterval;
            return this;
        }

        public TelemetryConfig build() {
            // apiKey is the only required field whose default is null; the other three checks
            // guard fields that start non-null.
            if (this.apiKey == null) {
                throw new IllegalArgumentException("Telemetry apiKey cannot be null");
            }
            if (this.userId == null) {
                throw new IllegalArgumentException("Telemetry userId cannot be null");
            }
            if (this.captureUri == null) {
                throw new IllegalArgumentException("Capture uri cannot be null");
            }
            if (this.listsUri == null) {
                throw new IllegalArgumentException("Lists uri cannot be null");
            }
            return new TelemetryConfig(this);
        }
    }

    /**
     * Android finds this field by its name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TelemetryConfig createFromParcel(Parcel source) {
            return new TelemetryConfig(source);
        }

        @Override
        public TelemetryConfig[] newArray(int size) {
            return new TelemetryConfig[size];
        }
    };

    public TelemetryConfig(Parcel parcel) {
        // No validation runs here, so values are taken exactly as written.
        this.apiKey = parcel.readString();
        this.listsUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.captureUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.userId = parcel.readString();
        this.locationInterval = parcel.readInt();
        this.burstInterval = parcel.readInt();
        this.transmissionInterval = parcel.readInt();
        this.beaconLevel = parcel.readString();
        this.locationType = parcel.readString();
        this.backgroundPolicy = parcel.readString();
    }
}
