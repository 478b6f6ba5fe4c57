/*
 * Callback that receives whether to show a tournament button and the path of its image.
 */
package com.meltedex.worker;

public interface TouranmentListener {
	void onTournamentInfoFetched(boolean shouldShowTournamentButton, String buttonImagePath);
}
