/*
 * Tests the cocos2d-x bridge by calling its static methods directly, with the native side replaced
 * by the Cocos2dxNativeSide shadow. isTournamentLiveJNI is false before the bridge receives the
 * application and the activity, and true after onCreate. The status reported by
 * initializeMeltedexJNI appears as a log line under the "cocos2dx-native" tag. Both score methods
 * are confirmed by polling the backend's best score, and tournamentButtonPressed must open the
 * plain tournament URL.
 */
package com.meltedex.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.BriteLin.oneShotSoccer.Host;
import com.meltedex.worker.Sdk;

import stubs.Cocos2dxNativeSide;
import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cocos2dxNativeSide.class)
public class MeltedexCocos2dXTest {

	@Test
	public void theNativeSideReachesTheSdkAndGetsTheTournamentStatus() throws Exception {
		TournamentBackend backend = Sdk.start(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(MeltedexCocos2dX.isTournamentLiveJNI());
		MeltedexCocos2dX.onCreateApplication(RuntimeEnvironment.getApplication());
		MeltedexCocos2dX.onCreate(activity);
		// The tournament is live from the moment onCreate gives the bridge the activity, before
		// initializeMeltedexJNI is called.
		assertTrue(MeltedexCocos2dX.isTournamentLiveJNI());
		MeltedexCocos2dX.initializeMeltedexJNI(Sdk.APP_ID, Sdk.SECRET);
		Host.waitFor(() -> ShadowLog.getLogsForTag("cocos2dx-native").size() == 1);
		// The callback to the native side is logged as the text tournamentStatusChanged(true),
		// matched exactly.
		assertEquals("tournamentStatusChanged(true)", ShadowLog.getLogsForTag("cocos2dx-native").get(0).msg);

		MeltedexCocos2dX.postScoreOnMeltedexTournamnetJNI("300");
		Host.waitFor(() -> Double.valueOf(300).equals(backend.bestScore(Sdk.APP_ID, Sdk.USER)));
		MeltedexCocos2dX.postScoreJsonOnMeltedexTournamnetJNI("{\"score\":301}");
		Host.waitFor(() -> Double.valueOf(301).equals(backend.bestScore(Sdk.APP_ID, Sdk.USER)));
		shadowOf(activity).clearNextStartedActivities();
		MeltedexCocos2dX.tournamentButtonPressed();
		// Expected URL: the backend's base URL, then "/tournament/", then the app id, without the
		// "?is_best_score=true" that ScoreTest expects on the popup after a new best.
		assertEquals(backend.url() + "/tournament/" + Sdk.APP_ID, shadowOf(activity).getNextStartedActivity().getStringExtra("WebViewUrl"));
		backend.stop();
	}
}
