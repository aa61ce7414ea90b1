/*
 * Models an HTML form as a block element that gathers its registered controls and submits their
 * values through the view's loader. setProperty stores the action URL and passes method and
 * enctype to a FormDataBuilder, which later chooses GET or POST and plain or multipart encoding.
 * Controls must call registerFormElement before a submit, because createFormData only walks that
 * list, in registration order. submit and prepareSubmit share the m_insubmit and m_doingsubmit
 * flags, so a submit asked for while one is running is only recorded and not started a second
 * time.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.FormData;
import com.valdedex.webcore.platform.FormDataBuilder;
import com.valdedex.webcore.platform.MIMETypeRegistry;

import java.util.ArrayList;

public class HTMLFormElement extends HTMLDivElement {
	/**
	 * Action URL; null until an action attribute is set, and submit fills it with the document URL
	 * if it is still null.
	 */
	private String m_url;
	/**
	 * Controls in registration order; this order decides the order of fields in the submitted
	 * data.
	 */
	private ArrayList<HTMLFormControlElement> m_formElements = new ArrayList<HTMLFormControlElement>();
	/**
	 * Set while submit runs, so a nested call to submit only records the request in m_doingsubmit
	 * and returns.
	 */
	private boolean m_insubmit = false;
	private boolean m_doingsubmit = false;
	private FormDataBuilder m_formDataBuilder;
	
	//constructor
	public HTMLFormElement(String name, Document parent) {
		super(name, parent);
		m_typeId = HTMLElementTypeId.EElementTypeForm;
		m_formDataBuilder = new FormDataBuilder();
		// Block layout makes the form take its own line instead of flowing inline.
		setBlock(true);
	}
	
	@Override
	public void layout() {
		measureAndLayout();
		// Forces a new line so that content after the form starts below it.
		htmlDocument().measureStatus().NewLine(true);
	}
	
	@Override
	public boolean setProperty(String attribute, String value) {
		// The parent class gets the first chance; the branches below only see attributes it did
		// not take.
		if (super.setProperty(attribute, value))
			return true;
		else if (attribute.equalsIgnoreCase("action")) {
			m_url = value;
		} else if (attribute.equalsIgnoreCase("method")) {
			m_formDataBuilder.parseMethodType(value);
		} else if (attribute.equalsIgnoreCase("enctype")) {
			m_formDataBuilder.parseEncodingType(value);
		} else if (attribute.equalsIgnoreCase("class")) {
			m_style.SetClass(value);
		} else if (attribute.equalsIgnoreCase("style")) {
			m_style.SetStyle(value);
		} else if (attribute.length() >= 6 && attribute.substring(0, 6).equalsIgnoreCase("style.")) {
			m_style.SetSingleStyle(attribute.substring(6), value);
		} else
			return false;
		return true;
	}
	
	@Override
	public String getProperty(String attribute , String buffer)
	{
		// Starts from the parent class's value, which is returned unchanged for attributes not
		// listed below.
		String result = super.getProperty(attribute, buffer);
	    if (attribute.equalsIgnoreCase("action"))
	    {  
	        result = m_url;
	    }
	    else if (attribute.equalsIgnoreCase("method"))
	    {
	    	// Only the builder's method flag is kept, so any value other than post reads back as
	    	// "get".
	    	if (m_formDataBuilder.isPostMethod())
	    		result = "post";
	    	else
	    		result = "get";
	    }
	    else if (attribute.equalsIgnoreCase("enctype"))
	    {
	    	result = m_formDataBuilder.encodingType();
	    }
	    else if (attribute.equalsIgnoreCase("class"))
	    {
	        result = m_style.Class();
	    }
	    else if (attribute.length() >= 6 && attribute.substring(0, 6).equalsIgnoreCase("style."))
	    {
	        m_style.GetSingleStyle(attribute.substring(6), result);
	    }
	    return result;
	}
	
	//prepare to submit a form
	public boolean HTMLFormElementprepareSubmit() {
	    WebView oView = htmlDocument().view();
		boolean result;
	    if (!m_insubmit && oView != null) {
	    	
	    	m_insubmit = true;
	    	
	    	m_doingsubmit = false;

	    	m_doingsubmit = true;
	        
	        m_insubmit = false;
	        
	        if (m_doingsubmit)
	        	submit();
	        
	        // Read after submit(), which clears m_doingsubmit when it finishes, so a completed
	        // submit returns false here.
	        result = m_doingsubmit;
	    } else
	        result = m_insubmit;

	    return result;
	}
	
	public void submit() {
		WebView oView = htmlDocument().view();
		if (oView != null) {
		    // Nested call during a running submit: records the request and returns without loading
		    // anything.
		    if (m_insubmit) {
		        m_doingsubmit = true;
		        return;
		    }
		    
		    m_insubmit = true;
		    
		    if (m_url == null)
		        m_url = document().url().toString();
		    
		    if (!m_formDataBuilder.isPostMethod()) {
		        // GET always sends url-encoded pairs, so any multipart setting is turned off
		        // first.
		        m_formDataBuilder.setIsMultiPartForm(false);
		        oView.loader().submitForm("GET", m_url, createFormData(""), "", "");
		    } else {
		        if (!m_formDataBuilder.isMultiPartForm())
		            oView.loader().submitForm("POST", m_url, createFormData(""), m_formDataBuilder.encodingType(), "");
		        else {
		        	// The same boundary goes into the body and into the submitForm call, so the
		        	// body's parts match the boundary given for the request.
		        	String oBoundary = m_formDataBuilder.generateUniqueBoundaryString();
		            oView.loader().submitForm("POST", m_url, createFormData(oBoundary), m_formDataBuilder.encodingType(), oBoundary);
		        }
		    }
		    
		    // Both flags are cleared only on this path; when there is no view they keep their
		    // values.
		    m_insubmit = false;
		    m_doingsubmit = false;
		}
	}
	
	public boolean prepareSubmit() {
	    WebView oView = htmlDocument().view();
	    boolean result;
	    // Only starts when no submit is running and a view exists.
	    if (!m_insubmit && oView != null) {
	        
	    	m_insubmit = true;
	    	
	    	m_doingsubmit = false;
	        
	        m_doingsubmit = true;
	        
	        m_insubmit = false;
	        
	        if (m_doingsubmit)
	            submit();
	        
	        result = m_doingsubmit;
	    } else
	        result = m_insubmit;

	    return result;
	}
	
	public void registerFormElement(HTMLFormControlElement element) {
        // No duplicate check: a control registered twice is sent twice in createFormData.
        m_formElements.add(element);
	}
	
	public void reset() {
	    int noOfElements = m_formElements.size();
	    for (int i = 0; i < noOfElements; ++i) {
	    	HTMLFormControlElement formElement = m_formElements.get(i);
	        // Each control restores its own initial value.
	        formElement.reset();
	    }
	}
	
	public FormData createFormData(String oBoundary) {
		FormData resultData = new FormData();
		String value = new String();
		String resultUrl = new String();
        
        int noOfElements = m_formElements.size();
        for (int i = 0; i < noOfElements; i++) {
        	HTMLFormControlElement formElement = m_formElements.get(i);
            // && binds tighter than ||, so a control is kept if it has a non-empty id or a
            // non-empty name; controls with neither are skipped.
            if (formElement.id() != null && formElement.id().length() != 0 ||
                formElement.name() != null && formElement.name().length() != 0) {

                	// The casts only run after the typeId check passes, because && short-circuits;
                	// a submit input counts only when it has focus, and any checked input counts.
                	if (formElement.typeId() == HTMLElementTypeId.EElementTypeInput &&
                        (((HTMLInputElement)formElement).inputType() == HTMLInputElement.TEXT ||
                         ((HTMLInputElement)formElement).inputType() == HTMLInputElement.PASSWORD ||
                         ((HTMLInputElement)formElement).inputType() == HTMLInputElement.HIDDEN ||
                         ((HTMLInputElement)formElement).inputType() == HTMLInputElement.FILE ||
                        ((HTMLInputElement)formElement).isChecked() ||
                         ((HTMLInputElement)formElement).inputType() == HTMLInputElement.SUBMIT && 
                                formElement.focused()) ||
                         formElement.typeId() == HTMLElementTypeId.EElementTypeSelect ||
                         formElement.typeId() == HTMLElementTypeId.EElementTypeTextArea) {
                		
                		String key;
                		// The name wins over the id when both are present.
                		if (formElement.name() != null && formElement.name().length() != 0)
                			key = formElement.name();
                		else
                			key = formElement.id();
                		
                		// value is reused as the buffer from one control to the next.
                		value = formElement.getProperty("value", value);
                		
                        if (!m_formDataBuilder.isMultiPartForm())
                            resultUrl = m_formDataBuilder.addKeyValuePairAsFormData(resultUrl, key, value);
                        else {
                            String header = "";
                            String filenameForHeader = new String();
                            String filePath = "";
                            boolean isFile = false;
                            if (formElement.typeId() == HTMLElementTypeId.EElementTypeInput &&
                                    ((HTMLInputElement)formElement).inputType() == HTMLInputElement.FILE) {
                            	isFile = true;
                            }

                            header = m_formDataBuilder.beginMultiPartHeader(header, oBoundary, key);
                            
                            if (isFile) {
                                // The filename is the text after the last slash, for example
                                // "/sdcard/a.txt" gives "a.txt"; with no slash it stays empty.
                                int pos = value.lastIndexOf("/");
                                if (pos != -1)
                                    filenameForHeader = value.substring(pos + 1);
                                filePath = value;
                                header = m_formDataBuilder.addFilenameToMultiPartHeader(header, filenameForHeader);
                                
                                if (filenameForHeader != null)
                                {
                                	// The content type is looked up from the filename's extension.
                                	String mimeType = MIMETypeRegistry.getMIMETypeForPath(filenameForHeader);
                                    header = m_formDataBuilder.addContentTypeToMultiPartHeader(header, mimeType);
                                }
                            }

                            header = m_formDataBuilder.finishMultiPartHeader(header);
                            resultData.appendData(header, header.length());
                            if (!isFile)
                            	resultData.appendData(value);
                            else
                            	resultData.appendFile(filePath);
                            // CRLF ends each part before the next boundary.
                            resultData.appendData("\r\n", 2);
                        }
                    }
               }
	        }

            if (m_formDataBuilder.isMultiPartForm()) {
                // Adds the closing boundary after all parts; for multipart, resultUrl is still
                // empty before this.
                resultUrl = m_formDataBuilder.addBoundaryToMultiPartHeader(resultUrl, oBoundary, true);
            }

            if (resultUrl != null)
                resultData.appendData(resultUrl, resultUrl.length());

            return resultData;
	}
};
