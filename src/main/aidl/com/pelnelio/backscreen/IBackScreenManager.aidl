package com.pelnelio.backscreen;

import com.pelnelio.backscreen.IBackScreenMonitor;

interface IBackScreenManager {
    void registerBackScreenMonitor(IBackScreenMonitor monitor);
    int testColor(int color);
    int showBackScreen(boolean show);
}
