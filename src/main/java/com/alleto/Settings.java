/*
 * Keeps download settings in static fields with a getter and setter for each, so all callers read
 * and change one shared copy; setters store whatever value they are given and later reads see it.
 */
package com.alleto;

public class Settings {
	/**
	 * Defaults to three tasks until set.
	 */
	private static int mMaxTaskCount = 3;
	/**
	 * Relative path ending in a slash.
	 */
	private static String mDownLoadPath = "sdcard/MzDownLoad/";
	/**
	 * Section size of 300 until set.
	 */
	private static int mDownLoadSectionSize = 300;
	private static String mTaskCompletePrompt = "无";
	
	public static int getMaxTaskCount() {
		return mMaxTaskCount;
	}
	public static void setMaxTaskCount(int maxTaskCount) {
		Settings.mMaxTaskCount = maxTaskCount;
	}
	public static String getDownLoadPath() {
		return mDownLoadPath;
	}
	public static void setDownLoadPath(String downLoadPath) {
		Settings.mDownLoadPath = downLoadPath;
	}
	public static int getDownLoadSectionSize() {
		return mDownLoadSectionSize;
	}
	public static void setDownLoadSectionSize(int downLoadSectionSize) {
		Settings.mDownLoadSectionSize = downLoadSectionSize;
	}
	public static String getTaskCompletePrompt() {
		return mTaskCompletePrompt;
	}
	public static void setTaskCompletePrompt(String taskCompletePrompt) {
		Settings.mTaskCompletePrompt = taskCompletePrompt;
	}
}
