/*
 * Encrypts a string's UTF-8 bytes with the TEA block cipher under a fixed key and returns the raw
 * ciphertext. bytesToHexString turns that output, or any bytes, into lowercase hex text.
 */
package com.valdedex.webcore.platform;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * TEA over 8-byte blocks (32 rounds, 128-bit key), the text zero-padded to a whole block.
 */
public class Encrypt {
	private static final int[] KEY = {0x416c6c65, 0x546f3030, 0x30313130, 0x30373331};
	private static final int DELTA = 0x9e3779b9;

	public static byte[] encryptByTea(String info) {
		byte[] data = info.getBytes(Charset.forName("UTF-8"));
		// Rounds the length up to whole 8-byte blocks, so 9 bytes need 16. The new buffer is
		// zero-filled, which supplies the padding. An empty string gives a zero-length buffer, so
		// the loop never runs and an empty array comes back.
		ByteBuffer in = ByteBuffer.allocate((data.length + 7) / 8 * 8);
		in.put(data);
		in.rewind();
		ByteBuffer out = ByteBuffer.allocate(in.capacity());
		while (in.hasRemaining()) {
			// ByteBuffer is big-endian by default, so each block splits into two words read high
			// byte first.
			int v0 = in.getInt(), v1 = in.getInt(), sum = 0;
			for (int i = 0; i < 32; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
				v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
			}
			out.putInt(v0).putInt(v1);
		}
		return out.array();
	}

	public static String bytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
