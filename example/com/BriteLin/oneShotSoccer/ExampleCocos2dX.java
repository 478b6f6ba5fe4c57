/*
 * Drives the cocos2d-x bridge the way native code would, calling its static methods by name
 * through Host.call against a local tournament backend. The tournament status is read once before
 * and once after the bridge receives the application and the activity. Initializing with the
 * game's id and secret ends in one callback line logged by the native-side shadow under the
 * "cocos2dx-native" tag. Scores go through both the plain and the JSON post method, and each is
 * confirmed by polling the backend's best score. The button press is checked through the
 * WebViewUrl extra of the next started activity.
 */
package com.BriteLin.oneShotSoccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.Cocos2dxNativeSide;
import stubs.TournamentBackend;

/**
 * The example for cocos2d-x: the game's Java activity hands itself to MeltedexCocos2dX, and its
 * C++ side (the stand-in Cocos2dxNativeSide) makes the JNI calls and gets the tournament status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cocos2dxNativeSide.class)
public class ExampleCocos2dX {
	/**
	 * Every bridge method is reached through this class name by reflection, with a null target
	 * because the methods are static.
	 */
	static final String BRIDGE = "com.meltedex.cocos2dx.MeltedexCocos2dX";
	static final String USER = "c0c05d2d1e2f3a4b";

	@Test
	public void play() throws Exception {
		TournamentBackend backend = Host.startBackend(true, 90, 90);
		Host.setUpDevice(USER);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Read before onCreateApplication and onCreate, so the bridge has no context yet; the unit
		// test for this bridge asserts false at this point.
		System.out.println("isTournamentLiveJNI before onCreate -> " + Host.call(null, BRIDGE, "isTournamentLiveJNI"));
		Host.call(null, BRIDGE, "onCreateApplication", RuntimeEnvironment.getApplication());
		Host.call(null, BRIDGE, "onCreate", activity);
		Host.call(null, BRIDGE, "initializeMeltedexJNI", GameActivity.APP_ID, GameActivity.APP_SECRET);
		// The native callback arrives asynchronously, so the main looper runs until exactly one
		// line sits under that tag; get(0) then reads it.
		Host.waitFor(() -> ShadowLog.getLogsForTag("cocos2dx-native").size() == 1);
		System.out.println("initializeMeltedexJNI -> the native side got " + ShadowLog.getLogsForTag("cocos2dx-native").get(0).msg);
		System.out.println("isTournamentLiveJNI -> " + Host.call(null, BRIDGE, "isTournamentLiveJNI"));

		Host.call(null, BRIDGE, "postScoreOnMeltedexTournamnetJNI", "300");
		// Waiting for 300 to land before posting 320 keeps the two asynchronous posts from
		// overlapping, so the later best score is read after both.
		Host.waitFor(() -> Double.valueOf(300).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		Host.call(null, BRIDGE, "postScoreJsonOnMeltedexTournamnetJNI", "{\"score\":320}");
		Host.waitFor(() -> Double.valueOf(320).equals(backend.bestScore(GameActivity.APP_ID, USER)));
		System.out.println("postScore...JNI and postScoreJson...JNI -> the backend kept best score "
				+ backend.bestScore(GameActivity.APP_ID, USER));
		// Drops activities started by the score posts, so the next started activity read
		// afterwards is the one the button press opened.
		shadowOf(activity).clearNextStartedActivities();

		Host.call(null, BRIDGE, "tournamentButtonPressed");
		System.out.println("tournamentButtonPressed -> opens "
				+ shadowOf(activity).getNextStartedActivity().getStringExtra("WebViewUrl"));
		backend.stop();
	}
}
