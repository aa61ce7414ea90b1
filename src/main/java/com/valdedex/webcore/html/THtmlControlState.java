/*
 * Groups seven public boolean flags describing control state, all false after construction;
 * callers read and set them directly, and hasEHCSInTransition just reports EHCSInTransition.
 */
package com.valdedex.webcore.html;

/**
 * 位域结构
 *
 */
public class THtmlControlState {
	
	public THtmlControlState(){		
		EHCSAutoFocusDisabled = false;
		EHCSInTransition = false;
		EHCSFocusValid = false;
		EHCSSlideOccured = false;
		EHCSNeedRefresh = false;
		EHCSNeedRedraw = false;
	    EHCSExiting  = false;
	}

	public boolean hasEHCSInTransition(){
		return (this.EHCSInTransition == true );
	}
	
	public boolean EHCSAutoFocusDisabled;
	public boolean EHCSInTransition;
	public boolean EHCSFocusValid;
	public boolean EHCSSlideOccured;
	public boolean EHCSNeedRefresh;
	public boolean EHCSNeedRedraw;
	public boolean EHCSExiting;      	

}
