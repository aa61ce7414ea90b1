/*
 * Closes any Closeable and swallows the IOException, so cleanup code needs no try block of its
 * own.
 */
package com.alleto;

import java.io.Closeable;
import java.io.IOException;

public class Util {

	/**
	 * Closes the stream and ignores any error; a null stream is skipped.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// 关闭失败时忽略
		}
	}
}
