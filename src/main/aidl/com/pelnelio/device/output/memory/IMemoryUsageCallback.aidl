package com.pelnelio.device.output.memory;

interface IMemoryUsageCallback {
    void onUsageExceeded(int usage);
}
