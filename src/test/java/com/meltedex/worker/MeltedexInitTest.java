/*
 * Tests Meltedex.init against the local backend. A successful init registers the device once and
 * stores "USED" as the token and the session id as the iv, and the cookie is "meltedex_session="
 * followed by that id. A null argument makes init return false and log "missing!", with no
 * instance created. An unknown app id leaves no session or token, and the tournament screen shows
 * a failure toast instead of opening. HttpSender.sendRequest returns null for a 400 answer even
 * when its body looks successful.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.BriteLin.oneShotSoccer.Host;

import fi.iki.elonen.NanoHTTPD;
import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class MeltedexInitTest {
	private TournamentBackend backend;

	@Before
	public void setUp() throws Exception {
		// A new backend for each test, stopped in tearDown so its port and state do not carry
		// over.
		backend = Sdk.start(true);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void initRegistersTheDeviceAndKeepsTheSession() throws Exception {
		Activity activity = Sdk.initialized();
		Meltedex meltedex = Meltedex.getReference();
		assertEquals(1, backend.registrations(Sdk.APP_ID, Sdk.USER));
		// For example, a session id s gives the stored iv s and the cookie "meltedex_session=s".
		assertEquals("USED", PrefsStore.getToken(activity));
		assertEquals(meltedex.getSessionId(), PrefsStore.getIv(activity));
		assertEquals("meltedex_session=" + meltedex.getSessionId(), meltedex.getCookie());
	}

	@Test
	public void initWithANullArgumentReturnsFalseAndLogsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertFalse(Meltedex.init(null, Sdk.SECRET, activity));
		assertFalse(Meltedex.init(Sdk.APP_ID, null, activity));
		assertFalse(Meltedex.init(Sdk.APP_ID, Sdk.SECRET, null));
		// threads of earlier tests may still log under the same tag
		assertEquals(3, ShadowLog.getLogsForTag("meltedex").stream().filter(log -> log.msg.contains("missing!")).count());
		// A failed init leaves no instance.
		assertNull(Meltedex.getReference());
	}

	@Test
	public void aRefusedRegistrationKeepsNoConfigAndTheScreenSaysSo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The backend does not know this app id, so registration is refused, and the tap that
		// follows shows the failure toast.
		Meltedex.init("unknown-app", Sdk.SECRET, activity);
		Meltedex.showTournamentScreen();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Server failed to respond,Please try again later.", ShadowToast.getTextOfLatestToast());
		assertNull(Meltedex.getReference().getSessionId());
		assertNull(PrefsStore.getToken(activity));
		// Idling the looper first makes sure any pending activity start would be recorded before
		// the test asserts that none happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aBadRequestAnswerReadsAsNoAnswer() throws Exception {
		// Port 0 lets the system pick a free port, read back through getListeningPort.
		NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				// Every request gets status 400 with a body that reads as success, so the null
				// result comes from the status alone.
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"result\":true}");
			}
		};
		server.start();
		JSONObject request = new JSONObject().put("data", "{}").put("s", "initialvector123").put("g", Sdk.SECRET);
		assertNull(HttpSender.sendRequest("http://127.0.0.1:" + server.getListeningPort() + "/init", request, null));
		server.stop();
	}
}
