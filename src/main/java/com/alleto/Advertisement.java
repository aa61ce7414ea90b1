/*
 * Holds an advertisement's title and address, both fixed at construction and exposed through
 * getters.
 */
package com.alleto;

public class Advertisement {
	private String mTitle;
	private String mAddress;

	public Advertisement(String title, String address) {
		mTitle = title;
		mAddress = address;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getAddress() {
		return mAddress;
	}
}
