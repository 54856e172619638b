package com.welnedor.android.shoppingmalltenant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.android.shoppingmalltenant.Launcher;
import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.StandInTest;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class QrCodeReaderActivityTest extends StandInTest {

	@Before
	public void openScanner() {
		login("cafe", "cafe123");
		Launcher.tap("扫描");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof QrCodeReaderActivity);
	}

	private static void scan(String code) throws Exception {
		Launcher.scan(code);
		Launcher.settle();
	}

	private static int resultImage() {
		ImageView result = (ImageView) Launcher.top().findViewById(R.id.iv_result);
		return Shadows.shadowOf(result.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void verifiedCodeShowsPrizeAndKeepsTheDeviceId() throws Exception {
		scan("QR-COOKIE");
		assertEquals("手工曲奇一份", ((TextView) Launcher.find("tv_details")).getText());
		String deviceId = AppDataManager.getInstance().getDeviceId();
		assertTrue(deviceId.matches("[0-9A-Za-z]{11}"));

		Launcher.tap("取消");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof TabsActivity);
		Launcher.tap("扫描");
		Launcher.settle();
		scan("QR-LATTE");
		assertEquals("中杯拿铁一杯，全日供应", ((TextView) Launcher.find("tv_details")).getText());
		assertEquals(deviceId, AppDataManager.getInstance().getDeviceId());
	}

	@Test
	public void refusedCodeShowsTheReasonAndOkGoesBack() throws Exception {
		scan("QR-MUG");
		assertEquals("二维码", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("这个礼品已没有存货。", dialogMessage());
		Launcher.tap("OK");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof TabsActivity);
	}

	@Test
	public void codeCheckedAfterTheUserLeftShowsNothing() throws Exception {
		Launcher.scan("QR-MUG");
		Launcher.top().onBackPressed();
		Launcher.settle();
		assertTrue(Launcher.top() instanceof TabsActivity);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void confirmRedeemsAndTheResultLeadsBackToTheList() throws Exception {
		scan("QR-LATTE");
		Launcher.tap("确认");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof RedeemResultActivity);
		assertEquals(R.drawable.redeem_success, resultImage());

		Launcher.tap("iv_result");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof TabsActivity);
		assertEquals("4个", firstInventory());
	}

	@Test
	public void codeRedeemedMeanwhileShowsTheFailure() throws Exception {
		scan("QR-LATTE");
		AppDataManager dataManager = AppDataManager.getInstance();
		post("provider_user_redeems/exec/", "username=cafe&qr_code=QR-LATTE&user_token=" + dataManager.getUserToken());
		Launcher.tap("确认");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof RedeemResultActivity);
		assertEquals(R.drawable.redeem_fail, resultImage());
	}
}
