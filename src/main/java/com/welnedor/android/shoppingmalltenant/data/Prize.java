/*
 * Public-field data holder for one prize's display text, images, inventory count and provider.
 */
package com.welnedor.android.shoppingmalltenant.data;

public class Prize {
	public int prizeId;
	public String prizeName;
	public String prizeDescription;
	public String prizeIcon;
	public String banner;
	public int prizeInventory;
	public String providerName;
	public String providerIcon;
}
