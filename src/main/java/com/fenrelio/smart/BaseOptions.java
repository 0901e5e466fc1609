package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * Base of the option holders stored in the fragment's arguments. The hash links the options to a
 * registered MapResponseCallback; Integer.MIN_VALUE means none is registered.
 */
@Parcel
class BaseOptions {

    int completionCallbackHashcode = Integer.MIN_VALUE;

    BaseOptions() {
    }

    int getCompletionCallbackHashcode() {
        return completionCallbackHashcode;
    }

    BaseOptions completionCallbackHashcode(int hashcode) {
        this.completionCallbackHashcode = hashcode;
        return this;
    }
}
