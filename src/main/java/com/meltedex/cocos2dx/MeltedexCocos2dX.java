package com.meltedex.cocos2dx;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.meltedex.worker.Meltedex;
import com.meltedex.worker.TouranmentListener;

/**
 * Static bridge between the cocos2d-x native side and the Meltedex SDK. onCreate must run before
 * any JNI call, because every call dereferences s_activity.
 */
class MeltedexCocos2dX {

	private static final String LOG_TAG = "AppprixCocos2dX";
	private static Application s_application = null;
	
	static Activity s_activity = null;
	private static String s_appID = null;
	private static String s_secret = null;

	public static void onCreateApplication(Application a) {
		
		s_application = a;
	}

	public static void onCreate(Activity a) {

		s_activity = a;
	}

	public static void onStart() {
	}

	public static void onResume() {
	}

	public static void onStop() {
	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}

	/**
	 * Implemented in native code, and called from whichever thread delivers the tournament
	 * callback.
	 */
	static native void tournamentStatusChanged(boolean status);
	
	/**
	 * Meltedex.init runs on the UI thread. The listener is registered right after it in the same
	 * runnable, because setMeltedexTournamentInterface dereferences the instance that init creates.
	 */
	public static void initializeMeltedexJNI(final String appID, final String secret)
	{
		s_activity.runOnUiThread( new Runnable() {
			public void run() {
				
				Meltedex.init(appID, secret, s_activity);
				Meltedex.setMeltedexTournamentInterface(new TouranmentListener() {
					
					public void onTournamentInfoFetched(boolean shouldShowTournamentButton, String buttonImagePath) {
						Log.d(LOG_TAG, "tournamentStatusChanged "+shouldShowTournamentButton);
						tournamentStatusChanged(shouldShowTournamentButton);
						
					}
				});
			}
		});
	}

	public static void postScoreOnMeltedexTournamnetJNI(final String score)
	{
		s_activity.runOnUiThread( new Runnable() {
			public void run() {			
				Meltedex.postScore(score);
			}
		});
	}
	public static void postScoreJsonOnMeltedexTournamnetJNI(final String jsonScore)
	{
		s_activity.runOnUiThread( new Runnable() {
			public void run() {			
				Meltedex.postScoreJson(jsonScore);
			}
		});
	}
	
	/**
	 * Reports only whether an activity has been captured, not the server's tournament status.
	 */
	public static boolean isTournamentLiveJNI()
	{
		return s_activity == null  ? false : true;

	}

	public static void tournamentButtonPressed()
	{
		s_activity.runOnUiThread( new Runnable() {
			public void run() {
				Meltedex.showTournamentScreen();
			}
		});
		
	}
	
}
