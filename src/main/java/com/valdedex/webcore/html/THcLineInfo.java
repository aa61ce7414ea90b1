/*
 * Records one layout line's height, width and alignment offset, all starting at 0;
 * SetHeightIfGreater keeps the larger height.
 */
package com.valdedex.webcore.html;

public class THcLineInfo {  
		public THcLineInfo(){
			iHeight = 0;
			iWidth = 0;
			iXOffset = 0;	
		}
		public int SetHeightIfGreater( int aHeight) {
			if (aHeight > iHeight)
				iHeight = aHeight;
			return iHeight;
		}
		
		public int iHeight; 
		public int iWidth;
		public int iXOffset;
}
