// Stand-in for the Mapbox Maps SDK class PolygonOptions: a polygon to add (the SDK only tells it apart from other options).
package com.mapbox.mapboxsdk.annotations;

public final class PolygonOptions {
}
