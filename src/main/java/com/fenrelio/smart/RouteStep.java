/*
 * Defines the read-only, parcelable data of one route step: building, destination, coordinates,
 * travel type, duration, distance, polyline, floor and action.
 */
package com.fenrelio.smart;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONObject;

interface RouteStep extends Parcelable {

    String getBuilding();

    String getDestinationName();

    List<LatLng> getCoordinates();

    String getTravelType();

    double getDuration();

    double getDistance();

    JSONObject getPolyline();

    int getFloor();

    String getAction();
}
