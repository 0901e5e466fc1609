/*
 * Turns a SmartMapObject into Parcel data and back, moving its eight fields by reflection through
 * InjectionUtil instead of through accessors. Both directions share an IdentityCollection for one
 * parcel. write gives each new instance a key and writes only that key when the same instance
 * shows up again. read maps keys back to instances, so a repeat resolves to the object already
 * built. CREATOR and writeToParcel each start with an empty collection, so this sharing holds only
 * within a single parcel.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for SmartMapObject, in the form of the other $$Parcelable classes. read() and write()
 * handle fields in one fixed order, and both must change together. A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class SmartMapObject$$Parcelable
        implements Parcelable, ParcelWrapper<SmartMapObject>
{

    /**
     * Android's Parcelable contract looks up this static CREATOR to rebuild the wrapper on the
     * receiving side. Like writeToParcel, it starts with an empty IdentityCollection.
     */
    public static final Creator<SmartMapObject$$Parcelable> CREATOR = new Creator<SmartMapObject$$Parcelable>() {

        @Override
        public SmartMapObject$$Parcelable createFromParcel(Parcel parcel) {
            return new SmartMapObject$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public SmartMapObject$$Parcelable[] newArray(int size) {
            return new SmartMapObject$$Parcelable[size] ;
        }

    };

    /**
     * The wrapped instance; it may be null, which write encodes as -1.
     */
    private SmartMapObject smartMapObject;

    public SmartMapObject$$Parcelable(SmartMapObject smartMapObject) {
        this.smartMapObject = smartMapObject;
    }

    public static SmartMapObject read(Parcel parcel, IdentityCollection identityMap) {
        // The leading int is -1 for null, otherwise the key under which the writer registered this
        // instance.
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        // A known key that is still only reserved belongs to an instance whose fields are being
        // read right now. Returning it would hand out a half-filled object, so reading aborts
        // instead.
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SmartMapObject) identityMap.get(Integer.valueOf(identity));
        }
        // The new instance is put under a reserved slot before its fields are read, so a nested
        // reference to it during reading trips the reserved check above. The final put files it
        // under the key taken from the parcel, so later repeats of that key find it.
        int reservation = identityMap.reserve();
        SmartMapObject smartMapObject = new SmartMapObject();
        identityMap.put(Integer.valueOf(reservation), smartMapObject);
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "localRef", parcel.readString());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "buildingRef", parcel.readString());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "floorIndex", parcel.readInt());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "title", parcel.readString());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "latitude", parcel.readDouble());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "longitude", parcel.readDouble());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "source", parcel.readString());
        InjectionUtil.setField(SmartMapObject.class, smartMapObject, "properties", parcel.readString());
        identityMap.put(Integer.valueOf(identity), smartMapObject);
        return smartMapObject;
    }

    public static void write(SmartMapObject smartMapObject, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 for an instance not yet written to this parcel. A null object is also
        // given -1, so the branches below test null first to keep the two cases apart.
        int key = smartMapObject == null ? -1 : identityMap.getKey(smartMapObject);
        if (smartMapObject == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put assigns the key that read will see as the identity. The fields follow in the
            // exact order read consumes them: two strings, an int, a string, two doubles, two
            // strings.
            parcel.writeInt(identityMap.put(smartMapObject));
            parcel.writeString(InjectionUtil.getField(String.class, SmartMapObject.class, smartMapObject, "localRef"));
            parcel.writeString(InjectionUtil.getField(String.class, SmartMapObject.class, smartMapObject, "buildingRef"));
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, SmartMapObject.class, smartMapObject, "floorIndex").intValue());
            parcel.writeString(InjectionUtil.getField(String.class, SmartMapObject.class, smartMapObject, "title"));
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, SmartMapObject.class, smartMapObject, "latitude").doubleValue());
            parcel.writeDouble(InjectionUtil.getField(Double.TYPE, SmartMapObject.class, smartMapObject, "longitude").doubleValue());
            parcel.writeString(InjectionUtil.getField(String.class, SmartMapObject.class, smartMapObject, "source"));
            parcel.writeString(InjectionUtil.getField(String.class, SmartMapObject.class, smartMapObject, "properties"));
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each top-level write starts a new IdentityCollection, so keys are unique only within
        // this one parcel.
        write(smartMapObject, parcel, flags, new IdentityCollection());
    }

    @Override
    public SmartMapObject getParcel() {
        return smartMapObject;
    }

}
