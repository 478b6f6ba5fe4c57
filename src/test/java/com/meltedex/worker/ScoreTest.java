/*
 * Tests score posting through the registered SDK. A new best score reaches the backend and opens
 * MeltedexActivity with the tournament URL plus "?is_best_score=true", and a lower score opens
 * nothing. An ended session makes the next post register again with a fresh session. A score
 * posted offline lands once the network returns. When the backend's config turns posting off, both
 * post methods return false, a null score is always refused, and nothing reaches the backend.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.BriteLin.oneShotSoccer.Host;

import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
	private TournamentBackend backend;

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Polls the main looper until the backend's best score for the test device equals score,
	 * failing after Host's 20-second limit.
	 */
	private void waitForBest(double score) throws Exception {
		Host.waitFor(() -> Double.valueOf(score).equals(backend.bestScore(Sdk.APP_ID, Sdk.USER)));
	}

	@Test
	public void aNewBestScoreReachesTheBackendAndOpensTheBestScorePopup() throws Exception {
		backend = Sdk.start(true);
		Activity activity = Sdk.initialized();
		// Drops activities started during init, so only popups from the posts are left.
		shadowOf(activity).clearNextStartedActivities();
		assertTrue(Meltedex.postScore("120"));
		waitForBest(120);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeltedexActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(backend.url() + "/tournament/" + Sdk.APP_ID + "?is_best_score=true", popup.getStringExtra(Constants.WEB_VIEW_URL_KEY));

		assertTrue(Meltedex.postScoreJson("{\"score\":130}"));
		waitForBest(130);
		// Each wait consumes one popup; if 90 had opened one, the wait after 140 would consume it
		// and the null check below would fail on 140's popup.
		Host.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
		assertTrue(Meltedex.postScore("90"));
		assertTrue(Meltedex.postScore("140"));
		waitForBest(140);
		Host.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
		assertNull("90 was no new best", shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anExpiredSessionRegistersAgainAndTheScoreStillLands() throws Exception {
		backend = Sdk.start(true);
		Activity activity = Sdk.initialized();
		String firstSession = Meltedex.getReference().getSessionId();
		// The first post after this meets an expired session: the device registers a second time,
		// gets a new session id stored as the iv, and the score still lands.
		backend.endSessions();
		Meltedex.postScore("75");
		waitForBest(75);
		assertEquals(2, backend.registrations(Sdk.APP_ID, Sdk.USER));
		assertFalse(firstSession.equals(Meltedex.getReference().getSessionId()));
		assertEquals(Meltedex.getReference().getSessionId(), PrefsStore.getIv(activity));
	}

	@Test
	public void aScorePostedOfflineLandsOnceTheDeviceIsOnline() throws Exception {
		backend = Sdk.start(true);
		Sdk.initialized();
		Host.setOnline(false);
		assertTrue(Meltedex.postScore("60"));
		// postScore returned true while offline; one second without a best score shows nothing
		// went through until the network returned.
		Thread.sleep(1000);
		assertNull(backend.bestScore(Sdk.APP_ID, Sdk.USER));
		Host.setOnline(true);
		waitForBest(60);
	}

	@Test
	public void scoresAreKeptBackWhenTheConfigSaysSoAndANullScoreIsRefused() throws Exception {
		backend = Sdk.start(false);
		Sdk.initialized();
		// is_post_score is false, so both methods return false and nothing is sent.
		assertFalse(Meltedex.postScore("10"));
		assertFalse(Meltedex.postScoreJson("{\"score\":10}"));
		assertFalse(Meltedex.postScore(null));
		assertFalse(Meltedex.postScoreJson(null));
		// Half a second for any post to get through; the best score is still null.
		Thread.sleep(500);
		assertNull(backend.bestScore(Sdk.APP_ID, Sdk.USER));
	}
}
