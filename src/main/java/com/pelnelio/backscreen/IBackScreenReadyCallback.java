/*
 * Single-method listener for the back screen becoming ready.
 */
package com.pelnelio.backscreen;

/**
 * Told when the back screen service reports the screen ready.
 */
public interface IBackScreenReadyCallback {
	void onReady();
}
