/*
 * Holds card photo pixels in a MemoryFile together with their width and height, so readers can
 * size the w*h*3 byte region.
 */
package com.pelnelio.device.input.devices;

import com.pelnelio.utils.MemoryFile;

/**
 * A card photo: w*h*3 bytes of BGR in the memory file, row after row.
 */
public class Photo {
    private final MemoryFile mMemoryFile;
    private final int mW;
    private final int mH;

    public Photo(MemoryFile memoryFile, int w, int h) {
        mMemoryFile = memoryFile;
        mW = w;
        mH = h;
    }

    public MemoryFile getMemoryFile() {
        return mMemoryFile;
    }

    public int getW() {
        return mW;
    }

    public int getH() {
        return mH;
    }
}
