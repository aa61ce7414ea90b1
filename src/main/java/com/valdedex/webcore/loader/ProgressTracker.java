/*
 * Estimates load progress as the bytes received so far divided by a running estimate of the bytes
 * expected. Each resource is keyed by an id from createUniqueIdentifier. A response adds its
 * content length, or a 5 KB default, to the expected total. Each data chunk adds to the received
 * total and recomputes the ratio, capped at 1.0. completeProgress corrects the expected total by
 * the gap between estimate and actual bytes and drops the item. progressStart and progressEnd
 * reset the counters and tell the view's client.
 */
package com.valdedex.webcore.loader;

import com.valdedex.webcore.page.WebView;

import java.util.ArrayList;

public class ProgressTracker {	
	public static final int progressItemDefaultEstimatedLength = 1024 * 5; 
	public static final double initialProgressValue = 0.1;
	public static final double finalProgressValue = 0.9;
	
	private ArrayList<ProgressItem> m_progressItems;
	private WebView m_webView;
	private double m_progressValue;
	private long m_uniqueIdentifier;
	private long m_totalPageAndResourceBytesToLoad;
	private long m_totalBytesReceived;
	
	private class ProgressItem {
		private long bytesReceived;
		private long estimatedLength;
		private long identifier;
		
		public ProgressItem(long id, long length){
			bytesReceived = 0;
			identifier = id;
			estimatedLength = length;
		}
	}

	public ProgressTracker(WebView view){
	    m_progressItems = new ArrayList<ProgressItem>();
		m_webView = view;
		m_totalBytesReceived = 0;
		m_progressValue = 0;
		m_uniqueIdentifier = 0;
		m_totalPageAndResourceBytesToLoad = 0;
	}
	
	public double estimatedProgress() { return m_progressValue; }

	/**
	 * Leaves m_progressValue alone; progressEnd then sets it to 1.0, while progressStart keeps the
	 * previous value.
	 */
	private void reset(){
		m_totalBytesReceived = 0;
		m_uniqueIdentifier = 0;
		m_totalPageAndResourceBytesToLoad = 0;
		m_progressItems.clear();
	}
	
	public void progressStart(){
		reset();
		m_webView.client().didStartLoading();
	}
	
	public void progressEnd(){
		reset();
		m_progressValue = 1.0;
		m_webView.client().didStopLoading();
	}
	
	private ProgressItem getProgressItem(long identifier){
		ProgressItem pi = null;
		int length = m_progressItems.size();
		for (int i = 0; i < length; i ++){
			if (m_progressItems.get(i).identifier == identifier){
				pi = m_progressItems.get(i);
				break;
			}
		}
		return pi;
	}
	
	public void incrementProgress(long identifier, ResourceResponse response){

		long estimatedLength = response.contentLength();
		// A response with length 0 or -1 counts as 5120 bytes expected.
		if (estimatedLength <= 0)
			estimatedLength = progressItemDefaultEstimatedLength;
		
		// Added even when the identifier already has an item, so a repeated response raises the
		// total again on top of the earlier estimate.
		m_totalPageAndResourceBytesToLoad += estimatedLength;
		
		ProgressItem pi = getProgressItem(identifier);
		if (pi != null){
			pi.bytesReceived = 0;
			pi.estimatedLength = estimatedLength;
		}
		else {
			m_progressItems.add(new ProgressItem(identifier, estimatedLength));
		}
	}
	
	public void incrementProgress(long identifier, byte[] data, int length){
		ProgressItem pi = getProgressItem(identifier);
		
		if (pi != null){
			pi.bytesReceived = pi.bytesReceived + length;
		
			m_totalBytesReceived += length;
			
			// Example: 6000 bytes received against a 5120 total gives 1.0 instead of about 1.17.
			if (m_totalBytesReceived > m_totalPageAndResourceBytesToLoad) {
				m_progressValue = 1.0;
	        }
			else {			
				m_progressValue = (double)(m_totalBytesReceived) / m_totalPageAndResourceBytesToLoad;
			}
		}
	}
	
	public void completeProgress(long identifier){
		ProgressItem pi = getProgressItem(identifier);
		if (pi != null){
			// Swaps the estimate for the real count: 3000 bytes received against 5120 estimated
			// lowers the total by 2120. The progress value is only recomputed when more data
			// arrives.
			long delta = pi.bytesReceived - pi.estimatedLength;			
			m_totalPageAndResourceBytesToLoad += delta;
			
			m_progressItems.remove(pi);
		}
	}
	
	/**
	 * Pre-increment, so the first id is 1 and 0 never names an item.
	 */
	public long createUniqueIdentifier(){
        m_uniqueIdentifier++;
        return m_uniqueIdentifier;
	}
	
	public void progressStarted(){
		
	}

	public void progressCompleted(){
		
	}
	
	public long totalBytesReceived() { return m_totalBytesReceived; }
}
