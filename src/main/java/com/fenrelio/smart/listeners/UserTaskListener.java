package com.fenrelio.smart.listeners;

import com.fenrelio.smart.UserTask;

/**
 * Hears how a UserTask goes: "STARTED", "COMPLETED", "CANCELLED", "ERROR", or "BUSY" and
 * "UNSUPPORTED" when the task could not be started.
 */
public interface UserTaskListener {
    void onUserTaskResponse(UserTask userTask, String response);
}
