package com.fenrelio.smart;

/**
 * A task the map runs for the app or the user, such as navigating to a place or letting the user
 * pick a place (see SmartMapFragment.startUserTask). Its runner answers through UserTaskListener.
 */
public interface UserTask {
}
