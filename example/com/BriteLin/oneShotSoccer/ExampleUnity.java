/*
 * Replays the calls that Unity's C# side makes into MeltedexUnityPlugin, by name through
 * Host.call, against the local backend. UnityPlayer.currentActivity is set first, and every
 * started activity is read from it. The status fetched by init reaches Unity as a line under the
 * "UnityPlayer" log tag. Both post methods are then confirmed through the backend's best score and
 * showTournamentScreen through the next started activity. Ending the tournament and calling
 * onResume produces a second log line.
 */
package com.BriteLin.oneShotSoccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.unity3d.player.UnityPlayer;

import stubs.TournamentBackend;

/**
 * The example for Unity: Unity's activity (the stand-in UnityPlayer holds it) and the calls that
 * Unity's C# makes into MeltedexUnityPlugin, against the tournament backend's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleUnity {
	static final String PLUGIN = "com.meltedex.unity.MeltedexUnityPlugin";
	static final String USER = "5b1f0e3d2c4a6978";

	@Test
	public void play() throws Exception {
		TournamentBackend backend = Host.startBackend(true, 90, 90);
		Host.setUpDevice(USER);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		// instance is static, so the target is null; the object it returns is the target of every
		// later call.
		Object plugin = Host.call(null, PLUGIN, "instance");
		Host.call(plugin, PLUGIN, "init", GameActivity.APP_ID, GameActivity.APP_SECRET);
		// The plugin reports the fetched status asynchronously, so the main looper runs until the
		// first UnityPlayer line appears.
		Host.waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").size() == 1);
		System.out.println("init -> Unity got " + ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		Host.call(plugin, PLUGIN, "postScore", "42");
		Host.waitFor(() -> Double.valueOf(42).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		Host.call(plugin, PLUGIN, "postScoreJson", "{\"score\":64,\"level\":3}");
		Host.waitFor(() -> Double.valueOf(64).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		System.out.println("postScore(\"42\") and postScoreJson -> the backend kept best score "
				+ backend.bestScore(GameActivity.APP_ID, USER));
		// Removes popups opened by the new best scores, so the next started activity is the
		// tournament screen.
		shadowOf(UnityPlayer.currentActivity).clearNextStartedActivities();

		Host.call(plugin, PLUGIN, "showTournamentScreen");
		System.out.println("showTournamentScreen -> opens "
				+ shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getStringExtra("WebViewUrl"));

		backend.setTournamentLive(GameActivity.APP_ID, false);
		// The unit test expects the second line to be
		// MeltedexManager.OnTournamentInfoFetched(false) here.
		Host.call(plugin, PLUGIN, "onResume");
		Host.waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").size() == 2);
		System.out.println("onResume after the tournament ended -> Unity got " + ShadowLog.getLogsForTag("UnityPlayer").get(1).msg);
		backend.stop();
	}
}
