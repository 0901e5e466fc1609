package com.fenrelio.smart;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that tells the server which API a request belongs to: 100 meta, 102 live,
 * 103 telemetry, 105 gateway.
 */
final class ApiVersionInterceptor implements Interceptor {

    static final String HEADER = "X-Fenrelio-API-Version";

    private final int version;

    ApiVersionInterceptor(int version) {
        this.version = version;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header(HEADER, String.valueOf(version))
                .build();
        return chain.proceed(request);
    }
}
