package com.valdedex.webcore.loader;

import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.HcUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourceLoader {
    private Request m_request;
    private ResourceLoaderClient m_client;
    private ByteArrayOutputStream m_resourceData;
    private HttpLoader m_httpLoader;
    private long m_identifier;

    private WebView m_webView;
    private ResourceRequest m_resourceRequest;
    protected boolean m_gzipDecode;
    /**
     * Set by load(Request) so that didFinishLoading writes the buffered bytes to the temp folder.
     */
    private boolean m_needSaveToFile;

    /**
     * While true, releaseResources does nothing. load(Request) sets it when replacing an earlier
     * request; didFinishLoading and didFail clear it, and so does cancel when an HttpLoader is
     * held.
     */
    private boolean m_stillUsed;

    protected enum LoadFileType {
        LocalFile, TempFile, CachedFile
    };

    public static ResourceLoader create(WebView webView, ResourceLoaderClient client) {
        return new ResourceLoader(webView, client);
    }

    public ResourceLoader(WebView webView, ResourceLoaderClient client) {
        m_webView = webView;
        m_client = client;
        m_resourceData = null;
        m_request = null;
        m_httpLoader = null;
        m_identifier = 0;

        m_gzipDecode = false;
        m_needSaveToFile = false;
        m_stillUsed = false;
    }

    public void cancel() {
        if (m_httpLoader != null) {
            m_stillUsed = false;
        }
    }

    public void load(ResourceRequest resourceRequest) {
        cancel();
        clearResourceData();
        m_resourceRequest = resourceRequest;

        // Each load here takes a fresh progress id.
        m_identifier = m_webView.progress().createUniqueIdentifier();
        if (m_resourceRequest.url().toString().substring(0, 7).equals("file://")) {
            String filename = m_resourceRequest.url().toString().substring(7);
            File file = new File(filename);
            if (file.exists()) {
                loadFromFile(file);
            } else {
                // A missing file is reported as a failure without any network use.
                didFail();
            }
        }
        else {
            if (m_httpLoader == null)
                m_httpLoader = new HttpLoader(this);

            // The method is compared ignoring case, so "post" also posts; any other method is sent
            // as GET.
            if (m_resourceRequest.httpMethod().equalsIgnoreCase("POST")) {
                m_httpLoader.Post(m_resourceRequest.url(), m_resourceRequest.httpBody(), m_resourceRequest.httpContentType());
            } else
                m_httpLoader.Get(m_resourceRequest.url());
        }
    }

    public WebView view() {
        return m_webView;
    }

    public ResourceLoaderClient client() {
        return m_client;
    }

    public Request request() {
        return m_request;
    }

    public ResourceRequest resourceRequest() {
        return m_resourceRequest;
    }

    public void setIdentifier(long identifier) {
        m_identifier = identifier;
    }

    public long identifier() {
        return m_identifier;
    }

    public void addData(char c, int length) {
    }

    /**
     * The buffer is created on the first chunk. Closing a ByteArrayOutputStream has no effect, so
     * later chunks still append.
     */
    public void addData(byte[] b, int length) {
        if (m_resourceData == null) {
            m_resourceData = new ByteArrayOutputStream();
            m_resourceData.write(b, 0, length);
        } else {
            m_resourceData.write(b, 0, length);
        }

        if (m_resourceData != null) {
            try {
                m_resourceData.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ByteArrayOutputStream resourceData() {
        return m_resourceData;
    }

    public void clearResourceData() {
        if (m_resourceData != null) {
            try {
                m_resourceData.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_resourceData = null;
        }
    }

    public void didReceiveResponse(ResourceResponse response) {
        // Recomputed on every response, so each fetch gets its own flag.
        if (response.contentEncoding() != null && response.contentEncoding().equalsIgnoreCase("gzip")) {
            m_gzipDecode = true;
        } else
            m_gzipDecode = false;

        if (m_webView != null)
            m_webView.progress().incrementProgress(m_identifier, response);

    }

    public void didReceiveResourceResponse(ResourceResponse response) {
        if (response.contentEncoding() != null && response.contentEncoding().equalsIgnoreCase("gzip"))
            m_gzipDecode = true;
        else
            m_gzipDecode = false;
    }

    public void didReceiveData(byte[] b, int length) {

        // Progress is counted before the bytes are buffered, then the client gets the raw chunk.
        if (m_webView != null)
            m_webView.progress().incrementProgress(m_identifier, b, length);

        addData(b, length);

        if (m_client != null)
            m_client.didReceiveData(this, b, length);
    }

    public void didFinishLoading() {
        if (m_gzipDecode) {
            m_gzipDecode = false;
        }

        // Runs only when load(Request) asked for it and some bytes arrived. It must come before
        // releaseResources, which nulls the m_request that saveToFile reads.
        if (m_needSaveToFile && m_resourceData != null) {
            saveToFile();
            m_needSaveToFile = false;
        }

        m_stillUsed = false;
        // The fetch is over: the loader no longer counts as running, so the client may hand it
        // the next request.
        m_httpLoader = null;

        if (m_client != null) {
            // The client sees this loader as idle, yet its request and buffered data are still
            // intact, because releaseResources runs only afterwards.
            m_client.didFinishLoading(this);
        }

        if (m_webView != null)
            m_webView.progress().completeProgress(m_identifier);

        releaseResources();
    }

    /**
     * Same order as didFinishLoading, but it reports error id 0 and saves nothing.
     */
    public void didFail() {
        m_stillUsed = false;
        m_httpLoader = null;

        if (m_client != null) {
            m_client.didFail(this, 0);
        }

        if (m_webView != null)
            m_webView.progress().completeProgress(m_identifier);

        releaseResources();
    }

    /**
     * Completes within this call: the whole file is buffered, then didFinishLoading runs.
     */
    protected void loadFromFile(File file) {
        byte[] data = readFile(file);
        addData(data, (int) file.length());


        didFinishLoading();
    }

    private byte[] readFile(File file) {
        // If reading throws, this zero-filled array of the file's length is returned instead of
        // null.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 * 10];
            int ch = 0;
            while ((ch = fis.read(buf)) != -1) {
                baos.write(buf, 0, ch);
            }
            buffer = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public boolean saveToFile() {
        String filepath = WebSettings.tempPath();
        String filename = HcUtils.ConvertToLocalPathFromHttp(m_request.cachedResource().url().toString());
        // Drops the last four characters, so a converted name "index.tmp" becomes "index"; an
        // empty name is kept.
        if (filename.length() != 0)
            filename = filename.substring(0, filename.length() - 4);

        File file = new File(filepath, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] b = m_resourceData.toByteArray();
            out.write(b);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exx) {
                    exx.printStackTrace();
                }
            }
        }

        // Records the saved name on the resource. The method returns true even when the write
        // threw, since exceptions are only printed.
        m_request.cachedResource().modifiedLastDate(filename);

        return true;
    }

    public void releaseResources() {
        if (!m_stillUsed) {
            if (m_request != null)
                m_request = null;
            if (m_httpLoader != null) {
                m_httpLoader = null;
            }
            if (m_resourceData != null) {
                try {
                    m_resourceData.close();
                    m_resourceData = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            m_identifier = 0;
        }
    }

    /**
     * Replacing an earlier request sets m_stillUsed, which keeps releaseResources from wiping this
     * loader until the flag is cleared.
     */
    public void load(Request request) {
        if (m_request != null) {
            m_request = null;
            m_stillUsed = true;
        }

        m_request = request;

        // Discards bytes left from an earlier fetch before the new one starts.
        clearResourceData();

	    // Without a progress tracker nothing is fetched, though the request stays stored. Unlike
	    // load(ResourceRequest), no new progress id is taken here.
	    if( m_webView.progress() != null )
	     	 {

		     			if( m_httpLoader == null )
		     				 m_httpLoader = new HttpLoader( this );

         				if( m_request != null )
	        				{
	           					m_needSaveToFile = true;
	           					m_httpLoader.Get( m_request.cachedResource() );
		       		 }
            }
    }

    /**
     * True from the first fetch until it finishes or fails, or releaseResources clears the
     * HttpLoader.
     */
    public boolean isRunning(){
    	if (m_httpLoader != null)
    	    return true;
    	else
    		return false;
    }
}
