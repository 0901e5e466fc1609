package com.fenrelio.smart;

/**
 * Marker for the specifications a Repository looks items up with.
 */
interface Query {
}
