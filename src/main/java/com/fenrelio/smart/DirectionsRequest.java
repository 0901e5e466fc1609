/*
 * Computes a route from an optional source through a list of waypoints on a background thread
 * using the native routing API. execute cancels any running task and starts a new
 * DirectionsCalculationTask on the shared thread pool; the task builds a query, maps each stop's
 * native handle back to its location, loads route tiles whenever the search asks for them,
 * collects legs and wraps the query with either a route or an error. onPostExecute or onCancelled
 * then releases the native query and reports to the callback, and clears the owner's task field if
 * it still points to that task.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.internal.jni.RouteQuery;
import com.fenrelio.sdk.internal.jni.RouteStatus;
import com.fenrelio.sdk.internal.jni.RoutingApi;
import com.fenrelio.sdk.internal.jni.RoutingContext;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class DirectionsRequest implements RouteRequest {
	
	/**
	 * The running task; replaced on each execute and cleared when that task finishes or is
	 * cancelled.
	 */
	private DirectionsCalculationTask task = null;
	private final SteerLocation source;
	private final List<SteerLocation> waypoints;
	private boolean preferFast;

    /**
     * Only source, waypoints and preferFast are stored; the other arguments are not read here.
     */
    public DirectionsRequest(SteerLocation source, List<SteerLocation> waypoints, int format, boolean
			byBicycle, Date time, Date timeMax, boolean preferFast) {
		this.source = source;
		this.waypoints = waypoints;
        this.preferFast = preferFast;
    }

    /**
     * Asks the query for the tile it needs, resolves it to a local file and adds it; a nonzero
     * result becomes a RouteError that ends the search. A QueryException instead marks the tile
     * missing in the query, and a non-numeric tile id would make Long.parseLong throw, which
     * calculateRoutes reports as an unexpected exception.
     */
    private static void loadRouteTile(RouteQuery query) throws RouteError {
		String index = RoutingApi.getNeededTileId(query);
		Logger.log("[ROUTING]", "needs route tile: " + index);
		
		try{
			File routeFile = FileServices.getTileFile(index);
			int error = RoutingApi.addTile(query, routeFile.getAbsolutePath());
			Logger.log("[ROUTING]", "tile added: " + index);
			if (error != 0) {
				throw new RouteError("invalid route tile: " + routeFile.getAbsolutePath());
			}
		} catch (QueryException exception) {
			Logger.log("[ ERROR ]", "failed to load route: " + exception);
			RoutingApi.markTileMissing(query, Long.parseLong(index)); // mark tile as not found
		}
	}

	@Override
	public String toString() {
		return ToStringHelper.describeAs("DirectionsRequest", this, "task=" + task);
	}

	void execute(Context context, RouteCallback listener, RoutingContext routingContext) {
		if (task != null) {
			// A task cancelled here ends through onCancelled, not onPostExecute, so it never
			// reports a route.
			task.cancel(true);
		}
		task = new DirectionsCalculationTask(routingContext, context, this, source, waypoints, preferFast, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
		// Also drops this request from the controller's pending set, even when no task was
		// started.
		SdkHolder.getController().removePending(this);
	}

	private static class DirectionsCalculationTask extends AsyncTask<Void, Void, DirectionsResult> {

		private final DirectionsRequest owner;
		private final SteerLocation source;
		private final List<SteerLocation> destinations;
		private final boolean preferFast;
		private final RoutingContext routingContext;
		private final RouteCallback listener;
		/**
		 * Filled by addWaypoints and passed to the leg factory so each leg can refer back to its
		 * stops.
		 */
		private final Map<Long, SteerLocation> stopByHandle = new HashMap<Long, SteerLocation>();
		private final String description;

		private DirectionsCalculationTask(final RoutingContext routingContext,
										  Context context,
										  DirectionsRequest owner,
										  SteerLocation source,
										  List<SteerLocation> destinations, boolean preferFast, RouteCallback listener) {
			this.owner = owner;
			this.routingContext = routingContext;
			@SuppressWarnings("unused")
			WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
			this.source = source;
			this.destinations = destinations;
			this.listener = listener;
			this.description = buildDescription();
			this.preferFast = preferFast;
		}

		@Override
		public String toString() {
			return ToStringHelper.describeAs("DirectionsCalculationAsyncTask", this, "source=" + source, "name=" + description);
		}

		@Override
		protected void onCancelled(DirectionsResult result) {
			if (owner == null) {
				return;
			}
			Logger.log("[ROUTING]", "cancelled: " + owner);
			// release the native query handle held by the result
			if (result != null) {
				RoutingApi.releaseQuery(routingContext, result.handle);
				listener.onRouteCancelled(owner);
			}
			// A newer execute may already have installed another task, which must stay in place.
			if (owner.task == this) {
				owner.task = null;
			}
		}

		@Override
		protected DirectionsResult doInBackground(Void... args) {
			String oldName = Thread.currentThread().getName();
			// Names the worker thread after this task for logging and restores the old name
			// afterwards.
			Thread.currentThread().setName(this.toString());
			DirectionsResult result = null;
			if (owner != null) {
				result = calculateRoutes();
			}
			Thread.currentThread().setName(oldName);
			return result;
		}

		@Override
		protected void onPostExecute(DirectionsResult result) {
			if (result != null) {
				// release the native query handle before notifying the listener
				RoutingApi.releaseQuery(routingContext, result.handle);
				if (result.route != null) {
					Logger.log("[ROUTING]", "resolved: " + owner);
					listener.onRouteResult(result.route);
				} else if (result.error != null) {
					listener.onRouteError(result.error);
				}
			}
			if (owner != null) {
				if (owner.task == this) {
					owner.task = null;
				}
			}
		}

		/**
		 * Projections are computed and cached on first use; the source is optional, but
		 * destinations must be a non-null list.
		 */
		private void addWaypoints(RouteQuery query) {
			if (source != null) {
				if (PositionConverter.getInstance().getStoredProjection(source).length == 0) {
					PositionConverter.getInstance().setProjection(source, PositionConverter.getInstance().project(source.getLatitude(), source.getLongitude()));
				}
				double mm[] = PositionConverter.getInstance().getProjection(source);
				long stopHandle = RoutingApi.addSource(query, mm[0], mm[1], source.getFloor());
				stopByHandle.put(stopHandle, source);
			}
			for (SteerLocation destination : destinations) {
				if (PositionConverter.getInstance().getStoredProjection(destination).length == 0) {
					PositionConverter.getInstance().setProjection(destination, PositionConverter.getInstance().project(destination.getLatitude(), destination.getLongitude()));
				}
				double mm[] = PositionConverter.getInstance().getProjection(destination);
				long stopHandle = RoutingApi.addDestination(query, mm[0], mm[1], destination.getFloor());
				stopByHandle.put(stopHandle, destination);
			}
		}

		/**
		 * For destinations A and B this yields R->A sourceA, B sourceB, with the separator omitted
		 * after the last entry.
		 */
		private String buildDescription() {
			StringBuilder description = new StringBuilder();
			description.append("R->");
			for (SteerLocation destination : destinations) {
				description.append(destination.toString());
				description.append(" ");
				description.append(destination.getSource());
				if (destinations.indexOf(destination) != (destinations.size() -1)) {
					description.append(", ");							
				}
			}
			return description.toString();
		}

		private DirectionsResult calculateRoutes() {

			if (routingContext == null) {
				// Thrown before the try block, so it is not turned into a RouteError and escapes
				// from the background task.
				throw new SdkNotStartedRuntimeException();
			}

			Logger.log("[ROUTING]", "requested: " + owner);

			// Mode 1 asks for the fastest route, 0 for the default.
			RouteQuery query = RoutingApi.createQuery(routingContext, (preferFast ? 1 : 0));
			RouteLegFactory factory = new RouteLegFactory(query);
			List<RouteLeg> legs = new LinkedList<RouteLeg>();

			try {

				addWaypoints(query);

				// initialize the search, loading route tiles as needed
				int searchStatus = -1;
				{
					// Repeats the initialisation while the search reports a missing tile;
					// cancellation is checked only before each tile load.
					do {
						searchStatus = RoutingApi.initSearch(query);
						if (searchStatus == RouteStatus.TILE_NEEDED) {
							if (isCancelled()) {
								return new DirectionsResult(query, null, null);
							}
							loadRouteTile(query);
						}
					} while (searchStatus == RouteStatus.TILE_NEEDED);
					// Any status other than 0 after tiles are satisfied means the search could not
					// start.
					if (searchStatus != 0) {
						Logger.log("[ROUTING]", "route search failed (1): " + searchStatus + ", " + owner);
						return new DirectionsResult(query, null, new RouteError("Failed to initiate route search. Code " + searchStatus));
					}
				}

				// run the search and collect the legs
				int nextSegment = -1;
				{
					// Loads a tile or adds a leg per step; any other status ends the loop and is
					// examined below.
					while (true) {
						nextSegment = RoutingApi.nextSegment(query);
						if (isCancelled()) {
							return new DirectionsResult(query, null, null);
						}
						if (nextSegment == RouteStatus.TILE_NEEDED) {
							loadRouteTile(query);
						} else if (nextSegment == RouteStatus.LEG_FOUND) {
							// new leg fetched
							RouteLeg leg = factory.createLeg(stopByHandle);
							legs.add(leg);
						} else {
							break;
						}
					}

					// A search ending with another status still returns the legs found so far;
					// only an empty leg list is an error.
					if (nextSegment == RouteStatus.SEARCH_DONE) {
						if (legs.size() == 0) {
							// could not calculate a route, no legs were found
							return new DirectionsResult(query, null, new RouteError("No routes found"));
						}
					} else {
						Logger.log("[ROUTING]", "route search failed (2): " + nextSegment);
						if (legs.size() == 0) {
							return new DirectionsResult(query, null, new RouteError("No routes found"));
						}
					}
				}

				if (isCancelled()) {
					return new DirectionsResult(query, null, null);
				}

				// Every result carries the query, so whichever callback receives it can release
				// the native handle.
				return new DirectionsResult(query, new RouteResult(source, legs), null);
			} catch (RouteError e) {
				Logger.logException(e);
				return new DirectionsResult(query, null, e);
			} catch (Exception e) {
				Logger.logException(e);
				return new DirectionsResult(query, null, new RouteError("Unexpected exception", e));
			}
		}
	}

	private static class DirectionsResult {
		private final RouteQuery handle;
		private final RouteError error;
		private final RouteResult route;

		private DirectionsResult(RouteQuery query, RouteResult route, RouteError error) {
			this.handle = query;
			this.route = route;
			this.error = error;
		}
	}
}
