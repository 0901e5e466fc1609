/*
 * Package-private contract for a component that can be started and stopped.
 */
package com.fenrelio.smart;

interface ActionListener {
    void start();

    void stop();
}
