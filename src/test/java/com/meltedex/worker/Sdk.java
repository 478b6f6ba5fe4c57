package com.meltedex.worker;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.BriteLin.oneShotSoccer.GameActivity;
import com.BriteLin.oneShotSoccer.Host;

import stubs.TournamentBackend;

/** Test helper: a fresh process's SDK, a device, and the backend with one application. */
public class Sdk {
	public static final String APP_ID = GameActivity.APP_ID;
	public static final String SECRET = GameActivity.APP_SECRET;
	public static final String USER = "user-1";
	/**
	 * Single-thread AsyncTask executor of the current test; initialized() compares its task counts
	 * to know the SDK's background work has ended.
	 */
	private static ThreadPoolExecutor tasks;

	/** Forgets the SDK's process-wide state, as a new process would, and starts the backend. */
	public static TournamentBackend start(boolean postScore) throws Exception {
		// Runs first, so nothing an earlier test in this JVM left in the SDK's statics is seen by
		// this one.
		reset();
		TournamentBackend backend = Host.startBackend(postScore, 50, 40);
		Host.setUpDevice(USER);
		return backend;
	}

	static void reset() throws Exception {
		// A new process has its own AsyncTask queue. Robolectric drops SharedPreferences writes that
		// are still queued when a test ends, so an earlier test's task may wait for its commit forever.
		tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Static fields set to null by reflection. A renamed field makes getDeclaredField throw
		// NoSuchFieldException here.
		String[][] statics = { { "Meltedex", "instance" }, { "ScoreQueue", "instance" }, { "PrefsStore", "prefs" },
				{ "MeltedexGCM", "gcm" }, { "MeltedexGCM", "regid" }, { "MeltedexGCM", "context" }, { "MeltedexGCM", "_delegate" } };
		for (String[] s : statics) {
			Field f = Class.forName("com.meltedex.worker." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Constants.popupMessage = null;
	}

	/** An activity on which Meltedex.init has run and registration and the tasks it started have finished. */
	public static Activity initialized() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// init runs registration on the executor above. The wait below holds until the session id
		// is stored and every task queued so far is done.
		Meltedex.init(APP_ID, SECRET, activity);
		// the session id is saved as the iv last
		Host.waitFor(() -> Meltedex.getReference().getSessionId() != null
				&& Meltedex.getReference().getSessionId().equals(PrefsStore.getIv(activity))
				&& tasks.getCompletedTaskCount() == tasks.getTaskCount());
		return activity;
	}
}
