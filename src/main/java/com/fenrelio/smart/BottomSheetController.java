/*
 * Drives one Material bottom sheet: which sheet view it holds, its height mode, peek and
 * half-expanded heights, its state, and the notices sent to the content and to registered
 * listeners. attach must run first, because it sets the container, behavior and context that the
 * other methods use. showContent either replaces the current sheet (dismiss, then SheetFactory and
 * applyContent) or updates a tracking sheet in place. State changes reach content and listeners
 * through the behavior callback. When the sheet already sits in the requested state, the expand,
 * half-expand and collapse helpers notify directly, through a 100 ms handler post that keeps only
 * the latest callback.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("WeakerAccess")
final class BottomSheetController {

  @Nullable
  private View contentView;

  private ViewGroup container;
  private BottomSheetBehavior<ViewGroup> bottomSheet;

  @Nullable
  private BaseSheetView currentContent;

  /**
   * Codes from contentTypeOf (1 route preview, 2 tracking, 4 query, 5 map request, 6 object info,
   * 7 anything else), or the type passed to setContent; 0 is the initial value and is broadcast
   * when the sheet is left empty.
   */
  private int contentType = 0;
  /**
   * The last collapsed, expanded or half-expanded state reached while content was present;
   * applyContent reads it to keep a SearchItemSheet expanded.
   */
  private int lastState;
  private boolean visible = false;
  private HashSet<BottomSheetListener> listeners = new HashSet<>();

  /**
   * Holds at most one Bundle per sheet class name (saveState replaces a match), and restoreState
   * looks a sheet up here by its runtime class name.
   */
  private List<Bundle> savedStates = new ArrayList<>();
  /**
   * Reset by each showContent so the first drag of a SearchBottomSheet afterwards resets its peek
   * height once.
   */
  private boolean stateRestored = false;

  private Context context;
  /**
   * Shared by scheduleShowPending and postCallback; scheduleShowPending clears every pending
   * runnable on it, including listener callbacks.
   */
  private Handler handler = new Handler();
  /**
   * Set by applyContent for a SearchItemSheet shown after an expanded sheet; it postpones
   * updateHeight until the sheet next reports collapsed.
   */
  private boolean expandRequested = false;
  /**
   * Shown by showPendingContent whenever the sheet has been cleared and nothing replaced it.
   */
  private BaseBuilder pendingContent = null;
  private Runnable pendingCallback = null;

  /**
   * Runs 100 ms after clearContent. If new content was set in the meantime (showContent's dismiss
   * is followed at once by applyContent), it does nothing.
   */
  private void showPendingContent() {
    if (currentContent == null) {
      if (pendingContent != null) {
        showContent(pendingContent);
      } else {
        // An empty sheet is announced with type 0 and no payload.
        broadcast(0, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", null);
      }
    }
  }

  private void notifyOpened() {
    for (BottomSheetListener listener : listeners) {
      listener.onOpened(currentContent);
    }
  }

  private void notifyExpanded() {
    for (BottomSheetListener listener : listeners) {
      listener.onExpanded(currentContent);
    }
  }

  private void notifyCollapsed() {
    for (BottomSheetListener listener : listeners) {
      listener.onCollapsed(currentContent);
    }
  }

  private void notifyHidden() {
    for (BottomSheetListener listener : listeners) {
      listener.onHidden();
    }
  }

  /**
   * The posted method reads currentContent when it runs, not when it is posted, so listeners get
   * whatever sheet is shown 100 ms later.
   */
  private void postOpened() {
    if (currentContent == null) return;

    postCallback(this::notifyOpened);
  }

  private void postExpanded() {
    if (currentContent == null) return;

    postCallback(this::notifyExpanded);
  }

  private void postCollapsed() {
    if (currentContent == null) return;

    postCallback(this::notifyCollapsed);
  }

  /**
   * A search sheet fills the parent with fit-to-contents off, which lets the half-expanded ratio
   * apply; every other sheet wraps its content.
   */
  private void updateHeight() {
    if (currentContent instanceof SearchBottomSheet) {
      matchParentHeight();
    } else {
      wrapContentHeight();
    }
  }

  private void matchParentHeight() {
    bottomSheet.setFitToContents(false);
    container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    container.requestLayout();
  }

  private void wrapContentHeight() {
    bottomSheet.setFitToContents(true);
    container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    container.requestLayout();
  }

  /**
   * Called when the content reports a peek height change; a search sheet also refreshes its
   * half-expanded ratio from its collapsed height.
   */
  private void syncPeekHeight() {
    if (currentContent != null) {
      bottomSheet.setPeekHeight(currentContent.getPeekHeight());

      if (currentContent instanceof SearchBottomSheet) {
        setHalfExpandedHeight(currentContent.getCollapsedHeight());
      }
    }
  }

  /**
   * The half-expanded state sits at the given height above the bottom of the sheet's parent.
   * Material takes it as a ratio of the parent height, so it is set once the parent has one.
   */
  private void setHalfExpandedHeight(int height) {
    // Example: parent 2000 px and height 500 give ratio 0.25. If the parent has not been laid out
    // (0) or height is not below it, the ratio is left unchanged.
    int parentHeight = ((View) container.getParent()).getHeight();
    if (parentHeight > height && height > 0) {
      bottomSheet.setHalfExpandedRatio((float) height / parentHeight);
    }
  }

  /**
   * Returns false only when all three hold, which routes showContent to update the shown sheet.
   */
  private boolean canReplace(BaseBuilder newContent) {
    // a tracking sheet is updated in place while tracking content is shown
    return !(newContent instanceof TrackingEvent) || contentType != 2 || currentContent == null;
  }

  /**
   * Checks run in order and the first match wins; any other builder maps to 7.
   */
  private static int contentTypeOf(BaseBuilder builder) {
    if (builder instanceof RoutePreviewRequest) {
      return 1;
    }
    if (builder instanceof TrackingEvent) {
      return 2;
    }
    if (builder instanceof QueryBuilder) {
      return 4;
    }
    if (builder instanceof MapRequest) {
      return 5;
    }
    if (builder instanceof ObjectInfoBuilder) {
      return 6;
    }

    return 7;
  }

  private void scheduleShowPending() {
    // Removing everything first restarts the 100 ms window, so two clears in quick succession give
    // one showPendingContent.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(this::showPendingContent, 100L);
  }

  /**
   * Routes a builder's requests (save state, expand, collapse, half-expand, peek change, dismiss)
   * to this controller; showContent attaches one only when the builder has no listener.
   */
  private BaseBuilder.Listener createCallback() {
    return new BaseBuilder.Listener() {
      @Override
      public void onSaveState(Bundle savedState) {
        saveState(savedState);
      }

      @Override
      public void onExpandRequested() {
        expandSheet();
      }

      @Override
      public void onCollapseRequested() {
        collapseSheet();
      }

      @Override
      public void onPeekHeightChanged() {
        syncPeekHeight();
      }

      @Override
      public void onHalfExpandRequested() {
        halfExpandSheet();
      }

      @Override
      public void onDismissRequested() {
        dismiss(true);
      }
    };
  }

  /**
   * currentContent is nulled before the old sheet is detached and its dismiss listener fires, so
   * the later showPendingContent sees an empty sheet unless new content arrives first.
   */
  private void clearContent() {
    BaseSheetView oldContent = currentContent;
    currentContent = null;

    if (oldContent != null) {
      oldContent.onDetached();
      if (oldContent.getDismissListener() != null) {
        oldContent.getDismissListener().onDismiss();
      }
    }

    scheduleShowPending();
  }

  /**
   * When bottomSheet.getState() already returns 3, content and listeners are notified here directly, as
   * the attach callback does for state 3. halfExpandSheet and collapseSheet follow the same pattern.
   */
  private void expandSheet() {
    if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
      bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    } else {
      if (currentContent != null) {
        currentContent.onExpanded();
        postExpanded();
      }
    }
  }

  /**
   * The half-expanded state is reported to content and listeners as "collapsed".
   */
  private void halfExpandSheet() {
    if (bottomSheet.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
      bottomSheet.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    } else {
      if (currentContent != null) {
        currentContent.onCollapsed();
        postCollapsed();
      }
    }
  }

  void onResume() {
    if (currentContent != null) {
      currentContent.onResume();
    }
  }

  /**
   * Hiding runs collapseSheet before the views go GONE. The onHidden post then replaces any callback
   * still queued by postCallback.
   */
  void setVisible(boolean shown) {
    if (shown) {
      container.setVisibility(View.VISIBLE);
      if (contentView != null) {
        contentView.setVisibility(View.VISIBLE);
      }
      // visible gates the listeners' onOpened call in the collapsed-state callback, so a collapse
      // caused by hiding does not report the sheet as opened.
      visible = true;
    } else {
      visible = false;
      collapseSheet();
      container.setVisibility(View.GONE);
      if (contentView != null) {
        contentView.setVisibility(View.GONE);
      }
      if (currentContent != null) {
        postCallback(this::notifyHidden);
      }
    }
  }

  /**
   * Returns the height the sheet currently occupies: the collapsed height for a collapsible sheet
   * at half expansion, the peek height when collapsed, and 0 for any other state or when no
   * content is shown.
   */
  int getPeekHeight() {
    int state = bottomSheet.getState();
    if (currentContent != null && currentContent.isCollapsible() && state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
      return currentContent.getCollapsedHeight();
    }
    if (state == BottomSheetBehavior.STATE_COLLAPSED) {
      if (currentContent != null) {
        return currentContent.getPeekHeight();
      }
    }

    return 0;
  }

  /**
   * Must run before any other method. BottomSheetBehavior.from requires the container to carry a
   * bottom-sheet behavior inside a CoordinatorLayout.
   */
  void attach(ViewGroup container, @Nullable View contentView) {
    this.context = container.getContext();
    this.container = container;
    this.contentView = contentView;
    this.bottomSheet = BottomSheetBehavior.from(container);

    bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(@NonNull View bottomSheet, int state) {
        // The collapsed state is reported to content and listeners as "opened".
        if (state == BottomSheetBehavior.STATE_COLLAPSED) {

          if (currentContent != null) {
            currentContent.onOpened();

            // Applies the height mode that applyContent deferred for a SearchItemSheet.
            if (expandRequested) {
              updateHeight();
              expandRequested = false;
            }

            if (visible) {
              for (BottomSheetListener listener : listeners) {
                listener.onOpened(currentContent);
              }
            }

            // lastState is recorded only while content is present, so states reached on an empty
            // sheet are ignored.
            lastState = state;
          }

        } else if (state == BottomSheetBehavior.STATE_EXPANDED) {

          if (currentContent != null) {
            currentContent.onExpanded();

            for (BottomSheetListener listener : listeners) {
              listener.onExpanded(currentContent);
            }

            lastState = state;
          }

        } else if (state == BottomSheetBehavior.STATE_HALF_EXPANDED) {

          if (currentContent != null) {
            currentContent.onCollapsed();

            for (BottomSheetListener listener : listeners) {
              listener.onCollapsed(currentContent);
            }

            lastState = state;
          }

        } else if (state == BottomSheetBehavior.STATE_DRAGGING) {

          if (currentContent instanceof SearchBottomSheet) {
            currentContent.onDragging();

            // Example: applyContent gave a search sheet its collapsed height as peek; on the first
            // drag after showContent the peek is reset to the sheet's own peek height, and later
            // drags leave it alone.
            if (!stateRestored) {
              BottomSheetController.this.bottomSheet.setPeekHeight(currentContent.getPeekHeight());
              stateRestored = true;
            }
          }
        }
      }

      @Override
      public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        // Listeners get currentContent even when it is null.
        notifySlide(slideOffset);
        for (BottomSheetListener listener : listeners) {
          listener.onSlide(currentContent, slideOffset);
        }
      }
    });
    // The sheet starts hidden until content is applied.
    setVisible(false);
  }

  boolean isContentShown() {
    return currentContent != null && currentContent.isShowing();
  }

  void showContent(BaseBuilder newContent) {
    stateRestored = false;
    if (newContent.getListener() == null) {
      newContent.setListener(createCallback());
    }

    if (canReplace(newContent)) {
      // dismiss collapses, hides and clears the old sheet; applyContent then sets the new content
      // before the scheduled showPendingContent runs.
      dismiss(true);
      contentType = contentTypeOf(newContent);
      applyContent(SheetFactory.create(context, newContent));
    } else if (currentContent != null) {
      currentContent.update(context, newContent);
    } else {
      Logger.error("Cannot update invalid BottomSheet: " + newContent);
    }
  }

  /**
   * Only the first bundle whose stored class name equals the sheet's runtime class is applied.
   */
  private void restoreState(BaseSheetView sheet) {
    for (Bundle assetGatewaySavedState : savedStates) {
      String className = assetGatewaySavedState.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");

      if (className != null && className.equals(sheet.getClass().getName())) {
        Logger.debug("restoring BottomSheet saved state: " + assetGatewaySavedState);
        sheet.restoreState(assetGatewaySavedState);
        break;
      }
    }
  }

  void collapseSheet() {
    if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
      if (currentContent != null) {
        currentContent.onOpened();
        postOpened();
      }
    }
  }

  /**
   * A null view empties and hides the sheet; otherwise the sheet is made visible first if needed
   * and the view appended.
   */
  private void setContentView(@Nullable View view) {
    if (view == null) {
      container.removeAllViews();
      setVisible(false);
    } else {
      if (!visible) {
        setVisible(true);
      }
      container.addView(view);
    }
  }

  /**
   * A null content is ignored. clearContent schedules showPendingContent, but content is set right
   * after, so that run does nothing.
   */
  void setContent(@Nullable BaseSheetView content, int type) {
    if (content == null) return;

    clearContent();
    contentType = type;
    currentContent = content;
    applyContent(currentContent);
  }

  private void applyContent(@Nullable BaseSheetView newContent) {
    if (newContent == null) {
      Logger.error("Invalid BottomSheet!");
      return;
    }

    container.removeAllViews();

    // "collapsed" and "expanded" choose those start states for a search sheet; any other value
    // half-expands it.
    String prevState = SdkConfig.getInstance().getInitialSheetState();

    if (newContent instanceof SearchItemSheet && lastState == BottomSheetBehavior.STATE_EXPANDED) {
      expandRequested = true;
    }

    currentContent = newContent;
    if (currentContent.isCollapsible()) {
      // A search sheet configured to start collapsed peeks at its own peek height; other
      // collapsible sheets peek at their collapsed height.
      if (currentContent instanceof SearchBottomSheet && prevState.equals("collapsed")) {
        bottomSheet.setPeekHeight(currentContent.getPeekHeight());
      } else {
        bottomSheet.setPeekHeight(currentContent.getCollapsedHeight());
      }
      setHalfExpandedHeight(currentContent.getCollapsedHeight());
    } else {
      bottomSheet.setPeekHeight(currentContent.getPeekHeight());
    }
    // Skipped when expandRequested is set; the collapsed callback applies it later.
    if (!expandRequested) {
      updateHeight();
    }

    // Only a SearchBottomSheet takes its start state from SdkConfig. Other collapsible sheets
    // keep the current state; non-collapsible ones go through collapseSheet.
    if (currentContent.isCollapsible()) {
      if (currentContent instanceof SearchBottomSheet) {
        if (prevState.equals("collapsed")) {
          collapseSheet();
        } else if (prevState.equals("expanded")) {
          expandSheet();
          // If expandSheet already posted onExpanded, this post replaces it through postCallback,
          // so listeners hear it once.
          postExpanded();
        } else {
          halfExpandSheet();
          postCollapsed();
        }
      }
    } else {
      collapseSheet();
    }

    // Attaching the view is what makes the sheet visible.
    setContentView(currentContent.getView());

    // Saved state is restored only after the view is attached.
    restoreState(currentContent);

    for (BottomSheetListener listener : listeners) {
      listener.onAttached(currentContent);
    }

    // The broadcast carries the content type and the sheet's payload, when present.
    broadcast(contentType, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", currentContent.getPayload());
  }

  private void notifySlide(float slideOffset) {
    if (currentContent != null) {
      currentContent.onSlide(slideOffset);
    }
  }

  /**
   * A bundle with the same class name is replaced. A bundle without a name is logged and still
   * appended.
   */
  private void saveState(Bundle state) {
    String className = state.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");
    if (className != null) {
      for (Bundle savedState : savedStates) {
        String savedName = savedState.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");
        if (savedName != null && savedName.equals(className)) {
          savedStates.remove(savedState);
          break;
        }
      }
    } else {
      Logger.error("BottomSheet saved state Bundle should have BottomSheet.BUNDLE_CLASS_NAME property: " + state);
    }

    savedStates.add(state);
  }

  void clearStates() {
    savedStates.clear();
  }

  /**
   * clearContent runs last, and its handler reset drops listener callbacks posted by collapseSheet and
   * setVisible above.
   */
  void dismiss(boolean collapse) {
    if (currentContent instanceof SearchBottomSheet) {
      // A search sheet's peek is reset to its collapsed height before it collapses.
      bottomSheet.setPeekHeight(currentContent.getCollapsedHeight());
    }

    if (collapse) {
      collapseSheet();
    }
    setVisible(false);
    clearContent();
  }

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get it.
   */
  private void broadcast(int contentType, String message, @Nullable Parcelable payload) {
    Intent intent = new Intent(message)
        .putExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", contentType);

    if (payload != null) {
      intent.putExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD", payload);
    }

    LocalBroadcastManager.getInstance(container.getContext()).sendBroadcast(intent);
  }

  void setPendingContent(BaseBuilder builder) {
    pendingContent = builder;
  }

  /**
   * @return true when the shown sheet handled Back itself
   */
  boolean onBackPressed() {
    return currentContent != null && currentContent.onBackPressed();
  }

  void addListener(BottomSheetListener listener) {
    listeners.add(listener);
  }

  /**
   * Only one listener callback is pending at a time. Example: postExpanded followed by
   * postCollapsed within 100 ms delivers only onCollapsed.
   */
  private void postCallback(Runnable callback) {
    if (pendingCallback != null) {
      handler.removeCallbacks(pendingCallback);
    }
    pendingCallback = callback;

    handler.postDelayed(pendingCallback, 100L);
  }

}
