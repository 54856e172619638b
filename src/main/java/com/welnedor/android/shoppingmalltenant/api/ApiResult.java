/*
 * Result of one API call: a success flag, a parsed value on success, or the server's failure
 * reason.
 */
package com.welnedor.android.shoppingmalltenant.api;

public class ApiResult {
    public boolean success = false;
    public Object valueObject;

    public String failReason;
}
