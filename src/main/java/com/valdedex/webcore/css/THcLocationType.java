package com.valdedex.webcore.css;

/**
 * Image source kinds as plain int constants, not an enum, so any int value is accepted where one
 * is expected.
 */
public class THcLocationType {
	public final static int ELTFileGeneral = 0;   	// general file
	public final static int ELTFileMbm = 1;		// mbm file
	public final static int ELTFileSvg = 2;		// svg file
	public final static int ELTAppIcon = 3;		// app icon
	public final static int ELTGradient = 4;		
	public final static int ELTSkin = 5;
	public final static int ELTFrame = 6;
	public final static int ELTIcon = 7;
	public final static int ELTFileHttpImg = 8;	// image. from http
	public final static int ELTFileHttpBg = 9;		// background. from http
}
