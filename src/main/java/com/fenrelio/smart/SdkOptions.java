/*
 * Holds the settings an SDK client is created with: app key, context, endpoint and two dates,
 * copied from a self-typed Builder. Subclasses of Builder implement self() so chained setters
 * return the concrete builder type. Only the token can change after construction, through the
 * package-private setToken.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
class SdkOptions {

    private final String appKey;

    private final Context context;

    private final Date startDate;

    private final Date endDate;

    /**
     * Null until setToken is called; it is not taken from the builder.
     */
    private String token = null;

    private final String endpoint;

    @SuppressWarnings("unchecked")
    public SdkOptions(Builder builder) {
        this.appKey = builder.appKey;
        this.context = builder.context;
        String unused = builder.title;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.endpoint = builder.endpoint;
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }

    String getToken() {
        return token;
    }

    @Deprecated
    public Date getStartDate() {
        return startDate;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Deprecated
    public Date getEndDate() {
        return endDate;
    }

    void setToken(String token) {
        this.token = token;
    }

    /**
     * T is the concrete subclass, e.g. class B extends Builder<B>, which lets
     * setAppKey(..).setEndpoint(..) keep returning B.
     */
    public abstract static class Builder<T extends Builder<T>> {

        private final Context context;

        private String appKey = null;

        private String title;

        private Date startDate = null;

        private Date endDate = null;

        /**
         * A null endpoint passes through unchanged; the options add no default.
         */
        private String endpoint = null;

        /**
         * Keeps the application context so the options hold no Activity. appKey defaults to
         * the current SdkConfig's API key, and endDate defaults to the file store's newExpiry().
         * startDate stays null because no setter assigns it.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.appKey = SdkConfig.getCurrent().getApiKey();
            this.endDate = FileServices.getFileStore().newExpiry();
        }

        @SuppressWarnings("unchecked")
        public T setAppKey(String appKey) {
            this.appKey = appKey;
            return self();
        }

        @SuppressWarnings("unchecked")
        public T setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return self();
        }

        @SuppressWarnings("unchecked")
        public T setTitle(String name) {
            this.title = name;
            return self();
        }

        @Deprecated
        @SuppressWarnings("unchecked")
        public T setEndDate(Date endDate) {
            this.endDate = endDate;
            return self();
        }

        protected abstract T self();
    }

}
