/*
 * Package-private interface that declares no methods.
 */
package com.fenrelio.smart;

interface Capability {
}
