package com.welnedor.android.shoppingmalltenant;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start here: Robolectric stands in for the Android device. The host's part is done by
 * hand: it starts the manifest's launcher activity, runs what the app sends off the main thread,
 * opens the activities the app starts and goes back when one finishes. Each line read from the
 * standard input is a tap, a typed text or a scanned code; the screen is printed after each.
 *
 *   按钮文字 / 标签文字 / view id     tap it (a dialog's button, a tab, a view)
 *   view id 文字                      type into that field
 *   scan 二维码内容                   the camera sees a QR code holding that text
 *   back                              the back key
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static final PausedExecutorService background = new PausedExecutorService();
	private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private static final Map<Activity, Integer> requestCodes = new HashMap<>();

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		start();
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" ", 2);
			try {
				if (words[0].equals("scan"))
					scan(words[1]);
				else if (words[0].equals("back"))
					top().onBackPressed();
				else if (words.length == 2)
					((TextView) find(words[0])).setText(words[1]);
				else
					tap(words[0]);
			} catch (RuntimeException e) {
				System.out.println(e);
			}
			settle();
			if (activities.isEmpty())
				return;
			print();
		}
	}

	/** Starts the manifest's launcher activity, with a notification sound on the device. */
	public static void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowPausedAsyncTask.overrideExecutor(background);
		activities.clear();
		Application application = RuntimeEnvironment.getApplication();
		open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()), -1);
		settle();
	}

	public static Activity top() {
		return activities.peek().get();
	}

	/**
	 * Runs what waits off and on the main thread, and follows the activities, until all is still;
	 * an activity just opened may have started threads of its own (the camera's), so then it goes
	 * round again.
	 */
	public static void settle() {
		boolean busy;
		do {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			busy = background.runAll() > 0;
			for (IntentForResult started; !activities.isEmpty()
					&& (started = shadowOf(top()).getNextStartedActivityForResult()) != null; busy = true)
				open(started.intent, started.requestCode);
			for (; !activities.isEmpty() && top().isFinishing(); busy = true) {
				ActivityController<? extends Activity> finished = activities.pop();
				finished.pause().stop().destroy();
				if (!activities.isEmpty()) {
					if (requestCodes.remove(finished.get()) >= 0)
						shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
								shadowOf(finished.get()).getResultIntent());
					activities.peek().restart().resume();
				}
			}
		} while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static void open(Intent intent, int requestCode) {
		for (ActivityController<? extends Activity> below : activities) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
				below.pause().stop().destroy();
			else if (below == activities.peek())
				below.pause().stop();
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			activities.clear();
		try {
			activities.push(Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
			requestCodes.put(top(), requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Taps a showing dialog's button, a tab or a view, found by its text or id name. */
	public static void tap(String name) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			for (int which = AlertDialog.BUTTON_NEGATIVE; which <= AlertDialog.BUTTON_POSITIVE; ++which) {
				Button button = dialog.isShowing() && dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
				if (button != null && name.contentEquals(button.getText())) {
					button.performClick();
					return;
				}
			}
		}
		ActionBar actionBar = top().getActionBar();
		for (int i = 0; actionBar != null && i < actionBar.getTabCount(); ++i) {
			if (name.contentEquals(actionBar.getTabAt(i).getText())) {
				actionBar.selectTab(actionBar.getTabAt(i));
				return;
			}
		}
		find(name).performClick();
	}

	public static View find(String name) {
		View popup = popup();
		View found = popup != null ? find(popup, name) : null;
		found = found != null ? found : find(top().findViewById(android.R.id.content), name);
		if (found == null)
			throw new IllegalArgumentException("nothing on the screen is called " + name);
		return found;
	}

	private static View find(View view, String name) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (name.equals(idName(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
			View found = find(((ViewGroup) view).getChildAt(i), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The camera sees a QR code: its preview frame goes to the scanner as the camera hands it on. */
	public static void scan(String text) throws Exception {
		ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height) / 2;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; ++y) {
			for (int x = 0; x < size.width; ++x) {
				int codeX = x - (size.width - side) / 2, codeY = y - (size.height - side) / 2;
				boolean dark = codeX >= 0 && codeY >= 0 && codeX < side && codeY < side && code.get(codeX, codeY);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		scanner.onPreviewFrame(frame, camera);
		camera.release();
	}

	/** The popup window that the top activity shows, if any. */
	private static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && popup.getContentView().getContext() == top() ? popup.getContentView() : null;
	}

	private static String idName(View view) {
		try {
			return view.getId() > 0xFFFFFF ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** Prints what the screen shows: the activity, its title and tabs, its texts, dialogs and popup. */
	public static void print() {
		Activity activity = top();
		ActionBar actionBar = activity.getActionBar();
		StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName());
		if (actionBar != null && actionBar.isShowing()) {
			screen.append(" 「").append(actionBar.getTitle()).append("」");
			for (int i = 0; i < actionBar.getTabCount(); ++i) {
				boolean selected = actionBar.getSelectedTab() == actionBar.getTabAt(i);
				screen.append(selected ? " [" : "  ").append(actionBar.getTabAt(i).getText()).append(selected ? "]" : "");
			}
		}
		print(activity.findViewById(android.R.id.content), screen.append('\n'));
		if (popup() != null)
			print(popup(), screen.append("-- popup\n"));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				print(dialog.getWindow().getDecorView(), screen.append("-- dialog\n"));
		}
		System.out.print(screen);
	}

	private static String image(Drawable drawable) {
		int resource = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		return drawable == null ? "(空)" : resource > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resource) : "(图)";
	}

	private static void print(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = idName(view);
		if (view instanceof TextView && (id != null || ((TextView) view).length() > 0))
			screen.append("  ").append(id == null ? "" : id + ": ").append(((TextView) view).getText()).append('\n');
		else if (view instanceof ImageView && id != null)
			screen.append("  ").append(id).append(": ").append(image(((ImageView) view).getDrawable())).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
			print(((ViewGroup) view).getChildAt(i), screen);
	}
}
