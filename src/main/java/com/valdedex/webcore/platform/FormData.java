/*
 * Builds a form body as an ordered list of elements: back-to-back text appends merge into the last
 * data element, while each file append adds its own element. flattenToString joins only the data
 * elements and skips file entries.
 */
package com.valdedex.webcore.platform;

import java.util.ArrayList;

public class FormData extends RefCountedBase {
    private ArrayList<FormDataElement> m_elements = new ArrayList<FormDataElement>();
    
    public ArrayList<FormDataElement> elements() { return m_elements; }
    
    /**
     * size is how many leading characters of data to keep, and it must not exceed data's length or
     * substring throws; e.g. appendData("hello", 3) adds "hel".
     */
    public void appendData(String data, int size) {
    	if (m_elements.size() == 0 
    	|| m_elements.get(m_elements.size() - 1).m_type != FormDataElement.data)
    		m_elements.add(new FormDataElement());
    	FormDataElement e = m_elements.get(m_elements.size() - 1);
    	String s = data.substring(0, size);
    	e.m_data = e.m_data + s;
    }

    public void appendData(String str) { 
    	appendData(str, str.length());
    }
    
    public void appendFile(String filename) { 
    	m_elements.add(new FormDataElement(filename));
    }
    
    public String flattenToString()
    {
        FormDataElement e;
        String result = new String();
        
        int n = m_elements.size();
        for (int i = 0; i < n; ++i) {
        	e = m_elements.get(i);
            if (e.m_type == FormDataElement.data)
                result += e.m_data;
        }

        return result;
    }

}
