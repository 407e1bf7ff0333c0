/*
 * Shows the loading layout, then after 1.5 seconds starts the login screen and finishes itself,
 * through a delayed message handled on the main thread.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 加载页：GuideActivity 之后显示片刻，然后打开登录页并关闭自己。
 */
public class LoadingActivity extends BaseActivity {

	private static final int SHOW_LOGIN = 0;

	private Handler jumpHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SHOW_LOGIN) {
				startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
				// Finishing here keeps Back on the login screen from returning to this screen.
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		jumpHandler.sendEmptyMessageDelayed(SHOW_LOGIN, 1500);
	}
}
