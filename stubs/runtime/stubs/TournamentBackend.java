package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Working replacement of the tournament backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 (a free port) that speaks the client's protocol. It decrypts each request's data with
 * the application's secret and the iv the client holds, registers devices at /init, reports at
 * /resume whether a tournament is live, keeps scores (/save_score) and push tokens
 * (/register_push), and serves the tournament page and the button image.
 */
public class TournamentBackend extends NanoHTTPD {
	static final String DEFAULT_IV = "initialvector123";
	static final String COOKIE_NAME = "meltedex_session";

	private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private final Map<String, JSONObject> flags = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Boolean> live = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, String> lastSessionIds = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> registrations = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Double> bestScores = new ConcurrentHashMap<String, Double>();
	private final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
	// live session id -> application id and user id
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public TournamentBackend() {
		super("127.0.0.1", 0);
	}

	/**
	 * Starts the server and points the client's Constants.BASE_URL setting at it.
	 */
	public TournamentBackend startForClient() throws Exception {
		start(SOCKET_READ_TIMEOUT, true);
		java.lang.reflect.Field baseUrl = Class.forName("com.meltedex.worker.Constants").getDeclaredField("BASE_URL");
		baseUrl.setAccessible(true);
		baseUrl.set(null, url());
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + getListeningPort();
	}

	/**
	 * flags: is_post_score, is_show_button, webview_width_percentage, webview_height_percentage,
	 * as /init reports them.
	 */
	public void addApplication(String appId, String secret, JSONObject appFlags) {
		if (secret.length() < 32) {
			throw new IllegalArgumentException("the secret is the AES key: 32 characters at least");
		}
		secrets.put(appId, secret);
		flags.put(appId, appFlags);
	}

	public void setTournamentLive(String appId, boolean isLive) {
		live.put(appId, isLive);
	}

	/** Ends every live session; their ids stay known as each user's iv. */
	public void endSessions() {
		sessions.clear();
	}

	/** What the backend keeps of a device is keyed by application id and user id. */
	private static String key(String appId, String userId) {
		return appId + "/" + userId;
	}

	public int registrations(String appId, String userId) {
		return registrations.getOrDefault(key(appId, userId), 0);
	}

	public Double bestScore(String appId, String userId) {
		return bestScores.get(key(appId, userId));
	}

	public String pushToken(String appId, String userId) {
		return pushTokens.get(key(appId, userId));
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			String path = session.getUri();
			if (Method.GET.equals(session.getMethod())) {
				return get(path);
			}
			Map<String, String> files = new HashMap<String, String>();
			session.parseBody(files);
			JSONObject body = new JSONObject(files.get("postData"));
			String appId = body.optString("application_id");
			String key = key(appId, body.optString("user_id"));
			if (!secrets.containsKey(appId)) {
				return json(fail("unknown application_id"));
			}
			JSONObject data = decrypt(body.optString("data"), secrets.get(appId), lastSessionIds.get(key));
			if ("/save_score".equals(path)) {
				return json(saveScore(data, session.getHeaders().get("cookie")));
			}
			if (data == null) {
				return json(fail("data does not decrypt"));
			}
			if ("/init".equals(path)) {
				return init(appId, key);
			}
			if ("/resume".equals(path)) {
				return json(new JSONObject().put("result", true)
						.put("is_tournament", live.getOrDefault(appId, false))
						.put("url_meltedex_button", url() + "/meltedex_button.png"));
			}
			if ("/register_push".equals(path)) {
				pushTokens.put(key, body.has("token") ? body.getString("token") : data.getString("token"));
				return json(new JSONObject().put("result", true));
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such call");
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}

	private Response init(String appId, String key) throws JSONException {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		lastSessionIds.put(key, sessionId);
		sessions.put(sessionId, key);
		registrations.merge(key, 1, Integer::sum);
		JSONObject answer = new JSONObject(flags.get(appId).toString())
				.put("result", true)
				.put("session_id", sessionId)
				.put("url_webview", url() + "/tournament/" + appId);
		Response response = json(answer);
		response.addHeader("Set-Cookie", COOKIE_NAME + "=" + sessionId + "; Path=/; HttpOnly");
		return response;
	}

	private JSONObject saveScore(JSONObject data, String cookie) throws JSONException {
		String sessionId = cookie == null ? null : cookie.trim().replace(COOKIE_NAME + "=", "");
		String key = sessionId == null ? null : sessions.get(sessionId);
		if (key == null) {
			return fail("session expired").put("code", 999).put("msg", "Session expired, please log in again.");
		}
		if (data == null) {
			return fail("data does not decrypt").put("code", 400).put("msg", "score could not be read.");
		}
		double score = parseScore(data.getString("score"));
		boolean isBest;
		synchronized (bestScores) {
			Double best = bestScores.get(key);
			isBest = !Double.isNaN(score) && (best == null || score > best);
			if (isBest) {
				bestScores.put(key, score);
			}
		}
		return new JSONObject().put("result", true).put("is_show_popup", isBest);
	}

	/** A plain number, or a JSON object's "score"; NaN when neither. */
	private static double parseScore(String score) {
		try {
			return score.trim().startsWith("{") ? new JSONObject(score).getDouble("score") : Double.parseDouble(score.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private Response get(String path) throws Exception {
		if ("/meltedex_button.png".equals(path)) {
			byte[] png = Files.readAllBytes(Paths.get("stubs", "meltedex_button.png"));
			return newFixedLengthResponse(Response.Status.OK, "image/png", new java.io.ByteArrayInputStream(png), png.length);
		}
		if (path.startsWith("/tournament/")) {
			String appId = path.substring("/tournament/".length());
			String state = live.getOrDefault(appId, false) ? "is live" : "is not live";
			return newFixedLengthResponse(Response.Status.OK, "text/html",
					"<html><body><h1>Tournament</h1><p>The tournament " + state + ".</p></body></html>");
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such page");
	}

	/** The inner JSON, decrypted with the default iv or the user's last session id. */
	private static JSONObject decrypt(String data, String secret, String lastSessionId) {
		for (String iv : new String[] { DEFAULT_IV, lastSessionId }) {
			if (iv == null) {
				continue;
			}
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), 0, 32, "AES"),
						new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8), 0, 16));
				return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
			} catch (Exception e) {
				// not this iv
			}
		}
		return null;
	}

	private static JSONObject fail(String error) throws JSONException {
		return new JSONObject().put("result", false).put("error", error);
	}

	private static Response json(JSONObject answer) {
		return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
	}
}
