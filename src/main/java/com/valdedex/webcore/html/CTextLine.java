/*
 * Holds one line of laid-out text as an offset and length into a shared string, plus a width set
 * after measuring.
 */
package com.valdedex.webcore.html;

public class CTextLine {
	private String m_Text;

	private int m_Offset;
	private int m_Length;

	private int m_Width;

	public CTextLine(String aText, int aOffset, int aLength){
		m_Text = aText;
		m_Offset = aOffset;
		m_Length = aLength;
		m_Width = 0;
	}

	public String GetText(){
		// Returns everything from the offset to the end of the string; the line's length comes
		// separately from GetLength.
		return m_Text.substring(m_Offset);
	}

	public int GetLength(){
		return m_Length;
	}

	public int GetWidth(){
		return m_Width;
	}

	public void SetWidth(int aWidth){
		m_Width = aWidth;
	}

}
