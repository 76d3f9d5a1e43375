package com.belrorio.notificationreader;

/**
 * Implemented by the services: releaseResources frees what the service holds when it stops.
 */
public interface ServiceDynamics {

    void releaseResources();
}
