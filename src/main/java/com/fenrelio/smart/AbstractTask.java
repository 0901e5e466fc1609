/*
 * Deprecated base for tasks tied to a MapItemOptions owner that is set once at construction;
 * subclasses supply execute, accept and getVersion.
 */
package com.fenrelio.smart;

@Deprecated
abstract class AbstractTask {

    private final MapItemOptions owner;

    public AbstractTask(MapItemOptions owner) {
        this.owner = owner;
    }

    public MapItemOptions getOwner() {
        return owner;
    }

    public abstract void execute();
    public abstract void accept(Object env);
    public abstract long getVersion();

}
