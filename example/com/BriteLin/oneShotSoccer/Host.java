package com.BriteLin.oneShotSoccer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.TournamentBackend;

/**
 * The host's part, on Robolectric: the backend's replacement, a device set up as a real one is,
 * time for the SDK's threads and the main looper to run, and the calls an engine makes into its
 * bridge by reflection.
 */
public class Host {

	/** The backend's replacement, serving the game's application with a live tournament. */
	public static TournamentBackend startBackend(boolean postScore, int widthPercentage, int heightPercentage) throws Exception {
		TournamentBackend backend = new TournamentBackend().startForClient();
		backend.addApplication(GameActivity.APP_ID, GameActivity.APP_SECRET, flags(postScore, widthPercentage, heightPercentage));
		backend.setTournamentLive(GameActivity.APP_ID, true);
		return backend;
	}

	/** The application's settings, as /init reports them. */
	public static JSONObject flags(boolean postScore, int widthPercentage, int heightPercentage) throws Exception {
		// is_show_button is always true here. Only posting and the web screen's size percentages
		// vary.
		return new JSONObject().put("is_post_score", postScore).put("is_show_button", true)
				.put("webview_width_percentage", widthPercentage).put("webview_height_percentage", heightPercentage);
	}

	/** An ANDROID_ID, the manifest's permissions, an account, a connected network, the launch activity. */
	public static void setUpDevice(String androidId) {
		Application app = RuntimeEnvironment.getApplication();
		// The backend keys registrations, scores and push tokens by this ANDROID_ID together with
		// the app id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		setOnline(true);
		// Registered as the MAIN/LAUNCHER activity. PushTest expects the notification's content
		// intent to point at GameActivity.
		ComponentName launcher = new ComponentName(app, GameActivity.class);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		wifi.setSubtype(0, "");
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
	}

	/** Runs the main looper until done answers true; 20 seconds at most. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The 20 seconds cover the whole wait, not each try.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs main-thread work posted by the SDK's threads. The 20 ms sleep gives
			// those threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds, so that work posted along with it has also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a bridge's method by name, as an engine does through reflection or JNI. */
	public static Object call(Object target, String className, String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count. Overloads with the
		// same count aren't told apart, and inherited methods aren't searched. Pass a null target
		// for static methods.
		for (Method m : Class.forName(className).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Lets non-public bridge methods be called from this package.
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(className + "." + name);
	}
}
