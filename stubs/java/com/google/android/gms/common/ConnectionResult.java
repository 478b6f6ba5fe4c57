package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult, which no registry serves.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
