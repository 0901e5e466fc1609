/*
 * Runs a search panel inside a bottom sheet. Typed text is debounced and sent as a SearchQuery to
 * the host's repository, and results come back through onResults, which updates the empty, error
 * and loading views and shows the list. The sheet position is tracked in sheetState by the onSheet
 * callbacks and picks the layout: collapsed and half-expanded show at most maxItems host items as
 * one grid row, while expanded uses a one-column list. Work that needs the expanded sheet waits in
 * pendingAction until onSheetExpanded runs it. Programmatic text changes set suppressTextChange
 * first so the watcher skips them.
 */
package com.fenrelio.smart;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 *
 * This class is used internally to show search view in a bottom sheet.
 */

class SearchBottomSheet extends BaseSheetView implements QueryCallback<PersonMarker> {

    private enum SheetState {
        COLLAPSED,
        HALF_EXPANDED,
        EXPANDED,
        DRAGGING
    }

    private Context context;
    /**
     * Null until the first sheet callback, so checks such as != EXPANDED are true before any
     * callback arrives.
     */
    private SheetState sheetState;
    private QueryBuilder host;
    private EditText searchInput;
    private LinearLayout searchPanel;
    private ImageView clearButton;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SearchResultsAdapter adapter;
    private int maxItems;

    private View emptyView;
    private View loadingView;
    private TextView errorView;

    // NOTE: 'items' is not final because it is reloaded in onSheetShown().
    private List<PersonMarker> items;

    private boolean searchRequested = false;
    private boolean resultsShown = false;
    private boolean keyboardShown = false;
    /**
     * One-shot: the next onTextChanged clears it and returns, so a programmatic setText starts no
     * search and no list reset.
     */
    private boolean suppressTextChange = false;
    /**
     * False only while there are no host items. It blocks opening search and makes any drag
     * collapse the sheet.
     */
    private boolean hasResults = false;

    /**
     * Serves both the search debounce and the delayed cursor restore, so
     * removeCallbacksAndMessages(null) cancels both.
     */
    private Handler handler = new Handler();
    private View rootView;

    private View peekView;
    private int peekHeight;
    private BaseBuilder.SheetController sheet;

    private int expandedTop;
    private Runnable pendingAction;

