/*
 * Update variant that skips the document lookup when there is neither a class nor an inline style,
 * only clearing an existing resolved style, so tag-only rules never apply; otherwise it creates
 * m_style on first need.
 */
package com.valdedex.webcore.css;

import com.valdedex.webcore.html.HTMLDocument;

public class RHcLightStyle extends RHcAbstractStyle{
	public boolean Update(HTMLDocument aDoc){
		if (m_version == aDoc.styleSheetVersion()){
			return false;
		}
		
		m_version = aDoc.styleSheetVersion();
		if ((m_class.length() == 0)&& (m_fragmentstyle == null)){
			if (m_style != null){
				m_style.ClearAll();
				return true;
			}
			else{
				return false;
			}
		}else{
			if (m_style == null){
				m_style = new CHcStyle();
			}else{
				m_style.ClearAll();
			}
			
			aDoc.getStyle(m_tag, this.Class(), m_fakeclass, m_attribute, m_style);
			if (m_fragmentstyle != null){
				m_style.Add(m_fragmentstyle);
			}
			return true;
		}
	}

}
