/*
 * Serial-port transport that hands open, read, write, close and break to a native library loaded
 * once with the class. Path and speed come from construction and are used only by open.
 */
package com.pelnelio.device.serial;

import com.pelnelio.device.serial.transport.ITansport;

import java.io.IOException;

public class SerialPort implements ITansport {
	static {
		System.loadLibrary("jni_bbox_serial");
	}

	private static final String TAG = "SerialPort";
	private String mPath;
	private int mSpeed;

	public SerialPort(String path, int speed) {
		mPath = path;
		mSpeed = speed;
	}

	@Override
	public void open() throws IOException {
		native_open(mPath, mSpeed);
	}

	@Override
	public int read(byte[] buffer, int length) throws IOException {
		return native_read(buffer, length);
	}

	@Override
	public int write(byte[] cmd, int length) throws IOException {
		native_write(cmd, length);
		// Returns the requested length rather than a count from the native write; failures surface
		// only as IOException.
		return length;
	}

	@Override
	public void close() throws IOException {
		native_close();
	}
	
	public void sendBreak() {
		native_send_break();
	}
	
	private native void native_open(String path, int speed) throws IOException;

	private native void native_close();

	private native int native_read(byte[] buffer, int length) throws IOException;

	private native void native_write(byte[] cmd, int length) throws IOException;

	private native void native_send_break();
}
