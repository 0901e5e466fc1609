/*
 * Generic store contract for items of type T: count, add, bulk insert and remove. Query lookups
 * are either synchronous, which may throw QueryException, or delivered through a QueryCallback.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;

import java.util.List;

interface Repository<T> {

    int count();

    T findOne(@NonNull Query query) throws QueryException;

    void findAsync(@NonNull final Query order, @NonNull final QueryCallback<T> callback);

    void add(T item);

    void insertAll(List<T> items);

    @NonNull
    List<T> findAll(@NonNull Query order) throws QueryException;

    void remove(T item);
}
