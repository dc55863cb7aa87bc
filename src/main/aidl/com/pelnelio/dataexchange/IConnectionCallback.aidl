package com.pelnelio.dataexchange;

interface IConnectionCallback {
    void onFailure(int cmdId, int requestCode, String hashKey);
    void onResponse(int cmdId, int requestCode, String data, String hashKey);
}
