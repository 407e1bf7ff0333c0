package com.cn.talberel.netsdk.common;

/**
 * Stand-in for the camera vendor's network SDK, a device library that is not rebuilt here. It
 * has only the calls the app makes, and they do nothing: no device is reached and no log file is
 * written, so they are safe to repeat.
 */
public class NetSDKLib {
	private static final NetSDKLib instance = new NetSDKLib();

	public static NetSDKLib getInstance() {
		return instance;
	}

	/** The SDK would set up its resources here; the stand-in has none. */
	public void init() {
	}

	/** The SDK would log to the file at path; the stand-in writes nothing. */
	public void openLog(String path) {
	}
}
