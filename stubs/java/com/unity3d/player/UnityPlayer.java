package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: the game's activity, and
 * messages to the engine's scripts, which this stand-in logs under the tag "UnityPlayer".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity delivers it to scripts.
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
