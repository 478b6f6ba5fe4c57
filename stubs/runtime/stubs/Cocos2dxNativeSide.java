package stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the cocos2d-x game's C++ side, which can't be had here: a Robolectric shadow that
 * takes over MeltedexCocos2dX's native tournamentStatusChanged and logs the status it got under
 * the tag "cocos2dx-native".
 */
@Implements(className = "com.meltedex.cocos2dx.MeltedexCocos2dX", isInAndroidSdk = false)
public class Cocos2dxNativeSide {

	@Implementation
	protected static void tournamentStatusChanged(boolean status) {
		Log.i("cocos2dx-native", "tournamentStatusChanged(" + status + ")");
	}
}
