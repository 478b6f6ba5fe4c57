package com.meltedex.worker;

public class PushParams extends BaseParams {
	public String pushToken;
}
