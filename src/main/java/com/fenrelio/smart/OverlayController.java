package com.fenrelio.smart;

import android.content.Context;
import android.view.View;

/**
 * Picks the full-screen overlay of the map view (built by LoadingScreens) and hands it to the
 * OverlayListener, which shows and hides it. One overlay is shown at a time.
 */
final class OverlayController {

    interface OverlayListener {
        void show(View contentView);

        void hide();
    }

    private final Context context;
    private final OverlayListener listener;
    private View current = null;
    private boolean loading = false;

    OverlayController(Context context, OverlayListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void show(View view, boolean loadingView) {
        current = view;
        loading = loadingView;
        listener.show(view);
    }

    void showLoading() {
        show(LoadingScreens.createInitScreen(context), true);
    }

    /**
     * Hides the overlay only when it is the loading one.
     */
    void hideLoading() {
        if (current != null && loading) {
            dismiss();
        }
    }

    void hideOverlay() {
        dismiss();
    }

    /**
     * Without an exception the SDK was not started at all.
     */
    void showError(SdkLoadException exception) {
        if (exception == null) {
            show(LoadingScreens.createNotStartedScreen(context), false);
        } else {
            show(LoadingScreens.createStartFailedScreen(context, exception), false);
        }
    }

    void showErrorMessage(String message, View.OnClickListener retryListener) {
        show(LoadingScreens.createMapStyleFailedScreen(context, message, retryListener), false);
    }

    void showRetry(View.OnClickListener listener) {
        show(LoadingScreens.createInternetRequiredScreen(context, listener), false);
    }

    void showPrompt(View.OnClickListener listener) {
        show(LoadingScreens.createBluetoothProblemScreen(context, listener), false);
    }

    void showAction(View.OnClickListener listener) {
        show(LoadingScreens.createBluetoothFatalScreen(context, listener), false);
    }

    boolean isShowing() {
        return current != null;
    }

    void dismiss() {
        current = null;
        loading = false;
        listener.hide();
    }
}
