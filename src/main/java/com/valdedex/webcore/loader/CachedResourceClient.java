/*
 * Callbacks a cached resource sends to its users: style sheet text, finish, failure, script text
 * and image progress.
 */
package com.valdedex.webcore.loader;

public interface CachedResourceClient {
	
	public void setStyleSheet(boolean needLayout, String sheetText);
	
	public void notifyFinished(CachedResource resource);

    public void notifyFailed(CachedResource resource);

	public void setScript(String url, String scriptText);
	
	public void notifyImageLoaded(boolean incremental, CachedResource image);
}
