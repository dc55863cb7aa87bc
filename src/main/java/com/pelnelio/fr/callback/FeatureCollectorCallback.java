/*
 * Single-method listener receiving the extracted feature as raw bytes.
 */
package com.pelnelio.fr.callback;

/**
 * Told by FeatureCollector when a feature has been read out.
 */
public interface FeatureCollectorCallback {
    void onCollectFeatureFinished(byte[] feature);
}
