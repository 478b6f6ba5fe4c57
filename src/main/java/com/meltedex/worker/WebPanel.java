/*
 * Builds a full-size view holding a JavaScript-enabled WebView that loads a URL with a preset
 * cookie and JSON headers. Link navigation is intercepted: the market, fb, whatsapp and app
 * schemes and two twitter hosts become Android intents, most of them falling back to a store page
 * when no activity handles them. Four Java objects are exposed to page script, including ones that
 * open a share chooser, store a popup message and finish the host activity. A load error swaps the
 * WebView for a white apology message.
 */
package com.meltedex.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
class WebPanel extends LinearLayout{
	private WebView webView;
	private Context context;
	@SuppressLint("SetJavaScriptEnabled")
	public WebPanel(Context context, int width, int height, String url, String cookie, String udid, String appId) {
		super(context);
		// The cookie is set for the page URL before loadUrl, so the first request already carries
		// it.
		CookieManager cm = CookieManager.getInstance();
		cm.setCookie(url,cookie);
		this.context=context;

		//WebView
		webView = new WebView(context);
		LinearLayout.LayoutParams layoutParamsFF = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(layoutParamsFF);
		addView(webView);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String webUrl) {
				// Returning true tells the WebView that an intent handled the URL; false lets it
				// load the URL itself, and a URL that matches no branch returns false.
				boolean flag=false;

				Uri uri = Uri.parse(webUrl);
				if(uri.getScheme().equals("market")){
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(webUrl));
						// The cast requires the panel's context to be an Activity.
						Activity host = (Activity) view.getContext();
						host.startActivity(intent);
						flag=true;
					}catch(ActivityNotFoundException e){
						// When no app handles market URIs, the store's web page is loaded in this
						// view, rebuilt from the URI's host and query; for example, host details
						// and query id=x give the store's apps/details?id=x page.
						view.loadUrl("http://play.google.com/store/apps/"
								+ uri.getHost() + "?" + uri.getQuery());
						flag=false;
					}
				}
				else if(uri.getScheme().equals("fb")){
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(webUrl));
						// setPackage limits the intent to one app; if that app is not installed,
						// the catch opens its store listing.
						intent.setPackage("com.facebook.katana");
						Activity host = (Activity) view.getContext();
						host.startActivity(intent);
						flag=true;
					}catch(ActivityNotFoundException e){
						Activity host = (Activity) view.getContext();
						host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.facebook.katana")));
						flag=true;
					}
				}
				else if("twitter.com".equals(uri.getHost()) || "www.twitter.com".equals(uri.getHost())){
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(webUrl));
						intent.setPackage("com.twitter.android");
						Activity host = (Activity) view.getContext();
						host.startActivity(intent);
						flag=true;
					}catch(ActivityNotFoundException e){
						Activity host = (Activity) view.getContext();
						host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.twitter.android")));
						flag=true;
					}
				}
				else if(uri.getScheme().equals("whatsapp")){
					try{
						String queryString = uri.getQuery();
						// Only the first equals sign splits the query: for text=hi&x=1 the extra
						// key is text and the value is hi&x=1.
						int i = queryString.indexOf("=");
						String key = queryString.substring(0, i);
						String value = queryString.substring(i+1, queryString.length());

						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(key,value);
						sendIntent.setType("text/plain");
						sendIntent.setPackage("com.whatsapp");

						Activity host = (Activity) view.getContext();
						host.startActivity(sendIntent);
						flag=true;
					}catch(ActivityNotFoundException e){
						Activity host = (Activity) view.getContext();
						host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.whatsapp")));
						flag=true;
					}
				}
				else if(uri.getScheme().equals("app")){
					String packageName = null;
					try{
						String queryString = uri.getQuery();
						int i = queryString.indexOf("=");

						// The package name is everything after the first equals sign, so for
						// id=com.example.game it is com.example.game.
						packageName = queryString.substring(i+1, queryString.length());
						Activity host = (Activity) view.getContext();
						Intent appIntent = host.getPackageManager().getLaunchIntentForPackage(packageName);
						if (appIntent == null) {
							// app not installed: fall back to the store page below
							throw new ActivityNotFoundException();
						}
						host.startActivity(appIntent);
						flag=true;
					}catch(ActivityNotFoundException e){
						// A blank package, as from a query ending in an equals sign, returns false
						// and opens nothing.
						if(packageName != null && packageName.trim().length()!=0){
							Activity host = (Activity) view.getContext();
							host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packageName)));
							flag=true;
						}
						else{
							flag=false;	
						}
					}
				}
				return flag;
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A reported load error replaces the WebView with the apology layout built by
				// removeSubview.
				removeSubview();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on press and release so the WebView keeps focus for page input;
		// returning false still lets it handle the touch.
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		//Binding JS to Java
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		// Page script reaches each object by the given name, and only its @JavascriptInterface
		// methods can be called.
		webView.addJavascriptInterface(new ShareBridge(context), "MeltedexShare");
		webView.addJavascriptInterface(new ToastBridge(context), "MeltedexToast");
		webView.addJavascriptInterface(new MeltedexBridge(context), "Meltedex");
		webView.addJavascriptInterface(new PlayNowBridge(context),"MeltedexPlayNow");
		// The formHeaders map is sent with this initial page request.
		webView.loadUrl(url,
				formHeaders());
	}


	private Map<String, String> formHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}

	/**
	 * Puts a centred white layout with black text in place of the removed WebView; the webView
	 * field still refers to the detached view.
	 */
	private void removeSubview() {
		removeView(webView);
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParamsFF = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(layoutParamsFF);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);
		TextView textView = new TextView(context);
		linearLayout.addView(textView);
		LinearLayout.LayoutParams layoutParamsWW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParamsWW);
		textView.setGravity(Gravity.CENTER);
		textView.setText("Apologies for any inconvenience.\nTry reloading this in a few moments.");
		textView.setTextColor(Color.BLACK);
	}


	private class ShareBridge {
		private Context context;

		ShareBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showShareOption(String titleText, String shareText, String linkText) {
			shareIntent(context, titleText, shareText, linkText);
		}
	}

	/**
	 * Builds a chooser around an email-typed send intent, then adds one labelled intent for each
	 * activity that handles plain-text sends, each aimed at its own component with text shaped by
	 * its package name.
	 */
	private void shareIntent(Context context,String titleText, String shareText, String linkText){
		Intent sharingIntent = new Intent();
		sharingIntent.setAction( Intent.ACTION_SEND );
		sharingIntent.putExtra( Intent.EXTRA_TEXT, shareText );
		sharingIntent.putExtra( Intent.EXTRA_SUBJECT, titleText );
		sharingIntent.setType("message/rfc822");
		PackageManager packageManager = context.getPackageManager();
		Intent plainTextIntent = new Intent( android.content.Intent.ACTION_SEND );
		plainTextIntent.setType("text/plain");

		String chooserTitle = "Share Via";        
		Intent chosenIntent = Intent.createChooser( sharingIntent, chooserTitle );
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(plainTextIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get( i );
			String packageName = ri.activityInfo.packageName;
			Intent intent = new Intent();
			intent.setComponent( new ComponentName(packageName, ri.activityInfo.name) );
			intent.setAction( Intent.ACTION_SEND );
			intent.setType( "text/plain" );


			// Package names are matched by substring and the first match wins: the first branch
			// sends title, text and link on three lines, the second only the link, and the mail
			// branch a subject plus text and link.
			if(packageName.contains( "twitter" )){
				intent.putExtra( Intent.EXTRA_TEXT, titleText + "\n" + shareText +"\n"+ linkText);
			}
			else if(packageName.contains( "facebook" )){
				intent.putExtra( Intent.EXTRA_TEXT, linkText );
			}
			else if(packageName.contains( "com.google.android.gm" )){
				intent.putExtra( Intent.EXTRA_SUBJECT, titleText );
				intent.putExtra( Intent.EXTRA_TEXT, shareText +"\n"+ linkText);
			}
			else{
				intent.putExtra( Intent.EXTRA_TEXT, titleText + "\n" + shareText +"\n"+ linkText);
			}



			intentList.add( new LabeledIntent(intent, packageName,ri.loadLabel(packageManager), ri.icon));
		}

		// EXTRA_INITIAL_INTENTS puts these labelled intents in the chooser alongside its own
		// matches for the email intent.
		LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ] );


		chosenIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, extraIntents );
		context.startActivity(chosenIntent);
	}

	private class ToastBridge {
		ToastBridge(Context context) {
		}

		@JavascriptInterface
		public void saveToastMsg(String message) {
			// Each call overwrites the message held in the static Constants.popupMessage; nothing
			// here displays it.
			Constants.popupMessage = message;
		}

	}

	private class PlayNowBridge{
		Context context;
		PlayNowBridge(Context context){
			this.context=context;
		}
		/**
		 * Finishing the host activity closes the panel; the cast requires the bridge's context to
		 * be a MeltedexActivity.
		 */
		@JavascriptInterface
		public void playNow(){
			((MeltedexActivity)context).finish();
		}
	}
}
