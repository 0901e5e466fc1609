/*
 * Shows the SDK log in a frameless, top-anchored dialog that leaves the screen behind it usable,
 * refreshing the text once a second and scrolling to the end. onCreateView wires the four buttons
 * and builds refreshTask, which onStart schedules and onStop cancels. refreshAndScroll reposts
 * itself after each run, so the task forms a chain until its callbacks are removed. autoScroll
 * records whether that chain should run and is flipped by the pause/refresh button. Share sends
 * every file from Logger.shareFiles through a chooser as content URIs, and delete first asks for
 * confirmation, listing the old log and sample file names.
 */
package com.fenrelio.smart;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public final class LogMonitorDialog extends DialogFragment {
    private TextView logView;
    /**
     * Starts true so the first onStart begins refreshing; toggleRefresh flips it only after it has
     * changed the schedule and icon.
     */
    private boolean autoScroll = true;
    private Runnable refreshTask;
    /**
     * Passed to Logger.readLogText on every refresh and kept for as long as the dialog object
     * lives.
     */
    private StringBuilder logBuffer = new StringBuilder();

    public LogMonitorDialog() {
    }

    public static LogMonitorDialog newInstance() {
        LogMonitorDialog dialog = new LogMonitorDialog();
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        final ScrollView scrollView = view.findViewById(R.id.monitor_scrollview);
        this.logView = view.findViewById(R.id.monitor_text);
        this.refreshText();
        // Posted so the scroll runs after the view has been laid out with the loaded text;
        // scrolling at once would have no content height to reach.
        this.logView.post(() -> scrollToBottom(scrollView));
        ImageButton closeButton = view.findViewById(R.id.close_button);
        closeButton.setImageResource(R.drawable.ic_close);
        closeButton.setOnClickListener(this::onCloseClicked);
        ImageButton shareButton = view.findViewById(R.id.share_button);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setOnClickListener(this::onShareClicked);
        ImageButton deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        final ImageButton refreshButton = view.findViewById(R.id.refresh_button);
        refreshButton.setImageResource(R.drawable.ic_sp_pause);

        refreshButton.setOnClickListener((clicked) -> {
            this.toggleRefresh(refreshButton, clicked);
        });
        // Built here because it captures the ScrollView of this inflated view; onStart needs it
        // set before it can schedule it.
        this.refreshTask = () -> this.refreshAndScroll(scrollView);
        return view;
    }

    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.TOP);
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        this.getDialog().setCancelable(true);
        this.getDialog().setCanceledOnTouchOutside(false);
        // Not touch-modal: touches outside the window go to the windows behind it, and because
        // cancel-on-outside-touch is off they don't close the dialog; back still cancels it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Removing the dim keeps the content behind the log fully visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A refresh paused with the button stays paused.
        if (this.autoScroll) {
            this.logView.postDelayed(this.refreshTask, 1000);
        }
    }
    public void onStop() {
        super.onStop();
        // Ends the refresh chain by removing whichever run is pending, so no refresh fires while
        // the dialog is stopped.
        this.logView.removeCallbacks(this.refreshTask);
    }
    private static void scrollToBottom(final ScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void refreshText() {
        String text = Logger.readLogText(this.logBuffer);
        this.logView.setText(text);
    }
    private void refreshAndScroll(final ScrollView scrollView) {
        this.refreshText();
        scrollView.fullScroll(View.FOCUS_DOWN);
        // Reposting here is what makes the refresh repeat every second; removing the callbacks
        // anywhere ends the chain.
        this.logView.postDelayed(this.refreshTask, 1000);
    }

    private void onDeleteClicked(View view) {
        this.confirmDelete();
    }

    private void confirmDelete() {
        File[] logFiles = Logger.logFiles(this.getActivity());
        File[] sampleFiles = Logger.sampleFiles(this.getActivity());
        StringBuffer message = new StringBuffer();
        message.append("Current file(s) won't be deleted.\n\n");
        File[] files = logFiles;
        // Log file names are always listed; sample file names are added only when sampleFiles is
        // non-null.
        int count = logFiles.length;

        int index;
        File file;
        for(index = 0; index < count; ++index) {
            file = files[index];
            message.append(file.getName());
            message.append("\n");
        }

        if(sampleFiles != null) {
            files = sampleFiles;
            count = sampleFiles.length;

            for(index = 0; index < count; ++index) {
                file = files[index];
                message.append(file.getName());
                message.append("\n");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Delete runs onConfirmDelete, and cancel only closes the prompt without touching any
        // file.
        builder.setTitle("Delete old SDK log and location sample files?").setMessage(message.toString()).setCancelable(true).setPositiveButton("Delete", (dialog,which) -> {
            this.onConfirmDelete(dialog,which);}).setNegativeButton(R.string.cancelText, (dialog,which)->LogMonitorDialog.onCancelDelete(dialog, which)).show();
    }

    private void onCloseClicked(View view) {
        this.getDialog().dismiss();
    }

    private void toggleRefresh(final ImageButton button, View view) {
        if(this.autoScroll) {
            this.logView.removeCallbacks(this.refreshTask);
            button.setImageResource(R.drawable.ic_refresh);
        } else {
            // Removing first ensures only one chain is ever pending, even if a run was already
            // queued when refreshing resumes.
            this.logView.removeCallbacks(this.refreshTask);
            this.logView.postDelayed(this.refreshTask, 1000);
            button.setImageResource(R.drawable.ic_sp_pause);
        }

        this.autoScroll = !this.autoScroll;
    }

    private void onShareClicked(View view) {
        this.shareLogs();
    }

    private void shareLogs() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share Fenrelio SDK Log(s) - " + DescriptionFormatter.describe(Logger.sessionId()));
        intent.putExtra(Intent.EXTRA_TEXT, "(Issue description here)");
        // The action ends up as ACTION_SEND_MULTIPLE, which is the action that goes with the
        // EXTRA_STREAM list built below.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList uris = new ArrayList();

        for (File file : Logger.shareFiles(this.getActivity())) {
            // Each file becomes a content URI under the authority held in the
            // sp_fileprovider_authority string; FileProvider throws if a file lies outside its
            // configured paths.
            uris.add(FileProvider.getUriForFile(this.getActivity(), this.getString(R.string.sp_fileprovider_authority), file));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        this.startActivity(Intent.createChooser(intent, "Fenrelio SDK Log Sharing"));
    }

    private void onConfirmDelete(DialogInterface dialog, int which) {
        // Closes the prompt before the deletions, which then run on the UI thread.
        dialog.cancel();
        Logger.deleteLogs(this.getActivity());
        Logger.deleteSamples(this.getActivity());
    }

    private static void onCancelDelete(DialogInterface dialog,int which) {
        dialog.cancel();
    }
}
