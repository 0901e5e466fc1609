/*
 * Turns a MapMarkerOptions into parcel data and back, handing its object field to
 * SmartMapObject$$Parcelable and copying the other fields by name through InjectionUtil. CREATOR
 * and writeToParcel each start a new IdentityCollection and pass it to the static read and write,
 * which pass it on to nested objects, so an instance met twice in one parcel is written once and
 * rebuilt as one shared object.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for MapMarkerOptions, in the form of the other $$Parcelable classes. read() and write()
 * handle fields in one fixed order, and both must change together. A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class MapMarkerOptions$$Parcelable
        implements Parcelable, ParcelWrapper<MapMarkerOptions>
{

    public static final Creator<MapMarkerOptions$$Parcelable> CREATOR = new Creator<MapMarkerOptions$$Parcelable>() {

        @Override
        public MapMarkerOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new MapMarkerOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public MapMarkerOptions$$Parcelable[] newArray(int size) {
            return new MapMarkerOptions$$Parcelable[size] ;
        }

    };

    private MapMarkerOptions mapMarkerOptions;

    public MapMarkerOptions$$Parcelable(MapMarkerOptions mapMarkerOptions) {
        this.mapMarkerOptions = mapMarkerOptions;
    }

    /**
     * Returns null for the -1 marker, the already built instance for a known key, and otherwise a
     * new object; a key that is still only reserved means the object refers back to itself before
     * it is finished, which cannot be rebuilt, so it throws.
     */
    public static MapMarkerOptions read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MapMarkerOptions) identityMap.get(Integer.valueOf(identity));
        }
        // The empty object goes into the map under a reserved key before its fields are read, and
        // is stored again under the parcel's key only after every field is set.
        int reservation = identityMap.reserve();
        MapMarkerOptions mapMarkerOptions = new MapMarkerOptions();
        identityMap.put(Integer.valueOf(reservation), mapMarkerOptions);
        InjectionUtil.setField(MapMarkerOptions.class, mapMarkerOptions, "smartMapObject", SmartMapObject$$Parcelable.read(parcel, identityMap));
        InjectionUtil.setField(MapMarkerOptions.class, mapMarkerOptions, "layout", parcel.readString());
        InjectionUtil.setField(MapMarkerOptions.class, mapMarkerOptions, "iconImage", parcel.readString());
        InjectionUtil.setField(MapMarkerOptions.class, mapMarkerOptions, "textColor", parcel.readString());
        InjectionUtil.setField(MapMarkerOptions.class, mapMarkerOptions, "textHaloColor", parcel.readString());
        // The last value is an int field declared on BaseOptions, so the superclass is named for
        // the lookup.
        InjectionUtil.setField(BaseOptions.class, mapMarkerOptions, "completionCallbackHashcode", parcel.readInt());
        identityMap.put(Integer.valueOf(identity), mapMarkerOptions);
        return mapMarkerOptions;
    }

    public static void write(MapMarkerOptions mapMarkerOptions, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an object not yet written in this parcel; for example, the same
        // options written twice with one IdentityCollection emit the full record the first time
        // and only its key the second.
        int key = mapMarkerOptions == null ? -1 : identityMap.getKey(mapMarkerOptions);
        if (mapMarkerOptions == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(mapMarkerOptions));
            // The field order here must match read: object, layout, iconImage, textColor,
            // textHaloColor, then the int; a mismatch shifts every later value.
            SmartMapObject$$Parcelable.write(InjectionUtil.getField(SmartMapObject.class, MapMarkerOptions.class, mapMarkerOptions, "smartMapObject"), parcel, flags, identityMap);
            parcel.writeString(InjectionUtil.getField(String.class, MapMarkerOptions.class, mapMarkerOptions, "layout"));
            parcel.writeString(InjectionUtil.getField(String.class, MapMarkerOptions.class, mapMarkerOptions, "iconImage"));
            parcel.writeString(InjectionUtil.getField(String.class, MapMarkerOptions.class, mapMarkerOptions, "textColor"));
            parcel.writeString(InjectionUtil.getField(String.class, MapMarkerOptions.class, mapMarkerOptions, "textHaloColor"));
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, BaseOptions.class, mapMarkerOptions, "completionCallbackHashcode").intValue());
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mapMarkerOptions, parcel, flags, new IdentityCollection());
    }

    @Override
    public MapMarkerOptions getParcel() {
        return mapMarkerOptions;
    }

}
