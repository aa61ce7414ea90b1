/*
 * Two static helpers: one builds a readable size or speed string from a byte count, and one looks
 * up a file's MIME type or coarse kind from its extension through MIMETypeRegistry.
 */
package com.alleto.utils;

import com.valdedex.webcore.platform.MIMETypeRegistry;

import java.io.File;
import java.text.DecimalFormat;

public class MyUtil {

	/**
	 * Formats a byte count as B, K, M or G with up to two decimals; a speed gets "/s" appended,
	 * and withSpace puts a space before the unit.
	 */
	public static String smartVolume(long volume, boolean speed, boolean withSpace) {
		String[] units = {"B", "K", "M", "G"};
		double value = volume;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit reaches G, so 1536 gives 1.5 K
		// and 1024 G or more stays in G.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// The 0.## pattern drops trailing zeros: 2048 gives "2K", and 1536 with speed and
		// withSpace gives "1.5 K/s".
		String str = new DecimalFormat("0.##").format(value) + (withSpace ? " " : "") + units[unit];
		return speed ? str + "/s" : str;
	}

	/**
	 * The MIME type by the file's extension, the wildcard type when it is unknown.
	 */
	public static String getMIMEType(File file) {
		return getMIMEType(file, true);
	}

	/**
	 * With full false, the kind of file instead: "audio", "video", "image", "apk", or the
	 * MIME type when it is none of these.
	 */
	public static String getMIMEType(File file, boolean full) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A name without a dot counts as unknown, so it ends up as the wildcard just like an
		// unrecognised extension.
		String type = dot < 0 ? "unknown/unknown"
				: MIMETypeRegistry.getMIMETypeForExtension(name, name.substring(dot + 1));
		if (type.equals("unknown/unknown"))
			type = "*/*";
		if (full)
			return type;
		if (type.equals("application/vnd.android.package-archive"))
			return "apk";
		String kind = type.substring(0, type.indexOf('/'));
		if (kind.equals("audio") || kind.equals("video") || kind.equals("image"))
			return kind;
		return type;
	}
}
