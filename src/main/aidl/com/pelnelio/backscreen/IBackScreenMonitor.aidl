package com.pelnelio.backscreen;

interface IBackScreenMonitor {
    void onBackScreenReady();
}
