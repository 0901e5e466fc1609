// Stands in for the maker's native library part r: a route held by the native route tracker (vertices, and the last fix matched to them).
package com.fenrelio.sdk.internal.jni;

public class r {
    final double[] lat;
    final double[] lng;
    final int[] level;
    final int[] step;
    GuideOptions logger;
    boolean prepared;
    boolean freed;

    // set by prepare: the vertices in metres on a plane around the first one, and the distance
    // along the route to each
    Geodesy.Plane plane;
    double[] x;
    double[] y;
    double[] along;

    // set by a match
    boolean matched;
    int segment = -1;
    double footX;
    double footY;
    double footAlong;
    double fixX;
    double fixY;
    int fixFloor;
    double offRoute;

    r(int vertexCount) {
        lat = new double[vertexCount];
        lng = new double[vertexCount];
        level = new int[vertexCount];
        step = new int[vertexCount];
    }
}
