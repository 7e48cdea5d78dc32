package ru.alverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.instantmessanger.activities.main.AppMainActivity;

/**
 * The part of Android that Robolectric leaves to the test: it starts the activity of a tab (its
 * TabHost only records them), hands each startService() of the app to the running service's
 * onStartCommand, lets the main looper run in step with the real clock while the app's socket
 * threads work, and stands in for the device's media scanner.
 * Needs -Drobolectric.bindRealServices=true: the contact list's bind creates the real IMService.
 */
public final class AppHost {

	private static IMService sService;
	private static int sStartId;

	private AppHost() {
	}

	/** The IMService the app created, once it is bound. */
	public static IMService service() {
		return sService;
	}

	/** Starts the app from the launcher intent as Android does: AppMainActivity, its contacts tab, the service. */
	public static ContactListActivity startApp() throws Exception {
		reset();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ru.alverex", AppMainActivity.class.getName());
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, launcher).setup().get();
		ContactListActivity contactList = startCurrentTab(main);
		waitFor(() -> sService != null && sService.isImServiceInitialized(), 5000);
		return contactList;
	}

	/** Starts the current tab's activity, as Android's TabHost does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startCurrentTab(TabActivity tabs) throws Exception {
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		pump();
		return started;
	}

	/** Runs the main looper and hands on started services until the condition holds. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			pump();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Lets the app run for the given real time. */
	public static void run(long ms) throws Exception {
		waitFor(() -> false, ms);
	}

	/** One step: due main-looper tasks, then the start requests that the app made. */
	public static void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.peekNextStartedService()) != null) {
			if (sService == null) {
				bindHost(app);
				shadowOf(Looper.getMainLooper()).idle();
				if (sService == null) {
					return;
				}
			}
			shadow.getNextStartedService();
			sService.onStartCommand(intent, 0, ++sStartId);
		}
	}

	private static void bindHost(Context context) {
		context.bindService(new Intent(context, IMService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				sService = ((IMService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				sService = null;
			}
		}, 0);
	}

	/** Forgets the service of an earlier test (Robolectric gives each test a new application). */
	public static void reset() {
		sService = null;
		sStartId = 0;
	}

	/** The device's media scanner, which Android asks when an app hands a file uri to the camera. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
