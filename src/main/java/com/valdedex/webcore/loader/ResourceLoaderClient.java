/*
 * Callbacks a ResourceLoader reports to. Every method here does nothing, so a subclass such as
 * Loader overrides only the events it handles.
 */
package com.valdedex.webcore.loader;

public class ResourceLoaderClient {
    public void didReceiveData(ResourceLoader resourceLoader, byte[] data, int lengthReceived){}
    public void didFinishLoading(ResourceLoader resourceLoader){}
    public void didFail(ResourceLoader resourceLoader, int errorId){}
    public void didRedirection(String url){}
    public void didNotModify(ResourceLoader resourceLoader){}

}
