/*
 * Timetable host screen. It sets a fixed header title, points the header's right button at
 * TimeTablesListActivity and the back arrow at finish, and then passes the three timetable
 * fragments to a FragmentTabAdapter. That adapter also gets the tab radio group, the tab_content
 * container and the starting tab index.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.util.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the timetables as three tab fragments: day, week and my timetable. The header's right
 * button opens the list of all timetable entries.
 */
public class TimeTablesFragmentActivity extends FragmentActivity {
	public List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * The starting tab index; 0 is the first fragment in the list, the day timetable.
	 */
	private int index = 0;
	private RadioGroup rgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_tables_fragment);

		TextView header_title = (TextView) findViewById(R.id.pub_header_title);
		header_title.setText("智慧实验室管理平台");

		Button title_ok = (Button) findViewById(R.id.title_ok);
		title_ok.setText("全部课表");
		title_ok.setVisibility(View.VISIBLE);
		// Opens the full timetable list as a separate screen on top of this one, so back returns
		// here.
		title_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TimeTablesFragmentActivity.this,
						TimeTablesListActivity.class));
			}
		});

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The list order is the tab order: tab_rb_a, tab_rb_b, tab_rb_c in tabs_rg.
		fragments.add(new TimeTablesDayActivity());
		fragments.add(new TimeTablesWeekActivity());
		fragments.add(new TimeTablesMyActivity());
		rgs = (RadioGroup) findViewById(R.id.tabs_rg);
		// No reference to the adapter is kept here; the only thing this screen holds is the
		// fragments list.
		new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs, index);
	}
}
