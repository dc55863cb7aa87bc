/*
 * Incremental parser for one escaped serial frame, fed a byte at a time: id, type, a four-byte
 * length field, payload, then a checksum byte. Callers add bytes, call end to judge the frame,
 * then reset before the next frame.
 */
package com.pelnelio.device.serial.transport;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Frame {
	public boolean isEsc = false;
	public int recvFrameLen = 0;         // 实际接收到的长度 
	public int frameLen = 0;             // 协议中定义的帧长度
	public byte checkSum = 0;            // 计算出的校验和
	public byte receivedCheckSum = -1;   // 收到的校验和
	public boolean frameOk = false;
	public byte frameType = 0;
	public boolean frameReceived = false;
	public byte frameId = 0x7d;
	public int validDataLen = 0;
	private static final int FRAME_LEN_BYTES = 4;
	private static final int VALID_FRAME_LEN_BYTES = 2;
	private int mFrameLenBytes = FRAME_LEN_BYTES;
	private int mValidFrameLen = 0;
	private ByteBuffer mBuffer;

	public Frame(int bufferSize) {
		mBuffer = ByteBuffer.allocate(bufferSize);
	}

	/**
	 * 0x7d marks the next byte as escaped, and that byte is XORed with 0x20. recvFrameLen counts
	 * raw bytes after the length field, markers included. Payload is stored while recvFrameLen <=
	 * frameLen, so with frameLen 3 the fourth byte is the checksum.
	 */
	public void add(byte b) {
		if (mFrameLenBytes == 0) recvFrameLen++;
		if (b == 0x7d) {
			isEsc = true;
			if (frameType != 0 && frameLen == 0) mFrameLenBytes--;
			return;
		}

		if (isEsc) {
			b = (byte) (b ^ 0x20);
			isEsc = false;
		}
		if (frameId == 0x7d) {
			frameId = b;
			return;
		}
		
		if (frameType == 0) {
			frameType = b;
			return;
		}
		
		if (mFrameLenBytes > 0) {
			if (mValidFrameLen < VALID_FRAME_LEN_BYTES)
				frameLen += (mValidFrameLen == 0) ? (b & 0xff) : (b * 256 & 0xff00);
			
			mFrameLenBytes--;
			mValidFrameLen++;
			if (frameLen > Transport.BLOCK_SIZE) {
				frameReceived = true;
			}
		} else {
			if (recvFrameLen <= frameLen) {
				mBuffer.put(b);
				checkSum += b;
				validDataLen++;
			} else if (recvFrameLen > frameLen) {
				if (receivedCheckSum == -1) {
					receivedCheckSum = b;
				}
			}
		}
	}

	public int getInt() {
		return mBuffer.getInt(0);
	}

	public byte[] getData() {
		return mBuffer.array();
	}

	public void reset() {
		recvFrameLen = 0;
		frameLen = 0;
		checkSum = 0;
		receivedCheckSum = -1;
		mBuffer.clear();
		isEsc = false;
		frameOk = false;
		frameType = 0;
		frameId = 0x7d;
		mFrameLenBytes = FRAME_LEN_BYTES;
		mValidFrameLen = 0;
		frameReceived = false;
		validDataLen = 0;
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		if (validDataLen > 0 && frameLen < Transport.BLOCK_SIZE) {
			byte[] tmp = new byte[validDataLen];
			System.arraycopy(getData(), 0, tmp, 0, validDataLen);
			sb.append("receive:" + Arrays.toString(tmp));
		}
		sb.append("\nframe status:\nframeId:" + frameId + "\nrecvFrameLen:" + recvFrameLen + "\nvalidDataLen:" + validDataLen
				  + "\nframeLen:" + frameLen + "\nframeType:" + frameType + "\ncheckSum" + checkSum + "\nreceivedCheckSum" + receivedCheckSum);
		return sb.toString(); 
	}

	public void end() {
		// Needs the 8-bit payload sum to equal the received byte, and the checksum position to
		// have been reached.
		frameOk = (checkSum == receivedCheckSum) && (recvFrameLen > frameLen);
		frameReceived = true;
		SerialManager.log(dump());
	}
}
