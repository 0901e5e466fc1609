/*
 * RecyclerView adapter that shows PersonMarker items as suggestion rows or result rows and passes
 * taps to an OnItemClickListener. Items of type 4 get one of two suggestion layouts depending on
 * quickSearch. Any other item type becomes its own view type, which onCreateViewHolder inflates as
 * a result row. While a query is set, titles and descriptions use their localized form for that
 * query. updateItems swaps in a whole new list and redraws.
 */
package com.fenrelio.smart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SearchResultsAdapter extends RecyclerView.Adapter {

    interface OnItemClickListener {
        void onItemClick(PersonMarker item);
    }

    /**
     * View types for the quick and full suggestion layouts. onCreateViewHolder treats any other
     * view type as a result row.
     */
    private static final int RESULT_TYPE_QUICK_ITEM = 100;
    private static final int RESULT_TYPE_SEARCH_SUGGESTION = 200;

    /**
     * Starts as a CopyOnWriteArrayList, but updateItems replaces it with whatever list the caller
     * passes.
     */
    private List<PersonMarker> items = new CopyOnWriteArrayList<>();
    private OnItemClickListener listener;
    private boolean quickSearch = true;
    private String query = null;

    /**
     * Rejects the -1 that getAdapterPosition returns while the holder has no position, as well as
     * indexes past the current list.
     */
    private static boolean isValidIndex(List<PersonMarker> list, int position) {
        return position >= 0 && position < list.size();
    }

    void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView building;
        private TextView floor;

        ResultViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = itemView.findViewById(R.id.sp_search_result_image);
            title = itemView.findViewById(R.id.sp_search_result_title_text);
            subtitle = itemView.findViewById(R.id.sp_search_result_subtitle_text);
            building = itemView.findViewById(R.id.sp_search_result_building_text);
            floor = itemView.findViewById(R.id.sp_search_result_floor_text);
            itemView.setOnClickListener(this::onResultClicked);
        }

        private void onResultClicked(View view) {
            // The position is read at tap time, since a recycled holder may now show a different
            // item.
            int adapterPosition = getAdapterPosition();
            if (listener != null && isValidIndex(items, adapterPosition)) {
                listener.onItemClick(items.get(adapterPosition));
            }
        }
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private ImageView icon;
        private TextView text;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = itemView.findViewById(R.id.search_suggestion_image);
            text = itemView.findViewById(R.id.search_suggestion_text);
            itemView.setOnClickListener(this::onSuggestionClicked);
        }

        private void onSuggestionClicked(View view) {
            if (listener != null) {
                int adapterPosition = getAdapterPosition();
                if (listener != null && isValidIndex(items, adapterPosition)) {
                    listener.onItemClick(items.get(adapterPosition));
                }
            }
        }
    }

    void updateItems(List<PersonMarker> records, boolean quick) {
        // The caller's list is kept by reference, so later changes to it reach the adapter without
        // a notify call.
        items = records;
        quickSearch = quick;
        notifyDataSetChanged();
    }

    private String getDisplaySubtitle(PersonMarker item) {
        // Without a query, the subtitle is the plain title, so it equals the primary text and
        // onBindViewHolder leaves the subtitle text empty.
        if (query != null) {
            return item.getLocalizedDescription(query);
        }
        return item.getTitle();
    }

    private String getDisplayTitle(PersonMarker item) {
        if (query != null) {
            return item.getLocalizedTitle(query);
        }
        return item.getTitle();
    }

    private String getShortDisplayTitle(PersonMarker item) {
        if (query != null) {
            return item.getLocalizedShortTitle(query);
        }
        return item.getShortTitle();
    }

    void setQuery(String query) {
        // No redraw is triggered here. The query takes effect on the next bind.
        this.query = query;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // item type 4 marks a search suggestion
        if (items.get(position).getItemType() == 4) {
            return quickSearch? RESULT_TYPE_QUICK_ITEM : RESULT_TYPE_SEARCH_SUGGESTION;
        }

        // Non-suggestion item types become view types directly and reach the default branch of
        // onCreateViewHolder.
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PersonMarker item = items.get(position);
        if (item != null) {
            // The cast is consistent with the view type, because getItemViewType gives type 4
            // items only the two suggestion view types, which onCreateViewHolder maps to
            // SuggestionViewHolder.
            if (item.getItemType() == 4) {
                SuggestionViewHolder sgHolder = (SuggestionViewHolder) holder;

                // Full suggestion rows show the full title, and quick rows show the short title.
                if (sgHolder.getItemViewType() == RESULT_TYPE_SEARCH_SUGGESTION) {
                    sgHolder.text.setText(getDisplayTitle(item));
                } else {
                    sgHolder.text.setText(getShortDisplayTitle(item));
                }

                sgHolder.icon.setImageResource(item.getIconResId());

                // The content description is built by putting the displayed text into the
                // resource's format string.
                String accessibilityText = sgHolder.root.getResources().getString(
                        R.string.sp_accessibility_search_suggestion_format);

                sgHolder.root.setContentDescription(String.format(accessibilityText, sgHolder.text.getText()));
            } else {
                ResultViewHolder poiHolder = (ResultViewHolder) holder;
                poiHolder.icon.setImageResource(item.getIconResId());

                String primary = getDisplayTitle(item);
                String secondary = getDisplaySubtitle(item);

                // A recycled row may come with views hidden or text set for another item.
                poiHolder.subtitle.setVisibility(View.VISIBLE);
                poiHolder.building.setVisibility(View.VISIBLE);
                poiHolder.floor.setVisibility(View.VISIBLE);

                // Examples: primary "" and secondary "Room 12" show "Room 12" as the title with an
                // empty subtitle. Primary and secondary both "Lab" show "Lab" once.
                if (primary.isEmpty() && !secondary.isEmpty()) {
                    poiHolder.title.setText(secondary);
                    poiHolder.subtitle.setText("");
                } else {
                    poiHolder.title.setText(primary);
                    if (!primary.equals(secondary)) {
                        poiHolder.subtitle.setText(secondary);
                    } else {
                        poiHolder.subtitle.setText("");
                    }
                }

                // Only an empty secondary hides the subtitle view. When the subtitle was blanked
                // above for equal texts, it stays visible with no text.
                if (secondary.isEmpty()) {
                    poiHolder.subtitle.setVisibility(View.GONE);
                }
                // Type 0 rows hide building and floor and are described by their title alone.
                if (item.getItemType() == 0) {
                    poiHolder.building.setVisibility(View.GONE);
                    poiHolder.floor.setVisibility(View.GONE);
                    poiHolder.root.setContentDescription(poiHolder.title.getText());
                } else {
                    poiHolder.building.setText(item.getBuildingName());
                    poiHolder.floor.setText(item.getFloorName());
                    // Other rows are described by title, building and floor, filled into the
                    // format string in that order.
                    String accessibilityText = poiHolder.root.getResources().getString(
                            R.string.sp_accessibility_search_result_poi_format);
                    String text = String.format(accessibilityText, poiHolder.title.getText(),
                            poiHolder.building.getText(), poiHolder.floor.getText());
                    poiHolder.root.setContentDescription(text);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Both suggestion view types use SuggestionViewHolder with different layouts. Every other
        // view type gets a ResultViewHolder, which the cast in onBindViewHolder relies on.
        switch (viewType) {
            case RESULT_TYPE_QUICK_ITEM:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sp_search_quick_item, parent, false);
                return new SuggestionViewHolder(view);

            case RESULT_TYPE_SEARCH_SUGGESTION:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sp_search_suggestion_item, parent, false);
                return new SuggestionViewHolder(view);

            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sp_search_results_item, parent, false);
                return new ResultViewHolder(view);
        }
    }
}
