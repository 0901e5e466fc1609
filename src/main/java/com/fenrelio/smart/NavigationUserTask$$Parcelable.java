/*
 * Turns a NavigationUserTask into parcel data and back through the static read and write, which
 * CREATOR and writeToParcel call with a new IdentityCollection each time. The identity map is
 * passed into SmartMapObject$$Parcelable, so a destination that also appears elsewhere in the same
 * parcel is written once and comes back as the same object.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for NavigationUserTask, in the form of the other $$Parcelable classes. Its one field,
 * destination, travels through SmartMapObject$$Parcelable.
 * A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class NavigationUserTask$$Parcelable
        implements Parcelable, ParcelWrapper<NavigationUserTask>
{

    public static final Creator<NavigationUserTask$$Parcelable> CREATOR = new Creator<NavigationUserTask$$Parcelable>() {

        @Override
        public NavigationUserTask$$Parcelable createFromParcel(Parcel parcel) {
            return new NavigationUserTask$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public NavigationUserTask$$Parcelable[] newArray(int size) {
            return new NavigationUserTask$$Parcelable[size] ;
        }

    };

    private NavigationUserTask navigationUserTask;

    public NavigationUserTask$$Parcelable(NavigationUserTask navigationUserTask) {
        this.navigationUserTask = navigationUserTask;
    }

    /**
     * Reads the identity int first: -1 gives null, a finished known key gives the shared instance,
     * and a key that is still only reserved means a loop back into an unfinished object, which
     * throws.
     */
    public static NavigationUserTask read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (NavigationUserTask) identityMap.get(Integer.valueOf(identity));
        }
        // The new task goes into the map under a reserved key before its destination is read, then
        // again under the parcel's key once the field is set.
        int reservation = identityMap.reserve();
        NavigationUserTask navigationUserTask = new NavigationUserTask();
        identityMap.put(Integer.valueOf(reservation), navigationUserTask);
        InjectionUtil.setField(NavigationUserTask.class, navigationUserTask, "destination", SmartMapObject$$Parcelable.read(parcel, identityMap));
        identityMap.put(Integer.valueOf(identity), navigationUserTask);
        return navigationUserTask;
    }

    public static void write(NavigationUserTask navigationUserTask, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A task already written through this identity map is emitted as its key only; a new one
        // gets a fresh key from put, followed by its destination, the one field read expects after
        // the key.
        int key = navigationUserTask == null ? -1 : identityMap.getKey(navigationUserTask);
        if (navigationUserTask == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(navigationUserTask));
            SmartMapObject$$Parcelable.write(InjectionUtil.getField(SmartMapObject.class, NavigationUserTask.class, navigationUserTask, "destination"), parcel, flags, identityMap);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(navigationUserTask, parcel, flags, new IdentityCollection());
    }

    @Override
    public NavigationUserTask getParcel() {
        return navigationUserTask;
    }

}
