/*
 * Hosts the message board tabs: three list fragments shown in the tab_content area and switched by
 * the tabs_rg radio group. A header add button opens MessageSendActivity and the back button
 * finishes. The user type saved in default preferences decides whether the tab_ds button is shown.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.util.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageBoardFragmentActivity extends FragmentActivity {
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private int index = 0;
	private RadioGroup rgs;
	RadioButton tab_ds;
	RadioButton tab_rb_a; 
	RadioButton tab_rb_b; 
	private String userType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_board_fragment);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userType = sharedPreferences.getString("userType", "");
		TextView header_title = (TextView)findViewById(R.id.pub_header_title);
		header_title.setText("智慧实验室管理平台");
		
		findViewById(R.id.addbtn).setVisibility(View.VISIBLE);
		ImageView addbtn = (ImageView)findViewById(R.id.addbtn);
		addbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessageBoardFragmentActivity.this,
						MessageSendActivity.class));
			}
		});
		
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView)findViewById(R.id.title_back);
		back_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		
		fragments.add(new MessageListActivity());
		fragments.add(new MessageDsListActivity());
		fragments.add(new MyMessageListActivity());
		tab_rb_a=(RadioButton)findViewById(R.id.tab_rb_a);
		tab_ds=(RadioButton)findViewById(R.id.tab_ds);
		tab_rb_b=(RadioButton)findViewById(R.id.tab_rb_b);
		// User type "2" hides the tab_ds button, but all three fragments stay in the list.
		if("2".equals(userType)){
			tab_ds.setVisibility(View.GONE);
		}
		rgs = (RadioGroup) findViewById(R.id.tabs_rg);
		// The adapter gets the fragment list, the tab_content container, the radio group and the
		// starting index 0. It is not kept in a field.
		new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs,index);
	}
}
