/*
 * Keeps telemetry records in a native store opened on the telemetry.db file and reads them back as
 * JSON. Every read follows the same cursor protocol on the single handle: query one event type
 * with a timestamp, call next until it returns non-zero, then endQuery. Reads of different types
 * therefore must not interleave. queryRecords joins the JSON text of each accepted record into one
 * array, filtering beacon records by the given RecordQuery objects, and deleteBefore prunes
 * records.
 */
package com.fenrelio.smart;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.TelemetryDbHandle;
import com.fenrelio.sdk.internal.jni.TelemetryEventType;
import com.fenrelio.sdk.internal.jni.TelemetryNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class for storing telemetry data to native data storage
 */
class TelemetryStore
{
    private final NativeLogger logger = new NativeLogger();
    private TelemetryDbHandle handle = TelemetryNative.createHandle();

    TelemetryStore()
    {
        //data storage to use for telemetry
        File file = FileServices.getFileStore().getFile("telemetry.db");
        TelemetryNative.open(handle,file.getAbsolutePath(),System.currentTimeMillis(),logger.get());
    }

    boolean hasPendingRecords()
    {
        boolean hasRecords = false;
        long timestamp = System.currentTimeMillis();
        // Every record type is read here, whatever the beacon filters say.
        TelemetryEventType[] eventTypes = recordTypes(true,true);
        for (TelemetryEventType eventType : eventTypes)
        {
            TelemetryNative.query(handle, eventType,timestamp);
            // Each query is read to the end even after a record is found, and endQuery runs for
            // every type.
            while (TelemetryNative.next(handle) == 0)
            {
                hasRecords = true;
            }
            TelemetryNative.endQuery(handle);
        }
          return hasRecords;
    }

    JSONArray queryRecords(long timestamp, RecordQuery knownBeaconRecordQuery, RecordQuery unknownBeaconRecordQuery)
    {
        StringBuffer resultJsonArray = new StringBuffer();
        resultJsonArray.append("[");

        for (final TelemetryEventType eventType : recordTypes(knownBeaconRecordQuery.enabled, unknownBeaconRecordQuery.enabled))
        {
            // When query itself returns non-zero, the loop is skipped, but endQuery is still
            // called for that type.
            int res = TelemetryNative.query(handle, eventType, timestamp);
            while (res == 0)
            {
                res = TelemetryNative.next(handle);
                if(res == 0)
                {
                    String object_id = null;
                    // Only kind 1 records carry an object id. For other records object_id stays
                    // null, and the beacon filters below do not apply.
                    if (TelemetryNative.getRecordKind(eventType) == 1)
                    {
                        object_id = TelemetryNative.getObjectId(handle);
                    }

                    String package_data = TelemetryNative.getPackageData(handle);
                    // Records without package data are skipped.
                    boolean eventPassesFiltering = package_data != null;
                    if (eventPassesFiltering && (object_id != null) && (eventType == TelemetryEventType.KNOWN_BEACON))
                    {
                        // A known beacon record is kept only when filtering is on and its id is
                        // listed, so with useFilter false every known beacon record that has an id
                        // is dropped. An unknown beacon record is kept unless filtering is on and
                        // its id is listed.
                        eventPassesFiltering = knownBeaconRecordQuery.useFilter && knownBeaconRecordQuery.beacons.contains(object_id);
                    }
                    else if (eventPassesFiltering && (object_id != null) && (eventType == TelemetryEventType.UNKNOWN_BEACON))
                    {
                        eventPassesFiltering = !unknownBeaconRecordQuery.useFilter || !unknownBeaconRecordQuery.beacons.contains(object_id);
                    }

                    if (eventPassesFiltering)
                    {
                        resultJsonArray.append(package_data);
                        resultJsonArray.append(",");
                    }
                }
            }
            TelemetryNative.endQuery(handle);
        }

        // Drops the last character. With records {"a":1} and {"b":2}, the buffer
        // "[{"a":1},{"b":2}," loses its trailing comma. With no records it removes the "[" itself,
        // leaving "]", which fails to parse and yields an empty array.
        resultJsonArray.delete(resultJsonArray.length() - 1, resultJsonArray.length());
        resultJsonArray.append("]");
        try
        {
            // A single record whose package data is not valid JSON makes the whole parse fail, and
            // an empty array is returned.
            JSONArray array = new JSONArray(resultJsonArray.toString());
            if (array.length() > 0)
                return array;
        }
        catch (JSONException ignored)
        {}
        return new JSONArray();
    }

    private static TelemetryEventType[] recordTypes(boolean knownBeacons, boolean unknownBeacons)
    {
        List<TelemetryEventType> typeList = new ArrayList<>();
        // Location and ETLM records are always included. The known and unknown beacon types
        // follow, in that order, only when their flag is set.
        typeList.add(TelemetryEventType.USER_LOCATION);
        typeList.add(TelemetryEventType.ETLM);
        if (knownBeacons) typeList.add(TelemetryEventType.KNOWN_BEACON);
        if (unknownBeacons) typeList.add(TelemetryEventType.UNKNOWN_BEACON);
        return typeList.toArray(new TelemetryEventType[0]);
    }

    void deleteBefore(long beforeMillis)
    {
        TelemetryNative.deleteBefore(handle,beforeMillis);
    }

    static class RecordQuery
    {
        /**
         * type appears only in the description built by toString.
         */
        private final String type;
        private final List<String> beacons;
        private final boolean enabled;
        private final boolean useFilter;

        RecordQuery(String type, List<String> beacons, boolean enabled, boolean useFilter)
        {
            this.type = type;
            this.beacons = beacons;
            this.enabled = enabled;
            this.useFilter = useFilter;
        }

        @Override
        public String toString()
        {
            return DescriptionFormatter.format(this,
                    "type=" + type,
                    "beacons=" + beacons,
                    "enabled=" + enabled,
                    "useFilter=" + useFilter);
        }
    }
}
