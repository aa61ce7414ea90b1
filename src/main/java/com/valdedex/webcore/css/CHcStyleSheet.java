/*
 * Keeps an ordered list of selector and style pairs. Add parses style text into the entry whose
 * selector is the very same object, compared with == rather than equals, or appends a new entry.
 * GetStyle merges every entry whose selector accepts the given tag, class and numbers into the
 * caller's style, in list order, so later entries override earlier ones, and returns true when at
 * least one matched.
 */
package com.valdedex.webcore.css;

import com.valdedex.webcore.html.HTMLParser;

import java.util.ArrayList;

public class CHcStyleSheet {

	
	class THCHcStyleSheetItem {
		THcSelector m_selector;
		CHcStyle m_style;
		
		public THcSelector getSelector(){
			return m_selector;
		}
	};
	public ArrayList<THCHcStyleSheetItem> m_items = new ArrayList<>();
	private short m_version;
	
	public void Add(THcSelector aSelector,String asource){
		int i,count;
		THCHcStyleSheetItem item;
		
		// Bumped on every Add, even into an existing entry; as a short it wraps from 32767 to
		// -32768.
		m_version ++;
		
		count = m_items.size();
		for(i = 0;i< count; i++){
			THcSelector itemselector = m_items.get(i).m_selector;
			if (itemselector == aSelector){
				HTMLParser.ParseStyles(asource,m_items.get(i).m_style);
				return;
			}
		}
		

		item = new THCHcStyleSheetItem();
		item.m_selector = aSelector;
		item.m_style = new CHcStyle();
		
		m_items.add(item);
		
		HTMLParser.ParseStyles(asource,item.m_style);
		
	}
	public void Remove(THcSelector aSelector){};
	public void Clear(){};
	
	public void Sort(){};
	
	public boolean GetStyle(String ATag,String AClass, int aFakeClass, int aAttribute,CHcStyle aStyle){
		int i;
		int count;
		
		int ret = 0;

		count = m_items.size();
		for( i=0 ; i<count ; i++){
			THCHcStyleSheetItem item;
			item = m_items.get(i);
			
			if (item.m_selector.Select(ATag, AClass, aFakeClass, aAttribute)){
				aStyle.Add(item.m_style);
				ret ++;
			}
		}
		if (ret > 0)
			return true;
		else
			return false;
	};

	public void Assign(CHcStyleSheet aSource){

	}
	
	public short Version(){return m_version; };
};
