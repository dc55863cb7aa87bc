/*
 * Common readiness check for clients of the terminal's system services.
 */
package com.pelnelio;

/**
 * A client of one of the terminal's system services.
 */
public interface BBoxManagerBase {
    boolean serviceReady();
}
