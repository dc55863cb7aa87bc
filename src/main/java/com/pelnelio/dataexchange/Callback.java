/*
 * Success or failure listener; each call echoes cmdId, requestCode and hashKey so responses can be
 * matched to requests.
 */
package com.pelnelio.dataexchange;

/**
 * Result of an asynchronous DataExchangeManager call.
 */
public interface Callback {

    void onFailure(int cmdId, int requestCode, String hashKey);

    void onResponse(int cmdId, int requestCode, String data, String hashKey);
}
