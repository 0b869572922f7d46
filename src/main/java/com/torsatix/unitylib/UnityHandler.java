package com.torsatix.unitylib;

/**
 * Handles one call type from Unity and returns its answer.
 */
public interface UnityHandler {
    String handle(String data);
}
