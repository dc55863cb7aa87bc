package com.pelnelio.dataexchange;

import com.pelnelio.dataexchange.IConnectionCallback;
import com.pelnelio.dataexchange.IListener;

interface IDataExchangeManager {
    void registerListener(IListener listener, in int[] cids);
    void unregisterCallback(IListener listener);
    boolean testConnection(String ip, String port, IConnectionCallback cb, int requestId);
    boolean activateDevice(in Map map, IConnectionCallback cb, int requestId);
    boolean receiverCmdConfirm(String json, IConnectionCallback cb, int requestId);
    boolean isNettyConnected();
    boolean serviceReady();
}
