package com.meltedex.worker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes the GCM RECEIVE intent and hands it to MeltedexGCMIntentService under a wake lock, which
 * the service releases through completeWakefulIntent.
 */
public class MeltedexGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The component is set explicitly, so the intent reaches MeltedexGCMIntentService in this
		// package.
		ComponentName service = new ComponentName(context.getPackageName(), MeltedexGCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
