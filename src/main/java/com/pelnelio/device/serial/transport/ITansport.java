/*
 * Byte transport contract: open, read or write up to a length, close; each may throw IOException.
 */
package com.pelnelio.device.serial.transport;

import java.io.IOException;

public interface ITansport {

    public void open() throws IOException;

    public int read(byte[] buf, int size) throws IOException;

    public int write(byte[] cmd, int len) throws IOException;

    public void close() throws IOException;
}
