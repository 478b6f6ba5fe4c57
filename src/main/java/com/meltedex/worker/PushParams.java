/*
 * Request fields for push registration: the base request plus a token string.
 */
package com.meltedex.worker;

public class PushParams extends BaseRequest {
	public String pushToken;
}
