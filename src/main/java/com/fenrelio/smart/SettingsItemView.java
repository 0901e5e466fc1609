/*
 * Builds a settings row by inflating a layout with an icon, a title, a summary and a switch,
 * filling them from the SettingsItemView XML attributes and adding the inflated tree as a child of
 * this LinearLayout. Every constructor passes through initView; the context-only one passes null
 * attrs, so no attribute values are found there. Switch changes are sent to the registered
 * CheckedListener with this view as the source.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Custom view to represent a settings item with an icon, a title, a summary
 * and a switch.
 *
 * <p>
 * The view can be used with layout XMLs in the same way as any other UI view.
 * </p>
 */
class SettingsItemView
        extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView summaryView;
    private SwitchCompat switchView;
    private CheckedListener listener;

    public SettingsItemView(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflated without a parent and attached by addView at the end of this method.
        ViewGroup inflatedView = (ViewGroup) LinearLayout.inflate(context, R.layout.sp_settings_item, null);

        iconView = inflatedView.findViewById(R.id.icon);
        titleView = inflatedView.findViewById(R.id.title);
        summaryView = inflatedView.findViewById(R.id.summary);
        switchView = inflatedView.findViewById(R.id.switch1);

        // Default style attribute and resource are both 0, so the defStyle values given to the
        // constructors are not applied to these attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SettingsItemView,
                0, 0);

        if (a.hasValue(R.styleable.SettingsItemView_icon)) {
            iconView.setImageDrawable(a.getDrawable(R.styleable.SettingsItemView_icon));
        }

        if (a.hasValue(R.styleable.SettingsItemView_title)) {
            titleView.setText(a.getString(R.styleable.SettingsItemView_title));
        }

        if (a.hasValue(R.styleable.SettingsItemView_summary)) {
            summaryView.setText(a.getString(R.styleable.SettingsItemView_summary));
        }
        // The TypedArray is released here and must not be read after this.
        a.recycle();

        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));

        // Uses the text present at this moment, for example title "Sound" and summary "Play
        // alerts" give "Sound, Play alerts".
        String switchLbl = titleView.getText() + ", " +
                summaryView.getText();
        switchView.setContentDescription(switchLbl);

        addView(inflatedView);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * With no listener set, the change is dropped.
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.listener != null) {
            this.listener.onCheckedChanged(this, isChecked);
        }
    }

    public void setChecked(boolean enabled) {
        // When the state actually changes, the switch also runs onSwitchChanged, so the listener
        // hears changes made in code as well.
        switchView.setChecked(enabled);
    }

    public void setOnCheckedListener(CheckedListener listener) {
        this.listener = listener;
    }

    /**
     * A listener for changes in the switch.
     */
    interface CheckedListener {
        void onCheckedChanged(SettingsItemView view, boolean isChecked);
    }
}
