/*
 * Keeps one shared Config, made when the class loads, which holds the Context last passed in.
 */
package cn.com.util;

import android.content.Context;

public class Config {
	private static final Config instance = new Config();
	private Context currentContext;

	public static Config getInstance() {
		return instance;
	}

	/** Records the activity in front. */
	public void setCurrentContext(Context context) {
		this.currentContext = context;
	}
}
