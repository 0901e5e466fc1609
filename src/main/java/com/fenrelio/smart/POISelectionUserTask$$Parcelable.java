/*
 * Lets a POISelectionUserTask travel in a Parcel through Parceler. write puts an identity int
 * first. For an instance already written in the same pass, that int is its earlier key. Otherwise
 * it is a new key, followed by the selection field through SmartMapObject$$Parcelable. read
 * mirrors this with an IdentityCollection, so a task met twice in one stream comes back as one
 * object. CREATOR and writeToParcel each start a pass with a fresh IdentityCollection.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for POISelectionUserTask, in the form of the other $$Parcelable classes. Its one field,
 * selection, travels through SmartMapObject$$Parcelable.
 * A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class POISelectionUserTask$$Parcelable
        implements Parcelable, ParcelWrapper<POISelectionUserTask>
{

    public static final Creator<POISelectionUserTask$$Parcelable> CREATOR = new Creator<POISelectionUserTask$$Parcelable>() {

        @Override
        public POISelectionUserTask$$Parcelable createFromParcel(Parcel parcel) {
            return new POISelectionUserTask$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public POISelectionUserTask$$Parcelable[] newArray(int size) {
            return new POISelectionUserTask$$Parcelable[size] ;
        }

    };

    private POISelectionUserTask poiSelectionUserTask;

    public POISelectionUserTask$$Parcelable(POISelectionUserTask poiSelectionUserTask) {
        this.poiSelectionUserTask = poiSelectionUserTask;
    }

    public static POISelectionUserTask read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            // A key that is still only reserved belongs to an instance whose reading has not
            // finished, which is reported as an instance loop.
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (POISelectionUserTask) identityMap.get(Integer.valueOf(identity));
        }
        // The new task is registered under a reserved key before its selection is read.
        int reservation = identityMap.reserve();
        POISelectionUserTask poiSelectionUserTask = new POISelectionUserTask();
        identityMap.put(Integer.valueOf(reservation), poiSelectionUserTask);
        InjectionUtil.setField(POISelectionUserTask.class, poiSelectionUserTask, "selection", SmartMapObject$$Parcelable.read(parcel, identityMap));
        // Once the selection is read, the task is also mapped under the identity read from the
        // parcel, so later occurrences of that key return this object.
        identityMap.put(Integer.valueOf(identity), poiSelectionUserTask);
        return poiSelectionUserTask;
    }

    public static void write(POISelectionUserTask poiSelectionUserTask, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A key of -1 from getKey means the instance has not been written in this pass yet.
        int key = poiSelectionUserTask == null ? -1 : identityMap.getKey(poiSelectionUserTask);
        if (poiSelectionUserTask == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put assigns the new key, which is written ahead of the fields so that read can
            // register the task before reading them.
            parcel.writeInt(identityMap.put(poiSelectionUserTask));
            SmartMapObject$$Parcelable.write(InjectionUtil.getField(SmartMapObject.class, POISelectionUserTask.class, poiSelectionUserTask, "selection"), parcel, flags, identityMap);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(poiSelectionUserTask, parcel, flags, new IdentityCollection());
    }

    @Override
    public POISelectionUserTask getParcel() {
        return poiSelectionUserTask;
    }

}
