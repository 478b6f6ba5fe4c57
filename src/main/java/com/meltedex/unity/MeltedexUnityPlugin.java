/*
 * Lazily created singleton that Unity code obtains through instance() and calls to reach the
 * Meltedex SDK. Each public call is posted to the UI thread of the activity captured when the
 * singleton was first created, so instance() must run before any other method. Tournament status
 * comes back asynchronously: the listener registered in init turns it into a UnitySendMessage
 * call.
 */
package com.meltedex.unity;

import android.app.Activity;
import android.util.Log;

import com.meltedex.worker.Meltedex;
import com.meltedex.worker.TouranmentListener;
import com.unity3d.player.UnityPlayer;

class MeltedexUnityPlugin {
	
    private static final String TAG = "MeltedexUnityPlugin";
	boolean isTournament = false;
	
	private static Activity currentUnityActivity = null;
	private static MeltedexUnityPlugin instance = null;
	
	
	/**
	 * Creates the singleton on the first call and captures UnityPlayer.currentActivity only at
	 * that moment; later calls return the same object and keep that first activity.
	 */
	public static Object instance() {
		if ( instance == null ) {
			instance = new MeltedexUnityPlugin();
			currentUnityActivity = UnityPlayer.currentActivity;
		}
		return instance;
	}
	
	/**
	 * An exception from UnityPlayer.UnitySendMessage is logged together with the target object,
	 * method and argument instead of propagating to the SDK listener that called this.
	 */
	public void UnitySendMessage(String go, String m, String p)
	{
		try {
		UnityPlayer.UnitySendMessage(go, m, p);
		} catch (Exception e) {
			Log.i(TAG, "UnitySendMessage error: " + e.getMessage());
			Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
		}
	}
	
	/**
	 * Init and listener registration happen on the UI thread in that order. The listener
	 * dereferences the instance that Meltedex.init stores, so swapping them would throw.
	 */
	public void init(final String appKey, final String secretKey) {
		currentUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				Log.d(TAG, "Meltedex INIT ");
	
				Meltedex.init(appKey, secretKey, currentUnityActivity);
				Meltedex.setMeltedexTournamentInterface(new TouranmentListener() {
					@Override
					public void onTournamentInfoFetched(boolean shouldShowTournamentButton, String buttonImagePath) {
						Log.d(TAG, "TournamentInfoFetched "+shouldShowTournamentButton);
						
						// Forwards the boolean as the text "true" or "false" to the MeltedexManager
						// object's OnTournamentInfoFetched method.
						MeltedexUnityPlugin.this.UnitySendMessage("MeltedexManager", "OnTournamentInfoFetched", String.valueOf(shouldShowTournamentButton));
						
					}
				});
				
				
			}
		});
		
	}

	/**
	 * Hands the score string to Meltedex.postScore on the UI thread; the boolean that postScore
	 * returns is discarded, so callers get no success flag.
	 */
	public void postScore(final String score) {
		currentUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				Log.d(TAG, "Score posted "+score);
				Meltedex.postScore(score);
			}
		});
		
	}
	
	public void postScoreJson(final String json) {
		currentUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				Log.d(TAG, "JSON Score posted "+json);
				Meltedex.postScoreJson(json);
			}
		});
		
	}


	public void showTournamentScreen(){
		currentUnityActivity.runOnUiThread(new Runnable() {
			   @Override	
			   public void run() {	
				   Log.d(TAG, "Show Tournament Screen Called");
				   Meltedex.showTournamentScreen();
			}
		});
		
	}

	 /**
	  * Makes Meltedex refetch tournament status; the answer arrives later through the listener
	  * registered in init.
	  */
	 public void onResume()
	 {
		 currentUnityActivity.runOnUiThread(new Runnable() {
				@Override	
				public void run() {	
					Meltedex.onResume();
				}
			});
	 }
	 
	 public void onDestroy()
	 {
		 currentUnityActivity.runOnUiThread(new Runnable() {
				@Override	
				public void run() {	
				
				}
			});
		
	 }
	 
	 public void onStart()
	 {
		 currentUnityActivity.runOnUiThread(new Runnable() {
				@Override	
				public void run() {	

				}
			});
		
	 }
	 
	 public void onPause()
	 {
		 currentUnityActivity.runOnUiThread(new Runnable() {
				@Override	
				public void run() {	

				}
			});
		
	 }
	 
	 public void onStop()
	 {
		 currentUnityActivity.runOnUiThread(new Runnable() {
				@Override	
				public void run() {	

				}
			});
		
	 }
	 
}
