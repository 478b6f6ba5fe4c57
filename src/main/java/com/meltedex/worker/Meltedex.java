/*
 * Static facade over one shared Meltedex object that registers the device with the tournament
 * server, fetches tournament status, posts scores and opens the tournament web popup. init
 * validates its arguments, stores the object in instance and calls onStart, which touches
 * ScoreQueue and runs StartTask: localInit registers the device in the background, then
 * onPostExecute triggers onResume, whose worker thread refreshes status, caches a button image and
 * reports to the listener. Most static entry points dereference instance and its config, so init
 * must succeed first; config stays null until registration succeeds and is cleared when the
 * session expires.
 */
package com.meltedex.worker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

public class Meltedex {

	/**
	 * Server configuration from device registration; null until localInit succeeds and reset by
	 * handleSessionExpired and clearConfig. Score gating, popup URL and size, cookie and session
	 * id all come from it.
	 */
	private RegistrationResult config;
	private TouranmentListener tournamentListener = null;

	private Activity activity;
	private final String appId;
	private final String appSecret;
	
	private static Meltedex instance = null;

	private Meltedex(String appId, String secret, Activity activity) {
		this.appId = appId;
		this.appSecret = secret;
		this.activity = activity;
	}

	/**
	 * While instance is null this builds a new object and leaves storing it to init; after that it
	 * returns the stored object and ignores its arguments.
	 */
	static Meltedex sharedInstance(String appId, String secret, Activity activity) {
		if (instance == null) {
			synchronized (Meltedex.class) {
				if (instance == null) {
					// the caller stores the new instance
					return new Meltedex(appId, secret, activity);
				}
			}
		}
		return instance;
	}
	
	static Meltedex getReference()
	{
		return instance;
	}
	
	/**
	 * Replaces the single listener that onResume notifies; it dereferences instance, so calling it
	 * before a successful init throws NullPointerException.
	 */
	public static void setMeltedexTournamentInterface(TouranmentListener l)
	{
		instance.tournamentListener = l;
	}

	
	/**
	 * Checks appId, then the secret, then the activity, logging and returning false on the first
	 * null without touching state; on success registration only starts asynchronously, so true
	 * means setup began, not that the server answered.
	 */
	public static boolean init(final String appId,final String appSecretKey,final Activity activity) {
		boolean success = true;
			if (appId == null) {
			    AppLog.logError("applicationId missing! kindly check the first value passed in Meltedex.init() method");
			    success = false;
			} 
			else if(appSecretKey == null)
			{
			   	AppLog.logError("appScreatKey missing! kindly check the second value passed in Meltedex.init() method");
	    	   	success = false;
	    	}
			else if (activity == null) {
	    	   AppLog.logError("activity missing! kindly check the third value passed in Meltedex.init() method");
	    	   success = false;
			} 
			else {
	    	   instance = sharedInstance(appId, appSecretKey, activity);
	    	   AppLog.initSuccessful();
	    	   ScoreQueue.sharedInstance(instance);
	    	   onStart(false);
	    	   success = true;
	    	} 
		return success;
	}

