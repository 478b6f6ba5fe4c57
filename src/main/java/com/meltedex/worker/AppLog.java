/*
 * Sends log messages to the Android log under one fixed tag; the verbose and debug methods are
 * empty, so only info, warning and error text reaches the log.
 */
package com.meltedex.worker;

import android.util.Log;

class AppLog {
	private static final String TAG = "meltedex";

	// verbose output is disabled
	static void logVerbose(String message) {
	}

	// debug output is disabled
	static void logDebug(String message) {
	}

	private static void logInfo(String message) {
		Log.i(TAG, message);
	}

	static void logWarn(String message) {
		Log.w(TAG, message);
	}

	static void logError(String message) {
		Log.e(TAG, message);
	}

	static void initSuccessful() {
		logInfo("Application successfully initialised. Congrats!");
	}

	static void scoreSuccessfullyPosted(String score) {
		logInfo("Score " + score + " successfully posted. Congrats!");
	}
}
