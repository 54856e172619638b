/*
 * Lazily created singleton over a private SharedPreferences file that stores the username,
 * password, user token and device id as strings. initContext must run before any getter or setter.
 * Until then sharedPreferences is null and every read or write throws NullPointerException.
 */
package com.welnedor.android.shoppingmalltenant.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnedor.android.shoppingmalltenant.R;

public class AppDataManager {
	private static AppDataManager instance = null;
	
	private SharedPreferences sharedPreferences;
	
	public static AppDataManager getInstance() {
		if (instance == null) {
			instance = new AppDataManager();
		}
		
		return instance;
	}
	
	public void initContext(Context context) {
		sharedPreferences = context.getSharedPreferences(
			      context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);		
	}
	
	public String getUserToken() {
		return this.getStringValue("user_token");
	}
	
	public void setUserToken(String userToken) {
		this.setStringValue("user_token", userToken);
	}
	
	public String getUsername() {
		return this.getStringValue("username");
	}
	
	public void setUserName(String newUsername) {
		this.setStringValue("username", newUsername);
	}
	
	public String getPassword() {
		return this.getStringValue("password");
	}
	
	public void setPassword(String password) {
		this.setStringValue("password", password);
	}
	
	public String getStringValue(String propKey) {
		// A key that was never stored reads as an empty string, not null.
		return sharedPreferences.getString(propKey, "");
	}
	
	public void setStringValue(String propKey, String propValue) {	
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(propKey, propValue);
		// commit writes synchronously, so the new value is on disk before this method returns.
		editor.commit();
	}

	public String getDeviceId() {
		return this.getStringValue("device_id");
	}

	public String generateDeviceId() {
		// Each call makes a new 11-character random id and overwrites the stored one, and
		// getDeviceId returns whatever the last call stored.
		String deviceId = Utility.randomStringWithLength(11);
		this.setStringValue("device_id", deviceId);
		return deviceId;
	}
}
