/*
 * Tests MeltedexActivity and its WebPanel on their own, with no backend. The screen is built from
 * an intent carrying only a URL and a cookie. Robolectric's WebView shadow records the loaded URL,
 * hands out the WebViewClient and lists the JavaScript bridges. The tests drive those hooks
 * directly: bridge methods are called reflectively through Host.call, and link handling goes
 * through shouldOverrideUrlLoading. Apps are faked by adding activities and intent filters to
 * Robolectric's package manager, so each test decides which apps the links and the share sheet can
 * find.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.BriteLin.oneShotSoccer.Host;

@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {
	/**
	 * Loopback port 9 with no server started in this class; the URL is only compared, never
	 * served.
	 */
	static final String URL = "http://127.0.0.1:9/tournament/app-1";
	private MeltedexActivity screen;
	private WebPanel panel;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// No size extras are set, so the panel falls back to the 90 percent default that the first
		// test expects.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeltedexActivity.class)
				.putExtra(Constants.WEB_VIEW_URL_KEY, URL).putExtra(Constants.COOKIES_KEY, "meltedex_session=abc");
		screen = Robolectric.buildActivity(MeltedexActivity.class, intent).setup().get();
		panel = panelOf(screen);
		webView = (WebView) panel.getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
	}

	/** The WebPanel that the screen centres in its backdrop. */
	static WebPanel panelOf(MeltedexActivity screen) {
		// The content view's first child is the backdrop and its first child is the panel;
		// changing that nesting breaks this test and TournamentScreenTest, which uses this too.
		return (WebPanel) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Adds a fake activity named packageName.Main with one intent filter. The DEFAULT and LAUNCHER
	 * categories let the filter answer both implicit intents and launcher lookups. The scheme and
	 * MIME type are added only when given.
	 */
	private static void install(String packageName, String action, String scheme, String type) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * Returns whether the client took the link over, then the started intent's action, package and
	 * data, or "null" when none started; a link left to the WebView reads "false null".
	 */
	private String opened(String link) {
		boolean overridden = client.shouldOverrideUrlLoading(webView, link);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each call reports only its own
		// link.
		return overridden + " " + (intent == null ? null : intent.getAction() + " " + intent.getPackage() + " " + intent.getData());
	}

	@Test
	public void thePageLoadsInAPanelOfTheDefaultSizeAndItsBridgesWork() throws Exception {
		DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
		assertEquals((int) (metrics.widthPixels * 90 / 100.0F), panel.getLayoutParams().width);
		assertEquals((int) (metrics.heightPixels * 90 / 100.0F), panel.getLayoutParams().height);
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

		// The object registered as MeltedexPlayNow is called through its class's playNow method,
		// which is expected to finish the screen.
		Host.call(shadowOf(webView).getJavascriptInterface("MeltedexPlayNow"), WebPanel.class.getName() + "$PlayNowBridge", "playNow");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void linksOpenTheirAppOrTheStoreAndPlainLinksStay() throws Exception {
		// Before checkActivities is turned on, Robolectric starts intents whether or not anything
		// resolves them, so store and Facebook links open directly.
		assertEquals("true android.intent.action.VIEW null market://details?id=a.b", opened("market://details?id=a.b"));
		assertEquals("true android.intent.action.VIEW com.facebook.katana fb://page/1", opened("fb://page/1"));
		assertEquals("false null", opened("http://example.com/rules"));

		// With this on, starting an intent that nothing resolves throws. Apps that are not
		// installed then fall back to their store page, since only the store and one game are
		// installed below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install("com.android.vending", Intent.ACTION_VIEW, "market", null);
		install("com.example.game", Intent.ACTION_MAIN, null, null);
		assertEquals("true android.intent.action.VIEW null market://details?id=com.facebook.katana", opened("fb://page/1"));
		assertEquals("true android.intent.action.VIEW null market://details?id=com.twitter.android", opened("https://twitter.com/x"));
		assertEquals("true android.intent.action.VIEW null market://details?id=com.whatsapp", opened("whatsapp://send?text=hi"));
		// An app: link to a package that is not installed goes to its store page. The installed
		// package in the next line is launched with a MAIN intent instead.
		assertEquals("true android.intent.action.VIEW null market://details?id=com.example.none", opened("app:?id=com.example.none"));
		assertEquals("true android.intent.action.MAIN com.example.game null", opened("app:?id=com.example.game"));

		// Once WhatsApp takes text/plain SEND intents, the link's text parameter "hi" is sent to
		// it as the "text" extra.
		install("com.whatsapp", Intent.ACTION_SEND, null, "text/plain");
		client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi");
		assertEquals("hi", shadowOf(screen).getNextStartedActivity().getStringExtra("text"));
	}

	@Test
	public void shareOffersEachTextAppItsOwnText() throws Exception {
		for (String app : new String[] { "com.twitter.android", "com.facebook.katana", "com.google.android.gm", "com.example.notes" }) {
			install(app, Intent.ACTION_SEND, null, "text/plain");
		}
		Host.call(shadowOf(webView).getJavascriptInterface("MeltedexShare"), WebPanel.class.getName() + "$ShareBridge",
				"showShareOption", "Title", "Text", "http://link");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A TreeMap sorts by package name, so toString gives a fixed order to compare with.
		Map<String, String> texts = new TreeMap<String, String>();
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			Intent i = (Intent) p;
			texts.put(i.getComponent().getPackageName(), i.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + i.getStringExtra(Intent.EXTRA_TEXT));
		}
		// Gmail gets the title as subject, with text and link as the body. Facebook gets only the
		// link. Twitter and the other app get title, text and link joined by newlines, with no
		// subject.
		assertEquals("{com.example.notes=null|Title\nText\nhttp://link, com.facebook.katana=null|http://link, "
				+ "com.google.android.gm=Title|Text\nhttp://link, com.twitter.android=null|Title\nText\nhttp://link}", texts.toString());
	}

	@Test
	public void backShowsTheSavedMessageOnlyWhenLongerThanTwoCharacters() throws Exception {
		Object toastBridge = shadowOf(webView).getJavascriptInterface("MeltedexToast");
		// "ok" has two characters, so no toast is expected; "See you!" has eight and is shown.
		Host.call(toastBridge, WebPanel.class.getName() + "$ToastBridge", "saveToastMsg", "ok");
		// Back finishes the screen whether or not a message is shown.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		Host.call(toastBridge, WebPanel.class.getName() + "$ToastBridge", "saveToastMsg", "See you!");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("See you!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoadErrorReplacesThePageWithTheApology() {
		// After a host lookup error, the WebView must leave the panel. The panel's first child
		// then becomes a group whose first child is the apology text.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
		assertFalse(webView.getParent() == panel);
		TextView text = (TextView) ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
		assertEquals("Apologies for any inconvenience.\nTry reloading this in a few moments.", text.getText().toString());
	}
}
