/*
 * Drives one page load for a WebView. load() marks loading, starts progress and hands a
 * ResourceRequest to the ResourceLoader, which calls back into didFinishLoading or didFail.
 * didFinishLoading builds a fresh HTMLDocument in begin(), feeds the fetched text to its parser in
 * write(), and closes it in end(), where checkCompleted() ends loading once the document has
 * stopped parsing. The load type stored by load() decides in begin() whether history gets a new
 * entry or the current entry gets the new document. m_loading and m_isComplete are shared by the
 * fetch and parse paths, and stopLoading() can cut either short.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.dom.Document;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLParser;
import com.valdedex.webcore.page.HistoryItem;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.FormData;

import java.net.MalformedURLException;
import java.net.URL;

public class WebLoader extends ResourceLoaderClient {

    /**
     * Load types kept in m_loadType; only Standard and Reload change the back/forward list in
     * updateBackForwardList, while Back and Forward leave it untouched.
     */
    public final static int WebLoadTypeStandard = 0;
    public final static int WebLoadTypeBack = 1;
    public final static int WebLoadTypeForward = 2;
    public final static int WebLoadTypeReload = 3;
	
    private String placeholder = "str";
    private WebView m_webView;
    private ResourceLoader m_resourceLoader;
    private boolean m_loading;

    /**
     * Last request built by loadURL, urlSelected or submitForm; reload() reuses this object and
     * replaces only its URL.
     */
    private ResourceRequest mRequest;
    
    /**
     * Indicates whether loading has been finished.
     */
    private boolean m_isComplete;
    /**
     * URL of this loader.
     */
    private URL m_url;
    /**
     * Loading type.
     */
    private int m_loadType;
    
    
    public WebLoader(WebView webView) {
        m_webView = webView;
        // The ResourceLoader gets this loader as its client, so its callbacks reach
        // didFinishLoading and didFail.
        m_resourceLoader = new ResourceLoader(webView, this);
        m_loadType = WebLoadTypeStandard;
        m_loading = false;
    }

    /**
     * Prepare loading to start.
     */
    public void prepareForLoadStart() {
        setLoading(true);
        if(m_webView != null)
        	m_webView.progress().progressStart();
    }

    /**
     * Reload current page.
     */
    public void reload() {
    	// Nothing happens while the document has no URL; mRequest must already have been set by
    	// loadURL, urlSelected or submitForm.
    	if(m_webView.document().url() != null) {
            mRequest.setURL(m_webView.document().url());
    		// Going through load() with type Reload makes begin() later swap the document of the
    		// current history entry instead of adding a new one.
    		load(mRequest, WebLoadTypeReload);
    	}  	    	
    }
    
	/**
	 * Check whether page is loading.
	 * 
	 * @return page is loading.
	 */
	public boolean isLoading() {
        return m_loading;
    }

    public void setLoading(boolean loading) {
        m_loading = loading;
    }

    public void stopLoading() {
        if (m_loading && m_resourceLoader != null) {
            // Marked complete first so that a checkCompleted() arriving after the cancel returns
            // at once instead of ending progress a second time.
            m_isComplete = true;
            
            // try reverting HTMLDocument since stopLoading immediately
            // terminates HTMLParser
            Document doc = m_webView.document();
            if (doc != null && doc.parsing()) {
                doc.setParsing(false);
            }

            // Order: parsing flag cleared, fetch cancelled, loading off and progress ended, then
            // requests still queued for the document's DocLoader are cancelled in the shared Cache
            // loader.
            m_resourceLoader.cancel();
            setLoading(false);
            m_webView.progress().progressEnd();

            // remove all pending request
            if (doc != null) {
                DocLoader docLoader = doc.docLoader();
                if (docLoader != null)
                    Cache.cache().loader().cancelRequests(docLoader);
            }
        }
    }
    
    /**
     * Start loading.
     */
    public void begin() {
        // Reset so that checkCompleted() can finish this new load.
        m_isComplete = false;
        
        // Every completed fetch, error pages included, replaces the current document; parsing is
        // set true so checkCompleted() does nothing until the document no longer reports parsing.
        Document document = HTMLDocument.create(m_webView);
        document.setURL(m_url);
        document.open(null);
        document.setParsing(true);
        // Installed before the history update below, so m_webView.htmlDocument() is read there
        // after this new document is set.
        m_webView.setDocument(document);
        
        // prepare for history list before parsing
        updateBackForwardList();
    }

	/**
	 * Write parsing function.
	 * 
	 * @param str
	 *            buffer.
	 * @param length
	 *            length of buffer.
	 */
	public void write(String str, int length) {
        // The whole string goes to the parser in one call from offset 0; nothing is parsed when
        // the document has no parser.
        HTMLParser parser = m_webView.document().parser();
        if (parser != null) {
        	parser.parse(str, m_webView.htmlDocument(), 0);
        }
    }

	/**
	 * Finish loading.
	 */
	public void end() {	
		// checkCompleted() only finishes the load once the document no longer reports parsing, so
		// finishParsing must run first.
		m_webView.document().finishParsing();
		checkCompleted();
    }

    /**
     * Get URL.
     * 
     * @return current URL.
     */
    public URL url() {
        return m_url;
    }

    /**
     * Set URL.
     * 
     * @param url
     *            URL to set.
     */
    public void setURL(URL url) {
        m_url = url;
    }


    public void loadDone() {
    	// Public entry to the same completion check that end() runs.
    	checkCompleted();
    }

    public void checkCompleted() {
        // Returns early once complete, so setLoading(false) and progressEnd() happen at most once
        // per load; begin() resets the flag for the next one.
        if (m_isComplete)
            return;

        // make sure nothing's left in there
        if (!m_webView.document().parsing()) {
        	m_isComplete = true;
            setLoading(false);            
            m_webView.progress().progressEnd();
        }
    }

    public boolean isComplete() {
        return m_isComplete;
    }
    
    @Override
    public void didFinishLoading(ResourceLoader resourceLoader)
    {
    	
    	// Adopts the loader that reported completion, then begin() installs an empty new document
    	// before any data is written.
    	m_resourceLoader = resourceLoader;
        begin();
        // With no resource data, begin() still runs but write() and end() are skipped, so the new
        // document keeps its parsing flag and the load is not marked complete here.
        if (resourceLoader.resourceData() != null) {
            String resource = resourceLoader.resourceData().toString();
            int size = resourceLoader.resourceData().size();
            resourceLoader.clearResourceData();
            write(resource, size);
            end();
        }
    }
    
	/**
	 * Process failing message, including: print page of error message.
	 * 
	 * @param error
	 *            error code of resource loading.
	 */
    @Override
    public void didFail(ResourceLoader loader, int error) {
    	setLoading(false);
        String result = "<html> <body> <div >页面载入出错" + "<br> <a href=cmd://refresh>重试 </a> " +
                "<a href=cmd://back>后退</a> </div> <br/>页面有错误或者网络连接失败，请重新加载页面，" +
                "或者查看网络设置 </body> </html>";

        byte[] strResult = result.getBytes();

        m_resourceLoader.addData(strResult, strResult.length);
        didFinishLoading(m_resourceLoader);        
    }

    /**
     * Update back/forward list.
     */
    private void updateBackForwardList() {
    	/* if Standard load type, save doc to backforward List */
        if(m_loadType == WebLoadTypeStandard) {
        	// A Standard load pushes the new document as a fresh entry, which through addItem also
        	// drops any forward entries.
        	HistoryItem item = HistoryItem.create(m_webView.htmlDocument());
        	m_webView.backForwardList().addItem(item);
        } else if(m_loadType == WebLoadTypeReload) { /* if reload load type, then re-parse*/
        	// Reload keeps the entry but detaches its old document through garbageCollector(),
        	// which clears the item, and then attaches the newly built document.
        	HistoryItem item = m_webView.backForwardList().currentItem();
        	if(item != null) {
        		m_webView.backForwardList().garbageCollector(item);
        		item.setDocument(m_webView.htmlDocument());
        	}
        }
    }
    
	/*
	 * entry URL loading.
	 * 
	 * @param url URL being loaded.
	 */
	public void loadURL(URL url, int type) {
        // mRequest keeps one request for a later reload(), while a separate request with the same
        // URL is the one actually loaded.
        this.mRequest = new ResourceRequest(url);
		load(new ResourceRequest(url), type);
    }
    
    public void load(ResourceRequest request, int type) {
        // Created lazily in case no resource loader is set.
        if (m_resourceLoader == null) {
            m_resourceLoader = ResourceLoader.create(m_webView, this);
        }
        // Loading and progress start before the fetch; m_url and m_loadType stored below are read
        // later by begin() and updateBackForwardList() when the response arrives.
        prepareForLoadStart();
        
        // 清空上传文件路径字串，防止出错
        m_webView.setUpLoadFilePath("");
        
        m_url = request.url();
        m_loadType = type;
        m_resourceLoader.load(request);
    }

	public void urlSelected(String urlString) {

		// Check if we have a cmd:// command.
		if (!m_webView.command().executeIfCommandURL(urlString)) {
			// User is trying to load the URL. Complete this URL using the information
			// about current document.
			URL cURL = completeURL(urlString);
			if (cURL != null) {
				this.mRequest = new ResourceRequest(cURL);
				load(this.mRequest, WebLoadTypeStandard);
			}
		}
	}

	public URL completeURL(String url) {
		// Resolution is delegated to the current document, so one must be installed before this is
		// called.
		return m_webView.document().completeURL(url);
	}

	/*
	 * Submit a form: GET appends the form data as query, otherwise the data
	 * is posted as body.
	 */
	public void submitForm(String action, String url, FormData formData, String enctype, String boundary) {
		URL u = null;

		u = completeURL(url);
		if (u != null) {
			mRequest = new ResourceRequest(u);
			// Only the exact string "GET" builds a query; any other action, lowercase "get"
			// included, is sent as a POST.
			if (action.equals("GET")) {
				u = setQuery(u,formData.flattenToString());
			} else {
				mRequest.setHTTPMethod("POST");
				mRequest.setHTTPBody(formData);
				// An empty or url-encoded enctype gives the url-encoded content type; any other,
				// e.g. multipart/form-data with boundary B, becomes "multipart/form-data;
				// boundary=B".
				if (enctype.length() == 0 || enctype.equals("application/x-www-form-urlencoded"))
					mRequest.setHTTPContentType("application/x-www-form-urlencoded");
				else
					mRequest.setHTTPContentType(enctype + "; boundary=" + boundary);
			}
			// Set after the branch so a GET sends the URL with its query appended, while a POST
			// keeps the resolved URL.
			mRequest.setURL(u);
			load(mRequest, WebLoadTypeStandard);
		}
	}

	public URL setQuery(URL u, String query) {
		// Append the query to the URL, adding '?' if the query lacks one.
		String url = "";

		url = url + u.toString();

		// A '?' is inserted only for a non-empty query not already starting with one; an empty
		// query leaves the URL text unchanged.
		if (query.length() > 0 && query.charAt(0) != '?') {
			url = url + "?";
		}

		url = url + query;

		URL furl = u;
		// If the joined text is not a valid URL, the exception is printed and the original URL is
		// returned without the query.
		try {
			furl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return furl;
	}
}
