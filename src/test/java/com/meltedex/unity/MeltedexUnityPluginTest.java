/*
 * Tests MeltedexUnityPlugin by direct calls, with UnityPlayer.currentActivity set to a Robolectric
 * activity. After init, a log line under the "UnityPlayer" tag carries the fetched status. Score
 * posts are confirmed through the backend's best score, and showTournamentScreen opens the plain
 * tournament URL. After the backend ends the tournament, onResume makes a second log line that
 * reports false.
 */
package com.meltedex.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.BriteLin.oneShotSoccer.Host;
import com.meltedex.worker.Sdk;
import com.unity3d.player.UnityPlayer;

import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class MeltedexUnityPluginTest {

	@Test
	public void unityReachesTheSdkAndGetsTheTournamentStatus() throws Exception {
		TournamentBackend backend = Sdk.start(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before instance and init, and every activity the plugin starts is read from it
		// below.
		UnityPlayer.currentActivity = activity;
		// The cast holds because instance returns the plugin object.
		MeltedexUnityPlugin plugin = (MeltedexUnityPlugin) MeltedexUnityPlugin.instance();
		plugin.init(Sdk.APP_ID, Sdk.SECRET);
		Host.waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").size() == 1);
		// The callback to Unity is logged as MeltedexManager.OnTournamentInfoFetched(true),
		// matched exactly.
		assertEquals("MeltedexManager.OnTournamentInfoFetched(true)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		plugin.postScore("42");
		Host.waitFor(() -> Double.valueOf(42).equals(backend.bestScore(Sdk.APP_ID, Sdk.USER)));
		plugin.postScoreJson("{\"score\":43}");
		Host.waitFor(() -> Double.valueOf(43).equals(backend.bestScore(Sdk.APP_ID, Sdk.USER)));
		shadowOf(activity).clearNextStartedActivities();
		plugin.showTournamentScreen();
		assertEquals(backend.url() + "/tournament/" + Sdk.APP_ID, shadowOf(activity).getNextStartedActivity().getStringExtra("WebViewUrl"));

		backend.setTournamentLive(Sdk.APP_ID, false);
		plugin.onResume();
		Host.waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").size() == 2);
		// Index 1 is the line from the refetch triggered by onResume, the second line under that
		// tag.
		assertEquals("MeltedexManager.OnTournamentInfoFetched(false)", ShadowLog.getLogsForTag("UnityPlayer").get(1).msg);
		backend.stop();
	}
}
