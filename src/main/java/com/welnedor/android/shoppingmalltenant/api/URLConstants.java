/*
 * Base endpoint, which the url.endpoint system property can override, and path templates. Format
 * specifiers are filled by ApiManager, and the raw templates also serve as request tags that
 * responses are matched against.
 */
package com.welnedor.android.shoppingmalltenant.api;

public class URLConstants {
	
	public static final String URL_ENDPOINT = System.getProperty("url.endpoint", "https://203.0.113.10/api/tenant/");
	
	public static final String URL_VERSION = "version/%d";
	public static final String PROVIDER_USERS_LOGIN = "users/login";
	public static final String PROVIDER_USER_PRIZES = "provider_user_prizes/?size=%s";
    public static final String PROVIDER_USER_REDEEMS_VERIFY = "provider_user_redeems/verify/";
    public static final String PROVIDER_USER_REDEEMS_EXEC = "provider_user_redeems/exec/";
}
