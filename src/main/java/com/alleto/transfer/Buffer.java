package com.alleto.transfer;

import java.nio.ByteBuffer;

/**
 * Growable byte queue: data is appended at mLength and consumed from the front.
 */
public class Buffer {
	private byte[] mData;
	private int mLength;
	
	public Buffer() {
		mData = new byte[4096];
		mLength = 0;
	}
	
	/**
	 * Grows to exactly the size needed, not by doubling, so each overflowing add copies the whole
	 * buffer.
	 */
	public void add(byte[] data, int length) {		
		//如果当前缓冲区不够容纳新数据即扩大存储空间
		if (mLength + length > mData.length) {
			byte[] temp = new byte[mLength + length];
			System.arraycopy(mData, 0, temp, 0, mLength);
			mData = temp;
		}
		System.arraycopy(data, 0, mData, mLength, length);
		mLength += length;		
	}
	
	public void add(String str) {
		byte[] data = str.getBytes();
		add(data, data.length);
	}
	
	public int length() {
		return mLength;
	}
	
	public void length(int newLength) {
		mLength = newLength;
	}
	
	/**
	 * Position is set to mLength so channel reads append after existing data. The caller must
	 * advance length() by the bytes read. A full buffer doubles first, so a read always has room.
	 */
	public ByteBuffer byteBuffer() {
		if (mLength == mData.length) {
			byte[] temp = new byte[mData.length * 2];
			System.arraycopy(mData, 0, temp, 0, mLength);
			mData = temp;
		}
		ByteBuffer buffer = ByteBuffer.wrap(mData);
		buffer.position(mLength);
		return buffer;
	}
	
	public byte[] data() {
		return mData;
	}
	
	public void remove(int size) {
		mLength -= size;
		System.arraycopy(mData, size, mData, 0, mLength);
	}
	
	
	public void clear() {
		mLength = 0;
	}
	
	/**
	 * Returns false and consumes nothing until a whole '\n'-terminated line is buffered. Text from
	 * the last '\r' onward is dropped.
	 */
	public boolean readLine(StringBuffer line) {
		line.setLength(0);
		int length = mLength;
		if (length == 0)
			return false;
		byte[] data = mData;		
		int i;	
		for (i = 0; i < length; i ++) {
			if (data[i] == '\n')
				break;
		}
		
		if (i >= length)
			return false;
		line.append(new String(data, 0, i));
		int cr = line.lastIndexOf("\r");		
		if (cr >= 0) 
			line.setLength(cr);		
		remove(i + 1);
		return true;
	}

}
