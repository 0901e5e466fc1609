/*
 * Lets Android carry a MarkerOptions inside a Parcel by reading and writing its eleven private
 * fields through Parceler's InjectionUtil. writeToParcel hands the wrapped object to the static
 * write, and CREATOR.createFromParcel calls the static read and wraps what it returns. Each of
 * these top-level calls starts a new IdentityCollection, so an instance met twice within one pass
 * is written once and referred to by its id after that. read must take values in exactly the order
 * write puts them, or every later field gets the wrong data.
 */
package com.fenrelio.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MarkerOptions$$Parcelable
    implements Parcelable, ParcelWrapper<com.fenrelio.smart.MarkerOptions>
{

    /**
     * The wrapped instance, set by the constructor and returned unchanged by getParcel.
     */
    private com.fenrelio.smart.MarkerOptions markerOptions$$0;

    public MarkerOptions$$Parcelable(com.fenrelio.smart.MarkerOptions markerOptions) {
        markerOptions$$0 = markerOptions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new IdentityCollection per call means ids are only shared between objects inside this
        // one write.
        write(markerOptions$$0, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        // 0 flags no special contents such as file descriptors.
        return 0;
    }

    @Override
    public com.fenrelio.smart.MarkerOptions getParcel() {
        return markerOptions$$0;
    }

    public static com.fenrelio.smart.MarkerOptions read(Parcel parcel, IdentityCollection identityMap) {
        com.fenrelio.smart.MarkerOptions markerOptions;
        // The leading int is the identity id that write put before the fields.
        int id = parcel.readInt();
        // An id already in the map means this instance was read earlier in the same pass, so it is
        // reused instead of rebuilt.
        if (identityMap.containsKey(id)) {
            // A reserved id whose object is still being built points back at itself, and reading
            // cannot go on.
            if (identityMap.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.fenrelio.smart.MarkerOptions) identityMap.get(id));
        }
        // The new instance is stored under a reserved key before any field is read, and under the
        // parcel's id once all fields are set.
        int reservedId = identityMap.reserve();
        markerOptions = new com.fenrelio.smart.MarkerOptions();
        identityMap.put(reservedId, markerOptions);
        // Order must match write exactly: sourceId, localRef, imageName, buildingRef, extras, lon,
        // id, title, lat, floorIndex, drawableRes.
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "sourceId", parcel.readString());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "localRef", parcel.readString());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "imageName", parcel.readString());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "buildingRef", parcel.readString());
        // The Bundle is read with this class's loader so its contents can be unmarshalled.
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "extras", ((Bundle) parcel.readBundle(MarkerOptions$$Parcelable.class.getClassLoader())));
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "lon", parcel.readDouble());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "id", parcel.readString());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "title", parcel.readString());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "lat", parcel.readDouble());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "floorIndex", parcel.readInt());
        InjectionUtil.setField(com.fenrelio.smart.MarkerOptions.class, markerOptions, "drawableRes", parcel.readInt());
        identityMap.put(id, markerOptions);
        return markerOptions;
    }

    public static void write(com.fenrelio.smart.MarkerOptions markerOptions, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an object not yet written; any other value means only the id is
        // written, and read returns the earlier instance for it.
        int id = identityMap.getKey(markerOptions);
        if (id != - 1) {
            parcel.writeInt(id);
            return;
        }
        // put assigns a fresh id, which goes first so read can look it up.
        id = identityMap.put(markerOptions);
        parcel.writeInt(id);
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "sourceId")));
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "localRef")));
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "imageName")));
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "buildingRef")));
        parcel.writeBundle(((Bundle) InjectionUtil.getField(android.os.Bundle.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "extras")));
        // The double and int fields come back boxed from getField and are unboxed by these casts.
        parcel.writeDouble(((double) InjectionUtil.getField(java.lang.Double.TYPE, com.fenrelio.smart.MarkerOptions.class, markerOptions, "lon")));
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "id")));
        parcel.writeString(((String) InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MarkerOptions.class, markerOptions, "title")));
        parcel.writeDouble(((double) InjectionUtil.getField(java.lang.Double.TYPE, com.fenrelio.smart.MarkerOptions.class, markerOptions, "lat")));
        parcel.writeInt(((int) InjectionUtil.getField(java.lang.Integer.TYPE, com.fenrelio.smart.MarkerOptions.class, markerOptions, "floorIndex")));
        parcel.writeInt(((int) InjectionUtil.getField(java.lang.Integer.TYPE, com.fenrelio.smart.MarkerOptions.class, markerOptions, "drawableRes")));
    }

    @SuppressWarnings("unused")
    public final static Parcelable.Creator<MarkerOptions$$Parcelable> CREATOR = new Parcelable.Creator<MarkerOptions$$Parcelable>() {


        @Override
        public MarkerOptions$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read gets its own IdentityCollection, matching the one made in
            // writeToParcel.
            return new MarkerOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public MarkerOptions$$Parcelable[] newArray(int size) {
            // Returns an array of null slots of the requested size.
            return new MarkerOptions$$Parcelable[size] ;
        }

    }
    ;

}
