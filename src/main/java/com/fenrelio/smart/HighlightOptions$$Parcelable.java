/*
 * Lets a HighlightOptions cross a Parcel: CREATOR rebuilds the wrapper through read, writeToParcel
 * hands the wrapped instance to write, and getParcel gives it back. An IdentityCollection shared
 * across one read or one write maps instances to integer keys, so an instance met twice is written
 * once and referenced by its key after that.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for HighlightOptions, in the form of the other $$Parcelable classes. read() and write()
 * handle fields in one fixed order, and both must change together. A null instance travels as -1.
 */
@SuppressWarnings("ALL")
public class HighlightOptions$$Parcelable
        implements Parcelable, ParcelWrapper<HighlightOptions>
{

    public static final Creator<HighlightOptions$$Parcelable> CREATOR = new Creator<HighlightOptions$$Parcelable>() {

        @Override
        public HighlightOptions$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel read starts with an empty identity map, so keys from separate parcels
            // never mix.
            return new HighlightOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public HighlightOptions$$Parcelable[] newArray(int size) {
            return new HighlightOptions$$Parcelable[size] ;
        }

    };

    private HighlightOptions highlightOptions;

    public HighlightOptions$$Parcelable(HighlightOptions highlightOptions) {
        this.highlightOptions = highlightOptions;
    }

    /**
     * The first int chooses the case: -1 gives null, a key already in the map gives the instance
     * read earlier, and any other key leads to a new instance whose three fields follow in write's
     * order.
     */
    public static HighlightOptions read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity == -1) {
            return null;
        }
        if (identityMap.containsKey(Integer.valueOf(identity))) {
            // A key that is reserved but not yet filled belongs to an instance still being built,
            // so meeting it again would be a cycle and is refused.
            if (identityMap.isReserved(Integer.valueOf(identity))) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (HighlightOptions) identityMap.get(Integer.valueOf(identity));
        }
        int reservation = identityMap.reserve();
        HighlightOptions highlightOptions = new HighlightOptions();
        // Registering the new instance under the reservation before its fields are read lets
        // nested reads that point back to it find it.
        identityMap.put(Integer.valueOf(reservation), highlightOptions);
        InjectionUtil.setField(HighlightOptions.class, highlightOptions, "localRef", parcel.readString());
        InjectionUtil.setField(HighlightOptions.class, highlightOptions, "buildingRef", parcel.readString());
        // This field is declared on BaseOptions, so it is set through that class rather than
        // HighlightOptions.
        InjectionUtil.setField(BaseOptions.class, highlightOptions, "completionCallbackHashcode", parcel.readInt());
        identityMap.put(Integer.valueOf(identity), highlightOptions);
        return highlightOptions;
    }

    public static void write(HighlightOptions highlightOptions, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet written with this map.
        int key = highlightOptions == null ? -1 : identityMap.getKey(highlightOptions);
        if (highlightOptions == null) {
            parcel.writeInt(-1);
        } else if (key != -1) {
            parcel.writeInt(key);
        } else {
            // The key that put assigns goes out first, matching the identity int that read takes
            // first.
            parcel.writeInt(identityMap.put(highlightOptions));
            parcel.writeString(InjectionUtil.getField(String.class, HighlightOptions.class, highlightOptions, "localRef"));
            parcel.writeString(InjectionUtil.getField(String.class, HighlightOptions.class, highlightOptions, "buildingRef"));
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, BaseOptions.class, highlightOptions, "completionCallbackHashcode").intValue());
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(highlightOptions, parcel, flags, new IdentityCollection());
    }

    @Override
    public HighlightOptions getParcel() {
        return highlightOptions;
    }

}
