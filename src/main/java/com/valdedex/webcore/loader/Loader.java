/*
 * Queues fetch requests and runs them on a small pool of ResourceLoader objects, acting as the
 * client each loader reports back to. load appends a Request to a first-in first-out queue and
 * calls nextRequest. nextRequest starts the head request on an idle pooled loader, or on a new
 * loader if fewer than MAX_LOADER_COUNT are running. When a loader finishes or fails, its callback
 * passes the outcome to the request's CachedResource and DocLoader, then calls nextRequest again,
 * so the queue drains one completion at a time.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.html.HTMLHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Loader extends ResourceLoaderClient{
	
	/**
	 * Caps how many loaders run at once. A new loader is created only when every pooled one is
	 * running, so the pool never grows past three either.
	 */
	private final int	MAX_LOADER_COUNT 	= 3;	
	private ArrayList<ResourceLoader>	m_resourceLoader;
	/**
	 * Waiting requests in arrival order; index 0 is the one nextRequest starts next.
	 */
	private ArrayList<Request>			m_requestsLoading;
	/** The loader whose finish or fail is being handled: it takes no request until that is done. */
	private ResourceLoader				m_finishing;
	
	public void load(DocLoader dl, CachedResource resource, boolean incremental){
		Request request = new Request(dl, resource, incremental);
		m_requestsLoading.add(request);
			// May start the request at once; otherwise it waits until a completion callback calls
			// nextRequest.
			nextRequest();
	}
	public boolean isLoader() {return true;}

	public void clearAllRequests(){}
	
	public Loader(){
		m_resourceLoader 	= new ArrayList<ResourceLoader>();
		m_requestsLoading 	= new ArrayList<Request>();
		
	}
	
	public void nextRequest(){
		int size = m_requestsLoading.size();
		if (numRunningRequests() < MAX_LOADER_COUNT && size > 0){
			Request request = m_requestsLoading.get(0);
			int length = m_resourceLoader.size();
			// Fewer running loaders than pooled ones means at least one pooled loader is idle; if it
			// is the one being finished, the request waits for the end of that finish.
			if (numRunningRequests() < length){
				for (int i = 0; i < length; i ++){
					if (!m_resourceLoader.get(i).isRunning() && m_resourceLoader.get(i) != m_finishing){
						m_requestsLoading.remove(0);
						m_resourceLoader.get(i).load(request);
						break;
					}
				}
			}
			else {
				
				ResourceLoader rl = ResourceLoader.create(HTMLHelper.htmlHelper().view(), this);			    

				m_resourceLoader.add(rl);
				m_requestsLoading.remove(0);
				rl.load(request);
			}
		}
	}
	
	/**
	 * Cancels every pooled loader, whichever DocLoader its request belongs to, but drops only dl's
	 * queued requests before dl releases its resources.
	 */
	public void cancelRequests(DocLoader dl){
		int length = m_resourceLoader.size();
		for (int i = 0; i < length; i ++){
			m_resourceLoader.get(i).cancel();
        }
		
		length = m_requestsLoading.size();
		for (int i = 0; i < length; i ++){
			if (m_requestsLoading.get(i).docLoader() == dl){
				m_requestsLoading.remove(i);
				// stay on the same index after removal
				i --;
				// Shrinking the bound with the list keeps get(i) in range: removing index 1 of
				// three entries rechecks index 1 with length 2.
				length --;
			}
		}
		
		dl.releaseAllResource();
	}
	
	public void didFinishLoading(ResourceLoader rl){		
		// If a call below leads back into nextRequest, rl is skipped, since loading a new request
		// on it would replace the request and clear the data read here.
		m_finishing = rl;
		Request request = rl.request();
		DocLoader docLoader = request.docLoader();
		CachedResource resource = request.cachedResource();
		
		if (docLoader != null)
			docLoader.setLoadInProgress(true);
		
		ByteArrayOutputStream data = rl.resourceData();
		resource.data(data, true);		
		rl.clearResourceData();
		
		resource.finish();
		resource.didFinishedLoading();

		if (docLoader != null)
			docLoader.removeCachedResource(resource);
		
		// Cleared before nextRequest so rl can again be picked as an idle loader.
		m_finishing = null;
		nextRequest();
	}
	
	public void didFail(ResourceLoader rl, int error){
		m_finishing = rl;
		Request request = rl.request();
		DocLoader docLoader = request.docLoader();
		CachedResource resource = request.cachedResource();

		if (resource != null)
			resource.didFail();
		
		if (docLoader != null){
			docLoader.removeCachedResource(resource);
		}		
		
		m_finishing = null;
		nextRequest();
	}

	public void didRedirection(String url){	}
	public void didNotModify(ResourceLoader rl){
	}
	
	/**
	 * A loader counts as running while it holds an HttpLoader.
	 */
	public int numRunningRequests(){
		int n = 0;
		int length = m_resourceLoader.size();
		for (int i = 0; i < length; i ++){
			if (m_resourceLoader.get(i).isRunning())
				n ++;
		}
		return n;
	}
	
}
