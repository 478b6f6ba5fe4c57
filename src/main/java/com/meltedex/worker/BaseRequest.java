/*
 * Holds the request fields that TournamentRequest inherits as plain strings.
 */
package com.meltedex.worker;

class BaseRequest {
	String iv, appId, encryptionKey,userId, cookie, osVersion, isTest,bundleId, bundleVersion, sdkVersion;
}
