package com.welnedor.android.shoppingmalltenant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welnedor.android.shoppingmalltenant.Launcher;
import com.welnedor.android.shoppingmalltenant.StandInTest;
import com.welnedor.android.shoppingmalltenant.activity.MainActivity;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class ApiManagerTest extends StandInTest {

	/** A new ApiManager, as in a new process: it has renewed no session yet. */
	@Before
	public void newApiManager() throws Exception {
		Field instance = ApiManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Another login of the shop ends the app's token; the list then reloads as the tabs resume. */
	private static void reloadAfterLoginElsewhere() throws Exception {
		post("users/login", "provider_user[username]=cafe&provider_user[password]=cafe123");
		Launcher.tap("扫描");
		Launcher.settle();
		Launcher.top().onBackPressed();
		Launcher.settle();
	}

	@Test
	public void endedTokenIsRenewedAndTheCallRepeated() throws Exception {
		login("cafe", "cafe123");
		String token = AppDataManager.getInstance().getUserToken();
		post("provider_user_redeems/exec/", "username=cafe&qr_code=QR-LATTE&user_token=" + token);
		reloadAfterLoginElsewhere();
		assertNotEquals(token, AppDataManager.getInstance().getUserToken());
		assertEquals("4个", firstInventory());
	}

	@Test
	public void failedOrSecondRenewalWithinFiveMinutesReachesTheCaller() throws Exception {
		login("cafe", "cafe123");
		AppDataManager.getInstance().setPassword("changed");
		reloadAfterLoginElsewhere();
		assertEquals("登入错误，请重新登入。", dialogMessage());
		Launcher.tap("OK");
		Launcher.settle();
		assertTrue(Launcher.top() instanceof MainActivity);

		login("cafe", "cafe123");
		String token = AppDataManager.getInstance().getUserToken();
		reloadAfterLoginElsewhere();
		assertEquals("登入错误，请重新登入。", dialogMessage());
		assertEquals(token, AppDataManager.getInstance().getUserToken());
	}
}
