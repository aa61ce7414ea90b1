/*
 * Declares a timer element that starts repeating through MyTimer when prepared with a positive
 * interval and a non-empty ontimer URL. Each tick, in the view's main document, stops the timer
 * and loads that URL.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.platform.HcUtils;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

public class HTMLTimerElement extends HTMLRenderElement implements OntimerListener{

	private String m_onTimer;
	private int m_interval;

	private MyTimer mTimer;
	
	public HTMLTimerElement(String aTagName, Document aOwnerDocument) {
		super(aTagName, aOwnerDocument);
		m_typeId = HTMLElementTypeId.EElementTypeTimer;		
		m_interval = 0;
		
		mTimer = new MyTimer(this);
	}

	@Override
	public boolean setProperty(String name, String value) {
		if( super.setProperty(name, value)){
			
		}
		else if( name.equalsIgnoreCase("value")){
			if( value != null )
				m_interval = HcUtils.StrToInt(value);
			else
				m_interval = 1;
			// Stored scaled by 100, so value "5" stores 500 and getProperty then returns "500"; a
			// null value stores 100.
			m_interval = m_interval * 100;//100ms单位
		}
		else if( name.equalsIgnoreCase("ontimer")){
			m_onTimer = value;
		}
		else
			return false;

		return true;
	}

	@Override
	public String getProperty(String name, String buffer) {
		buffer = super.getProperty(name, buffer);
		if(name.equalsIgnoreCase("value")){
			buffer = String.format("%d", m_interval);
		}
		
		else if( name.equalsIgnoreCase("ontimer")){
			buffer = m_onTimer;
		}
		
		return buffer;
	}

	@Override
	public void prepare(){
		super.prepare();

		// An interval of 0, as from value "0", or a missing URL leaves the timer stopped.
		if( m_interval > 0 && m_onTimer != null && !m_onTimer.isEmpty()){
			mTimer.startRepeating(m_interval);
		}
	}
	@Override
	public void ontimer() {
		//判断如果是主窗体，就跳转到指定页面
		if ( document() == document().view().document())
		{
			mTimer.stop();
			document().view().loader().urlSelected(m_onTimer);
		}
	}
}
