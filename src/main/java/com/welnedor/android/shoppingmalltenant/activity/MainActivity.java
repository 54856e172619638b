/*
 * Shows the login screen, prefilled from stored credentials, and lets login proceed only after a
 * server version check succeeds. onCreate sets up the shared data manager and image cache, then
 * sends the version request; apiCompleted handles both the version response and the login
 * response, telling them apart by request tag. Three flags carry state between the tap handler and
 * these callbacks: isConnected, isForceVersionUpdate and isContinueToLogin, which records a tap
 * that arrived before a good check so that a passing check goes straight on to login. A successful
 * login stores the token and credentials and opens TabsActivity in a fresh task.
 */
package com.welnedor.android.shoppingmalltenant.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.api.ApiManager;
import com.welnedor.android.shoppingmalltenant.api.ApiRequestDelegate;
import com.welnedor.android.shoppingmalltenant.api.ApiResult;
import com.welnedor.android.shoppingmalltenant.api.HttpRequest;
import com.welnedor.android.shoppingmalltenant.api.URLConstants;
import com.welnedor.android.shoppingmalltenant.data.Version;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;
import com.welnedor.android.shoppingmalltenant.utility.Utility;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener, ApiRequestDelegate {

	private EditText editTextUsername;
	private EditText editTextPassword;
	private Button buttonLogin;
	private ProgressDialog progressDialog;
	/**
	 * Set true by any successful API response; onClick logs in directly only when this is true,
	 * otherwise it repeats the version check first.
	 */
	private boolean isConnected = false;
	/**
	 * Only onCreate resets this, so once a forced update is seen every later tap repeats the
	 * version check instead of logging in.
	 */
	private boolean isForceVersionUpdate = false;
	/**
	 * Set when a tap could not log in at once, cleared by any failed response, and read only in
	 * the up-to-date branch of checkAppVersion.
	 */
	private boolean isContinueToLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs before the AppDataManager reads below because it hands that singleton the
		// application context.
		initialize();

		ActionBar actionBar = getActionBar();
		actionBar.hide();
		editTextUsername = (EditText) findViewById(R.id.et_username);
		editTextPassword = (EditText) findViewById(R.id.et_password);
		buttonLogin = (Button) findViewById(R.id.button_login);
		
		buttonLogin.setOnClickListener(this);

		AppDataManager dataManager = AppDataManager.getInstance();
		final String username = dataManager.getUsername();
		// The saved password is restored only when a saved username exists.
		if (!(username == null || username.isEmpty())) {
			editTextUsername.setText(username);
			editTextPassword.setText(dataManager.getPassword());
		}
		
		isConnected = false;
		isForceVersionUpdate = false;
		// The check is asynchronous; its answer comes back through apiCompleted under the
		// URL_VERSION tag.
		checkAppVersionSendRequest();
	}
	
	private void checkAppVersionSendRequest() {
		ApiManager.getInstance()
				.version(1, this);
	}
	
	/**
	 * Compares the installed versionCode with the server's values. Example: installed 5 and
	 * minimum 6 gives the forced dialog with only an update button; minimum 4 and current 7 gives
	 * the optional dialog; minimum 4 and current 5 starts login, but only if a tap was pending.
	 */
	private void checkAppVersion(Version p_version) {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int versionCode = pInfo.versionCode;
		if (p_version.minVersionCode > versionCode) {
			new AlertDialog.Builder(this)
			.setTitle("全新版本悦逛现已上架，快来体验吧")
			.setMessage("悦逛需要更新至最新版本(" + p_version.minVersionName + "),"
					+ "请点击更新")
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mall-app.example/tenant/"));
					startActivity(browserIntent);   
				}
			})
			.create()
			.show(); 
			// With this flag set, later taps on login only send the version check again.
			isForceVersionUpdate = true;
		} else if (p_version.currentVersionCode > versionCode) {
			new AlertDialog.Builder(this)
			.setTitle("全新版本悦逛现已上架，快来体验吧")
			.setMessage("悦逛可更新至最新版本(" + p_version.currentVersionName + ")," + "快来体验吧")
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mall-app.example/tenant/"));
					startActivity(browserIntent);   
				}
			})
			.setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
	            // Choosing later just closes the dialog; the optional branch never starts a
	            // pending login, so the user must tap login again.
	            public void onClick(DialogInterface dialog, int id) {
	            	
	            }
			})
			.create()
			.show(); 
		} else {
			if(isContinueToLogin) {
				startLogin();
			}
		}
	}
	
	private void initialize() {
		// for entire app
		AppDataManager.getInstance().initContext(getApplicationContext());
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		// Memory cache is a 2 MB LRU; the disk cache lives in the app cache directory with a 50 MB
		// and 100-file setting.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.build();
		ImageLoader.getInstance().init(config);
		// Shared display options, used by QrCodeReaderActivity when it loads the prize banner.
		Utility.displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void apiCompleted(ApiResult apiResult, HttpRequest httpRequest) {
		 // Only startLogin creates a progress dialog; the version check shows none, hence the null
		 // check.
		 if(progressDialog != null) {
			 progressDialog.dismiss();
		 }

		// Both requests report to this same delegate, so the request tag decides which response
		// this is.
		if (URLConstants.URL_VERSION.equals(httpRequest.tag)) {
			if (apiResult.success == false) {
				ApiManager.handleMessageForReason(apiResult.failReason, this);
				// Clearing the pending tap means a later successful check will not log in until
				// the user taps again.
				isContinueToLogin = false;
			} else {
				isConnected = true;
				checkAppVersion((Version)apiResult.valueObject);
			}
		} else if (URLConstants.PROVIDER_USERS_LOGIN.equals(httpRequest.tag)) {
			if (apiResult.success == false) {
				ApiManager.handleMessageForReason(apiResult.failReason, this);
				isContinueToLogin = false;
			} else {
				isConnected = true;
				String userToken = (String)apiResult.valueObject;
				// An empty or missing token is treated as a failed login.
				if (userToken == null || userToken.isEmpty()) {
					ApiManager.handleMessageForReason(null, null);
				} else {
					AppDataManager.getInstance().setUserToken(userToken);
					// The values stored here are the ones onCreate fills in at the next launch.
					AppDataManager.getInstance().setUserName(editTextUsername.getText().toString());
					AppDataManager.getInstance().setPassword(editTextPassword.getText().toString());
					
					Intent intent = new Intent(this, TabsActivity.class);
					// Starting a new, cleared task drops this login screen from the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			}
		}

	}
	@Override
	public void onClick(final View v) {
		// Example: offline at launch leaves isConnected false, so a tap sends the version request
		// with the pending flag set, and a passing check with no update then starts login.
		if (isConnected && !isForceVersionUpdate) {
			if (v.getId() == R.id.button_login) {
				startLogin();
			}
		} else {
			isContinueToLogin = true;
			checkAppVersionSendRequest();
		}
	}
	private void startLogin() {
		// Empty title and message; apiCompleted dismisses it when the login response arrives.
		progressDialog = ProgressDialog.show(this, "", "");
		ApiManager.getInstance().providerUsersLogin(
				editTextUsername.getText().toString(), editTextPassword.getText().toString(), this);
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing the login screen.
		moveTaskToBack(true);
	}
}
