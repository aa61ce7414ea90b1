/*
 * Called by HttpRequest.submit after connecting, with the request to read from.
 */
package com.alleto.net;

public interface HttpRequestListener {
	public void onHttpResponse(HttpRequest request);
}
