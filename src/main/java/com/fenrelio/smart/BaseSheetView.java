package com.fenrelio.smart;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Content of the bottom sheet. BottomSheetController reports the sheet's states here (state 4
 * peek: onOpened, 3: onExpanded, 6 half-expanded: onCollapsed, 1: onDragging), and this class
 * turns them into the hooks the sheets override (onSheetCollapsed, onSheetExpanded,
 * onSheetHalfExpanded, onSheetDragging, onSheetSlide, onSheetShown, onShow, onHide).
 */
abstract class BaseSheetView {

    /**
     * Receives an item chosen in a sheet.
     */
    interface Listener<T> {
        void select(T item);
    }

    /**
     * Receives the location chosen for a route.
     */
    interface OnSelectListener {
        void onRouteSelected(SteerLocation location);
    }

    interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Receives the sheet's state changes (the BottomSheetBehavior state codes).
     */
    interface SheetListener {
        void onSheetStateChanged(BaseSheetView sheet, int state);
    }

    private final Context context;
    private BaseBuilder builder;
    private View view;
    private View peekView;
    private SheetListener listener;
    private OnSelectListener onSelectListener;
    private OnDismissListener dismissListener;
    private boolean showing = false;
    private boolean collapsed = false;

    BaseSheetView(Context context, BaseBuilder builder) {
        this.context = context;
        this.builder = builder;
    }

    View getView() {
        return view;
    }

    void setContentView(View view) {
        this.view = view;
    }

    void setView(View view) {
        setContentView(view);
    }

    void setRootView(View view) {
        setContentView(view);
    }

    void setPeekView(View peekView) {
        this.peekView = peekView;
    }

    /**
     * Lays the view out again after its content changed.
     */
    void refreshView(View view) {
        view.requestLayout();
        view.invalidate();
    }

    void setListener(SheetListener listener) {
        this.listener = listener;
    }

    void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    OnDismissListener getDismissListener() {
        return dismissListener;
    }

    BaseBuilder getBuilder() {
        return builder;
    }

    /**
     * Height shown in the peek state: the peek view's, or the whole content's without one.
     */
    int getPeekHeight() {
        if (peekView == null) {
            return getCollapsedHeight();
        }

        return measuredHeight(peekView);
    }

    /**
     * Height of the half-expanded state: the whole content.
     */
    int getCollapsedHeight() {
        if (view == null) {
            return 0;
        }

        return measuredHeight(view);
    }

    private static int measuredHeight(View view) {
        if (view.getMeasuredHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }

        return view.getMeasuredHeight();
    }

    boolean isCollapsible() {
        return isSwipeable();
    }

    boolean isSwipeable() {
        return false;
    }

    boolean isModal() {
        return false;
    }

    boolean isFullscreen() {
        return false;
    }

    boolean isShowing() {
        return showing;
    }

    boolean isCollapsed() {
        return collapsed;
    }

    /* Calls from BottomSheetController */

    void onOpened() {
        collapsed = false;
        showing = true;
        onSheetCollapsed();
        onShow();
        onSheetShown();
        notifyState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    void onExpanded() {
        collapsed = false;
        onSheetExpanded();
        notifyState(BottomSheetBehavior.STATE_EXPANDED);
    }

    void onCollapsed() {
        collapsed = true;
        onSheetHalfExpanded();
        notifyState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    void onDragging() {
        onSheetDragging();
        notifyState(BottomSheetBehavior.STATE_DRAGGING);
    }

    void onSlide(float slideOffset) {
        onSheetSlide(slideOffset);
    }

    void onResume() {
        if (showing) {
            onShow();
            onSheetShown();
        }
    }

    void onDetached() {
        showing = false;
        onHide();
    }

    void restoreState(Bundle savedState) {
        onRestore(savedState);
    }

    void update(Context context, BaseBuilder builder) {
        this.builder = builder;
        onAttach(context, builder);
        bind(context, builder);
    }

    Parcelable getPayload() {
        return saveState();
    }

    Parcelable saveState() {
        return null;
    }

    /**
     * @return true when the sheet handled Back itself
     */
    boolean onBackPressed() {
        return false;
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onSheetStateChanged(this, state);
        }
    }

    /* Hooks for the sheets */

    void onSheetSlide(float slideOffset) {}

    void onSheetHalfExpanded() {}

    void onSheetCollapsed() {}

    void onSheetShown() {}

    void onSheetExpanded() {}

    void onSheetDragging() {}

    void onRestore(Bundle savedState) {}

    void onAttach(Context context, BaseBuilder builder) {}

    void bind(Context context, BaseBuilder builder) {}

    void onShow() {}

    void onHide() {}
}
