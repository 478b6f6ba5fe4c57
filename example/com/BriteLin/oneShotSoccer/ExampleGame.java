/*
 * Runs the whole SDK on a Robolectric device against the local backend and prints each outcome
 * rather than asserting it. The backend starts with score posting on and an 80 by 70 web view, and
 * Host gives the device an ANDROID_ID, permissions, an account, a network and a launcher activity.
 * GameActivity's onCreate starts the SDK, and its listener fills tournamentLive and
 * buttonImagePath, which Host.waitFor polls while it runs the main looper. The run then covers
 * scores (including a session the backend ends and posting turned off), the tournament web screen
 * online and offline, its JavaScript toast and back key, and a GCM push that becomes a
 * notification.
 */
package com.BriteLin.oneShotSoccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.meltedex.worker.Meltedex;
import com.meltedex.worker.MeltedexActivity;
import com.meltedex.worker.MeltedexGCMIntentService;

import stubs.TournamentBackend;

/**
 * The example: a game on an Android device (Robolectric) plays against the tournament backend's
 * replacement from stubs/ and prints what came back from each of the SDK's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * This id is written as the device's ANDROID_ID, and the backend keys registrations, scores
	 * and push tokens by it.
	 */
	static final String USER = "9774d56d682e549c";

	@Test
	public void play() throws Exception {
		// Arguments: score posting on, web view width 80 percent and height 70 percent.
		TournamentBackend backend = Host.startBackend(true, 80, 70);
		Host.setUpDevice(USER);
		Application app = RuntimeEnvironment.getApplication();

		// A null app id makes init return false and log under the "meltedex" tag; get(0) reads the
		// first line logged under that tag in this run.
		System.out.println("Meltedex.init(null, secret, activity) -> "
				+ Meltedex.init(null, GameActivity.APP_SECRET, Robolectric.buildActivity(Activity.class).get())
				+ ", logged \"" + ShadowLog.getLogsForTag("meltedex").get(0).msg + "\"");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		final GameActivity game = controller.get();
		// the player taps the tournament button before registration has finished
		Meltedex.showTournamentScreen();
		// The tap above happens before registration ends; waiting for one registration and a
		// button image path shows that startup still completes, and whatever the early tap opened
		// is read further down.
		Host.waitFor(() -> backend.registrations(GameActivity.APP_ID, USER) == 1 && game.buttonImagePath != null);
		System.out.println("the game started the SDK; the backend registered device " + USER + " "
				+ backend.registrations(GameActivity.APP_ID, USER) + " time(s)");

		System.out.println("tournament live: " + game.tournamentLive + ", button image " + game.buttonImagePath
				+ " (" + new File(game.buttonImagePath).length() + " bytes)");
		// Clearing tournamentLive before the pause and resume means the wait below ends only when
		// the refetch started by GameActivity.onResume delivers a new status.
		backend.setTournamentLive(GameActivity.APP_ID, false);
		game.tournamentLive = null;
		controller.pause().resume();
		Host.waitFor(() -> game.tournamentLive != null);
		System.out.println("after the tournament ended, onResume -> tournament live: " + game.tournamentLive);

		// Reads what the early tap started, if anything; describe prints "nothing opened" for
		// null.
		Intent screen = shadowOf(game).getNextStartedActivity();
		System.out.println("tapped before registration: " + describe(screen));

		// postScore answers at once with whether the post was accepted, while the backend's record
		// and the best-score popup arrive later and are polled separately.
		System.out.println("postScore(\"120\") -> " + Meltedex.postScore("120"));
		Host.waitFor(() -> Double.valueOf(120).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		// Peeking leaves the popup in place, and getNextStartedActivity in the print below
		// consumes it.
		Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		System.out.println("the backend kept best score " + backend.bestScore(GameActivity.APP_ID, USER)
				+ "; best-score popup: " + shadowOf(game).getNextStartedActivity().getStringExtra("WebViewUrl"));
		System.out.println("postScoreJson(\"{\\\"score\\\":150}\") -> " + Meltedex.postScoreJson("{\"score\":150}"));
		Host.waitFor(() -> Double.valueOf(150).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		System.out.println("the backend kept best score " + backend.bestScore(GameActivity.APP_ID, USER));
		// Once the backend ends the session, the next post registers the device again, so
		// registrations reads 2 and 180 still becomes the best score.
		backend.endSessions();
		System.out.println("the backend ended the session; postScore(\"180\") -> " + Meltedex.postScore("180"));
		Host.waitFor(() -> Double.valueOf(180).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		System.out.println("code 999: the device registered again ("
				+ backend.registrations(GameActivity.APP_ID, USER) + " registrations) and the backend kept "
				+ backend.bestScore(GameActivity.APP_ID, USER));
		// ScoreTest asserts that a null score returns false.
		System.out.println("postScore(null) -> " + Meltedex.postScore(null));
		// The same application comes back with is_post_score false; ending the sessions makes the
		// next post register again and pick up the new flags.
		backend.addApplication(GameActivity.APP_ID, GameActivity.APP_SECRET, Host.flags(false, 80, 70));
		backend.endSessions();
		Meltedex.postScore("190");
		// 190 still lands because it was posted before the new flags were fetched; the later 500
		// is refused, and the best score stays 190.
		Host.waitFor(() -> Double.valueOf(190).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		System.out.println("the backend turned is_post_score off; after registering again postScore(\"500\") -> "
				+ Meltedex.postScore("500") + ", the backend's best score stays " + backend.bestScore(GameActivity.APP_ID, USER));
		// Removes earlier popups, so the next read is the intent that showTournamentScreen starts.
		shadowOf(game).clearNextStartedActivities();

		Meltedex.showTournamentScreen();
		screen = shadowOf(game).getNextStartedActivity();
		System.out.println("showTournamentScreen() -> " + describe(screen));
		// Builds MeltedexActivity from the captured intent and finds its WebView by walking the
		// decor view.
		ActivityController<MeltedexActivity> tournament = Robolectric.buildActivity(MeltedexActivity.class, screen).setup();
		WebView webView = find(tournament.get().getWindow().getDecorView(), WebView.class);
		System.out.println("the web screen loads " + shadowOf(webView).getLastLoadedUrl());
		// With no active network showTournamentScreen shows a toast instead, and the looper is
		// idled so the toast exists before it is read; the network comes back afterwards so later
		// steps work.
		Host.setOnline(false);
		Meltedex.showTournamentScreen();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("offline, showTournamentScreen() shows the toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		Host.setOnline(true);

		// Calls the page's WebViewClient directly with a market: link and prints the data of the
		// activity it started.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.other");
		System.out.println("a market: link opens " + shadowOf(tournament.get()).getNextStartedActivity().getData());
		// Calls saveToastMsg on the object registered as the "MeltedexToast" JavaScript interface,
		// by reflection on its class name, before the back key is sent so the toast read
		// afterwards can be compared with it.
		Host.call(shadowOf(webView).getJavascriptInterface("MeltedexToast"), "com.meltedex.worker.WebPanel$ToastBridge",
				"saveToastMsg", "Come back tomorrow for a new tournament!");
		tournament.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		System.out.println("back closes the screen (finishing: " + tournament.get().isFinishing()
				+ ") and shows \"" + ShadowToast.getTextOfLatestToast() + "\"");

		// The push token was posted to the backend during registration; PushTest waits for it in
		// the same way.
		System.out.println("the backend kept the push token " + backend.pushToken(GameActivity.APP_ID, USER));
		// MeltedexGCMBroadcastReceiver answers this broadcast by starting
		// MeltedexGCMIntentService; Robolectric only records that start, so the service is built
		// and given the recorded intent by hand.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "A new tournament has started!"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(MeltedexGCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification is posted asynchronously, so the main looper runs until exactly one is
		// present.
		Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("push message -> notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\": \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		backend.stop();
	}

	/**
	 * Prints the short class name and the extras of the started activity, or "nothing opened" for
	 * null.
	 */
	static String describe(Intent screen) {
		return screen == null ? "nothing opened" : screen.getComponent().getShortClassName() + " " + screen.getExtras();
	}

	/**
	 * Depth-first search that checks a view before its children and the children in index order,
	 * returning the first instance of type or null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
