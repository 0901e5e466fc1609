package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.fenrelio.backend.BackendServer;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Telemetry on a started SDK: TelemetryManager records the user's fixes through the guide into the
 * telemetry store, TelemetryUploader fetches the beacon lists and hands the records to
 * TelemetryUploadJobService, which posts them to the backend stand-in's capture endpoint; a failed
 * post asks for another run; the background policy of a config restored from a Parcel decides
 * when capture runs.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /** The telemetry endpoints of the sample venue's backend (lists and capture below it). */
    private static final String BASE_URL = "http://telemetry.eu.localhost/telemetry";

    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sdk.start(context);
    }

    @After
    public void tearDown() {
        try {
            TelemetryManager.getInstance().stop();
        } finally {
            sdk.stop();
        }
    }

    @Test
    public void recordedFixIsUploadedAndDropped() throws Exception {
        TelemetryConfig config = config("PROCESS");
        TelemetryManager.getInstance().start(context, config);

        JobInfo job = recordFixAndUpload();
        TelemetryUploadJobService service = Robolectric.setupService(TelemetryUploadJobService.class);
        service.onStartJob(params(job));
        PositioningTestSdk.waitFor(() -> shadowOf(service).getIsJobFinished());

        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        List<JsonObject> captured = sdk.getServer().getCapturedRecords();
        assertEquals(1, captured.size());
        assertEquals("tlm-key", captured.get(0).get("apiKey").getAsString());
        assertEquals(config.userId, captured.get(0).get("userId").getAsString());
        JsonObject record = captured.get(0).getAsJsonObject("record");
        assertEquals("userlocation", record.get("type").getAsString());
        assertEquals(60.1696, record.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void failedUploadIsKeptForTheNextRun() throws Exception {
        TelemetryManager.getInstance().start(context, config("PROCESS"));
        JobInfo job = recordFixAndUpload();

        sdk.getServer().stop();
        TelemetryUploadJobService service = Robolectric.setupService(TelemetryUploadJobService.class);
        service.onStartJob(params(job));
        PositioningTestSdk.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());

        // the next run of the same job, with the backend back, delivers the records
        BackendServer server = BackendServer.start(80, PositioningTestSdk.VENUE);
        try {
            TelemetryUploadJobService retry = Robolectric.setupService(TelemetryUploadJobService.class);
            retry.onStartJob(params(job));
            PositioningTestSdk.waitFor(() -> shadowOf(retry).getIsJobFinished());
            assertFalse(shadowOf(retry).getIsRescheduleNeeded());
            assertEquals(1, server.getCapturedRecords().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void activityPolicyOfParcelledConfigCapturesWhileTheAppIsInTheForeground() throws Exception {
        // written out as bytes and read back, as a config handed over from elsewhere is
        Parcel out = Parcel.obtain();
        config("ACTIVITY").writeToParcel(out, 0);
        byte[] bytes = out.marshall();
        out.recycle();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        TelemetryConfig restored = (TelemetryConfig) TelemetryConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // One Application per process in an app; here every test has its own, so the SDK's
        // foreground tracker is registered with this one.
        context.registerActivityLifecycleCallbacks(Foreground.get());

        TelemetryManager.getInstance().start(context, restored);
        feed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(200);
        assertFalse("captured in the background", new TelemetryStore().flushPending());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        try {
            feed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            TelemetryStore store = new TelemetryStore();
            PositioningTestSdk.waitFor(store::flushPending);
        } finally {
            activity.pause().stop().destroy();
        }
    }

    private static TelemetryConfig config(String backgroundPolicy) {
        return new TelemetryConfig.Builder(RuntimeEnvironment.getApplication())
                .setApiKey("tlm-key")
                .setBaseUrl(BASE_URL)
                .setTransmissionInterval(60)
                .setBackgroundPolicy(backgroundPolicy)
                .build();
    }

    /**
     * Feeds a fix, lets the 30 s write of the tracking data and then the 60 s upload run, and
     * returns the upload job the uploader scheduled once the store no longer holds the records.
     */
    private JobInfo recordFixAndUpload() throws Exception {
        feed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TelemetryStore store = new TelemetryStore();
        PositioningTestSdk.waitFor(store::flushPending);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        PositioningTestSdk.waitFor(() -> !scheduler.getAllPendingJobs().isEmpty());
        PositioningTestSdk.waitFor(() -> !store.flushPending());
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /**
     * An indoor fix in the lobby of B1, handed to the positioning core's listeners.
     */
    private static void feed() {
        SteerLocation fix = LocationFactory.create("Fenrelio", 60.1696, 24.9382, "B1", 0);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        ((PositioningManager) SmartSdk.getCore()).onLocationChanged(fix);
    }

    /**
     * The parameters the job scheduler hands the service when it runs the job.
     */
    private static JobParameters params(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }
}
