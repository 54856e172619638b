/*
 * Scans QR codes with the camera and redeems them in two server steps: first verify the code and
 * show its prize, then execute the redemption once the user confirms. handleResult plays a sound,
 * sends the verify request with the stored username, token and device id, and keeps the scanned
 * text in qrText so the confirm button can send the same code. apiCompleted tells the responses
 * apart by tag: a failed verify shows an alert, a passing verify shows a prize popup, and the
 * execute response opens RedeemResultActivity. When that screen returns, this one closes too.
 */
package com.welnedor.android.shoppingmalltenant.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.Result;
import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.api.ApiManager;
import com.welnedor.android.shoppingmalltenant.api.ApiRequestDelegate;
import com.welnedor.android.shoppingmalltenant.api.ApiResult;
import com.welnedor.android.shoppingmalltenant.api.HttpRequest;
import com.welnedor.android.shoppingmalltenant.api.URLConstants;
import com.welnedor.android.shoppingmalltenant.data.Prize;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;
import com.welnedor.android.shoppingmalltenant.utility.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeReaderActivity extends Activity implements
		ZXingScannerView.ResultHandler, View.OnClickListener, ApiRequestDelegate {
	/**
	 * Serves both as the content view and as the anchor the prize popup is centred on.
	 */
	private ZXingScannerView mScannerView;
	private ProgressDialog progressDialog;
	/**
	 * Written on each scan and read by the confirm button, so the code executed is the one just
	 * verified.
	 */
	private String qrText;
	/**
	 * Kept in a field so onDestroy can dismiss it; a popup still showing after its activity is
	 * destroyed leaks its window.
	 */
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		mScannerView = new ZXingScannerView(this);
		setContentView(mScannerView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is attached and the camera opened on every resume and released in onPause,
		// so the camera is held only while the scanner is in front.
		mScannerView.setResultHandler(this);
		mScannerView.setAutoFocus(true);
		mScannerView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qr_code_reader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The home button behaves like back.
		if (item.getItemId() == android.R.id.home) {
			handled = true;
			onBackPressed();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void handleResult(Result result) {
		Log.v("QR", result == null ? "result null" : result.getText());
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
				notification);
		// Plays an audible cue on every scan, before the request is sent.
		r.play();
		AppDataManager dataManager = AppDataManager.getInstance();
		String deviceId = dataManager.getDeviceId();
		// A device id is generated on the first scan when none is stored; the execute request
		// later reads getDeviceId again rather than this local.
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = dataManager.generateDeviceId();
		}
		qrText = result.getText();
		// The answer arrives in apiCompleted under the PROVIDER_USER_REDEEMS_VERIFY tag.
		ApiManager.getInstance().providerUserRedeemVerify(
				dataManager.getUsername(), dataManager.getUserToken(),
				qrText,
				deviceId, Utility.getPictureSize(), this);
	}

	@Override
	public void onClick(View v) {
		handleResult(null);
	}

	@Override
	public void apiCompleted(ApiResult apiResult, HttpRequest httpRequest) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// A code checked after the user has left the scanner has no screen to show it on.
		if (URLConstants.PROVIDER_USER_REDEEMS_VERIFY.equals(httpRequest.tag) && !isFinishing()) {
			if (apiResult.success == false) {
				// The failure reason is turned into text for the alert, and OK leaves the scanner.
				String message = ApiManager.getMessageForReason(apiResult.failReason);
				new AlertDialog.Builder(this)
						.setTitle("二维码")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										onBackPressed();
									}
								}).show();
			} else {
				Prize prize = (Prize) apiResult.valueObject;
				LayoutInflater layoutInflater = getLayoutInflater();
				View popupView = layoutInflater.inflate(
						R.layout.popup_redeem_prize, null);
				final ImageView imageViewBanner = (ImageView) popupView
						.findViewById(R.id.iv_banner);
				final TextView textViewDetails = (TextView) popupView
						.findViewById(R.id.tv_details);
				Button buttonCancel = (Button) popupView
						.findViewById(R.id.button_cancel);
				Button buttonConfirm = (Button) popupView
						.findViewById(R.id.button_confirm);
				// Cancel leaves the scanner; onDestroy then dismisses the popup.
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}

				});
				buttonConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppDataManager dataManager = AppDataManager
								.getInstance();
						// Sends the verified qrText again; the response is handled under the
						// PROVIDER_USER_REDEEMS_EXEC tag.
						ApiManager.getInstance().providerUserRedeemExec(
								dataManager.getUsername(),
								dataManager.getUserToken(),
								qrText,
								dataManager.getDeviceId(),
								Utility.getPictureSize(), QrCodeReaderActivity.this);
					}

				});

				ImageLoader.getInstance().displayImage(prize.banner, imageViewBanner,
						Utility.displayImageOptions);
				textViewDetails.setText(prize.prizeDescription);

				popupView.setBackgroundResource(R.drawable.check_in_bg);
				// The popup wraps its content and is centred over the scanner view.
				popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupView.setBackgroundColor(Color.TRANSPARENT);

				popupWindow.showAtLocation(mScannerView, Gravity.CENTER, 0, 0);
			}
		} else if (URLConstants.PROVIDER_USER_REDEEMS_EXEC.equals(httpRequest.tag)) {
			Intent intent = new Intent(this, RedeemResultActivity.class);
			intent.putExtra("REDEEM_RESULT", apiResult.success);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult( intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data);
		// Whatever result code comes back, returning from the result screen also closes the
		// scanner.
		if ( requestCode == 1) {
			onBackPressed();
		}

	}
}
