package com.fenrelio.smart;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONObject;

/**
 * Extends Parcelable so steps can be put into a Bundle or Intent.
 */
interface RouteStep extends Parcelable {

    String getInstruction();

    String getStreetName();

    List<LatLng> getCoordinates();

    String getSummary();

    double getDuration();

    double getDistance();

    JSONObject getPolyline();

    int getModifier();

    String getAction();
}
