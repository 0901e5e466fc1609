/*
 * Shows a building's indoor levels as a vertical list inside a card. The adapter keeps track of
 * which level is focused, which is selected, and which are added through addRightIndicatorLevel.
 * setLevels() fills the list from a Building's floor map in descending key order, and the other
 * setters forward to the adapter and refresh it. Visibility is mirrored onto this frame and the
 * inner card, and setEnabled(false) hides both while remembering the last visibility requested.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
final class LevelPickerView extends FrameLayout {
    private CardView          cardView;
    private RecyclerView      recyclerView;
    private LinearLayoutManager layoutManager;

    private LevelPickerAdapter adapter;

    /**
     * Last value passed to setVisibility(), restored by setEnabled(true); it starts at 0, which
     * equals VISIBLE.
     */
    private int requestedVisibility;

    public LevelPickerView(Context context) {
        super(context);
        // The adapter is created before init(), because init() attaches it to the RecyclerView
        // and, in edit mode, fills it.
        adapter = new LevelPickerAdapter();
        init(context);
    }

    public LevelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new LevelPickerAdapter();
        init(context);
    }

    public LevelPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adapter = new LevelPickerAdapter();
        init(context);
    }

    // Public methods -------------------------------------------------------------------------------

    @Override
    public int getVisibility() {
        // Reads the inner card rather than this frame; setVisibility and setEnabled keep the two
        // in step.
        return cardView.getVisibility();
    }

    /**
     * Disabling hides the indoor level picker strip; enabling restores the last requested visibility.
     *
     * @param enabled True / false; hide or unhide.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            // Restores whatever was last requested, which may be GONE or INVISIBLE as well as
            // VISIBLE.
            super.setVisibility(requestedVisibility);
            cardView.setVisibility(requestedVisibility);
        } else {
            super.setVisibility(View.GONE);
            cardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        requestedVisibility = visibility;

        // Only a request for VISIBLE while disabled is held back, and it is still stored so a
        // later setEnabled(true) shows the view; any other value applies at once.
        if (!(visibility == VISIBLE && !isEnabled())) {
            super.setVisibility(visibility);
            cardView.setVisibility(visibility);
        }
    }

    void clearFocusedLevel() {
        // Refreshes only when the adapter reports that something was cleared.
        if (adapter.clearFocusedLevels()) {
            adapter.notifyDataSetChanged();
        }
    }

    void setFocusedLevel(int levelId) {
        adapter.setFocusedLevel(levelId);
        adapter.notifyDataSetChanged();
    }

    void setSelectedLevel(int levelId) {
        adapter.setSelectedLevel(levelId);
        adapter.notifyDataSetChanged();
    }

    void addLevel(Floor level) {
        // Does not notify the adapter, so callers such as setLevels() refresh once after adding.
        adapter.addLevel(level);
    }

    void addRightIndicatorLevel(int levelId) {
        adapter.addRightIndicatorLevel(levelId);
    }

    void setLevels(Building building) {
        // Replaces the current list rather than appending to it.
        adapter.clear();

        final Map<Integer, Floor> levels = building.getFloors();
        final Integer[] levelIntegers = levels.keySet().toArray(new Integer[0]);

        // level picker view order: [L2], [L1], [G], [L-1]...
        Arrays.sort(levelIntegers, Collections.reverseOrder());

        // After the descending sort, keys 2, 0, -1, 1 are added in the order 2, 1, 0, -1. Each
        // floor is added without a refresh, and a single refresh follows the loop.
        for (Integer i : levelIntegers) {
            addLevel(levels.get(i));
        }

        adapter.notifyDataSetChanged();
    }

    void setOnLevelClickListener(OnIndoorLevelClickListener listener) {
        adapter.addListener(listener);
    }

    void scheduleScroll() {
        // Runs on the UI thread after 100 ms, so the scroll uses the adapter's selection at that
        // moment rather than at call time.
        postDelayed(this::scrollToSelectedLevel, 100);
    }

    // Implementation methods -----------------------------------------------------------------------

    private void init(Context context) {
        // attachToRoot true adds the inflated layout as children of this frame, which lets the
        // findViewById calls below find the card and the list.
        LayoutInflater.from(context).inflate(R.layout.level_picker, this, true);

        cardView = findViewById(R.id.level_picker_card_view);
        recyclerView = findViewById(R.id.level_picker_recycler_view);

        layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // clear card view
        cardView.setBackgroundColor(Color.TRANSPARENT);

        // Design-time preview in the layout editor only: four sample floors, level -1 focused, and
        // levels 2 and 0 marked.
        if (this.isInEditMode()) {
            addLevel(new Floor("unknown_building", 2, "2"));
            addLevel(new Floor("unknown_building", 1, "1"));
            addLevel(new Floor("unknown_building", 0, "G"));
            addLevel(new Floor("unknown_building", -1, "P1"));

            setFocusedLevel(-1);
            addRightIndicatorLevel(2);
            addRightIndicatorLevel(0);
        }
    }

    private void scrollToSelectedLevel() {
        int pos = adapter.getSelectedPosition();

        // A negative position means no level is selected, so no scroll happens.
        if (pos >= 0) {
            layoutManager.scrollToPosition(pos);
        }
    }
}
