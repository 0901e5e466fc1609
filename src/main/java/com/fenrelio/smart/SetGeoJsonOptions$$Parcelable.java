/*
 * Parceler wrapper that moves a SetGeoJsonOptions through an Android Parcel. The first int of each
 * record is -1 for null, the identity key of an instance already written in the same parcel, or a
 * new key followed by sourceId, geoJson and completionCallbackHashcode. An IdentityCollection maps
 * keys to instances, so an object seen twice is written once and read back as the same instance.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for SetGeoJsonOptions, in the form of the other $$Parcelable classes. read() and write()
 * handle fields in one fixed order, and both must change together. A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class SetGeoJsonOptions$$Parcelable
        implements Parcelable, ParcelWrapper<SetGeoJsonOptions>
{

    /**
     * Each createFromParcel starts a new IdentityCollection, so identity keys match only within
     * one parcel.
     */
    public static final Creator<SetGeoJsonOptions$$Parcelable> CREATOR = new Creator<SetGeoJsonOptions$$Parcelable>() {

        @Override
        public SetGeoJsonOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new SetGeoJsonOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public SetGeoJsonOptions$$Parcelable[] newArray(int size) {
            return new SetGeoJsonOptions$$Parcelable[size] ;
        }

    };

    private SetGeoJsonOptions setGeoJsonOptions;

    public SetGeoJsonOptions$$Parcelable(SetGeoJsonOptions setGeoJsonOptions) {
        this.setGeoJsonOptions = setGeoJsonOptions;
    }

    public static SetGeoJsonOptions read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        // A key that is already present means the instance was read earlier in this parcel. A
        // reserved key means that instance is still being built, which is treated as a loop.
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SetGeoJsonOptions) identityMap.get(Integer.valueOf(identity));
        }
        // The new instance is stored under a reserved slot before its fields are read. Any lookup
        // of that slot during the field reads then finds it reserved instead of missing.
        int reservation = identityMap.reserve();
        SetGeoJsonOptions setGeoJsonOptions = new SetGeoJsonOptions();
        identityMap.put(Integer.valueOf(reservation), setGeoJsonOptions);
        InjectionUtil.setField(SetGeoJsonOptions.class, setGeoJsonOptions, "sourceId", parcel.readString());
        InjectionUtil.setField(SetGeoJsonOptions.class, setGeoJsonOptions, "geoJson", parcel.readString());
        InjectionUtil.setField(BaseOptions.class, setGeoJsonOptions, "completionCallbackHashcode", parcel.readInt());
        // Stored under the written key, so later records in the same parcel that carry this key
        // return this instance.
        identityMap.put(Integer.valueOf(identity), setGeoJsonOptions);
        return setGeoJsonOptions;
    }

    public static void write(SetGeoJsonOptions setGeoJsonOptions, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet written in this parcel, and that case takes the
        // last branch.
        int key = setGeoJsonOptions == null ? -1 : identityMap.getKey(setGeoJsonOptions);
        if (setGeoJsonOptions == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put assigns and returns the new key, which is written before the three fields, in
            // the same order read() uses.
            parcel.writeInt(identityMap.put(setGeoJsonOptions));
            parcel.writeString(InjectionUtil.getField(String.class, SetGeoJsonOptions.class, setGeoJsonOptions, "sourceId"));
            parcel.writeString(InjectionUtil.getField(String.class, SetGeoJsonOptions.class, setGeoJsonOptions, "geoJson"));
            // completionCallbackHashcode is declared on BaseOptions, so the field is looked up on
            // that class.
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, BaseOptions.class, setGeoJsonOptions, "completionCallbackHashcode").intValue());
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each top-level write uses a new IdentityCollection, matching the new collection in
        // createFromParcel.
        write(setGeoJsonOptions, parcel, flags, new IdentityCollection());
    }

    @Override
    public SetGeoJsonOptions getParcel() {
        return setGeoJsonOptions;
    }

}
