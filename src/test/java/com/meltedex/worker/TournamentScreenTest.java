/*
 * Tests that Meltedex.showTournamentScreen starts a screen with the tournament page, and what it
 * does before registration, before init and offline. Each test gets a new backend from
 * Sdk.start(true), which first clears the SDK's static fields as a new process would and passes 50
 * and 40 to Host.startBackend. The first test expects those numbers back as the panel's width and
 * height percentages. The screen's intent extras are then fed into a real MeltedexActivity, so the
 * URL and cookie are checked end to end.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.BriteLin.oneShotSoccer.Host;

import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class TournamentScreenTest {
	private TournamentBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = Sdk.start(true);
	}

	@After
	public void tearDown() {
		// A backend is started per test, so each one is stopped here or it keeps serving.
		backend.stop();
	}

	@Test
	public void theScreenOpensTheTournamentPageWithTheSessionAndTheConfiguredSize() throws Exception {
		Activity activity = Sdk.initialized();
		// Drops whatever init started, so the next started activity read below is the one opened
		// by showTournamentScreen.
		shadowOf(activity).clearNextStartedActivities();
		Meltedex.showTournamentScreen();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The backend's /init answers url_webview as its own url() plus "/tournament/" plus the
		// application id, so this is the URL the SDK was given at registration.
		String url = backend.url() + "/tournament/" + Sdk.APP_ID;
		String cookie = Meltedex.getReference().getCookie();
		assertEquals(url, intent.getStringExtra(Constants.WEB_VIEW_URL_KEY));
		assertEquals(cookie, intent.getStringExtra(Constants.COOKIES_KEY));
		assertEquals(Sdk.USER, intent.getStringExtra(Constants.UDID_KEY));
		assertEquals(Sdk.APP_ID, intent.getStringExtra(Constants.APPLICATION_ID_KEY));

		MeltedexActivity screen = Robolectric.buildActivity(MeltedexActivity.class, intent).setup().get();
		WebPanel panel = WebPanelTest.panelOf(screen);
		DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
		// The 50 comes from Sdk.start; for example, a 480-pixel-wide display gives 480 * 50 /
		// 100.0F = 240.0, cast to 240.
		assertEquals((int) (metrics.widthPixels * 50 / 100.0F), panel.getLayoutParams().width);
		assertEquals((int) (metrics.heightPixels * 40 / 100.0F), panel.getLayoutParams().height);
		// The page's WebView is expected as the panel's first child.
		WebView webView = (WebView) panel.getChildAt(0);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// The session cookie from registration must have been handed to CookieManager for the
		// page's own URL, not only passed as an extra.
		assertEquals(cookie, CookieManager.getInstance().getCookie(url));
	}

	@Test
	public void beforeRegistrationHasFinishedItRegistersThenShows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sdk.initialized is not used here, so the call below comes straight after init, before
		// registration can have finished.
		Meltedex.init(Sdk.APP_ID, Sdk.SECRET, activity);
		Meltedex.showTournamentScreen();
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(backend.url() + "/tournament/" + Sdk.APP_ID,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Constants.WEB_VIEW_URL_KEY));
		// The count from /init is exactly one, so showing the screen before registration finished
		// did not register a second time.
		assertEquals(1, backend.registrations(Sdk.APP_ID, Sdk.USER));
	}

	@Test
	public void offlineItShowsAToastAndWithoutInitItWarns() throws Exception {
		// setUp cleared the SDK's instance, so this call comes before any init; the warning is
		// matched word for word, including its clickButton() text.
		Meltedex.showTournamentScreen();
		assertTrue(ShadowLog.getLogsForTag("meltedex").stream().anyMatch(log -> log.msg.equals(
				"Please call init(String appId, String appSecretKey, Activity activity) before calling clickButton().")));

		Activity activity = Sdk.initialized();
		shadowOf(activity).clearNextStartedActivities();
		Host.setOnline(false);
		Meltedex.showTournamentScreen();
		// Runs what is queued on the main looper, so a toast posted from there has been shown
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast());
		// Null means nothing was started since the clear above.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
