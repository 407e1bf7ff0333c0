/*
 * Shows the agreement text laid out in activity_ua under the header title 用户协议, with a visible
 * back arrow that finishes the screen.
 */
package com.cn.selnerix;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户协议：登录页的 showua 打开，正文来自 R.string.user_agreement。
 */
public class UAActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ua);

		((TextView) findViewById(R.id.pub_header_title)).setText("用户协议");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
