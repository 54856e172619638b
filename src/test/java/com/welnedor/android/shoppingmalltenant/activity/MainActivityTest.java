package com.welnedor.android.shoppingmalltenant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.welnedor.android.shoppingmalltenant.Launcher;
import com.welnedor.android.shoppingmalltenant.StandInTest;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends StandInTest {

	private void serveVersion(String version) throws Exception {
		server.stop();
		List<String> lines = Files.readAllLines(Paths.get("stubs/tenants.txt")).stream()
				.map(line -> line.startsWith("version\t") ? version : line).collect(Collectors.toList());
		startServer(lines);
	}

	@Test
	public void newerVersionOffersUpdateAndLoginGoesOn() throws Exception {
		serveVersion("version\t1\t1.0\t2\t1.1");
		Launcher.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("悦逛可更新至最新版本(1.1),快来体验吧", shadowOf(dialog).getMessage());
		assertEquals("稍后提醒", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		assertTrue(login("cafe", "cafe123") instanceof TabsActivity);
	}

	@Test
	public void versionBelowMinimumForcesUpdateAndBlocksLogin() throws Exception {
		serveVersion("version\t2\t2.0\t2\t2.0");
		assertTrue(login("cafe", "cafe123") instanceof MainActivity);
		assertEquals("悦逛需要更新至最新版本(2.0),请点击更新", dialogMessage());
		assertEquals("", AppDataManager.getInstance().getUserToken());
	}

	@Test
	public void unreachableServerIsReported() {
		server.stop();
		Launcher.start();
		assertEquals("连接不上服务器，请检查网络连线", dialogMessage());
	}

	@Test
	public void loginStoresUserAndOpensTabsAndNextStartRefillsIt() {
		assertTrue(login("cafe", "cafe123") instanceof TabsActivity);
		AppDataManager dataManager = AppDataManager.getInstance();
		assertNotEquals("", dataManager.getUserToken());
		assertEquals("cafe", dataManager.getUsername());
		assertEquals("cafe123", dataManager.getPassword());

		Launcher.start();
		assertEquals("cafe", ((TextView) Launcher.find("et_username")).getText().toString());
		assertEquals("cafe123", ((TextView) Launcher.find("et_password")).getText().toString());
	}

	@Test
	public void failedLoginShowsTheServersReason() {
		assertTrue(login("cafe", "wrong") instanceof MainActivity);
		assertEquals("密码错误。", dialogMessage());
		assertTrue(login("", "cafe123") instanceof MainActivity);
		assertEquals("名称不能留空。", dialogMessage());
		assertEquals("", AppDataManager.getInstance().getUserToken());
	}
}
