/*
 * Binds route steps to RecyclerView rows, each with an icon from the NavInstructionProviders icon
 * provider and text from its text formatter. Icon width, height and left padding for the normal
 * and current styles are read once from style resources in the constructor and applied on each
 * bind. The adapter is the shared click listener of every row: it reads the step back from the
 * row's tag and hands it to the optional OnItemClickListener.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists route steps. The step equal to selected gets a larger icon and, when a progress is
 * set, text with distance.
 */
class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.DirectionsViewHolder> implements View.OnClickListener {
    private ArrayList<RouteStep> items = new ArrayList<>();
    /**
     * Compared by reference in onBindViewHolder, so only this exact RouteStep instance gets the
     * current styling, not an equal copy.
     */
    private @Nullable RouteStep selected = null;
    private @Nullable RouteProgress progress = null;

    interface OnItemClickListener {
        void onItemClick(RouteStep item);
    }

    private final Context context;
    /**
     * Width, height and left margin in pixels, at indexes 0, 1 and 2, as returned by
     * loadDimensions.
     */
    private final int[] currentSize;
    private final int[] normalSize;
    private @Nullable OnItemClickListener listener = null;

    public DirectionsAdapter(Context context) {
        this.context = context;
        currentSize = loadDimensions(context, R.style.Fenrelio_Style_Directions_Image_Current);
        normalSize = loadDimensions(context, R.style.Fenrelio_Style_Directions_Image);
    }

    /**
     * The index passed to getLayoutDimension follows the order of the attribute array. A missing
     * width or height falls back to 60 and a missing margin to 0. getLayoutDimension also returns
     * the match_parent and wrap_content constants, -1 and -2, if a style uses them.
     */
    private static int[] loadDimensions(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                android.R.attr.layout_marginLeft
        });
        int width = a.getLayoutDimension(0, 60);
        int height = a.getLayoutDimension(1, 60);
        int margin = a.getLayoutDimension(2, 0);
        a.recycle();
        return new int[] { width, height, margin };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // Rows tagged with anything other than a step, and NullRouteStep placeholders, are
        // ignored, so the listener never receives them.
        if (!(v.getTag() instanceof RouteStep) || (v.getTag() instanceof NullRouteStep)) {
            return;
        }

        if (listener != null) {
            listener.onItemClick((RouteStep)v.getTag());
        }
    }

    @NonNull
    @Override
    public DirectionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.directions_item, parent, false);
        return new DirectionsViewHolder(view);
    }

    public void setListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull DirectionsViewHolder holder, int position) {
        RouteStep step = items.get(position);

        holder.icon.setImageResource(NavInstructionProviders.getIconProvider().iconFor(context, step));
        holder.label.setText(NavInstructionProviders.getTextFormatter().stepText(context, step));
        // The tag carries the step to the shared onClick, so one listener serves every row.
        holder.root.setTag(step);
        holder.root.setOnClickListener(this);

        if (step == selected) {
            TextViewCompat.setTextAppearance(holder.label, R.style.Fenrelio_Style_Directions_Text_Current);

            holder.icon.getLayoutParams().width = currentSize[0];
            holder.icon.getLayoutParams().height = currentSize[1];
            holder.icon.setPadding(currentSize[2], 0, 0, 0);

            // Overwrites the plain text set above, and does so only for the current row.
            if (progress != null) {
                holder.label.setText(
                       NavInstructionProviders.getTextFormatter().stepTextWithDistance(context, step, progress)
                );
            }
        } else {
            // Style, size and padding are all reset here because holders are recycled. Without
            // this, a row that was current and is rebound for another step would keep the larger
            // icon.
            TextViewCompat.setTextAppearance(holder.label, R.style.Fenrelio_Style_Directions_Text);
            holder.icon.getLayoutParams().width = normalSize[0];
            holder.icon.getLayoutParams().height = normalSize[1];
            holder.icon.setPadding(normalSize[2], 0, 0, 0);
        }

        holder.label.setContentDescription(null);
    }

    public void setItems(List<RouteStep> items) {
        this.items.clear();
        this.items.addAll(items);
        // Rebinds every row, and a progress set earlier takes effect at this point.
        this.notifyDataSetChanged();
    }

    /**
     * Does not rebind; the new progress takes effect at the next bind.
     */
    public void setProgress(@Nullable RouteProgress progress) {
        this.progress = progress;
    }

    static class DirectionsViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView icon;
        final TextView label;

        DirectionsViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = itemView.findViewById(R.id.directions_image);
            label = itemView.findViewById(R.id.directions_text);

            // the divider view is looked up but not used
            itemView.findViewById(R.id.directions_divider);
        }
    }
}
