package com.meltedex.worker;

public interface TouranmentListener {
	void onTournamentInfoFetched(boolean flag, String text);
}
