package com.BriteLin.oneShotSoccer;

import android.app.Activity;
import android.os.Bundle;

import com.meltedex.worker.Meltedex;
import com.meltedex.worker.TouranmentListener;

/**
 * The game's part: it starts the SDK when it is created, keeps what the tournament status says
 * (to show its tournament button), and refreshes that status whenever it comes back.
 */
public class GameActivity extends Activity {
	public static final String APP_ID = "one-shot-soccer";
	public static final String APP_SECRET = "5fbecd34ed254e482605617b61305eef";

	/**
	 * Null until the first status arrives. These fields are written by the listener and polled by
	 * other code, hence volatile.
	 */
	public volatile Boolean tournamentLive;
	public volatile String buttonImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Meltedex.init(APP_ID, APP_SECRET, this);
		Meltedex.setMeltedexTournamentInterface(new TouranmentListener() {
			@Override
			public void onTournamentInfoFetched(boolean flag, String text) {
				buttonImagePath = text;
				// Set after buttonImagePath, so a non-null tournamentLive means the path is
				// already set.
				tournamentLive = flag;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the status again; the listener is called with the new value.
		Meltedex.onResume();
	}
}
