/*
 * Static helpers: random strings of a given length, a fixed picture size code sent with prize
 * requests, and shared image display options.
 */
package com.welnedor.android.shoppingmalltenant.utility;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utility {
	public static DisplayImageOptions displayImageOptions;
	
	public static String randomStringWithLength(int len) {
		RandomString randomString = new RandomString(len);
		return randomString.nextString();
	}
	
	public static String getPictureSize() {
		return "m";
	}
}
