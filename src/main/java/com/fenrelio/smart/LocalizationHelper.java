/*
 * Turns route instruction keys into localized strings through one static Translator shared by all
 * callers, by default DefaultTranslator, which resolves a fixed set of keys to string resources.
 */
package com.fenrelio.smart;

import android.content.Context;

class LocalizationHelper {
    private static Translator translator = new DefaultTranslator();

    public static Translator getTranslator() {
        return translator;
    }

    public static class DefaultTranslator implements Translator {
        @Override
        public String translate(Context context, String key) {
            // A null key is returned as null, with no lookup.
            if (key != null) {
                switch (key) {
                    // "destination" and "waypoint" fall through to "continue"
                    case "destination":
                    case "waypoint":
                    case "continue":
                        // destination, waypoint and continue all map to this one string.
                        key = context.getString(R.string.sp_continue);
                        break;
                    case "turn_left":
                        key = context.getString(R.string.sp_turn_left);
                        break;
                    case "turn_slight_left":
                        key = context.getString(R.string.sp_turn_slight_left);
                        break;
                    case "turn_sharp_left":
                        key = context.getString(R.string.sp_turn_sharp_left);
                        break;
                    case "turn_right":
                        key = context.getString(R.string.sp_turn_right);
                        break;
                    case "turn_slight_right":
                        key = context.getString(R.string.sp_turn_slight_right);
                        break;
                    case "turn_sharp_right":
                        key = context.getString(R.string.sp_turn_sharp_right);
                        break;
                    case "go_upwards":
                        key = context.getString(R.string.sp_go_up);
                        break;
                    case "go_downwards":
                        key = context.getString(R.string.sp_go_down);
                        break;
                    case "go":
                        key = context.getString(R.string.sp_go);
                        break;
                    case "enter":
                        key = context.getString(R.string.sp_enter);
                        break;
                }
            }

            // Matching is exact and case-sensitive, and unlisted keys pass through unchanged:
            // "Turn_left" or "u_turn" comes back as given.
            return key;
        }
    }

    interface Translator {
        /**
         * Takes a Context so that implementations can resolve resources.
         */
        String translate(Context context, String key);
    }
}
