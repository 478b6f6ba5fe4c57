/*
 * Registers a push token with the server. It builds the base request JSON from the params, adds
 * the token, posts it with cookie headers, and reads the boolean result from the JSON reply. A
 * null response raises a RegistrationException, and a false result raises an Exception carrying
 * the reply's error string.
 */
package com.meltedex.worker;

import java.util.Map;

import org.json.JSONObject;

public class PushRegistrar extends RequestBuilder {

	public static void registerPush(PushParams params)
			throws Exception {
		ServerResponse serverResponse = requestRegisterPush(params);
		if (serverResponse == null) {
			throw new RegistrationException("register_push");
		}

		JSONObject isRegisterPushObject = new JSONObject(
				serverResponse.body);
		boolean flag = isRegisterPushObject.getBoolean("result");

		if (flag == false) {
			throw new Exception("Push registration failed: "
					+ isRegisterPushObject.getString("error"));
		}
	}

	private static ServerResponse requestRegisterPush(PushParams params)
			throws Exception {
		AppLog.logDebug("pushing");
		JSONObject requestJson = buildRequestJson(params,
				buildBaseJson(params));
		// The token is sent under the key token, next to the base request fields.
		requestJson.put("token", params.pushToken);
		String url = Constants.BASE_URL + "/" + Constants.REGISTER_PUSH_PATH;
		Map<String, String> headers = buildHeadersWithCookie(params,
				params.cookie);
		ServerResponse serverResponse = HttpSender.sendRequest(url,
				requestJson, headers);
		if (serverResponse == null) {
			throw new RegistrationException("register_push");
		}
		return serverResponse;
	}

}
