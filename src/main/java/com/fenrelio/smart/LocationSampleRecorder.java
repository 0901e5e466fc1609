/*
 * Keeps a rolling window of the most recent location samples, at most maxSamples, and reports
 * their average accuracy and count through describe. When both recording and storage are enabled,
 * startRecording trims the location-samples directory under the app's files dir and picks a new
 * file name, and each later describe call writes the whole current window to that file. The flags
 * and file are static, so all instances share them and the last startRecording call sets them.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LocationSampleRecorder implements HealthMonitor.Reportable, SteerLocationListener {
    private List<SteerLocation> samples = new ArrayList<>();
    private final int maxSamples;

    private static File sampleFile;
    private static boolean recordingEnabled;
    private static boolean storageEnabled;

    public LocationSampleRecorder(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    /**
     * Mean of getAccuracy over the window; for example, accuracies 4, 6 and 8 give 6.
     */
    private float averageAccuracy() {
        float sum = 0f;
        for (SteerLocation sample : samples) {
            sum += sample.getAccuracy();
        }
        return sum / samples.size();
    }

    private String describeSamples() {
        StringBuffer sb = new StringBuffer();
        sb.append(", samples=");
        sb.append(" [");
        for(SteerLocation sample : samples) {
            sb.append(sample.toString());
            if(samples.indexOf(sample) != samples.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public void startRecording(Context context, boolean recordingEnabled, boolean storageEnabled) {
        // Hands this recorder to the core with request; stopRecording undoes it with
        // removeRequest.
        SmartSdk.getCore().request(this);
        LocationSampleRecorder.recordingEnabled = recordingEnabled;
        LocationSampleRecorder.storageEnabled = storageEnabled;
        if(LocationSampleRecorder.recordingEnabled && LocationSampleRecorder.storageEnabled) {
            File dir = new File(context.getFilesDir() + File.separator + "location-samples");
            dir.mkdirs();
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                Arrays.sort(files, (o1, o2) -> Long.valueOf(o1.lastModified()).compareTo(o2.lastModified()));
                Arrays.sort(files, Collections.reverseOrder());
                // keep only the five first files
                if (files.length > 5) {
                    for (int i = 0; i < files.length; i++) {
                        if (i >= 5) {
                            files[i].delete();
                        }
                    }
                }
            }
            // A run counter kept in preferences under sdkStarted, read with a default of 0, is
            // bumped and put in the file name; a stored 3 gives number 4 and a name ending in
            // _4.txt.
            long number = PrefsStore.getInstance().getLong("sdkStarted", 0L) + 1;
            PrefsStore.getInstance().putLong("sdkStarted", number);
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault()).format(new Date());
            sampleFile = new File(dir + File.separator + "samples_" + now + "_" + number + ".txt");
        }
    }

    @Override
    public String describe() {
        // Same condition that set sampleFile in startRecording, so the write is skipped unless a
        // file name was chosen.
        if (recordingEnabled && storageEnabled) {
            FileUtils.write(sampleFile, describeSamples());
        }
        return ToStringHelper.format(this, "avg=" + averageAccuracy(), "samples=" + samples.size());
    }

    public void stopRecording() {
        SmartSdk.getCore().removeRequest(this);
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        // With maxSamples = 10, removal begins at size 10, so the list holds up to 10 samples.
        if (samples.size() >= maxSamples) {
            // Index 0 holds the oldest sample, since new ones are appended, so the window slides
            // forward.
            samples.remove(0);
        }
        samples.add(location);
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "samples=" + maxSamples);
    }
}
