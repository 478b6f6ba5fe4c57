/*
 * Shows the tournament web panel centered over a tinted full-screen backdrop, sized from the width
 * and height percentages in its launch intent. It reads the URL, cookie, device id and application
 * id extras that Meltedex.showPopup sets, shows Constants.popupMessage as a toast on back and
 * flushes web cookies when destroyed.
 */
package com.meltedex.worker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MeltedexActivity extends Activity {

	private CookieSyncManager cookieSyncManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any leftover message so the back-key toast shows only one set while this popup is
		// open.
		Constants.popupMessage = null;
		cookieSyncManager = CookieSyncManager.createInstance(this);

		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

		// Percent of the screen, defaulting to 90; the int product is divided by 100.0F and
		// truncated, e.g. 1080 px at 85 gives 91800 / 100 = 918.
		int w = (int) (displaymetrics.widthPixels *getIntent().getIntExtra(Constants.POPUP_WIDTH_KEY,90)/100.0F);
		int h = (int) (displaymetrics.heightPixels*getIntent().getIntExtra(Constants.POPUP_HEIGHT_KEY,90)/100.0F);


		try {
			// Close the Activity if it has been called without any data
			if ((w > 0) && (h > 0) && getIntent().getStringExtra(Constants.WEB_VIEW_URL_KEY) == null && getIntent().getStringExtra(Constants.COOKIES_KEY) == null &&
					getIntent().getStringExtra(Constants.UDID_KEY) == null && getIntent().getStringExtra(Constants.APPLICATION_ID_KEY) == null) 
			{
				finish();
				return;
			}
			WebPanel webPanel = new WebPanel(this,w,h,getIntent().getStringExtra(Constants.WEB_VIEW_URL_KEY), getIntent().getStringExtra(Constants.COOKIES_KEY), getIntent().getStringExtra(Constants.UDID_KEY),getIntent().getStringExtra(Constants.APPLICATION_ID_KEY));
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(w, h);
			relLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			webPanel.setLayoutParams(relLayoutParam);
			layout.addView(webPanel);
			layout.setBackgroundColor(Color.parseColor("#99000000"));
			if(webPanel!=null)
			{
				webPanel.setBackgroundColor(Color.WHITE);
				setContentView(layout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
			finish();
			// Toasts only messages longer than two characters; the key still reaches
			// super.onKeyDown.
			if(Constants.popupMessage!=null && Constants.popupMessage.length()>2){
				Toast.makeText(this, Constants.popupMessage, Toast.LENGTH_LONG).show();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Syncing before super.onDestroy writes cookies set in the web panel to persistent
		// storage.
		if (cookieSyncManager != null) {
			cookieSyncManager.sync();
		}
		super.onDestroy();
	}
}
