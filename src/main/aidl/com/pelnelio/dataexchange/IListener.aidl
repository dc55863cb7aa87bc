package com.pelnelio.dataexchange;

/**
 * Delivers a subscribed message: cid is the message's command id, data its content.
 */
interface IListener {
    void onMessage(int cid, String data);
}
