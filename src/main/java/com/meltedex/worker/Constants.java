package com.meltedex.worker;

/**
 * Shared configuration and keys for the worker package. The intent extra keys must match between
 * Meltedex.showPopup and MeltedexActivity.
 */
class Constants {
	static final String SET_COOKIE_HEADER = "Set-Cookie";
	
	static String SDK_VERSION = "0.1";

	static String BASE_URL = "https://sdk.tournaments.example";
	static String SDK_NAME = "meltedex";

	static String API_VERSION = "1.93";
	static String FALSE_VALUE = "false";
	static String PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Status code the backend returns when the session has expired.
	 */
	static final int CODE_SESSION_EXPIRED = 999;
	
	/**
	 * Written elsewhere in the package. MeltedexActivity clears it on create and shows it as a
	 * toast on back.
	 */
	static String popupMessage = null;
	
	static final String INIT_PATH = "init";
	
	static final String REGISTER_PUSH_PATH = "register_push";
	
	static final String SAVE_SCORE_PATH = "save_score";
	
	static final String RESUME_PATH = "resume";
	
	static final String WEB_VIEW_URL_KEY = "WebViewUrl";
	static final String COOKIES_KEY = "cookies";
	static final String POPUP_WIDTH_KEY = "popupWidth";
	static final String POPUP_HEIGHT_KEY = "popupHeight";
	static final String UDID_KEY = "udid";
	static final String APPLICATION_ID_KEY = "applicationId";
}
