/*
 * Runs a small HTTP/1.0 server on a free localhost port that serves a map style, plus the tiles,
 * sprites and fonts it references, from local files. A MapServer thread binds the socket, points
 * every remote host reference in the style at itself, strips an access token, reports the style
 * URL and starts a ConnectionHandler thread for each accepted connection. Each handler reads the
 * request headers, picks a request kind from the URL and fetches the file through FileServices. It
 * answers with the bytes and a Cache-Control age based on how recently the stored copy changed.
 * stop shuts the server down and drops it, so a later start builds a fresh one.
 */
package com.fenrelio.smart;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RESTful Web Server serving maps for the SDK
 */
final class MapServerController
{
    private MapServer server;

    void start(String style, String host, String tileAuthority, UrlListener listener)
    {
        String json = style;
        // When the host is on the alternate map data domain, references to the primary domain in
        // the style are first rewritten to that domain.
        if(host.contains("mapdata.eu.alt-maps.example"))
        {
            json = style.replaceAll("mapdata.eu.maps.example","mapdata.eu.alt-maps.example");
        }
        server = new MapServer(json, host, tileAuthority, listener);
        // The URL arrives later through the listener, once the server thread has bound its socket.
        server.start();
    }

    String getUrl()
    {
        // Returns null before any start, after stop, and after a server error has cleared running.
        // Between start and the socket binding, localUrl itself is still null.
        return (server != null) && server.running ? server.localUrl : null;
    }

    void stop()
    {
        if(server != null)
        {
            Logger.info("[  MAP  ]","Map Server stopped");
            server.shutdown();
            server = null;
        }
    }

    JSONObject getStyle()
    {
        if(server != null)
        {
            try
            {
                // Parses the style as rewritten by the server thread once it has bound, with local
                // URLs and without the token. With no server, or if the text is not valid JSON, an
                // empty object is returned.
                return new JSONObject(server.styleJson);
            }
            catch (JSONException ignored)
            {}
        }
        return new JSONObject();
    }

    interface UrlListener
    {
        void onUrlReady(String url);
    }

    private static class MapServer extends Thread implements ConnectionHandler.ConnectionListener
    {
        /**
         * Volatile because shutdown clears it from another thread while the accept loop reads it.
         * Set from the start, so a shutdown before the thread runs is not undone.
         */
        private volatile boolean running = true;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ServerSocket serverSocket;
        private Vector<ConnectionHandler> connections;
        private String remoteHost;
        private String localUrl;
        private String styleJson;
        private UrlListener urlListener;
        private String tileBaseUrl;

        public MapServer(String style, String host, String tileBaseUrl, UrlListener listener)
        {
            super();
            setName("MapServer");
            connections = new Vector<>();
            styleJson = style;
            remoteHost = host;
            this.tileBaseUrl = tileBaseUrl;
            urlListener = listener;
        }

        @Override
        public void run()
        {
            TrafficStats.setThreadStatsTag(1);
            // If a SocketException ends the inner loop while running is still true, the outer loop
            // opens a new listening socket on a new port and calls onUrlReady again. After
            // shutdown, the exception from the closed socket ends both loops.
            while(running)
            {
                try
                {
                    // create ServerSocket using specified port. 0 means the free port
                    serverSocket = new ServerSocket(0);
                    localUrl = "http://localhost:" + serverSocket.getLocalPort() + "/style";
                    Logger.info("[  MAP  ]","Map Server started: " + localUrl);

                    styleJson = styleJson.replaceAll(remoteHost,"http://localhost:" + serverSocket.getLocalPort() + File.separator);
                    if(styleJson.contains("?access_token="))
                    {
                        // Only the first token is located, from "?access_token=" up to the next
                        // double quote; every copy of that exact text is then removed. For
                        // example, a URL ending in ?access_token=abc loses that suffix. A token
                        // with no closing quote makes indexOf return -1 and substring throw, and
                        // the generic catch then shuts the server down.
                        int pivot = styleJson.indexOf("?access_token=");
                        String token = styleJson.substring(pivot);
                        token = token.substring(0,token.indexOf("\""));
                        styleJson = styleJson.replace(token,"");
                    }
                    // The listener is called on this server thread, not on the main thread.
                    if (urlListener != null)
                    {
                        urlListener.onUrlReady(localUrl);
                    }

                    while (running)
                    {
                        Socket socket = serverSocket.accept();
                        // Each connection gets the style as it stands after the rewrites above.
                        // This server is its listener and removes the handler when its socket
                        // closes.
                        ConnectionHandler handler = new ConnectionHandler(socket, styleJson, remoteHost, tileBaseUrl, this);
                        connections.add(handler);
                        handler.start();
                    }
                }
                catch (SocketException e)
                {
                    //ignore, we have manually called shutDown()
                }
                catch(Exception e)
                {
                    Logger.error("Server error: " + e.getLocalizedMessage());
                    // shutdown clears running, so any other failure, such as the port bind
                    // failing, ends the server for good.
                    shutdown();
                }
            }
        }

