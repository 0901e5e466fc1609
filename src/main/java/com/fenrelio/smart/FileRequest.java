/*
 * Holds the settings for fetching one file: a local File plus the scheme, host, path, port and
 * query pairs copied from its Builder. It turns the scheme, host and path into a URL string with
 * OkHttp's HttpUrl.Builder. The Builder starts from https, an empty path, port 0 and an empty
 * parameter list, and labels the request "filepath" through setTitle.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.HttpUrl;

/**
 * File fetching request
 */
class FileRequest extends SdkOptions implements Query
{
    private final File file;
    private final String scheme;
    private final String host;
    private final String path;
    private final int port;
    private final ArrayList<Pair<String,String>> params;

    /**
     * Instantiates a new fenrelio file request.
     * @param builder the builder
     */
    public FileRequest(Builder builder)
    {
        super(builder);
        this.file = builder.file;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.path = builder.path;
        this.port = builder.port;
        // The parameter list is taken by reference, so the request and its builder share one list,
        // and getParams hands out that same list.
        this.params = builder.params;
    }

    /**
     * @return the file to fetch
     */
    public File getFile()
    {
        return file;
    }

    public String getHost()
    {
        return host;
    }

    public ArrayList<String> getPathSegments()
    {
        // Splits on File.separator, which is "/" on Android. A leading slash gives an empty first
        // segment, so "/tiles/a.pbf" yields ["", "tiles", "a.pbf"]. A null path throws here.
        String[] segments = path.split(File.separator);
        return new ArrayList<String>(Arrays.asList(segments));
    }

    public int getPort()
    {
        return port;
    }

    public ArrayList<Pair<String,String>> getParams()
    {
        return params;
    }

    public String getScheme()
    {
        return scheme;
    }

    public String buildUrl()
    {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(scheme);
        // HttpUrl.Builder.build throws when the scheme or host is missing. The host has no
        // default, so setHost must be called before buildUrl.
        urlBuilder.host(host);

        for (String segment : getPathSegments())
        {
            // Empty segments from leading, trailing or doubled slashes are dropped, so the path
            // "/tiles//a.pbf" adds only the segments tiles and a.pbf.
            if (!segment.isEmpty())
            {
                urlBuilder.addPathSegment(segment);
            }
        }

        return urlBuilder.build().toString();
    }

    @Override
    public String toString()
    {
        // The endpoint name is added to the description only when one is set.
        if(getEndpoint()!=null)
            return DescriptionFormatter.format(this,"name=" + getEndpoint(),
                                           "file=" + DescriptionFormatter.format(file));
        return DescriptionFormatter.format(this,"file=" + DescriptionFormatter.format(file));
    }

    /**
     * The fenrelio file request builder.
     */
    public static class Builder extends SdkOptions.Builder<Builder>
    {
        private File file;
        private String host;
        private String path = "";
        private String scheme = "https";
        private int port = 0;

        private ArrayList<Pair<String,String>> params = new ArrayList<>();

        public Builder(Context context)
        {
            super(context);
            setTitle("filepath");
        }

        public FileRequest build()
        {
            return new FileRequest(this);
        }

        public Builder setHost(String host)
        {
            this.host = host;
            return self();
        }

        public Builder setPath(String path)
        {
            this.path = path;
            return self();
        }

        public Builder setScheme(String scheme)
        {
            this.scheme = scheme;
            return self();
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        /**
         * Sets the file.
         *
         * @param file the file
         * @return this builder
         */
        public Builder setFile(File file)
        {
            this.file = file;
            return self();
        }
    }
}
