/*
 * Thread-safe list that keeps only the newest items up to a fixed capacity: add evicts the oldest
 * once the size goes past it, and snapshot returns a copy that callers can iterate without holding
 * the lock.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

class BoundedHistory<T> {
    private List<T> items = new ArrayList<>();
    private int capacity = 0;

    public BoundedHistory(int maxCapacity) {
        capacity = maxCapacity;
    }

    public synchronized void add(T item) {
        items.add(item);

        if (items.size() > capacity) {
            items.remove(0);
        }
    }

    public synchronized List<T> snapshot() {
        List<T> result = new ArrayList<>();
        result.addAll(items);
        return result;
    }
}
