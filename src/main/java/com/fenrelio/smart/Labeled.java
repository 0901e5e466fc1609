/*
 * Declares one accessor returning an object's text label.
 */
package com.fenrelio.smart;

interface Labeled {
  String getLabel();
}