        private void shutdown()
        {
            // running is cleared first, so the SocketException that accept throws when the socket
            // closes below ends the loops instead of reopening the server.
            running = false;
            try
            {
                handler.removeCallbacksAndMessages(null);
                urlListener = null;

                if(!connections.isEmpty())
                {
                    Logger.info("[  MAP  ]","Ignoring " +connections.size() + " threads: " + connections);
                    // Iterates over a copy because handlers remove themselves from the Vector on
                    // their own threads as they finish. stopHandler only sets a flag: it neither
                    // interrupts the thread nor closes its socket, so a running request completes
                    // but skips sending a tile.
                    for (ConnectionHandler handler : connections.toArray(new ConnectionHandler[0]))
                    {
                        handler.stopHandler();
                    }
                    connections.clear();
                }

                if (serverSocket != null)
                {

                    // Closing the socket is what wakes the blocked accept call on the server
                    // thread.
                    serverSocket.close();
                    serverSocket = null;
                }
            }
            catch (IOException e)
            {
                Logger.error("Error closing the server socket." + e.getLocalizedMessage());
            }
        }

        @Override
        public void onConnectionClosed(ConnectionHandler handler)
        {
            // Called from the handler's own thread. Vector is synchronized, so this removal does
            // not clash with the add and the shutdown copy made on other threads.
            connections.remove(handler);
        }
    }

    private static class ConnectionHandler extends Thread
    {
        private Socket socket;
        private String styleJson;
        private final String tileBaseUrl;
        private final String remoteHost;
        private ConnectionListener listener;
        /**
         * Volatile because shutdown sets it on another thread while this thread reads it just
         * before sending.
         */
        private volatile boolean stopped = false;

        public ConnectionHandler(Socket socket, String styleJson, String remoteHost, String tileBaseUrl, ConnectionListener listener)
        {
            super();
            this.socket = socket;
            this.styleJson = styleJson;
            this.tileBaseUrl = tileBaseUrl;
            this.remoteHost = remoteHost;
            this.listener = listener;
        }

        /**
         * Expects a request line such as "GET /vector-tiles/1/2/3.pbf HTTP/1.1" and returns
         * "/vector-tiles/1/2/3.pbf". Returns null when there are fewer than three fields or a ".."
         * segment. The path is decoded after the line is split, so an encoded space stays in it and
         * an encoded ".." is seen by the check. A malformed escape throws and the request ends with a
         * 500.
         */
        private static String parsePath(String request) throws IOException
        {
            String path = null;
            String[] fields = request.split(" ");
            if (fields.length > 2)
            {
                path = URLDecoder.decode(fields[1], "UTF-8");
                if (!path.startsWith(File.separator))
                {
                    path = File.separator + path;
                }
                if (hasParentSegment(path))
                {
                    path = null;
                }
            }
            return path;
        }

