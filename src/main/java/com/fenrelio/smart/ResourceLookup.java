package com.fenrelio.smart;

import android.content.Context;

final class ResourceLookup {

    /**
     * Prefixes the name with ic_sp_, so cafe looks up ic_sp_cafe. Null, empty or unknown names and
     * lookup failures all fall back to the category marker.
     */
    public static int getIconResId(Context context, String iconName) {
        if (iconName != null && !iconName.isEmpty()) {
            // Attempt to resolve resource
            try {
                // Map from iconName to resource name
                String resName = "ic_sp_" + iconName;

                final int resId = context.getResources().getIdentifier(resName,
                        "drawable", context.getPackageName());

                // If we have desired marker, use it
                if (resId != 0) {
                    return resId;
                }
            } catch (Exception exc) {
                Logger.logException(exc);
            }
        }

        // If nothing works, return category icon
        return R.drawable.ic_sp_category_marker;
    }

    /**
     * Returns the input unchanged, null included, when no string resource matches.
     */
    public static String getLocalizedString(Context context, String value) {
        int res = getStringResId(context, value);
        if (res != 0) {
            return context.getString(res);
        } else {
            return value;
        }
    }

    public static int getStringResId(Context context, String value) {
        if (value != null && !value.isEmpty()) {
            // Attempt to resolve resource
            try {
                // Map from value to resource name
                String resName = value;
                // The sp_ prefix is added only once, so exit and sp_exit both look up sp_exit.
                // getIdentifier returns 0 when nothing matches.
                if (!value.startsWith("sp_")) {
                    // add sp prefix
                    resName = "sp_" + value;
                }

                // Find string resource:
                final int resId = context.getResources().getIdentifier(resName,
                        "string", context.getPackageName());

                // If localized string found, use it
                if (resId != 0) {
                    return resId;
                }
            } catch (Exception exc) {
                Logger.logException(exc);
            }
        }

        // No string found
        return 0;
    }
}
