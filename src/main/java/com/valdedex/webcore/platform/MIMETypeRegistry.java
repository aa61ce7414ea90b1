/*
 * Maps file extensions to MIME type strings through one static HashMap that is filled lazily on
 * the first extension lookup. getMIMETypeForPath takes the text after the last dot and passes it
 * to getMIMETypeForExtension, which lowercases it and falls back to unknown/unknown when the table
 * has no entry for it.
 */
package com.valdedex.webcore.platform;

import java.util.HashMap;

public class MIMETypeRegistry {
	public static HashMap<String, String> mimetypeMap = new HashMap<String, String>();

	/**
	 * Only ext is used; path is not consulted. Keys are stored in lower case, so lowercasing first
	 * makes the lookup case-insensitive: "PNG" yields image/png.
	 */
	public static String getMIMETypeForExtension(String path, String ext) {
		initMIMETypeExtensionMap();
		String s = ext.toLowerCase();
		String result = mimetypeMap.get(s);
		if (result == null) {
			result = "";
		}
		// A missing key is turned into an empty string first, so this one check covers both an
		// absent and an empty mapping.
		if (result.equals("")) {
			return "unknown/unknown";
		}
		return result;
	}

	public static String getMIMETypeForPath(String path) {
		String result = "application/octet-stream";
		int pos = path.lastIndexOf('.');
		// Without a dot the octet-stream default stands. getMIMETypeForExtension never returns an
		// empty string, so "a.xyz" yields unknown/unknown rather than octet-stream, and a trailing
		// dot gives an empty extension that is also unknown.
		if (pos >= 0) {
			String extension = path.substring(pos + 1);
			String mimeType = getMIMETypeForExtension(path, extension);
			if (mimeType.length() != 0) {
				result = mimeType;
			}
		}
		return result;
	}

	public static void initMIMETypeExtensionMap() {
		// Filling only while the map is empty makes every call after the first a cheap check.
		if (mimetypeMap.isEmpty()) {
			mimetypeMap.put("txt", "text/plain");
			mimetypeMap.put("pdf", "application/pdf");
			mimetypeMap.put("html", "text/html");

			mimetypeMap.put("3gp", "video/3gpp");
			mimetypeMap.put("apk", "application/vnd.android.package-archive");
			mimetypeMap.put("asf", "video/x-ms-asf");
			mimetypeMap.put("avi", "video/x-msvideo");
			mimetypeMap.put("bin", "application/octet-stream");
			mimetypeMap.put("bmp", "image/bmp");
			mimetypeMap.put("c",  "text/plain");
			mimetypeMap.put("class", "application/octet-stream");
			mimetypeMap.put("conf", "text/plain");
			mimetypeMap.put("cpp",  "text/plain");
			mimetypeMap.put("doc", "application/msword");
			mimetypeMap.put("exe", "application/octet-stream");
			mimetypeMap.put("gtar", "application/x-gtar");
			mimetypeMap.put("gz", "application/x-gzip");
			mimetypeMap.put("h",  "text/plain");
			mimetypeMap.put("htm",  "text/html");
			mimetypeMap.put("jar", "application/java-archive");
			mimetypeMap.put("java", "text/plain");
			mimetypeMap.put("mp3", "audio/x-mpeg");
			mimetypeMap.put("mp4", "video/mp4");
			mimetypeMap.put("rar",  "application/x-rar-compressed");
			mimetypeMap.put("rmvb", "audio/x-pn-realaudio");
			mimetypeMap.put("wav", "audio/x-wav");
			mimetypeMap.put("wma", "audio/x-ms-wma");
			mimetypeMap.put("wmv", "audio/x-ms-wmv");
			mimetypeMap.put("xml", "text/plain");
			mimetypeMap.put("zip", "application/zip");
			/** 图片格式**/
			mimetypeMap.put("jpg", "image/jpeg");
			mimetypeMap.put("jpeg",  "image/jpeg");
			mimetypeMap.put("png",  "image/png");	
			mimetypeMap.put("gif", "image/gif");	
			mimetypeMap.put("ico",  "image/ico");
			mimetypeMap.put("bmp", "image/bmp");
		}
	}
}