        private static boolean hasParentSegment(String path)
        {
            // Both slash kinds separate segments, so "a\..\b" is rejected as well as "a/../b".
            for (String segment : path.split("[/\\\\]"))
            {
                if (segment.equals(".."))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run()
        {
            TrafficStats.setThreadStatsTag(1);
            try
            {
                handle(socket);
            }
            catch(IOException e)
            {
                Logger.info("Internal Map Server Error: " + this.getName(), e);
            }
        }

        /**
         * Handles a socket connection to the web server.
         *
         * @param socket  the client connection
         * @throws IOException on error
         */
        private void handle(Socket socket) throws IOException
        {
            BufferedReader reader = null;
            PrintStream output = null;
            try
            {
                String requestPath = null;
                // we read characters from the client via input buffer reader
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                int requestType = 0;
                String request;
                // Reads header lines up to the blank line that ends the request, or to the end of
                // the stream. When several GET lines arrive, the last one decides the request kind
                // and path.
                while (!TextUtils.isEmpty((request = reader.readLine())))
                {
                    if (request.startsWith("GET /"))
                    {
                        // The type is chosen from the raw, undecoded URL; parsePath decodes the file
                        // path.
                        int pivot = request.indexOf(File.separator) + 1;
                        // The URL runs from just after the first slash to the next space. For
                        // example, "GET /style/sprites/x.png HTTP/1.1" gives
                        // "style/sprites/x.png", which contains style and sprites, so it is kind
                        // 3. A GET line with no space after the path makes substring throw before
                        // output is opened, so the connection closes with no reply.
                        String requestURL = request.substring(pivot, request.indexOf(" ", pivot));

                        // Kind 1 is the style itself, 2 is vector or world tiles, 3 is sprites and
                        // 4 is fonts. Any other request leaves kind 0, and no response is written
                        // before the socket closes. Sprites and fonts are only recognised in a URL
                        // that also contains style.
                        if(requestURL.contains("style"))
                        {
                            if(requestURL.contains("sprites"))
                            {
                                requestPath = parsePath(request);
                                requestType = 3;
                            }
                            else if(requestURL.contains("fonts"))
                            {
                                requestPath = parsePath(request);
                                requestType = 4;
                            }
                            else
                            {
                                requestType = 1;
                            }
                        }
                        else if(requestURL.contains("vector-tiles") || requestURL.contains("world-tiles"))
                        {
                            requestPath = parsePath(request);
                            requestType = 2;
                        }
                    }
                }
                setName(ConnectionHandler.class.getSimpleName() + "@path=" + requestPath);

                // we print characters to the client via output stream
                output = new PrintStream(socket.getOutputStream());
                File file;

                switch (requestType)
                {
                    case 1:
                        byte[] data = styleJson.getBytes(Charset.forName("UTF-8"));
                        // The style's cache age follows how recently the tile base entry changed
                        // in the file store.
                        int maxAge = maxAgeFor(tileBaseUrl);
                        sendTile(output, data, maxAge);
                        break;
                    case 2:
                        // vector tiles
                    case 3:
                        // sprites
                    case 4:
                        // fonts
                        if (requestPath == null)
                        {
                            // A null path means parsePath found fewer than three fields or a ".."
                            // segment.
                            sendServerError(output);
                            break;
                        }
                        try
                        {
                            file = FileServices.fetchFile(requestPath);
                            byte[] tileData = readTile(file);
                            if (tileData != null)
                            {
                                String stripPath = requestPath.startsWith(File.separator) ? requestPath.substring(1) : requestPath;
                                // The cache age is looked up under the file's remote URL: the path
                                // without its leading slash, appended to remoteHost.
                                String identifier = remoteHost + stripPath;
                                int toggleAge = maxAgeFor(identifier);
                                // After shutdown the tile is not sent; the response stays empty
                                // and finally closes the socket.
                                if (!stopped)
                                {
                                    sendTile(output, tileData, toggleAge);
                                }
                            }
                            else
                            {
                                Logger.error("Internal Map Server Error: " + this.getName());
                                sendServerError(output);
                            }
                        }
                        catch (QueryException e)
                        {
                            // Error code 107 is answered with an empty 204, and every other query
                            // failure with a 500.
                            if (e.getErrorCode() != 107)
                            {
                                sendServerError(output);
                            }
                            else
                            {
                                sendNoContent(output);
                            }
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                Logger.info("Internal Map Server Error: " + this.getName(), e);
                if (output != null)
                {
                    // A 500 can be written only once the output stream is open; failures while the
                    // request is still being read end without a reply.
                    sendServerError(output);
                }
            }
            finally
            {
                if (output != null)
                {
                    output.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
                // Closing the socket and then notifying the server removes this handler from the
                // connection list whether or not the request succeeded.
                socket.close();
                if (listener != null)
                {
                    listener.onConnectionClosed(this);
                }
            }
        }

        private static void sendServerError(PrintStream output)
        {
            output.println("HTTP/1.0 500 Internal Server Error");
            output.flush();
        }

        private static byte[] readTile(File file)
        {
            // A missing or empty file gives null, which the caller answers with a 500.
            if (file != null && file.length() > 0)
            {
                try
                {
                    return JsonFileLoader.readFileBytes(file);
                }
                catch (IOException e)
                {
                    Logger.error("failed to read map tile: " + e.getLocalizedMessage());
                }
            }
            return null;
        }

        private static int maxAgeFor(String identifier)
        {
            // calculate age for the file
            Date lastmodified = FileServices.getFileStore().getLastModified(identifier);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY,-12);
            // A copy last changed more than 12 hours ago gets the old-file age, otherwise the
            // recent-file age. A file changed 13 hours ago falls into the old case, and one
            // changed 2 hours ago into the recent case.
            if(lastmodified.before(cal.getTime()))
                return FileServices.getFileStore().getOldFileMaxAge();
            else
                return FileServices.getFileStore().getRecentFileMaxAge();
        }

        private static void sendTile(PrintStream output, byte[] data, int maxAge) throws IOException
        {
            // Content-Length tells the client where the body ends, and each connection carries one
            // response because the socket is closed once handle returns.
            output.println("HTTP/1.0 200 OK");
            output.println("Content-Type: application/octet-stream");
            output.println("Content-Length: " + data.length);
            output.println("Cache-Control: max-age=" + maxAge);
            output.println();
            output.write(data);
            output.flush();
        }

        private static void sendNoContent(PrintStream output)
        {
            output.println("HTTP/1.0 204 No Content");
            output.println("Content-Length: 0");
            output.flush();
        }

        private void stopHandler()
        {
            stopped = true;
        }

        private interface ConnectionListener
        {
            void onConnectionClosed(ConnectionHandler handler);
        }
    }
}
