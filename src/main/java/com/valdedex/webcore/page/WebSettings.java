/*
 * Keeps page-wide settings in static fields behind static getters and setters, so every caller
 * shares one set of values. The cache and temp path setters also create the directory on disk when
 * it is missing. The proxy and iap values are private and have only getters here, so they keep
 * their initial values: proxy off, port 80, iap 1, with the host and index left at their field
 * defaults.
 */
package com.valdedex.webcore.page;

import java.io.File;

public class WebSettings {
	private static String m_cachePath;
	private static String m_tempPath;
	/**
	 * Defaults: 6 cached pages, temp files kept for 3 days, and 18 as the default font size.
	 */
	private static int m_maxCachePageCount = 6;
	private static int m_tempFileSaveDays = 3;
	private static int m_defaultFontSize = 18;
	private static int m_tempDirectoryMaxSize;
	private static int m_tempDirectoryFilesSize;
	private static int m_iap = 1;
	private static int m_iapIndex;
	private static int m_proxyPort = 80;
	private static boolean m_useProxy = false;
	private static String m_proxyHost;
	private boolean m_haveCursor = false;

	/**
	 * The path is stored before the directory is made. mkdirs also creates any missing parent
	 * directories, and its result is not checked, so cachePath() returns the stored string whether
	 * or not the directory exists.
	 */
	public static void setCachePath(String cachePath) {
		m_cachePath = cachePath;
		File temp = new File(m_cachePath);
		if ( !temp.exists() )
			temp.mkdirs();
	}
	public static String cachePath() { return m_cachePath; }

	public static void setTempPath(String tempPath) {
		m_tempPath = tempPath;
		File temp = new File(m_tempPath);
		if ( !temp.exists() )
			temp.mkdirs();
	}
	public static String tempPath() { return m_tempPath; }

	public static int maxCachePageCount() { return m_maxCachePageCount; }
	public static void setmaxCachePageCount(int maxCachePageCount) {
		m_maxCachePageCount = maxCachePageCount;
	}
	
	public static void settempFileSaveDays(int tempFileSaveDays) {
		m_tempFileSaveDays = tempFileSaveDays;
	}
	public static int tempFileSaveDays() { return m_tempFileSaveDays; }
	
	public static void setDefaultFontSize(int defaultFontSize) {
		m_defaultFontSize = defaultFontSize;
	}
	public static int defaultFontSize() { return m_defaultFontSize; }
	
	/**
	 * Unlike the other setters this one needs an instance, although it writes a static field that
	 * every instance shares.
	 */
	public void setTempDirectoryMaxSize(int tempDirectoryMaxSize) {
		m_tempDirectoryMaxSize = tempDirectoryMaxSize;
	}
	public void setTempDirectoryFilesSize(int tempDirectoryFilesSize) {
		m_tempDirectoryFilesSize = tempDirectoryFilesSize;
	}

	public static int iap() { return m_iap; }
	public static int iapIndex() { return m_iapIndex; }
	public static boolean useProxy() { return m_useProxy; }
	public static String proxyHost() { return m_proxyHost; }
	public static int proxyPort() { return m_proxyPort; }
}
