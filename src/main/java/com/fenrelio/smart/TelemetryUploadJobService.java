package com.fenrelio.smart;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class is responsible for uploading Telemetry data to the backend.
 */
public final class TelemetryUploadJobService extends JobService {
    /** Set debug info to be logged after a successful upload. */
    public static final String EXTRAS_DEBUG              = "debug";
    /** Set host scheme. */
    public static final String EXTRAS_SCHEME             = "scheme";
    /** Set host name. */
    public static final String EXTRAS_HOST               = "host";
    /** Set API path. */
    public static final String EXTRAS_PATH               = "path";
    /** Set access token. */
    public static final String EXTRAS_ACCESS_TOKEN       = "token";
    /** Set user identifier. */
    public static final String EXTRAS_USER_ID            = "id";
    /** Set user agent. */
    public static final String EXTRAS_USER_AGENT         = "agent";
    /** Set data to be uploaded. */
    public static final String EXTRAS_DATA               = "data";

    private static final String TAG = "[ TLMTR ]";

    /** Set minimum latency to 1 minute. */
    private static final int ONE_MIN = 60 * 1000;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient DEFAULT_OK_HTTP_CLIENT;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each timeout is 10 seconds, so a stalled upload ends in onFailure and is retried instead
        // of holding the job open.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new ApiVersionInterceptor(103));
        DEFAULT_OK_HTTP_CLIENT = builder.build();
    }

    /**
     * Never use the same job ID for different job types.
     * You can have multiple pending jobs running off the same JobService though.
     */
    private static int id = 100;

    @Override
    public boolean onStartJob(final JobParameters params) {
        upload(params);
        // Returning true keeps the job alive after this method returns, so upload() must call
        // jobFinished on every path, including the empty-data path.
        return true; // Answers the question: "Is there still work going on?"
        // returns true  - there are messages that have not yet been processed
        // returns false - all messages have been processed, or no message was sent
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again with backoff if the system stops
        // it before jobFinished is called.
        return true; // Answers the question "Should this job be retried?"
        // returns true  - indicates this assignment must be scheduled again when possible
        // returns false - indicates this assignment will be dropped
    }

    public static void schedule(Context context, PersistableBundle extras) {
        // Below Lollipop nothing is scheduled and the extras are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName cn = new ComponentName(context, TelemetryUploadJobService.class);
            // A job that an earlier process left pending keeps its ID, while the counter starts
            // over in a new process, so the counter moves past the IDs of this service's pending jobs.
            for (JobInfo pending : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                if (cn.equals(pending.getService()) && pending.getId() >= id) {
                    id = pending.getId() + 1;
                }
            }
            schedule(context, new JobInfo.Builder(id, cn).setExtras(extras).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresDeviceIdle(false).setRequiresCharging(false).setMinimumLatency(ONE_MIN).setOverrideDeadline(ONE_MIN * 10));

            // JobScheduler replaces a pending job that has the same ID, so each call takes a new
            // ID to keep earlier uploads queued. The counter advances even when scheduling fails.
            id++;
        }
    }

    private static void schedule(Context context, JobInfo.Builder jobBuilder) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = jobBuilder.build();

        int result = jobScheduler.schedule(jobInfo);

        if (result == JobScheduler.RESULT_SUCCESS) {
            Logger.debug(TAG, "scheduled: " + jobInfo);
        } else {
            Logger.error("NOT scheduled: " + jobInfo);
        }
    }

    /**
     * JobScheduler runs jobs on the main thread, so the HTTP call is made asynchronously.
     */
    private void upload(final JobParameters params) {
        String data = params.getExtras().getString(EXTRAS_DATA);
        String debug = params.getExtras().getString(EXTRAS_DEBUG);

        // An empty payload finishes the job without asking for a retry.
        if (data.length() > 0) {
            HttpUrl url = createCaptureHttpUrl(params);
            Request request = createCaptureRequest(params, url, data);

            DEFAULT_OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "Telemetry package sent: " + url.toString() + ", " + debug);
                        // Closing returns the connection to the client's pool.
                        response.close();
                        jobFinished(params, false);
                    } else {
                        Logger.error("failed to send Telemetry package: " + response);
                        response.close();
                        // Non-2xx responses ask the scheduler for another attempt.
                        jobFinished(params, true);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("failed to send Telemetry package: " + e.getMessage());
                    // Network errors and timeouts are retried the same way as failed responses.
                    jobFinished(params, true);
                }
            });
        } else {
            Logger.debug(TAG, "Telemetry has no data to send");
            jobFinished(params, false);
        }
    }

    private static HttpUrl createCaptureHttpUrl(JobParameters params) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(params.getExtras().getString(EXTRAS_SCHEME));
        builder.host(params.getExtras().getString(EXTRAS_HOST));
        // addPathSegments splits on '/', so "v1/capture" adds two segments. build() throws if the
        // scheme or host was never set.
        builder.addPathSegments(params.getExtras().getString(EXTRAS_PATH));

        return builder.build();
    }

    private static Request createCaptureRequest(JobParameters params, HttpUrl url, String data) {
        Request.Builder builder = new Request.Builder();
        // post() below replaces this method, so the request goes out as a POST with the JSON body.
        builder.get();
        // Device clock in milliseconds since the epoch when the request is built, not when the
        // data was captured.
        builder.header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()));
        builder.header("x-api-key", params.getExtras().getString(EXTRAS_ACCESS_TOKEN));
        builder.header("X-User-Id", params.getExtras().getString(EXTRAS_USER_ID));
        builder.header("X-Device-Model", Build.MODEL);
        builder.header("User-Agent", params.getExtras().getString(EXTRAS_USER_AGENT));
        builder.header("X-Fenrelio-SDK", SdkInfo.getSdkName());
        builder.header("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion());
        builder.post(RequestBody.create(JSON, data));
        builder.url(url);

        return builder.build();
    }
}
