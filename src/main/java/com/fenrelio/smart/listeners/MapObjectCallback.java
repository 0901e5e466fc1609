package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

/**
 * Answer to a map object lookup: the object (or null) and "SUCCESS", "OBJECT_NOT_FOUND" or
 * "NETWORK_ERROR".
 */
public interface MapObjectCallback {
    void onResponse(SmartMapObject object, String response);
}
