package com.fenrelio.smart;

// Not implemented: both methods always throw a NullPointerException.
final class PlaceholderHandler {

    public void release() {
        throw null;
    }

    /**
     * The location argument is never read.
     */
    public void attach(SteerLocation placeholderLocation) {
        throw null;
    }

}
