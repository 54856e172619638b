package com.welnedor.android.shoppingmalltenant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TenantServer;

/**
 * Runs the app as Launcher starts it, against a new tenant API stand-in with the sample data for
 * each test, always on the same port, as the app reads its endpoint once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected TenantServer server;

	@Before
	public void startServer() throws IOException {
		startServer(Files.readAllLines(Paths.get("stubs/tenants.txt")));
	}

	protected void startServer(List<String> lines) throws IOException {
		String endpoint = System.getProperty("url.endpoint");
		server = new TenantServer(endpoint == null ? 0 : URI.create(endpoint).getPort(), lines);
		System.setProperty("url.endpoint", "http://127.0.0.1:" + server.port() + "/api/tenant/");
	}

	@After
	public void stopServer() {
		server.stop();
		ImageLoader.getInstance().destroy();
	}

	/** Starts the app and logs in from its first screen; returns the screen it then shows. */
	protected static Activity login(String username, String password) {
		Launcher.start();
		((TextView) Launcher.find("et_username")).setText(username);
		((TextView) Launcher.find("et_password")).setText(password);
		Launcher.tap("button_login");
		Launcher.settle();
		return Launcher.top();
	}

	/** The inventory text of the prize list's first row. */
	protected static CharSequence firstInventory() {
		ListView list = (ListView) Launcher.top().findViewById(R.id.lv_prizes);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_inventory)).getText();
	}

	protected static CharSequence dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/** A call to the stand-in from elsewhere than the app, such as another device of the shop. */
	protected static String post(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("url.endpoint") + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
