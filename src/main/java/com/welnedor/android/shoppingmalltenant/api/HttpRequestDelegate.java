/*
 * Low-level callback that ApiManager implements to receive each finished HttpRequest with its raw
 * response.
 */
package com.welnedor.android.shoppingmalltenant.api;

public interface HttpRequestDelegate {
	 void requestCompleted(HttpRequest httpRequest);
}
