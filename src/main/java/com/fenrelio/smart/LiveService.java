package com.fenrelio.smart;

/**
 * The live service: login and logout, the live feed for subscribers and room occupancy.
 * LiveManager holds either a LiveClient or a disabled stand-in.
 */
interface LiveService {

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void login(LiveLoginConfig config, LiveFilter filter, LiveCallback callback);

    void logout(LiveCallback callback);

    boolean isLoggedIn();

    void subscribe(DataSubscriber subscriber);

    void unsubscribe(DataSubscriber subscriber);

    void getOccupancies(OccupancyCallback callback);
}
