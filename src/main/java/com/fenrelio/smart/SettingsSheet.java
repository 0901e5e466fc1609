package com.fenrelio.smart;

import android.content.Context;
import android.view.View;

/**
 * The settings sheet: rows of SettingsItemView from layout sp_settings_sheet.
 */
final class SettingsSheet extends BaseSheetView {

    SettingsSheet(Context context, BaseBuilder builder) {
        super(context, builder);
        ObjectInfoBuilder info = (ObjectInfoBuilder) builder;

        View root = View.inflate(context, R.layout.sp_settings_sheet, null);
        SettingsItemView snapToFloor = root.findViewById(R.id.sp_settings_snap_to_floor);
        snapToFloor.setChecked(info.isSnapToFloor());
        snapToFloor.setOnCheckedListener((view, checked) -> info.setSnapToFloor(checked));

        setContentView(root);
    }

    @Override
    boolean isModal() {
        return true;
    }

    /**
     * Back closes the sheet, and the search sheet comes back in its place.
     */
    @Override
    boolean onBackPressed() {
        getBuilder().getSheetHost().close();
        return true;
    }
}
