/*
 * Feeds a RecyclerView with one row per floor and forwards row taps to registered listeners. Rows
 * come from the levels list, while three sets of floor indices drive styling: the selected set
 * picks text style and indicator drawables, the focused set shows the left indicator, and the
 * right-indicator set shows the right one. The add, set and clear methods only change this backing
 * data; rows reflect it when next bound. The view holder fixes row size once: the first laid-out
 * row is made square and its size is reused for later rows.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Level picker adapter.
 */
@SuppressWarnings("WeakerAccess")
final class LevelPickerAdapter extends RecyclerView.Adapter<LevelPickerAdapter.LevelViewHolder> {
    /** The levels. */
    private List<Floor> levels = new ArrayList<>();
    /** Selected level. */
    private Set<Integer> selectedLevels = new HashSet<>();
    /** The focused level. */
    private Set<Integer> focusedLevels = new HashSet<>();
    /** The right side indicator levels. */
    private Set<Integer> rightIndicatorLevels = new HashSet<>();
    /** The floor click listeners. */
    private final List<OnIndoorLevelClickListener> listeners = new ArrayList<>();
    
    /**
     * Iterates under the list's lock, the same lock addListener takes, so an add from another
     * thread waits until notification ends.
     */
    private void notifyFloorClick(Floor floor) {
        synchronized (listeners) {
            for (OnIndoorLevelClickListener listener : listeners) {
                listener.onFloorClick(floor);
            }
        }
    }
    
    void addListener(OnIndoorLevelClickListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    static class LevelViewHolder extends RecyclerView.ViewHolder {
        // Row size measured from the first laid out row and reused for later rows.
        private static int cachedWidth = 0;
        private static int cachedHeight = 0;
        
        final TextView textView;
        final ImageView rightIndicator;
        final ImageView leftIndicator;
        final View divider;
        
        LevelViewHolder(View itemView) {
            super(itemView);
            
            textView = itemView.findViewById(R.id.floor_row_text);
            rightIndicator = itemView.findViewById(R.id.level_row_right_indicator);
            rightIndicator.setImageResource(R.drawable.right_side_indicator);
            leftIndicator = itemView.findViewById(R.id.level_row_left_indicator);
            leftIndicator.setImageResource(R.drawable.left_side_indicator);
            divider = itemView.findViewById(R.id.floor_row_divider);
            
            // Both cached values stay zero until the first layout callback runs, so every holder
            // created before then registers its own listener; later holders get the cached size
            // directly. The cache is static and shared by all adapters.
            if (cachedWidth == 0 && cachedHeight == 0) {
                measureOnLayout(itemView);
            } else {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(cachedWidth, cachedHeight));
            }
        }

        @SuppressWarnings("deprecation")
		private void measureOnLayout(View itemView) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so each row is resized only once.
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        
                    // make the row square
                    int rowWidth = itemView.getMeasuredWidth();
                    ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                    layoutParams.height = rowWidth;
        
                    itemView.invalidate();
                    itemView.requestLayout();
        
                    // cache width and height
                    cachedWidth = rowWidth;
                    cachedHeight = rowWidth;
                }
            });
        }
    }
    
    void setSelectedLevel(int level) {
        selectedLevels.clear();
        selectedLevels.add(level);
    }
    
    @Override
    public int getItemCount() {
        return levels.size();
    }
    
    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LevelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.level_row, parent, false));
    }
    
    /**
     * Returns true only when there was something to clear.
     */
    boolean clearFocusedLevels() {
        if (focusedLevels.isEmpty()) return false;
        
        focusedLevels.clear();
        return true;
    }
    
    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        Floor floor = levels.get(position);
        
        String displayName = floor.getName();
        
        if (TextUtils.isEmpty(displayName)) {
            // A floor with no name shows its index instead, e.g. index -1 shows "-1", and the same
            // text feeds the content description below.
            displayName = String.valueOf(floor.getIndex());
        }
        
        holder.textView.setText(displayName);
        
        if (selectedLevels.contains(floor.getIndex())) {
            // Activate
            applyTextStyle(holder.textView, R.style.Fenrelio_Style_LevelPicker_Text_Selected);
            holder.leftIndicator.setImageResource(R.drawable.left_side_indicator_focused);
            holder.rightIndicator.setImageResource(R.drawable.right_side_indicator_focused);
        } else {
            // Deactivate
            applyTextStyle(holder.textView, R.style.Fenrelio_Style_LevelPicker_Text_Unselected);
            holder.leftIndicator.setImageResource(R.drawable.left_side_indicator);
            holder.rightIndicator.setImageResource(R.drawable.right_side_indicator);
        }
        
        holder.leftIndicator.setVisibility((focusedLevels.contains(floor.getIndex())) ? View.VISIBLE : View.GONE);
        holder.rightIndicator.setVisibility((rightIndicatorLevels.contains(floor.getIndex())) ? View.VISIBLE : View.GONE);
        // The divider is hidden on the last row only; with three floors, positions 0 and 1 show it
        // and position 2 does not.
        holder.divider.setVisibility((position < getItemCount() - 1) ? View.VISIBLE : View.GONE);
        holder.textView.setOnClickListener(view -> onLevelClicked(floor, view));
        String format = holder.textView.getResources().getString(R.string.sp_accessibility_floor_switcher_item_selection_format);
        holder.textView.setContentDescription(String.format(format, displayName));
    }
    
    void setFocusedLevel(int level) {
        focusedLevels.clear();
        focusedLevels.add(level);
    }
    
    /**
     * Uses the first element of the selected set, which setSelectedLevel keeps to one, and returns
     * the list position whose floor index equals it, or -1 when nothing is selected or that index
     * isn't listed. With indices [-1, 0, 1] and level 1 selected the result is 2.
     */
    int getSelectedPosition() {
        if (selectedLevels.size() > 0) {
            Object selectedLevel = selectedLevels.toArray()[0];
            
            for (int i = 0; i < levels.size(); i++) {
                if (levels.get(i).getIndex() == (Integer) selectedLevel) return i;
            }
        }
        
        return -1;
    }
    
    private void onLevelClicked(Floor floor, View view) {
        notifyFloorClick(floor);
    }
    
    @SuppressWarnings("deprecation")
    private static void applyTextStyle(TextView textView, int style) {
        // Before API 23 the style goes through the overload that takes a context; afterwards the
        // style's android:background is copied to the view, falling back to 0, a transparent
        // color, when the style sets none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(textView.getContext(), style);
        } else {
            textView.setTextAppearance(style);
        }
        
        // set background color
        int backgroundColor = resolveBackgroundColor(textView.getContext(), style)[0];
        textView.setBackgroundColor(backgroundColor);
    }
    
    private static int[] resolveBackgroundColor(Context context, int style) {
        int[] attrs = new int[]{android.R.attr.background};
        TypedArray array = context.obtainStyledAttributes(style, attrs);
        int backgroundColor = array.getColor(0, 0);
        array.recycle();
        return new int[]{backgroundColor};
    }

    void addLevel(Floor level) {
        levels.add(level);
    }
    
    void addRightIndicatorLevel(int level) {
        rightIndicatorLevels.add(level);
    }

    void clear() {
        levels.clear();
        selectedLevels.clear();
        focusedLevels.clear();
        rightIndicatorLevels.clear();
    }
}
