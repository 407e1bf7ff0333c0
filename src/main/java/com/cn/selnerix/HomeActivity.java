/*
 * Home screen. It fills the header name from the "fullName" default preference, builds a two-item
 * drop-down menu that opens a screen chosen by the tapped index, and places the CommonActivity
 * fragment in home_content.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.util.PopMenu;

/**
 * 首页：头部显示用户全名和菜单（修改密码、用户审核），下面是功能表格 CommonActivity。
 */
public class HomeActivity extends FragmentActivity {

	/** MyInfoActivity 修改信息后通过它更新 fullname。 */
	public static HomeActivity instance;
	public TextView fullname;
	private PopMenu popMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Set on every creation, so instance refers to the newest HomeActivity.
		instance = this;

		fullname = (TextView) findViewById(R.id.fullname);
		// Falls back to an empty name when "fullName" was never saved.
		fullname.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("fullName", ""));

		popMenu = new PopMenu(this);
		popMenu.addItems(new String[] { "修改密码", "用户审核" });
		popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				// Indexes follow the addItems order above: 0 is 修改密码, which opens
				// SetPasswordActivity, and 1 is 用户审核, which opens UserListActivity. Any other
				// index does nothing.
				if (index == 0) {
					startActivity(new Intent(HomeActivity.this, SetPasswordActivity.class));
				} else if (index == 1) {
					startActivity(new Intent(HomeActivity.this, UserListActivity.class));
				}
			}
		});
		final ImageView menubtn = (ImageView) findViewById(R.id.menubtn);
		menubtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu.showAsDropDown(menubtn);
			}
		});

		// 恢复时 FragmentManager 已带回原来的表格
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.home_content, CommonActivity.newInstance()).commit();
		}
	}
}
