package com.belrorio.notificationreader;

/**
 * Implemented by the activities: releaseResources frees what the screen holds, from onDestroy.
 */
public interface ActivityDynamics {

    void releaseResources();
}
