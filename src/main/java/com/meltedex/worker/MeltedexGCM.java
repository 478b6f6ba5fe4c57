package com.meltedex.worker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Used to register Google Cloud Messaging and receive the RegId and store it in the local Device
 */
public class MeltedexGCM {

    /**
     * Google Cloud Messaging variables
     */
    private static GoogleCloudMessaging gcm;
    /**
     * Cached registration id. A null value after reading preferences triggers a new registration.
     */
    private static String regid;

    // Request code for the Play Services error dialog
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Context
    private static Context context;

    //Delegate
    private static Meltedex _delegate;

    /**
     * Stores the context and delegate statically for the background task. The context must be an
     * Activity, because checkPlayServices casts it when showing the error dialog.
     */
    static void onRegisterGCM(Context currentContext, String gcmSenderId, Meltedex meltedex) {
        _delegate = meltedex;
        context = currentContext;

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = PrefsStore.getRegistrationId(context);

            if (regid == null) {
                registerInBackground(gcmSenderId);
            }
        } else {
            AppLog.logDebug("No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices() {
    	try{
	    	// A NoClassDefFoundError from this call, for example when the Play Services library is
	    	// absent, is caught and treated as unsupported.
	    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	        if (resultCode != ConnectionResult.SUCCESS) {
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            } else {
	                AppLog.logError("This device is not supported.");
	            }
	            return false;
	        }
	        return true;
    	}
        catch (NoClassDefFoundError e) {
        	e.printStackTrace();
        	return false;
		}
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the shared preferences and sends it
     * to the backend for future communication via push notification
     */
    private static void registerInBackground(final String GCM_SENDER_ID) {
        // Only params[0] is read, so the two trailing nulls passed to execute are ignored.
        new AsyncTask<String, Void, Void> () {
            @Override
            protected Void doInBackground(String... params) {
                String senderId = params[0];

                try {
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(context);
                    regid = gcm.register(senderId);
                    AppLog.logDebug(regid);
                    // The id is sent to the backend before it is stored locally. If storing
                    // throws, the next launch registers again.
                    sendRegistrationIdToBackend(regid);
                    PrefsStore.storeRegistrationId(context, regid);
                } catch (Exception ex) {
                	
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute(GCM_SENDER_ID, null, null);

    }

    /**
     * Sends the RegId to the backend for future GCM requests
     * @param regid identifier of GCM that will be sent in order to get the messages pushed to this id by the back end
     */
    private static void sendRegistrationIdToBackend(String regid) {
        if(_delegate != null)
            _delegate.postPushNotificationToken(regid);
    }

}
