/*
 * Buffers score JSON objects and posts them from a background sender thread. enqueue adds a score
 * and calls startSendThread, which either wakes a sender sleeping on the offline or error pause or
 * starts a new loop. The loop stamps each score with the current session id and app secret, posts
 * it, and re-queues it after a pause if anything throws.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class ScoreQueue {

	private static ScoreQueue instance;
	private BlockingQueue<JSONObject> queue;
	private Meltedex meltedex;
	private Thread thread;

	// return singleton instance
	static ScoreQueue sharedInstance(Meltedex meltedex) {
		// The Meltedex from the first call is kept for context, session and cookie; arguments to
		// later calls are ignored.
		if (instance != null) {
			return instance;
		}
		synchronized (ScoreQueue.class) {
			if (instance == null) {
				instance = new ScoreQueue(meltedex);
			}
		}
		return instance;
	}

	// private constructor to enforce singleton usage
	private ScoreQueue(Meltedex meltedex) {
		this.meltedex = meltedex;
	}

	// add a score to the queue.
	// Once done, check if the thread is running.
	// If not, start it.
	synchronized void enqueue(JSONObject scoreJson) {
		if (scoreJson != null) {
			if (queue == null) {
				// The queue exists only after a non-null score is enqueued, so enqueue(null)
				// before then starts no thread.
				queue = new LinkedBlockingQueue<JSONObject>();
			}
			queue.add(scoreJson);
		}
		startSendThread();
	}

	// Wakes a sleeping sender thread when the device is online and scores are queued.
	// Starts a sender thread if none is running and a queue exists.
	private void startSendThread() {
	
		if (queue != null && queue.size() > 0 && DeviceUtils.isOnline(meltedex.getContext())) {

			// TIMED_WAITING covers both the 5-second offline sleep and the 20-second error sleep;
			// a thread blocked in take is in WAITING and is not interrupted.
			if (thread != null && Thread.State.TIMED_WAITING == thread.getState()) {
				thread.interrupt();
			}
		}

		if (thread == null && queue != null) {
			thread = (new Thread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject scoreJson = null;
					do {
						try {
							if (DeviceUtils.isOnline(meltedex.getContext())) {
								// If localInit throws, no score has been taken yet, so the catch
								// re-queues nothing and only sleeps.
								if (meltedex.getSessionId() == null) {
									meltedex.localInit();
								}
								// take one score at a time
								scoreJson = queue.take();
								// The keys are written into the queued object itself, so a
								// re-queued score is stamped again with the current values on its
								// next try.
								scoreJson.put("s", meltedex.getSessionId());
								scoreJson.put("g", meltedex.getAppSecret());
								postScore(scoreJson);
							} 
							else {
								try {
									AppLog.logDebug("internet not there, thread sleeping");
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
							}
							scoreJson = null;
						} catch (Exception e) {
							// Only a score that was already taken is re-added, at the tail, so
							// newer scores may be posted before it.
							if (scoreJson != null) {
								AppLog.logDebug(e + " adding back to queue: " + scoreJson);
								queue.add(scoreJson);
							}
							try {
								AppLog.logDebug("thread sleeping on exception " + e);
								e.printStackTrace();
								Thread.sleep(20000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							scoreJson = null;
						}
					} while (queue != null && queue.size() > 0);

					synchronized (ScoreQueue.this) {
						thread = null;
						// a score that came in as the loop ended starts the next thread
						if (queue.size() > 0) startSendThread();
					}
					AppLog.logDebug("thread exiting");
				}
			}));
			thread.start();

			AppLog.logDebug("thread started: " + thread);
		} else {
			AppLog.logDebug("thread already running");
		}

	}

	private void postScore(JSONObject scoresJson) throws JSONException,
	ClientProtocolException, IOException, Exception {
		String url = Constants.BASE_URL + "/" + Constants.SAVE_SCORE_PATH;

		AppLog.logDebug(scoresJson.toString());

		// Basic credentials come from the score's user_id and application_id keys; if either is
		// missing, getString throws and the loop re-queues the score.
		Map<String, String> headers = buildHeaders(
				scoresJson.getString("user_id"), scoresJson.getString("application_id"), meltedex.getCookie());
		ServerResponse serverResponse = HttpSender.sendRequest(url, scoresJson,
				headers);

		if (serverResponse == null) {
			throw new RegistrationException("save_score");
		}

		JSONObject scoreResultJson = new JSONObject(serverResponse.body);

		boolean scoreResult = scoreResultJson.getBoolean("result");
		// A false result returns without throwing, so unless the code is session-expired the score
		// is dropped rather than retried.
		if (!scoreResult) {
			int errorCode = scoreResultJson.getInt("code");

			String errorMsg = null;
			try {
				errorMsg = scoreResultJson.getString("msg");
			} catch (Exception e) {
			}
			if (errorMsg == null) {
				errorMsg = "score could not be posted.";
			}
			if(errorMsg!=null)
				AppLog.logError(errorMsg);


			if (errorCode == Constants.CODE_SESSION_EXPIRED) {
				meltedex.clearConfig();
				// put the score back in the queue so it is posted later
				enqueue(scoresJson);
			}
		} else {
			AppLog.scoreSuccessfullyPosted("");
			try{
				// A missing is_show_popup key is caught here, so a successful post never triggers
				// a retry.
				boolean is_show_popup = scoreResultJson.getBoolean("is_show_popup");
				if(is_show_popup)
					meltedex.showBestScorePopup();
			}catch (JSONException e){
				e.printStackTrace();
			}	
		}
	}

	private Map<String, String> buildHeaders(String username, String password, String cookies) {
		Map<String, String> headers = new HashMap<String, String>();
		String credentials = username + ":" + password;

		// For user u and application a, the header is Basic followed by the Base64 of u:a, with no
		// line breaks.
		String usrPass = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", usrPass);
		headers.put("Cookie", cookies);
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}

}
