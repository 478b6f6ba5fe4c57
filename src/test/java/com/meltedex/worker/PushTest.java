/*
 * Tests the push path. A registered device posts its GCM token once, and the same token stays with
 * the backend when the sender id changes. A new token goes out only after the package's
 * versionCode changes. deliver broadcasts a GCM intent, runs the service Robolectric recorded for
 * it, waits until the wake lock is released and returns the notifications. An alert becomes a
 * "Meltedex" notification that opens GameActivity, send errors and deleted messages post labelled
 * text, and other messages post nothing.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import com.BriteLin.oneShotSoccer.GameActivity;
import com.BriteLin.oneShotSoccer.Host;

import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The token form the test expects: "gcm-", the package name, "-", the sender id.
	 */
	static final String TOKEN = "gcm-com.BriteLin.oneShotSoccer-" + Constants.PUSH_SENDER_ID;

	@Test
	public void theTokenIsPostedOnceUntilTheAppVersionChanges() throws Exception {
		TournamentBackend backend = Sdk.start(true);
		Activity activity = Sdk.initialized();
		Host.waitFor(() -> backend.pushToken(Sdk.APP_ID, Sdk.USER) != null);
		assertEquals(TOKEN, backend.pushToken(Sdk.APP_ID, Sdk.USER));
		// The same token must also be stored on the device as its registration id.
		Host.waitFor(() -> TOKEN.equals(PrefsStore.getRegistrationId(activity)));

		String sender = Constants.PUSH_SENDER_ID;
		// A static field, changed for this test only; the finally block restores it and stops the
		// backend so later tests see the original.
		Constants.PUSH_SENDER_ID = "another-sender";
		try {
			Sdk.reset();
			Sdk.initialized();
			// The sleep gives background threads time to post, and waitFor with a true condition
			// idles the main looper once, so an unchanged token here means no new token was sent.
			Thread.sleep(1000);
			Host.waitFor(() -> true);
			assertEquals(TOKEN, backend.pushToken(Sdk.APP_ID, Sdk.USER));

			Application app = RuntimeEnvironment.getApplication();
			// With versionCode 2 the next init posts the token again, now built from the changed
			// sender id.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
			Sdk.reset();
			Sdk.initialized();
			Host.waitFor(() -> "gcm-com.BriteLin.oneShotSoccer-another-sender".equals(backend.pushToken(Sdk.APP_ID, Sdk.USER)));
		} finally {
			Constants.PUSH_SENDER_ID = sender;
			backend.stop();
		}
	}

	/** Delivers a GCM intent as the push service does; the notifications posted by then. */
	private static java.util.List<Notification> deliver(Intent gcm) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE"));
		// A true condition just idles the main looper once, so the broadcast is delivered and the
		// service start is recorded.
		Host.waitFor(() -> true);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MeltedexGCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(MeltedexGCMIntentService.class, service).create().startCommand(0, 1);
		// The service releases the wake lock when it finishes, so the notifications are complete
		// once the latest lock is no longer held.
		Host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void aMessageBecomesANotificationThatOpensTheGame() throws Exception {
		Host.setUpDevice(Sdk.USER);
		// setUpDevice registered GameActivity as the launcher, which the notification's content
		// intent must open.
		Notification n = deliver(new Intent().putExtra("alert", "A new tournament has started!")).get(0);
		assertEquals("Meltedex", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new tournament has started!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sendErrorsAndDeletedMessagesNotifyAndAMessageWithoutAlertDoesNot() throws Exception {
		Host.setUpDevice(Sdk.USER);
		// No alert and no message_type posts nothing; send_error and deleted_messages post a label
		// followed by the bundle's text, which starts with "Bundle[".
		assertTrue(deliver(new Intent().putExtra("other", "x")).isEmpty());
		assertTrue(deliver(new Intent().putExtra("message_type", "send_error")).get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Send error: Bundle["));
		assertTrue(deliver(new Intent().putExtra("message_type", "deleted_messages")).get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Deleted messages on server: Bundle["));
	}
}