    public SearchBottomSheet(Context appCtx, final BaseBuilder builder) {
        super(appCtx, builder);

        context = appCtx;
        host = (QueryBuilder) builder;

        rootView = View.inflate(context, R.layout.sp_bottomsheet_search, null);

        final Repository repository = host.getPager();

        searchPanel = rootView.findViewById(R.id.search_panel);
        searchInput = rootView.findViewById(R.id.sp_search_edittext);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(final CharSequence s, int i, int i1, int i2) {
                // Suppression consumes only this callback. afterTextChanged still runs and shows
                // the clear button for non-empty text, such as a suggestion title.
                if (suppressTextChange) {
                    suppressTextChange = false;
                    return;
                }
                if (!s.toString().equals("")) {
                    // Each keystroke cancels the pending search and schedules a new one 300 ms
                    // later, so fast typing issues a single search for the final text.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> search(repository, s), 300);
                } else {
                    hideResultViews();
                    if (clearButton.getVisibility() == View.VISIBLE) {
                        clearButton.setVisibility(View.GONE);
                    }
                    showDefaultItems();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            private void search(Repository repository, final CharSequence s) {
                if (repository != null) {
                    String language = host.getLanguageProvider().getLabel();

                    adapter.setQuery(language);

                    SearchQuery query = new SearchQuery(s.toString())
                            .sortByDistance(SmartSdk.getDelegate().getLastLocation())
                            .withNonSearchableCssClasses(host.getProjection())
                            .withLanguage(language);

                    // The sheet is the callback, so results arrive in onResults.
                    repository.findAsync(query, SearchBottomSheet.this);
                } else {
                    Logger.error("Search database not set!");
                }
            }
        });

        searchInput.setOnClickListener(this::onSearchClick);
        // TYPE_NULL keeps the soft keyboard from opening on focus or tap. showKeyboard switches to
        // a text type once search is opened, and hideKeyboard switches back.
        searchInput.setInputType(InputType.TYPE_NULL);
        searchInput.requestFocus();

        clearButton = rootView.findViewById(R.id.sp_search_close);
        clearButton.setOnClickListener(this::onClearClick);

        maxItems = context.getResources().getInteger(R.integer.nro_of_quick_search_items);
        items = host.getItems();

        emptyView = rootView.findViewById(R.id.sp_empty_view);
        loadingView = rootView.findViewById(R.id.sp_search_items_spinning_wheel);
        errorView = rootView.findViewById(R.id.sp_search_items_error_view);
        recyclerView = rootView.findViewById(R.id.sp_search_items_list);

        layoutManager = new GridLayoutManager(context, maxItems);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        hideKeyboard();
                        break;
                }
            }
        });

        adapter = new SearchResultsAdapter();
        recyclerView.setAdapter(adapter);

        adapter.updateItems(limitedItems(), true);

        adapter.setListener(item -> onItemSelected((PersonMarker) item));
        adapter.setQuery(host.getLanguageProvider().getLabel());

        peekView = rootView.findViewById(R.id.sp_search_bottomsheet_peek);
        setPeekView(peekView);

        setContentView(rootView);

        // With no host items, only the peek view's measured height is used and hasResults stays
        // false. Otherwise the whole root is measured unconstrained, so the peek includes the
        // quick row.
        if (items.size() == 0) {
            hasResults = false;
            peekHeight = peekView.getMeasuredHeight();
        } else {
            hasResults = true;
            rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            peekHeight = rootView.getMeasuredHeight();
        }

        sheet = host.getSheetController();
        // The controller is needed to expand, collapse and deliver results, so construction fails
        // without one.
        if (sheet == null) {
            throw new IllegalStateException("View must not be null!");
        }
        // Taken once here. It becomes the search panel's top margin when the sheet expands under a
        // translucent or transparent status bar.
        expandedTop = windowTop();
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    @Override
    public int getPeekHeight() {
        return peekHeight;
    }

    /**
     * Every path hides the spinner first. An empty result for an empty search word restores the
     * host items and returns without expanding. Every other path ends in showItems, which expands
     * the sheet and switches to the one-column list.
     */
    @Override
    public void onResults(Query query, List<PersonMarker> poiList) {
        loadingView.setVisibility(View.GONE);

        if (query instanceof SearchQuery) {
            SearchQuery lQuery = (SearchQuery) query;

            if (poiList.isEmpty() && lQuery.getSearchWord().isEmpty()) {
                hideResultViews();
                adapter.updateItems(host.getItems(), false);
                return;
            }

            if (poiList.isEmpty() && !lQuery.getSearchWord().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                hideResultViews();
            }
        } else {
            if (query instanceof SuggestionQuery) {

                SuggestionQuery suggestionQuery = (SuggestionQuery) query;
                suppressTextChange = true;
                searchInput.setText(suggestionQuery.getTitle());

            }
            if (poiList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            } else {
                hideResultViews();
            }
        }

        showItems(poiList);
    }

    private void onItemSelected(final PersonMarker item) {
        hideKeyboard();
        // Drops any pending debounced search so it cannot replace the list after the pick.
        handler.removeCallbacksAndMessages(null);

        // item type 4 marks a suggestion
        if (item.getItemType() == 4) {
            // The cast relies on each type-4 item being a SuggestionQuery instance; any other
            // class throws ClassCastException.
            SuggestionQuery cmd = (SuggestionQuery) item;

            // The pick is reported before dispatch, so it is delivered even for an unknown
            // suggestion type.
            launchResult(cmd, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_SUGGESTION");

            switch (cmd.getType()) {
                case "show_pois_with_tags":
                    submitQuery(cmd);
                    break;
                case "show_free_live_rooms":
                    showFreeRooms(cmd);
                    break;
                default:
                    Logger.error("Unknown search item type: " + cmd.getType());
                    break;
            }
        } else {
            launchResult(item, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_ITEM");
            // For a plain item, the camera and heading modes are set to NORMAL before the host's
            // selection handler selects it.
            host.getCameraController().setCameraMode(MapController.CameraMode.NORMAL);
            host.getCameraController().setHeadingMode(MapController.HeadingMode.NORMAL);
            host.getSelectionHandler().select(item);
        }
    }

    /**
     * Empties the list first. If the sheet is not expanded, the occupancy lookup waits until
     * onSheetExpanded runs pendingAction; if it is, the spinner shows and the lookup starts at
     * once.
     */
    private void showFreeRooms(final SuggestionQuery query) {
        String language = host.getLanguageProvider().getLabel();

        query.withLanguage(language);
        adapter.updateItems(new ArrayList<>(), false);

        if (sheetState != SheetState.EXPANDED) {
            pendingAction = () -> showLoading(query);
            expandSheet();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            resolveFreeBusy(query);
        }
    }

    private void showLoading(final SuggestionQuery query) {
        loadingView.setVisibility(View.VISIBLE);
        resolveFreeBusy(query);
    }

    /**
     * Keeps the ids of occupancies whose status is exactly "free", case-sensitive, and hands them
     * to the query before running it. For A free, B busy and C free, the query gets A and C. On
     * failure the spinner gives way to the error view showing the message.
     */
    private void resolveFreeBusy(final SuggestionQuery query) {
        LiveManager.getInstance().getOccupancies(new OccupancyCallback() {
            @Override
            public void onSuccess(List<Occupancy> occupancies) {
                List<String> list = new ArrayList<>();

                for (Occupancy occupancy : occupancies) {
                    if (occupancy.getStatus().compareTo("free") == 0) {
                        list.add(occupancy.getId());
                    }
                }
                query.withFreeBusy(list.toArray(new String[0]));

                host.getPager().findAsync(query, SearchBottomSheet.this);
            }

            @Override
            public void onError(String message) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(message);
            }
        });
    }

    /**
     * Uses the same deferral as showFreeRooms, but the query runs without a spinner or occupancy
     * step.
     */
    private void submitQuery(final SuggestionQuery cmd) {
        String language = host.getLanguageProvider().getLabel();

        adapter.setQuery(language);
        cmd.withLanguage(language);

        if (sheetState != SheetState.EXPANDED) {
            pendingAction = () -> runQuery(cmd);
            expandSheet();
        } else {
            host.getPager().findAsync(cmd, SearchBottomSheet.this);
        }
    }

    private void runQuery(SuggestionQuery cmd) {
        host.getPager().findAsync(cmd, SearchBottomSheet.this);
    }

    /**
     * The bundle carries this class name, plus the item's id under the given key, so the receiver can
     * tell which sheet and which action produced it.
     */
    private void launchResult(PersonMarker poi, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME", SearchBottomSheet.class.getName());
        bundle.putString(extra, poi.getId());
        sheet.deliverResult(bundle);
    }

    /**
     * resultsShown lets onBackPressed first return to the default items instead of half-expanding
     * the sheet.
     */
    private void showItems(List<PersonMarker> list) {
        resultsShown = true;
        if (sheetState != SheetState.EXPANDED) {
            expandSheet();
        }

        layoutManager.setSpanCount(1);
        adapter.updateItems(list, false);
    }

    /**
     * With maxItems 4, six items give a subList view of the first four, three items give items
     * itself, and no items give a new empty list. The subList view is backed by items.
     */
    private List<PersonMarker> limitedItems() {
        int size = items.size();
        return size >= maxItems ? items.subList(0, maxItems) : items.isEmpty() ? new ArrayList<>() : items;
    }

    /**
     * Casts the context to Activity, so the sheet needs an Activity context; the status bar checks
     * below rely on this too.
     */
    private int windowTop() {
        Rect r = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    /**
     * Acts only under a translucent or transparent status bar. Expanded sets the top margin to
     * expandedTop. Any other state resets it to 0, returning early when it is already 0 so no
     * layout is requested. The CHANGING transition animates the change.
     */
    private void adjustPanelMargin() {
        if (isTranslucentStatus() || isStatusBarTransparent()) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchPanel.getLayoutParams();

            int topSpace;
            if (sheetState == SheetState.EXPANDED) {
                topSpace = expandedTop;
            } else {
                if (lp.topMargin == 0) {
                    return;
                }
                topSpace = 0;
            }
            searchPanel.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            lp.topMargin = topSpace;
            searchPanel.setLayoutParams(lp);
        }
    }

    private void hideResultViews() {
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void onSearchClick(View view) {
        if (hasResults) {
            openSearch();
        }
    }

    /**
     * The watcher skips this change because of suppressTextChange, so the list is reset here.
     * Outside the expanded state it shows the full default list; inside it, the capped quick row.
     */
    private void onClearClick(View view) {
        suppressTextChange = true;
        searchInput.setText("");
        clearButton.setVisibility(View.GONE);
        hideResultViews();
        if (sheetState != SheetState.EXPANDED) {
            showDefaultItems();
        } else {
            showFullResults();
        }
    }

    /**
     * Runs 10 ms after showKeyboard. An empty field is reset under suppression, so the list stays
     * as it is. A non-empty field is set to its own text, which passes through the watcher and
     * schedules a fresh search. The cursor then moves to the end.
     */
    private void restoreSearchText() {
        if (searchInput.getText().toString().equals("")) {
            suppressTextChange = true;
            searchInput.setText("");
        } else {
            searchInput.setText(searchInput.getText());
        }
        searchInput.setSelection(searchInput.getText().toString().length());
        searchInput.setCursorVisible(true);
        searchInput.setTextIsSelectable(true);
    }

    private boolean isTranslucentStatus() {
        return (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }

    private boolean isStatusBarTransparent() {
        return ((Activity) context).getWindow().getStatusBarColor() == Color.TRANSPARENT;
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing changes when the input method service is unavailable. Switching back to
        // TYPE_NULL keeps a later tap from reopening the keyboard. Clearing keyboardShown stops
        // onSheetSlide from calling this on each slide.
        if (im != null) {
            keyboardShown = false;
            searchInput.setInputType(InputType.TYPE_NULL);
            im.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            searchInput.clearFocus();
            searchInput.requestFocus();
        }
    }

    private void showKeyboard() {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            keyboardShown = true;
            // The text input type must be set before showSoftInput, since a TYPE_NULL field gets
            // no keyboard.
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            im.showSoftInput(searchInput, 0);
            handler.postDelayed(this::restoreSearchText, 10);
        }
    }

    private void expandSheet() {
        sheet.expand();
    }

    private void openSearch() {
        searchRequested = true;
        hideResultViews();
        if (sheetState != SheetState.EXPANDED) {
            expandSheet();
        } else {
            showKeyboard();
        }
    }

    private void showFullResults() {
        resultsShown = false;
        layoutManager.setSpanCount(maxItems);
        adapter.updateItems(limitedItems(), true);
    }

    private void showDefaultItems() {
        clearSearchText();
        resultsShown = false;
        layoutManager.setSpanCount(1);
        adapter.updateItems(items, false);
    }

    private void clearSearchText() {
        if (!searchInput.getText().toString().isEmpty() ) {
            suppressTextChange = true;
            searchInput.setText("");
            if (clearButton.getVisibility() == View.VISIBLE) {
                clearButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSheetSlide(float slideOffset) {
        // Each slide marks the sheet as dragging. The state settles again only at the next
        // expanded, half-expanded or collapsed callback.
        onSheetDragging();
        adjustPanelMargin();
        if (keyboardShown) {
            hideKeyboard();
        }
    }

    @Override
    public void onSheetHalfExpanded() {
        sheetState = SheetState.HALF_EXPANDED;
        showFullResults();
        // clearSearchText suppresses the watcher, so clearing the text does not swap in the
        // default list after the quick row.
        clearSearchText();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onSheetCollapsed() {
        sheetState = SheetState.COLLAPSED;
        loadingView.setVisibility(View.GONE);
        // Empty and error views are hidden only if search was requested; the flag is then cleared
        // for the next expansion.
        if (searchRequested) {
            hideResultViews();
        }
        searchRequested = false;
        showFullResults();
        clearSearchText();
    }

    @Override
    public void onSheetShown() {
        // Acts only when the sheet was built with no items but items now has entries. It then
        // reloads the host items and, after the next layout pass, recomputes the peek height.
        if (!hasResults && items.size() != 0) {
            items = host.getItems();

            if (sheetState == SheetState.COLLAPSED || sheetState == SheetState.DRAGGING) {
                showFullResults();
            } else {
                showDefaultItems();
            }

            // Removes itself after one run, so the peek is measured once. If the configured
            // initial state is halfExpanded and the sheet is still collapsed, the sheet is raised
            // to half-expanded.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    hasResults = true;
                    setPeekView(peekView);
                    rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    peekHeight = rootView.getMeasuredHeight();
                    sheet.refreshPeekHeight();
                    if (sheetState == SheetState.COLLAPSED
                            && SdkConfig.getInstance().getInitialSheetState().equals("halfExpanded")) {
                        sheet.halfExpand();
                    }
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            rootView.requestLayout();
        }
    }

    @Override
    public void onSheetExpanded() {
        // Repeated expanded callbacks are ignored. searchRequested is set afterwards, so later
        // expansions also show the keyboard until a collapse clears it.
        if (sheetState != SheetState.EXPANDED) {
            sheetState = SheetState.EXPANDED;
            adjustPanelMargin();
            if (searchRequested) {
                showKeyboard();
            }
            searchRequested = true;
            // A pending action runs once and is then cleared; without one, the default items are
            // shown.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else {
                showDefaultItems();
            }
        }
    }

    @Override
    public void onSheetDragging() {
        sheetState = SheetState.DRAGGING;
        if (!hasResults) {
            sheet.collapse();
        }
    }

    @Override
    public void onRestore(Bundle scene) {
        // Not used here.
    }

    @Override
    public void onAttach(Context context, BaseBuilder host) {
        // Not used here.
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when expanded. The first press leaves the results for the default
        // items, and the next half-expands the sheet. Returning false lets others handle the
        // press.
        if (sheetState == SheetState.EXPANDED) {
            if (resultsShown) {
                hideResultViews();
                showDefaultItems();
            } else {
                sheet.halfExpand();
            }
            return true;
        }
        return false;
    }

}
