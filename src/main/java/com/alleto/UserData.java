/*
 * Keeps the current user's login details and login flags in static fields, so every caller in the
 * process shares one copy without creating an instance.
 */
package com.alleto;

public class UserData {
	
	private static String mUserID;
	private static String mCustomerID;
	private static String mUserName;
	private static String mPassword;
	/**
	 * mRememberPwd is a String separate from the boolean mRememberPassword, and each has its own
	 * getter and setter.
	 */
	private static String mRememberPwd;
	private static boolean mLogin = false;
	private static boolean mAutoLogin = false;
	private static boolean mRememberPassword = false;
	
	public static String	getUserID(){	return mUserID;}
	public static void		setUserID(String userId){mUserID = userId;};
	public static void		setCustomerID(String customerId){mCustomerID = customerId;};
	public static String	getCustomerID(){return mCustomerID;}
	public static String 	getUserName(){return mUserName;}
	public static void		setUserName(String userName){mUserName = userName;};
	public static String	getPassword(){return mPassword;}
	public static void 		setPassword(String mPwd){mPassword = mPwd;}
	public static String	getRememberPwd(){return mRememberPwd;}
	public static void		setRememberPwd(String rememberPwd){mRememberPwd = rememberPwd;}
	public static boolean	getLogin(){return mLogin;}
	public static void 		setLogin(boolean login){mLogin = login;}
	public static boolean	getAutoLogin(){return mAutoLogin;}
	public static void		setAutoLogin(boolean autoLogin){mAutoLogin = autoLogin;}
	public static boolean  getRememberPassword(){	return mRememberPassword;}
	public static void	setRememberPassword(boolean rememberPassword){	mRememberPassword = rememberPassword;}
	
	/**
	 * Resets the strings to empty rather than null, so the getters return "" after clear but null
	 * before any setter runs; all three flags go back to false.
	 */
	public static void clear(){
		mUserID = "";
		mCustomerID="";
		mUserName = "";
		mPassword = "";
		mRememberPwd = "";
		mLogin = false;
		mAutoLogin = false;
		mRememberPassword = false;
	}
}
