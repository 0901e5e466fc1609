/*
 * Receives query outcomes; all three methods default to no-ops, so implementers override only what
 * they need.
 */
package com.fenrelio.smart;

import java.util.List;

interface QueryCallback<T> {
    default void onError(Query query, QueryException e) {
    }

    default void onResult(Query query, T result) {
    }

    default void onResults(Query query, List<T> results) {
    }
}
