/*
 * Keeps a form's method and encoding type, parsed from their attribute text, and builds request
 * bodies as strings. Each append method returns a new string that the caller passes back in on the
 * next call. A multipart field is built with beginMultiPartHeader, then optionally
 * addFilenameToMultiPartHeader and addContentTypeToMultiPartHeader, then finishMultiPartHeader,
 * after which the caller adds the field content. The body ends with addBoundaryToMultiPartHeader
 * with isLastBoundary true, which writes "--boundary--".
 */
package com.valdedex.webcore.platform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Method, encoding type and body pieces of a form submission: "key=value&..." for
 * application/x-www-form-urlencoded (and GET queries), headers and boundaries for
 * multipart/form-data. Values are percent-encoded as UTF-8, the charset the pages are read in.
 */
public class FormDataBuilder {
	private static final String KUrlEncoded = "application/x-www-form-urlencoded";
	private static final String KMultiPart = "multipart/form-data";
	private static final String KCharset = "UTF-8";

	private boolean m_isPostMethod = false;
	private boolean m_isMultiPartForm = false;
	private String m_encodingType = KUrlEncoded;

	public void parseMethodType(String type) {
		// Only "post" counts as POST, in any letter case and with surrounding whitespace ignored;
		// every other value means GET. A null type throws.
		m_isPostMethod = type.trim().equalsIgnoreCase("post");
	}

	public void parseEncodingType(String type) {
		// Any type containing "multipart" selects multipart. Everything else, including unknown
		// types, falls back to url-encoded.
		m_isMultiPartForm = type.toLowerCase().contains("multipart");
		m_encodingType = m_isMultiPartForm ? KMultiPart : KUrlEncoded;
	}

	public boolean isPostMethod() {
		return m_isPostMethod;
	}

	public String encodingType() {
		return m_encodingType;
	}

	/**
	 * Sets only the flag and leaves m_encodingType alone, so encodingType() can disagree with
	 * isMultiPartForm() after this call.
	 */
	public void setIsMultiPartForm(boolean multiPart) {
		m_isMultiPartForm = multiPart;
	}

	public boolean isMultiPartForm() {
		return m_isMultiPartForm;
	}

	public String generateUniqueBoundaryString() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder boundary = new StringBuilder("----WebKitFormBoundary");
		// Appends 16 characters drawn from the 62-character alphabet to the fixed prefix.
		Random random = new Random();
		for (int i = 0; i < 16; i++)
			boundary.append(chars.charAt(random.nextInt(chars.length())));
		return boundary.toString();
	}

	public String addKeyValuePairAsFormData(String buffer, String key, String value) {
		// Puts "&" only between pairs: an empty buffer gives "k=v", and a second call gives
		// "k=v&k2=v2". URLEncoder writes a space as "+", so the key "a b" with value "x&y" becomes
		// "a+b=x%26y".
		return buffer + (buffer.length() == 0 ? "" : "&") + encode(key) + "=" + encode(value);
	}

	private static String encode(String text) {
		try {
			// A null becomes the empty string, so a missing value still yields "key=".
			return URLEncoder.encode(text == null ? "" : text, KCharset);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public String beginMultiPartHeader(String buffer, String boundary, String name) {
		return buffer + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
	}

	public String addFilenameToMultiPartHeader(String buffer, String filename) {
		return buffer + "; filename=\"" + filename + "\"";
	}

	public String addContentTypeToMultiPartHeader(String buffer, String mimeType) {
		return buffer + "\r\nContent-Type: " + mimeType;
	}

	public String finishMultiPartHeader(String buffer) {
		return buffer + "\r\n\r\n";
	}

	public String addBoundaryToMultiPartHeader(String buffer, String boundary, boolean isLastBoundary) {
		return buffer + "--" + boundary + (isLastBoundary ? "--" : "") + "\r\n";
	}
}
