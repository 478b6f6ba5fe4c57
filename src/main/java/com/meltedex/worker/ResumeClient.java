/*
 * Posts a resume request built from the tournament params with cookie headers, then parses the
 * JSON reply. A null response throws RegistrationException, and a false result throws with the
 * server's error text. Otherwise the reply's is_tournament flag and button image URL are returned
 * together in a FlagAndText.
 */
package com.meltedex.worker;

import java.util.Map;

import org.json.JSONObject;

class ResumeClient extends RequestBuilder {

	public static FlagAndText resume(TournamentRequest params)
			throws Exception {
		ServerResponse serverResponse = requestResume(params);
		if (serverResponse == null) {
			throw new RegistrationException("resume failed");
		}

		JSONObject resumeResult = new JSONObject(serverResponse.body);
		boolean flag = resumeResult.getBoolean("result");

		if (flag == false) {
			throw new Exception("resume failed: "
					+ resumeResult.getString("error"));
		}

		// Both keys must be present in a successful reply; otherwise getBoolean or getString
		// throws JSONException to the caller.
		boolean isTournament = resumeResult.getBoolean("is_tournament");
		String buttonImageUrl = resumeResult.getString("url_meltedex_button");

		FlagAndText result = new FlagAndText(isTournament, buttonImageUrl);
		return result;
	}

	private static ServerResponse requestResume(TournamentRequest params)
			throws Exception {
		JSONObject requestJson = buildRequestJson(params,
				buildBaseJson(params));
		String url = Constants.BASE_URL + "/" + Constants.RESUME_PATH;
		Map<String, String> headers = buildHeadersWithCookie(params,
				params.cookie);
		ServerResponse serverResponse = HttpSender.sendRequest(url,
				requestJson, headers);
		if (serverResponse == null) {
			throw new RegistrationException("resume");
		}
		return serverResponse;
	}

}
