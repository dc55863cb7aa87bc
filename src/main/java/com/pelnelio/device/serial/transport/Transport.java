/*
 * Constant holder for serial transport sizes; only BLOCK_SIZE is defined and the class cannot be
 * instantiated.
 */
package com.pelnelio.device.serial.transport;

public final class Transport {

    /**
     * Largest frame payload, in bytes; Frame marks a frame with a longer length field as received
     * at once. Also the size of a frame buffer.
     */
    public static final int BLOCK_SIZE = 4096;

    private Transport() {
    }
}