	/**
	 * Returns true at once; the real outcome runs on a new thread and reaches only the tournament
	 * listener.
	 */
	public static boolean onResume() {
		boolean success = true;
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Starts false and takes the server flag once ResumeClient answers, so a failure
				// before that reports false.
				boolean tStatus = false;
				if(instance!=null)
				{
					try {
						TournamentRequest req = (TournamentRequest) instance.newRequest(TournamentRequest.class);
		    	      	FlagAndText result = ResumeClient.resume(req);
		    	      	tStatus = result.flag;
		    	      	PrefsStore.setTournamentStatus(instance.activity, String.valueOf(result.flag));
		    	      	// A non-null text is used as the button image location: the image is
		    	      	// fetched and written to meltedex_button.png in the app's files directory,
		    	      	// and the path is saved only when that write succeeds.
		    	      	if (result.text!= null)
		    	      	{	
		    	      		String imageName = "/meltedex_button.png";
		    	      		String path = instance.activity.getApplicationContext().getFilesDir().getAbsolutePath()+imageName;
		    	      		Bitmap b = DeviceUtils.fetchImage(result.text);
		    	      		boolean resultSave = ImageSaver.saveBitmap(b, path);
		    	      		if(resultSave)
		    	      		{
		    	      			PrefsStore.saveButtonImagePath(path,instance.activity);
		    	      		}
		    	      	}
	    	      	} catch (JSONException e) {
						AppLog.logDebug(e.toString());
						e.printStackTrace();
					} catch (Exception e) {
						AppLog.logDebug(e.toString());
					}
					finally{
						// Runs in finally so the listener hears back even when the request or the
						// image download throws; it is called on this background thread and gets
						// the last saved image path, which may be from an earlier run.
						if (instance.tournamentListener != null){
							instance.tournamentListener.onTournamentInfoFetched(tStatus,PrefsStore.getSavedImagePath(instance.activity));					
						}
					}
				}
			}
		}.start();
		return success;
	}


	/**
	 * function checks if its okay to post scores as per the config obtained from init api
	 * [i.e is_general_post_score != "false"],
	 * @param score
	 */
	public static boolean postScore(String score) {
		boolean isSuccess = false;
		// encrypt returns its argument unchanged, so s equals score and a null score is caught by
		// the check below.
		String s = encrypt(score);
		AppLog.logDebug("score received: " + score);
		try {
			if (s == null) {
				AppLog.logError("Kindly check postScore() call. Score parameter passed is null!");
			} else {
				Class c = s.getClass();
				if (s instanceof String) {
					// Posting is skipped only when a config exists and its post-score flag equals
					// "false" ignoring case; with no config yet the score is still sent. A null
					// instance throws here and the catch below returns false.
					if (instance.config!=null && Constants.FALSE_VALUE.equalsIgnoreCase(instance.config.getPostScoreFlag())) {
						AppLog.logDebug("not posting score as configuration says is_general_post_score not allowed");
					} else {
						ScoreRequest request = (ScoreRequest) instance.newRequest(ScoreRequest.class);
						request.score = s;
						// true means the request was handed to ScoreSender, not that the server
						// accepted it.
						ScoreSender.sendScore(request, instance);
						isSuccess = true;
					}
				} else {
					AppLog.logError("Kindly check postScore() call. Score parameter passed is of "
							+ c.getName() + " type. It must be String.");
					isSuccess = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess=false;
		}
		return isSuccess;
	}

	private static String encrypt(String score) {
		return score;
	}


	/**
	 * function checks if its okay to post scores as per the config obtained from init api
	 * [i.e is_general_post_score != "false"],
	 * @param json
	 */
	public static boolean postScoreJson(String json) {
		// Same path as postScore, except the JSON text goes into request.score without passing
		// through encrypt.
		boolean isSuccess = false;
		AppLog.logDebug("json received: " + json);
		try {
			if (json == null) {
				AppLog.logError("Kindly check postScoreJson() call. Parameter passed is null!");
			} else {
				Class c = json.getClass();
				if (json instanceof String) {
					if (instance.config!=null && Constants.FALSE_VALUE.equalsIgnoreCase(instance.config.getPostScoreFlag())) {
						AppLog.logDebug("not posting json as configuration says is_general_post_score not allowed");
					} else {
						ScoreRequest request = (ScoreRequest) instance.newRequest(ScoreRequest.class);
						request.score = json;
						ScoreSender.sendScore(request, instance);
						isSuccess = true;
					}
				} else {
					AppLog.logError("Kindly check postScoreJson() call. Parameter passed is of " + c.getName() + " type. It must be Json.");
					isSuccess = false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}


	/**
	 * call to display tournament
	 */
	public static void showTournamentScreen() {
		AppLog.logDebug("Button clicked");
		// With config loaded the popup opens directly; with an instance but no config,
		// onStart(true) registers first and then shows the popup or a toast explaining the
		// failure.
		if (instance != null && instance.config != null) {
			instance.showPopup(instance.config.getUrlWebview());
		} else if (instance != null && instance.config == null) {
			onStart(true);
		} else if (instance == null) {
			AppLog.logWarn("Please call init(String appId, String appSecretKey, Activity activity) before calling clickButton().");
		}
	}

	/**
	 * Both init and showTournamentScreen come through here; showPopup decides whether the popup
	 * opens once registration finishes.
	 */
	static void onStart(boolean showPopup) {
		if (instance != null) {
			ScoreQueue.sharedInstance(instance).enqueue(null);
			new StartTask(showPopup).execute(instance);
		} else {
			AppLog.logError("Kindly call init(String appId, String appSecretKey, Activity activity) function");
		}
	}

	/**
	 * Runs localInit off the UI thread, then continues in onPostExecute on the UI thread, where it
	 * reads the static instance rather than the task parameter.
	 */
	private static class StartTask extends AsyncTask<Meltedex, Void, Void> {
		private boolean showPopup;

		public StartTask(boolean showPopup) {
			this.showPopup = showPopup;
		}

		@Override
		protected Void doInBackground(Meltedex... params) {
			if (params == null || params.length != 0) {
				Meltedex meltedex = params[0];
				try {
					meltedex.localInit();
				} catch (Exception e) {
					AppLog.logError(e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A non-null config means registration worked, so tournament status is refreshed after
			// every successful start; a failed registration is only logged in doInBackground,
			// which is why config is checked here.
			if (instance.config != null) {
				onResume();
			}
			if (showPopup) {
				if (instance.config != null) {
					instance.showPopup(instance.config.getUrlWebview());
				} else {
					// With no config the toast tells a server failure apart from being offline.
					if (DeviceUtils.isOnline(instance.activity
							.getApplicationContext())) 
					{
						instance.showToast("Server failed to respond,Please try again later.");
					}
					else
					{
						instance.showToast("Please check your Internet connection.");
					}
				
				}
			}
		}
	}



	void showPopup() {
		showPopup(config.getUrlWebview());
	}

	/**
	 * When offline it only shows a toast; otherwise it snapshots URL, cookie and size percentages
	 * from config on the calling thread and starts MeltedexActivity from the UI thread with them
	 * as extras. config must be non-null when online.
	 */
	void showPopup(String url) {
		
		if(!DeviceUtils.isOnline(activity.getApplicationContext()))
		{
			showToast("Please check internet connection");
		}
		else
		{
			final String urlWebview = url;
			final String cookies = config.getCookie();
			final int popupWidth = config.getWebviewWidthPercentage();
			final int popupHeight = config.getWebviewHeightPercentage();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						Intent myIntent = new Intent(activity, MeltedexActivity.class);
						myIntent
						.putExtra(Constants.WEB_VIEW_URL_KEY, urlWebview).putExtra(Constants.COOKIES_KEY, cookies)
						.putExtra(Constants.POPUP_WIDTH_KEY, popupWidth)
						.putExtra(Constants.POPUP_HEIGHT_KEY, popupHeight)
						.putExtra(Constants.UDID_KEY,DeviceUtils.getAndroidId(activity.getApplicationContext()))
						.putExtra(Constants.APPLICATION_ID_KEY, Meltedex.instance.appId);

						// When MeltedexActivity is already the top activity, the existing one is
						// reused instead of stacking a second popup.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}


	/**
	 * Registers only while config is null; on success it stores the token marker and the session
	 * id as the iv, then starts push registration, whose errors are caught so they cannot undo the
	 * registration.
	 */
	protected void localInit() throws Exception {
		AppLog.logDebug("local init called");
		//if config is already obtained, no need to hit server again
		if (config == null) {
			RegistrationRequest registerRequest = buildRegisterRequest();
			config = DeviceRegistrar.registerDevice(registerRequest);
			if (config == null) {
				// StartTask logs this; config stays null, so the next onStart retries
				// registration.
				throw new Exception("device not registered. Why?");
			} else {
				PrefsStore.saveToken(activity, "USED");
				PrefsStore.saveIv(instance.activity, config.getSessionId());
				AppLog.logDebug("device registered");

				try{
					MeltedexGCM.onRegisterGCM(instance.activity, Constants.PUSH_SENDER_ID, this);
				}catch (Exception e) {e.printStackTrace();}
			}
		} else {
			AppLog.logDebug("device already registered, so not hitting server again");
		}
	}

	/**
	 * to build register request
	 * 
	 * @return register request
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws JSONException
	 * @throws NameNotFoundException 
	 */
	private RegistrationRequest buildRegisterRequest()
			throws InstantiationException, IllegalAccessException,
			JSONException, PackageManager.NameNotFoundException {
		Context context = activity.getApplicationContext();
		RegistrationRequest registerRequest = (RegistrationRequest) newRequest(RegistrationRequest.class);		
		// Device fields are added on top of the common ones from newRequest; emails are set only
		// when at least one account is found.
		Set<String> accounts = DeviceUtils.getAccountEmails(activity);
		if (accounts != null && accounts.size() > 0) {
			registerRequest.emails = accounts;
		}
		String languageCode = Locale.getDefault().getLanguage();
		registerRequest.languageCode = languageCode;

		String deviceModel = DeviceUtils.getDeviceModel();
		registerRequest.deviceModel = deviceModel;

		String deviceMake = DeviceUtils.getDeviceManufacturer();
		registerRequest.deviceMake = deviceMake;

		String sdkVersion = Constants.API_VERSION;
		registerRequest.applicationId = sdkVersion;

		registerRequest.networkType = DeviceUtils.getNetworkType(context).toString();

		String token = PrefsStore.getToken(activity);
		//marked it as a fresh install in case of first install
		if (token == null || "".equals(token)) {
			// A missing or empty stored token marks the first registration; localInit saves a
			// token after success, so later requests leave freshInstall unset.
			registerRequest.freshInstall = "1";
		}
		return registerRequest;
	}

	/**
	 * function to create new request and set parameters
	 * 
	 * @param requestClass
	 *            request class
	 * @return request
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private BaseRequest newRequest(Class<?> requestClass)throws InstantiationException, IllegalAccessException, PackageManager.NameNotFoundException {
		// Every request shares these fields: credentials, device id, OS version, package name and
		// version, API version, the stored iv and the current cookie, which is null until config
		// exists.
		Context context = getContext();

	    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

		// requestClass needs an accessible no-argument constructor, or newInstance throws
		// InstantiationException or IllegalAccessException, which callers catch or pass on.
		BaseRequest request = (BaseRequest) requestClass.newInstance();

		request.appId = appId;
	    request.encryptionKey = appSecret;

	    String uid = DeviceUtils
	    .getAndroidId(context);
	    request.osVersion = DeviceUtils.getOsVersion();
	    request.userId = uid;

	    
	    String testStatus = PrefsStore.getTestStatus(activity);
	    // The first call stores the test status, and later calls reuse the stored value.
	    if (testStatus == null) {
			testStatus = String.valueOf(DeviceUtils.getTestStatus(context));
			PrefsStore.saveTestStatus(activity, testStatus);
		}
	    request.isTest = testStatus;
	    request.bundleId = context.getPackageName();
	    request.bundleVersion = pInfo.versionName;
	    request.sdkVersion = Constants.API_VERSION;
	    request.iv = PrefsStore.getIv(activity);
	    request.cookie = getCookie();
		return request;
	}

	
	/**
	 * Builds a PushParams request from the shared instance and sends it on a PushAsync task; true
	 * means the task started, not that the server stored the token.
	 */
	boolean postPushNotificationToken(String token) {
		boolean isSuccess = false;
		if (token == null) {
			AppLog.logError("token is null");
		} else {
			Class c = token.getClass();
			if (token instanceof String) {
				try {
					PushParams pushParams = (PushParams) instance.newRequest(PushParams.class);
					pushParams.pushToken = token;
					new PushAsync().execute(pushParams);
					isSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
					isSuccess = false;
				}				
			} else {
				AppLog.logError("token passed is of " + c.getName()+ " type. It must be of String type.");
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	
	private static class PushAsync extends AsyncTask<PushParams, Void, Void> {
		@Override
		protected Void doInBackground(PushParams... params) {
			if (params == null || params.length != 0) {
				PushParams p = params[0];
				try {
					PushRegistrar.registerPush(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	void showBestScorePopup() {
		String baseWebviewUrl = config.getUrlWebview();
		// Appends is_best_score=true with & when the URL already has a query and with ? otherwise,
		// e.g. page?a=1 becomes page?a=1&is_best_score=true.
		String html = baseWebviewUrl.contains("?") ? baseWebviewUrl+ "&is_best_score=true" : baseWebviewUrl + "?is_best_score=true";
		showPopup(html);
	}

	/**
	 * Dropping config makes localInit register again, and onStart(false) does that without opening
	 * the popup.
	 */
	static void handleSessionExpired() {
		AppLog.logDebug("session expired");
		instance.config = null;
		onStart(false);
	}

	/**
	 * Unlike handleSessionExpired, this starts no re-registration; the next onStart or
	 * showTournamentScreen call does.
	 */
	void clearConfig() {
		AppLog.logDebug("session expired");
		instance.config = null;
	}
    
	/**
	 * Posted to the UI thread because showPopup can be called from any thread.
	 */
	private void showToast(final String message) {
		instance.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance.activity,message, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	String getSessionId() {
		return config != null ? config.getSessionId() : null;
	}

	String getAppSecret() {
		return appSecret;
	}
	
	String getCookie() {
		return config != null ? config.getCookie() : null;
	}
	
	Context getContext() {
		return activity.getApplicationContext();
	}
}
