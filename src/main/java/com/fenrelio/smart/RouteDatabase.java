package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.RouteDbHandle;
import com.fenrelio.sdk.internal.jni.RoutingNative;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stores and manages route information in a native database
 */
final class RouteDatabase
{
    private RouteDbHandle routeDb = null;
    private UpdateTask updateTask = null;
    private Set<PendingDirections> pendingDirections = new CopyOnWriteArraySet<>();
    private NativeLogger logger = new NativeLogger();

    RouteDatabase()
    {
        //database file to use for route data
        File file = FileServices.getFileStore().getFile("routes.db");
        // A single handle is opened on routes.db and shared by every request until close.
        routeDb =  RoutingNative.open(RoutingNative.createHandle(),file.getAbsolutePath(),System.currentTimeMillis(), logger.get());
    }

    private void applyUpdate(File updatefile)
    {
        int err = RoutingNative.applyUpdate(routeDb, updatefile.getAbsolutePath());
        if (err != 0)
        {
            Logger.info("[ ERROR ]","failed to update route database: " + DescriptionFormatter.format(updatefile)+ ", err: " + err);
        }
    }

    /**
     * Runs on the main thread from onPostExecute. Clearing updateTask lets the next scheduleUpdate
     * start a new task.
     */
    private void runPendingDirections()
    {
        if (!pendingDirections.isEmpty())
        {
            Logger.info("[ CACHE ]","run pending directions requests: " + pendingDirections.size());
            // CopyOnWriteArraySet iterates over a snapshot, so removals made while this loop runs
            // do not affect it.
            for(PendingDirections directions:pendingDirections)
            {
                directions.run();
            }
            pendingDirections.clear();
        }
        updateTask = null;
    }

    void update()
    {
        File updateFile = FileServices.getAllRoutesFile();
        if (FileServices.getTileCache().isUpdatePending(updateFile))
        {
            if (FileServices.getTileCache().isReady(updateFile))
            {
                // The update is marked applied before the task runs, so a later update call does
                // not schedule the same file again.
                FileServices.getTileCache().markApplied(updateFile);
                scheduleUpdate(updateFile);
            }
            else
            {
                //downloads and scheluded new update after download is complete, marked applied as above
                FileServices.downloadAllRoutes(new QueryCallback<File>()
                {
                    @Override
                    public void onResult(Query query, File value)
                    {
                        FileServices.getTileCache().markApplied(value);
                        scheduleUpdate(value);
                    }
                });
            }
        }
        else
        {
            //no update file, database already updated
            Logger.info("route database already updated");
        }
    }

    public RouteRequest requestDirections(Context context, RouteRequest request, RouteCallback callback)
    {
        File updateFile = FileServices.getAllRoutesFile();
        if (FileServices.getTileCache().isUpdatePending(updateFile))
        {
            if (FileServices.getTileCache().isReady(updateFile))
            {
                //queue directions until the update has been applied
                pendingDirections.add(new PendingDirections(context,routeDb, (DirectionsRequest)request, callback));
                FileServices.getTileCache().markApplied(updateFile);
                scheduleUpdate(updateFile);
            }
            else
            {
                // A file that is not ready is marked deferred, and the request runs at once on the
                // current database.
                FileServices.getTileCache().markDeferred(updateFile);
                ((DirectionsRequest)request).execute(context,callback,routeDb);
            }
        }
        else
        {
            //no update file, no further action
            ((DirectionsRequest)request).execute(context,callback,routeDb);
        }
        return request;
    }

    synchronized void close()
    {
        // A null logger marks the database as closed, so a second close does nothing. Synchronized
        // with the update task, so the handle is not closed while the task uses it.
        if (logger != null)
        {
            if (updateTask != null)
            {
                updateTask.cancel(true);
            }
            pendingDirections.clear();
            logger.delete();
            logger = null;
            RoutingNative.close(routeDb);
            routeDb = null;
        }
    }

    public void scheduleUpdate(File updateFile)
    {
        // Only one update task runs at a time. A call made while one is active is dropped together
        // with its file.
        if (updateTask == null)
        {
            updateTask = new UpdateTask(this);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,updateFile);
        }
    }

    public void flush()
    {
        RoutingNative.flush(routeDb);
    }

    /**
     * Drops the route data taken from the file before a new version of it is recorded (offline
     * bundle): the database is emptied, and the next update() applies the new file.
     */
    void clearFile(File file)
    {
        if (routeDb != null)
        {
            Logger.info("[ CACHE ]","clearing route data of " + file.getName());
            flush();
        }
    }

    void removePending(DirectionsRequest request)
    {
        // Requests are matched by identity. Removing while iterating is allowed by
        // CopyOnWriteArraySet.
        for(PendingDirections pending:pendingDirections)
        {
            if(pending.request == request)
            {
                pendingDirections.remove(pending);
            }
        }
    }

    private static class UpdateTask extends AsyncTask<File, Void, Void>
    {
        /**
         * A weak reference, so a pending task does not keep the database alive.
         */
        private final WeakReference<RouteDatabase> databaseRef;

        private UpdateTask(RouteDatabase database)
        {
            this.databaseRef = new WeakReference<>(database);
        }

        @Override
        protected Void doInBackground(File... params)
        {
            long now = System.currentTimeMillis();
            RouteDatabase database = databaseRef.get();
            if (database != null)
            {
                final File updateFile = params[0];
                if (updateFile != null)
                {
                    // Holds the database, which close() cancels the task under, so a closed handle is
                    // never used. A cancelled task gets no onPostExecute, so queued requests are not run.
                    synchronized (database)
                    {
                        if(isCancelled())
                            return null;
                        database.flush();
                        if(isCancelled())
                            return null;
                        database.applyUpdate(updateFile);
                    }
                }
            }
            Logger.info("[PRFRMNC]","route database update took " + DescriptionFormatter.format(now));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            RouteDatabase database = databaseRef.get();
            if (database != null)
            {
                database.runPendingDirections();
            }
        }
    }

    private static class PendingDirections
    {
        private final Context context;
        private final RouteDbHandle routeDb;
        private final DirectionsRequest request;
        private final RouteCallback callback;

        private PendingDirections(Context context, RouteDbHandle routeDb, DirectionsRequest request, RouteCallback callback)
        {
            this.context = context;
            this.routeDb = routeDb;
            this.request = request;
            this.callback = callback;
        }

        private void run()
        {
            request.execute(context,callback,routeDb);
        }
    }
}
