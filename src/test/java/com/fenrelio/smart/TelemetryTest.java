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
import android.os.PersistableBundle;

import com.fenrelio.backend.BackendServer;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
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
 * Telemetry as the SDK's start runs it (under the sample config's telemetryUri, policy ACTIVITY):
 * while the app is in the foreground TelemetryManager records the user's fixes through the guide
 * into the telemetry store, TelemetryUploader fetches the beacon lists and hands the records to
 * TelemetryUploadJobService, which posts them to the backend stand-in's capture endpoint; a failed
 * post asks for another run; in the background nothing is captured. A config survives a Parcel and
 * hashes without its string settings; a job an earlier process left pending is not replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private Application context;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sdk.start(context);
        // One Application per process in an app; here every test has its own, so the SDK's
        // foreground tracker is registered with this one.
        context.registerActivityLifecycleCallbacks(Foreground.get());
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (activity != null) {
                // lets the tracker report the background, so the next test starts from there
                activity.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } finally {
            sdk.stop();
        }
    }

    @Test
    public void recordedFixIsUploadedAndDropped() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup();
        JobInfo job = recordFixAndUpload();
        TelemetryUploadJobService service = Robolectric.setupService(TelemetryUploadJobService.class);
        service.onStartJob(params(job));
        PositioningTestSdk.waitFor(() -> shadowOf(service).getIsJobFinished());

        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        List<JsonObject> captured = sdk.getServer().getCapturedRecords();
        assertEquals(1, captured.size());
        assertEquals(SdkConfig.getCurrent().getApiKey(), captured.get(0).get("apiKey").getAsString());
        assertEquals(PrefsStore.getInstance().getString("guid", null), captured.get(0).get("userId").getAsString());
        JsonObject record = captured.get(0).getAsJsonObject("record");
        assertEquals("userlocation", record.get("type").getAsString());
        assertEquals(60.1696, record.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void failedUploadIsKeptForTheNextRun() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup();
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
    public void capturesOnlyWhileTheAppIsInTheForeground() throws Exception {
        feed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(200);
        assertFalse("captured in the background", new TelemetryStore().hasPendingRecords());

        activity = Robolectric.buildActivity(Activity.class).setup();
        feed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TelemetryStore store = new TelemetryStore();
        PositioningTestSdk.waitFor(store::hasPendingRecords);
    }

    @Test
    public void configSurvivesAParcel() {
        // written out as bytes and read back, as a config handed over from elsewhere is
        TelemetryConfig config = new TelemetryConfig.Builder(context)
                .setApiKey("tlm-key")
                .setBaseUrl("http://telemetry.eu.localhost/telemetry/")
                .setTransmissionInterval(60)
                .setBackgroundPolicy("PROCESS")
                .build();
        Parcel out = Parcel.obtain();
        config.writeToParcel(out, 0);
        byte[] bytes = out.marshall();
        out.recycle();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        TelemetryConfig restored = (TelemetryConfig) TelemetryConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(config, restored);
        assertEquals("http://telemetry.eu.localhost/telemetry/capture", restored.captureUri.toString());
        assertEquals(60, restored.transmissionInterval);
        assertEquals("PROCESS", restored.backgroundPolicy);
    }

    @Test
    public void configWithoutTheStringSettingsHashes() {
        TelemetryConfig config = new TelemetryConfig.Builder(context).setApiKey("tlm-key")
                .setBeaconLevel(null).setLocationType(null).setBackgroundPolicy(null).build();
        assertTrue(new HashSet<>(List.of(config)).contains(config));
    }

    @Test
    public void uploadJobLeftPendingByAnEarlierProcessIsKept() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // a new process starts its job ids over while the earlier process's job still waits
        Field id = TelemetryUploadJobService.class.getDeclaredField("id");
        id.setAccessible(true);
        id.setInt(null, 100);
        TelemetryUploadJobService.schedule(context, new PersistableBundle());
        id.setInt(null, 100);
        TelemetryUploadJobService.schedule(context, new PersistableBundle());
        assertEquals(2, scheduler.getAllPendingJobs().size());
    }

    /**
     * Feeds a fix, lets the 30 s write of the tracking data and then the upload (1800 s, the
     * default interval, after start) run, and
     * returns the upload job the uploader scheduled once the store no longer holds the records.
     */
    private JobInfo recordFixAndUpload() throws Exception {
        feed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TelemetryStore store = new TelemetryStore();
        PositioningTestSdk.waitFor(store::hasPendingRecords);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1770));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        PositioningTestSdk.waitFor(() -> !scheduler.getAllPendingJobs().isEmpty());
        PositioningTestSdk.waitFor(() -> !store.hasPendingRecords());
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
