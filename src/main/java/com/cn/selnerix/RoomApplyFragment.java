/*
 * Hosts two list fragments as radio-button tabs and an add button that opens the apply form. The
 * fragment list, the container id, the radio group and the start index go to FragmentTabAdapter,
 * which switches tabs. When the form returns under the add request code, the result is passed on
 * to every tab fragment that is attached, so the lists can reload.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONObject;

public class RoomApplyFragment extends FragmentActivity {

	private RadioGroup rgs;
	RadioButton tab_rb_a;
	RadioButton tab_rb_b;

	public List<Fragment> fragments = new ArrayList<Fragment>();
	private int index = 0;
	/**
	 * Passed to the add form as the "data" extra. No code in this class puts values into it.
	 */
	private JSONObject alldata = new JSONObject();

	private static final int SCANNIN_GREQUEST_CODE = 1;
	/**
	 * Request code of the add form, matched in onActivityResult to choose which results get
	 * forwarded.
	 */
	private static final int GREQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_room_apply);

		TextView title = (TextView) findViewById(R.id.pub_header_title);
		title.setText("智慧实验室管理平台");
		
		findViewById(R.id.addbtn).setVisibility(View.VISIBLE);
		ImageView addbtn = (ImageView) findViewById(R.id.addbtn); // 添加按钮
		addbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyFragment.this,
						RoomApplyAddActivity.class);
				intent.putExtra("data", alldata.toString());
				intent.putExtra("type", "add");
				// If the form activity is already in the task, the activities above it are cleared
				// rather than a second one being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, GREQUEST_CODE);
			}

		});

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back); // 后退按钮
		back_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RoomApplyFragment.this.finish();
			}

		});

		// Tab position follows add order: the first fragment is position 0, which is where index
		// starts.
		fragments.add(new RoomYYSPListActivity());
		fragments.add(new RoomYYLBListActivity());

		tab_rb_a = (RadioButton) findViewById(R.id.tab_rb_a);
		tab_rb_b = (RadioButton) findViewById(R.id.tab_rb_b);

		rgs = (RadioGroup) findViewById(R.id.tabs_rg);

		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments,
				R.id.tab_content, rgs, index);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The add form is started from here (a tab's own requests reach only that tab through
		// super); its result reloads the tab lists.
		for (Fragment fragment : fragments) {
			// Fragments not attached to the activity are skipped, so a tab that was never shown
			// gets no result.
			if (requestCode == GREQUEST_CODE && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
