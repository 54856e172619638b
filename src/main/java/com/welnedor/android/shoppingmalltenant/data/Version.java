/*
 * Public-field data holder for the minimum and current app version codes and names.
 */
package com.welnedor.android.shoppingmalltenant.data;

public class Version {
	public int minVersionCode;
	public String minVersionName;
	public int currentVersionCode;
	public String currentVersionName;
}
