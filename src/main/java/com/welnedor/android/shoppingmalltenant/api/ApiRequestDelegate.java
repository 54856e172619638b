/*
 * Caller callback that receives the parsed ApiResult and the HttpRequest that produced it.
 */
package com.welnedor.android.shoppingmalltenant.api;

public interface ApiRequestDelegate {
	 void apiCompleted(ApiResult apiResult, HttpRequest httpRequest);
}
