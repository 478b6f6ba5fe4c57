package com.meltedex.worker;

import android.content.Context;

/**
 * The page's "Meltedex" JavaScript interface.
 */
class MeltedexBridge {
	MeltedexBridge(Context context) {
	}
}
