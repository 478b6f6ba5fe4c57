/*
 * Tests the tournament status that a game receives through TouranmentListener. Each test starts a
 * backend, calls init, sets the listener and waits for the first callback, as a game would. The
 * tests then change what the backend answers, or stop it, and call Meltedex.onResume. Each later
 * callback is checked together with the image path and the changed flag stored by PrefsStore.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.BriteLin.oneShotSoccer.Host;

import stubs.TournamentBackend;

@RunWith(RobolectricTestRunner.class)
public class TournamentStatusTest {
	private TournamentBackend backend;
	/**
	 * Each entry is the {flag, text} pair of one callback. A concurrent list is used because the
	 * callback thread adds entries while the test thread polls the size.
	 */
	private final List<Object[]> fetched = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		backend = Sdk.start(true);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Starts the SDK with the listener set, as a game does, and waits for the first status. */
	private Activity startedAndFetchedOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Meltedex.init(Sdk.APP_ID, Sdk.SECRET, activity);
		// The listener is set after init, so the first status reaches it only if the SDK delivers
		// it once registration has finished.
		Meltedex.setMeltedexTournamentInterface(new TouranmentListener() {
			@Override
			public void onTournamentInfoFetched(boolean flag, String text) {
				fetched.add(new Object[] { flag, text });
			}
		});
		Host.waitFor(() -> fetched.size() == 1);
		return activity;
	}

	@Test
	public void theListenerGetsTheStatusAndTheSavedButtonAfterRegistrationAndOnResume() throws Exception {
		Activity activity = startedAndFetchedOnce();
		// The backend's /resume sends url_meltedex_button; the SDK is expected to download it into
		// the app's files directory under this name.
		String path = activity.getFilesDir().getAbsolutePath() + "/meltedex_button.png";
		assertArrayEquals(new Object[] { true, path }, fetched.get(0));
		assertEquals(path, PrefsStore.getSavedImagePath(activity));
		assertTrue(PrefsStore.isTournamentChanged(activity));
		byte[] png = Files.readAllBytes(Paths.get(path));
		// These are the first four bytes of the PNG signature, so the file holds the downloaded
		// image and not, for example, an error text.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, new byte[] { png[0], png[1], png[2], png[3] });

		// From now on /resume answers is_tournament false for this application.
		backend.setTournamentLive(Sdk.APP_ID, false);
		Meltedex.onResume();
		Host.waitFor(() -> fetched.size() == 2);
		assertArrayEquals(new Object[] { false, path }, fetched.get(1));
		// After the status went from true to false, the stored changed flag is expected to be
		// false.
		assertFalse(PrefsStore.isTournamentChanged(activity));
	}

	@Test
	public void aFailedResumeStillAnswersTheListenerWithFalse() throws Exception {
		Activity activity = startedAndFetchedOnce();
		// With the server stopped, the resume request cannot succeed. The listener must still be
		// called once more, with false and the path saved earlier.
		backend.stop();
		Meltedex.onResume();
		Host.waitFor(() -> fetched.size() == 2);
		assertArrayEquals(new Object[] { false, PrefsStore.getSavedImagePath(activity) }, fetched.get(1));
	}
}
