/*
 * Serializes SuggestionQuery to and from an Android Parcel field by field, through reflection.
 * write emits an identity key and, the first time an instance is seen, its fields in a fixed
 * order; read consumes exactly that order, so the two must change together. The IdentityCollection
 * of one call maps instances to keys, so an instance already written is sent as its key alone and
 * comes back as the same object. A key that is still reserved during reading signals a cycle and
 * aborts the read. Arrays are written as -1 for null or as a length followed by their elements,
 * and booleans as 1 or 0.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SuggestionQuery$$Parcelable
    implements Parcelable, ParcelWrapper<SuggestionQuery>
{

    /**
     * Each createFromParcel starts a fresh IdentityCollection, so keys only have meaning within a
     * single parcel.
     */
    public static final Parcelable.Creator<SuggestionQuery$$Parcelable> CREATOR = new Parcelable.Creator<SuggestionQuery$$Parcelable>() {


        @SuppressWarnings({
            "unchecked",
            "all"
        })
        public SuggestionQuery$$Parcelable createFromParcel(Parcel parcel) {
            return new SuggestionQuery$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public SuggestionQuery$$Parcelable[] newArray(int size) {
            return new SuggestionQuery$$Parcelable[size] ;
        }

    }
    ;
    /**
     * The wrapped instance, returned unchanged by getParcel and written by writeToParcel.
     */
    private SuggestionQuery suggestionQuery;

    public SuggestionQuery$$Parcelable(SuggestionQuery suggestionQuery) {
        this.suggestionQuery = suggestionQuery;
    }

    @SuppressWarnings({
        "unchecked",
        "all"
    })
    public void writeToParcel(Parcel parcel, int flags) {
        // A new IdentityCollection for each write means keys restart for each top-level parcel.
        write(suggestionQuery, parcel, flags, new IdentityCollection());
    }

    @SuppressWarnings({
        "unchecked",
        "all"
    })
    public static void write(SuggestionQuery suggestionQuery, Parcel parcel, int flags, IdentityCollection identity) {
        // getKey gives -1 for an instance not yet seen; an instance already seen is written as its
        // key alone and read back as the same object.
        int identityKey = identity.getKey(suggestionQuery);
        if (identityKey != (-1)) {
            parcel .writeInt(identityKey);
        } else {
            // The new key is written first, so read can register the instance under it before it
            // fills the fields.
            int newKey = identity.put(suggestionQuery);
            parcel .writeInt(newKey);
            // Field order is match, description, iconRes, shortTitle, title, type, tags,
            // nonSearchableCssClasses, localRefs, language, sortByDistance, id; read must consume
            // them in this same order.
            parcel .writeInt(InjectionUtil.getField(int.class, SuggestionQuery.class, suggestionQuery, "match").intValue());
            parcel .writeString(InjectionUtil.getField(String.class, SuggestionQuery.class, suggestionQuery, "description"));
            parcel .writeInt(InjectionUtil.getField(int.class, SuggestionQuery.class, suggestionQuery, "iconRes").intValue());
            parcel .writeString(InjectionUtil.getField(String.class, SuggestionQuery.class, suggestionQuery, "shortTitle"));
            parcel .writeString(InjectionUtil.getField(String.class, SuggestionQuery.class, suggestionQuery, "title"));
            parcel .writeString(InjectionUtil.getField(String.class, SuggestionQuery.class, suggestionQuery, "type"));
            // -1 marks a null array, which keeps it distinct from an empty one written as length 0
            // with no elements; tags {"a","b"} writes 2, then "a", then "b".
            if (InjectionUtil.getField(String[].class, SuggestionQuery.class, suggestionQuery, "tags") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(InjectionUtil.getField(String[].class, SuggestionQuery.class, suggestionQuery, "tags").length);
                for (String tag: InjectionUtil.getField(String[].class, SuggestionQuery.class, suggestionQuery, "tags")) {
                    parcel .writeString(tag);
                }
            }
            // These fields are looked up on BaseQuery rather than on SuggestionQuery.
            if (InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "nonSearchableCssClasses") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "nonSearchableCssClasses").length);
                for (String cssClass: InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "nonSearchableCssClasses")) {
                    parcel .writeString(cssClass);
                }
            }
            if (InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "localRefs") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "localRefs").length);
                for (String localRef: InjectionUtil.getField(String[].class, BaseQuery.class, suggestionQuery, "localRefs")) {
                    parcel .writeString(localRef);
                }
            }
            parcel .writeString(InjectionUtil.getField(String.class, BaseQuery.class, suggestionQuery, "language"));
            // The boolean is stored as 1 for true or 0 for false.
            parcel .writeInt(InjectionUtil.getField(boolean.class, BaseQuery.class, suggestionQuery, "sortByDistance")?1 : 0);
            parcel .writeString(InjectionUtil.getField(String.class, BaseQuery.class, suggestionQuery, "id"));
        }
    }

    public int describeContents() {
        return  0;
    }

    @SuppressWarnings({
        "unchecked",
        "all"
    })
    public SuggestionQuery getParcel() {
        return suggestionQuery;
    }

    @SuppressWarnings({
        "unchecked",
        "all"
    })
    public static SuggestionQuery read(Parcel parcel, IdentityCollection identity) {
        int identityKey = parcel .readInt();
        // A key already in the collection refers to an instance built earlier in this same parcel.
        if (identity.containsKey(identityKey)) {
            // A reserved key means that instance is still being built, so returning it would close
            // a loop; reading stops with an exception.
            if (identity.isReserved(identityKey)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((SuggestionQuery) identity.get(identityKey));
        } else {
            // The key is reserved and the empty instance registered before its fields are read, so
            // nested references to it can resolve.
            int reservedKey = identity.reserve();
            SuggestionQuery suggestionQuery = new SuggestionQuery();
            identity.put(reservedKey, suggestionQuery);
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "match", parcel .readInt());
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "description", parcel .readString());
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "iconRes", parcel .readInt());
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "shortTitle", parcel .readString());
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "title", parcel .readString());
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "type", parcel .readString());
            String[] tags;
            int tagsLength = parcel .readInt();
            // A negative length restores null; zero gives an empty array.
            if (tagsLength < 0) {
                tags = null;
            } else {
                tags = new String[tagsLength] ;
                for (int i = 0; (i <tagsLength); i ++) {
                    tags [i] = parcel .readString();
                }
            }
            InjectionUtil.setField(SuggestionQuery.class, suggestionQuery, "tags", tags);
            String[] nonSearchableCssClasses;
            int cssClassesLength = parcel .readInt();
            if (cssClassesLength < 0) {
                nonSearchableCssClasses = null;
            } else {
                nonSearchableCssClasses = new String[cssClassesLength] ;
                for (int i = 0; (i <cssClassesLength); i ++) {
                    nonSearchableCssClasses [i] = parcel .readString();
                }
            }
            InjectionUtil.setField(BaseQuery.class, suggestionQuery, "nonSearchableCssClasses", nonSearchableCssClasses);
            String[] localRefs;
            int localRefsLength = parcel .readInt();
            if (localRefsLength < 0) {
                localRefs = null;
            } else {
                localRefs = new String[localRefsLength] ;
                for (int i = 0; (i <localRefsLength); i ++) {
                    localRefs [i] = parcel .readString();
                }
            }
            InjectionUtil.setField(BaseQuery.class, suggestionQuery, "localRefs", localRefs);
            InjectionUtil.setField(BaseQuery.class, suggestionQuery, "language", parcel .readString());
            // Only 1 reads as true; any other value gives false.
            InjectionUtil.setField(BaseQuery.class, suggestionQuery, "sortByDistance", (parcel .readInt() == 1));
            InjectionUtil.setField(BaseQuery.class, suggestionQuery, "id", parcel .readString());
            // Registered again under the key read from the parcel, so later references in the same
            // parcel get this instance.
            identity.put(identityKey, suggestionQuery);
            return suggestionQuery;
        }
    }

}
