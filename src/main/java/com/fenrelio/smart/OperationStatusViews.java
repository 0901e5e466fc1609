/*
 * Shows operation status icons in a container view, with at most one icon per status type.
 * showStatus hides and empties the container for the normal status; for outdoor location, custom
 * location or downloading it adds that type's icon unless one is already there. Each icon is an
 * ImageView inflated from sp_operation_status and tagged with its drawable id. hasStatusIcon and
 * removeStatusIcon find icons by that tag, so every child of the container must be such a view.
 * removeStatusIcon and clearStatus hide the container once it is empty.
 */
package com.fenrelio.smart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class OperationStatusViews {

    /**
     * A type not listed here still makes the container visible but adds no icon.
     */
    static void showStatus(ViewGroup statusView, String type) {
        if ("com.fenrelio.sdk.OPERATION_STATUS_NORMAL".equals(type)) {
            statusView.setVisibility(View.GONE);
            statusView.removeAllViews();

        } else if (!hasStatusIcon(statusView, type)) {
            statusView.setVisibility(View.VISIBLE);
            if ("com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION".equals(type)) {
                ImageView imageView = (ImageView) View.inflate(statusView.getContext(), R.layout.sp_operation_status, null);
                imageView.setImageResource(R.drawable.ic_sp_satellite);
                imageView.setTag(R.drawable.ic_sp_satellite);
                statusView.addView(imageView);

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION".equals(type)) {
                ImageView imageView = (ImageView) View.inflate(statusView.getContext(), R.layout.sp_operation_status, null);
                imageView.setImageResource(R.drawable.ic_bluetooth_off);
                imageView.setTag(R.drawable.ic_bluetooth_off);
                statusView.addView(imageView);

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING".equals(type)) {
                ImageView imageView = (ImageView) View.inflate(statusView.getContext(), R.layout.sp_operation_status, null);
                imageView.setImageResource(R.drawable.ic_sp_download);
                imageView.setTag(R.drawable.ic_sp_download);
                statusView.addView(imageView);
            }
        }
    }

    /**
     * Maps the type to its drawable (outdoor location to ic_sp_satellite, downloading to
     * ic_sp_download, custom location to ic_bluetooth_off) and checks each child's tag against it;
     * a child without an Integer tag fails the cast.
     */
    private static boolean hasStatusIcon(ViewGroup statusView, String type) {
        for (int i = 0; i < statusView.getChildCount(); i++) {
            ImageView imageView = (ImageView) statusView.getChildAt(i);
            int resource = (Integer) imageView.getTag();
            if ("com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION".equals(type)
                    && resource == R.drawable.ic_sp_satellite) {
                return true;

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING".equals(type)
                    && resource == R.drawable.ic_sp_download) {
                return true;

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION".equals(type)
                    && resource == R.drawable.ic_bluetooth_off) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most one icon, the first whose tag matches the type, then hides the container if
     * no child is left. An unknown type removes nothing but can still hide an empty container.
     */
    static void removeStatusIcon(ViewGroup statusView, String type) {
        for (int i = 0; i < statusView.getChildCount(); i++) {
            ImageView imageView = (ImageView) statusView.getChildAt(i);
            int resource = (Integer) imageView.getTag();
            if ("com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION".equals(type)
                    && resource == R.drawable.ic_sp_satellite) {
                statusView.removeView(imageView);
                break;

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING".equals(type)
                    && resource == R.drawable.ic_sp_download) {
                statusView.removeView(imageView);
                break;

            } else if ("com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION".equals(type)
                    && resource == R.drawable.ic_bluetooth_off) {
                statusView.removeView(imageView);
                break;
            }
        }
        if (statusView.getChildCount() == 0) {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every icon, whatever its type.
     */
    static void clearStatus(ViewGroup statusView) {
        statusView.removeAllViews();
        statusView.setVisibility(View.GONE);
    }

}
