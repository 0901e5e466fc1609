/*
 * Wraps a CameraOptions so it can travel in a Parcel, reading and writing its fields by reflection
 * through InjectionUtil. write() and read() must handle the same fields in the same order: an
 * identity int first, then zoomLevel, updateNaturalOrientation, zoomToBoundingBox, localRef,
 * bearing, latitude, buildingRef, pitch, animate, floorIndex, longitude, and finally
 * completionCallbackHashcode from BaseOptions. An IdentityCollection scoped to one top-level call
 * lets an object already seen be written as its key alone and read back as the same instance.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

@SuppressWarnings("ALL")
public class CameraOptions$$Parcelable
        implements Parcelable, ParcelWrapper<CameraOptions>
{

    /**
     * Android uses this to rebuild the wrapper; each top-level read starts with a fresh
     * IdentityCollection.
     */
    public static final Creator<CameraOptions$$Parcelable> CREATOR = new Creator<CameraOptions$$Parcelable>() {


        @Override
        public CameraOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new CameraOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public CameraOptions$$Parcelable[] newArray(int size) {
            return new CameraOptions$$Parcelable[size] ;
        }

    };

    /**
     * The wrapped object, either passed to the constructor or rebuilt by read().
     */
    private CameraOptions cameraOptions;

    public CameraOptions$$Parcelable(CameraOptions cameraOptions) {
        this.cameraOptions = cameraOptions;
    }

    public static CameraOptions read(Parcel parcel, IdentityCollection identityMap) {
        CameraOptions result;
        // This is the key written by write(). If it is already in identityMap no fields follow;
        // otherwise the fields come next.
        int identity = parcel.readInt();
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            // A key that is only reserved belongs to an object still being filled further up the
            // stack, so the read stops rather than return a half-built instance.
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Already read earlier in this parcel, so the same instance is returned and no fields
            // are read again.
            return (CameraOptions) identityMap.get(Integer.valueOf(identity));
        }
        int reservation = identityMap.reserve();
        CameraOptions cameraOptions = new CameraOptions();
        // The empty instance is registered under a reservation before its fields are read, so
        // nested lookups can find it.
        identityMap.put(Integer.valueOf(reservation), cameraOptions);
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "zoomLevel", parcel.readDouble());
        // Booleans travel as ints; only 1 reads as true, and any other value reads as false.
        boolean updateNaturalOrientation = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "updateNaturalOrientation", updateNaturalOrientation);
        boolean zoomToBoundingBox = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "zoomToBoundingBox", zoomToBoundingBox);
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "localRef", parcel.readString());
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "bearing", parcel.readDouble());
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "latitude", parcel.readDouble());
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "buildingRef", parcel.readString());
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "pitch", parcel.readDouble());
        boolean animate = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "animate", animate);
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "floorIndex", parcel.readInt());
        InjectionUtil.setField(CameraOptions.class, cameraOptions, "longitude", parcel.readDouble());
        // This field belongs to the superclass BaseOptions, so the lookup names that class.
        InjectionUtil.setField(BaseOptions.class, cameraOptions, "completionCallbackHashcode", parcel.readInt());
        result = cameraOptions;
        // Also stores the finished object under the identity key read from the parcel.
        identityMap.put(Integer.valueOf(identity), cameraOptions);
        return result;
    }

    public static void write(CameraOptions cameraOptions, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means the object is not yet in identityMap; any other key is written alone, with no
        // fields after it.
        int key = identityMap.getKey(cameraOptions);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put() registers the object and returns its new key, which is written as the identity
            // ahead of the fields.
            parcel.writeInt(identityMap.put(cameraOptions));
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, CameraOptions.class, cameraOptions, "zoomLevel").doubleValue());
            // true is written as 1 and false as 0, to match the == 1 test in read().
            parcel.writeInt(( InjectionUtil.getField(Boolean.TYPE, CameraOptions.class, cameraOptions, "updateNaturalOrientation")).booleanValue() ? 1 : 0);
            parcel.writeInt(( InjectionUtil.getField(Boolean.TYPE, CameraOptions.class, cameraOptions, "zoomToBoundingBox")).booleanValue() ? 1 : 0);
            parcel.writeString(InjectionUtil.getField(String.class, CameraOptions.class, cameraOptions, "localRef"));
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, CameraOptions.class, cameraOptions, "bearing").doubleValue());
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, CameraOptions.class, cameraOptions, "latitude").doubleValue());
            parcel.writeString(InjectionUtil.getField(String.class, CameraOptions.class, cameraOptions, "buildingRef"));
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, CameraOptions.class, cameraOptions, "pitch").doubleValue());
            parcel.writeInt(( InjectionUtil.getField(Boolean.TYPE, CameraOptions.class, cameraOptions, "animate")).booleanValue() ? 1 : 0);
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, CameraOptions.class, cameraOptions, "floorIndex").intValue());
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, CameraOptions.class, cameraOptions, "longitude").doubleValue());
            // Written last to mirror the read order; any change here needs the same change in
            // read().
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, BaseOptions.class, cameraOptions, "completionCallbackHashcode").intValue());
        }
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A fresh IdentityCollection per call, so identity keys are scoped to this single write.
        write(cameraOptions, parcel, flags, new IdentityCollection());
    }

    @Override
    public CameraOptions getParcel() {
        return cameraOptions;
    }

}
