/*
 * Task with no map object: getVersion returns -1, which removeAll skips, and accept and execute do
 * nothing.
 */
package com.fenrelio.smart;

@Deprecated
final class EmptyAnnotation extends AbstractTask {

    public EmptyAnnotation(MapItemOptions owner) {
        super(owner);
    }

    @Override
    public long getVersion() {
        return -1L;
    }

    @Override
    public void accept(Object object) {
    }

    @Override
    public void execute() {
    }
}
