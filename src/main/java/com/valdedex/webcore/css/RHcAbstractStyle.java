/*
 * Stores an element's tag, class, fake-class and attribute numbers and an optional inline style,
 * and caches the style resolved from them in m_style. Every setter that actually changes an input
 * resets m_version to 0 to force the next Update to recompute. Update compares m_version with the
 * document's style-sheet version; on a mismatch it clears m_style, fills it from the document's
 * sheet, then merges the inline style last so inline values win.
 */
package com.valdedex.webcore.css;

import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLParser;

public class RHcAbstractStyle {
	protected int m_version;
	public CHcStyle m_fragmentstyle = null;
	protected CHcStyle m_style = null;
	protected int m_fakeclass = 0;
	protected int m_attribute = 0;
	protected String m_class = new String();
	protected String m_tag = new String();

	public void SetClass(final String aClass)
	{
		// Compared ignoring case, so changing "Item" to "item" keeps the old string and skips the
		// reset.
		if (!(m_class.equalsIgnoreCase(aClass)))
		{
			m_class = aClass; 
			m_version = 0;
		}

	}
	public String Class(){ return m_class; }

	public void SetStyle(final String aStyle)
	{
		// An empty string creates nothing while no inline style exists; once one exists, every
		// call parses into it and resets the version.
		if (m_fragmentstyle == null){
			if (aStyle.length() != 0){
				m_fragmentstyle = new CHcStyle();
				HTMLParser.ParseStyles(aStyle,m_fragmentstyle);
				m_version = 0;
			}
		}
		else
		{
			HTMLParser.ParseStyles(aStyle,m_fragmentstyle);
			m_version = 0;
		}
	}

	public void SetSingleStyle(final String name, final String aValue){
		if (m_fragmentstyle == null){
			m_fragmentstyle = new CHcStyle();
		}

		HTMLParser.ParseSingleStyle(name,aValue,m_fragmentstyle);
		m_version = 0;
	}


	public void GetSingleStyle(String aName,String aBuf){
	}
	
	public void SetTag(String aTag){        
		if (!m_tag.equalsIgnoreCase(aTag)) {
			m_tag = aTag; 
			m_version = 0;
		}
	}
	
	public void SetFakeClass(int aFakeClass){
		if (m_fakeclass != aFakeClass){
			m_fakeclass = aFakeClass; 
			m_version = 0;
		}
	}
	public void SetAttribute(int aAttribute){
		if (m_attribute != aAttribute){
			m_attribute = aAttribute; 
			m_version = 0;
		}
	}
	
	public boolean Update(HTMLDocument doc){ 
		// Requires m_style to be non-null; RHcStyle creates it in its constructor.
		if (m_version == doc.styleSheetVersion()){
			return false;
		}else{
			m_version = doc.styleSheetVersion();
			m_style.ClearAll();
			
			doc.getStyle(m_tag,Class(),m_fakeclass, m_attribute, m_style);
			if (m_fragmentstyle!=null){
				m_style.Add(m_fragmentstyle);
			}
			return true;
		}
	}

	public void Copy(RHcAbstractStyle aStyle){}
	
	public boolean IsNull(){return (m_style == null); }
	public CHcStyle Style(){ return m_style; }

	public CHcStyle FragmentStyle(){ return m_fragmentstyle; }

	public void Close(){}
	public final String Tag(){return m_tag; };
	public int FakeClass(){ return m_fakeclass; };
	public int Attribute(){ return m_attribute; };

	public boolean IsSetStyleEwidth(){
		if (m_fragmentstyle != null){
			return m_fragmentstyle.hasEWidth();
		}
		return false;
	}

	public boolean IsSetStyleEHeight(){
		if (m_fragmentstyle != null){
			return m_fragmentstyle.hasEHeight();
		}
		return false;
	}
}
