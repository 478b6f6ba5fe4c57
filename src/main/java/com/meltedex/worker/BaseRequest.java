package com.meltedex.worker;

class BaseRequest {
	String iv, appId, encryptionKey,userId, paramC2, osVersion, isTest,bundleId, bundleVersion, sdkVersion;
}
