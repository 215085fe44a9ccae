/*
 * Declares one no-argument callback, onCompassUpdated, for compass update notices.
 */
package com.obrerio.compass;

public interface CompassListener {
    void onCompassUpdated();
}
