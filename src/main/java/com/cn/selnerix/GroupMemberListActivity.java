/*
 * Shows a list of group members taken from the "members" intent extra, a JSON array of objects.
 * getData shows a loading dialog, parses each object into a map with fullName and studentId,
 * appends the maps to the list field and posts that list to mHandler. The handler appends the
 * posted rows to data, which the adapter reads, redraws the list and closes the dialog.
 * Pull-refresh and load-more are switched off, and the back arrow only finishes the screen.
 */
package com.cn.selnerix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.util.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberListActivity extends Activity implements XListView.IXListViewListener {
	private ImageView search_btn;
	private XListView mListView;
	private int zpn = 0; // 当前页数
	private int zrn = 20;
	private int page = 1;// 当前加载页数
	private String pageend = "";

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	private LayoutInflater inflater;// 加载layout下的布局

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private ArrayList<String> items = new ArrayList<String>();

	private Handler mHandler;
	private Handler zHandler;
	private Handler mHandler1;

	MyAdapter adapter = null;

	public Map<String, String> iconMap = new HashMap<String, String>();

	private static int refreshCnt = 0;
	private int start = 0;

	private PopupWindow popupWindow;

	Map<String, Object> map;
	private String lastShareId;
	private String lastCommentId;
	private String lastShareContent;

	private String userid = "";

	private ViewHolder holder = null;
	CustomProgressDialog dialog;

	/**
	 * JSON array text from the intent; each element may carry fullName and studentId.
	 */
	private String members;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_list);
		// getData replaces this dialog with a new one before showing it, so the instance the
		// handler later dismisses is the one getData made.
		dialog = new CustomProgressDialog(GroupMemberListActivity.this, "", R.anim.loading);

		Bundle extras = this.getIntent().getExtras();
		// The extra must be present; a missing key makes the toString call fail.
		members = extras.getString("members").toString().trim();

		initView();
		// The what-1 branch appends without clearing, so every message adds its rows after the
		// ones already shown.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取更新后的消息，刷新成员列表的内容
				if (msg.what == 1) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};
		adapter = new MyAdapter(GroupMemberListActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// 设置刷新
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		getData(String.valueOf(zpn), String.valueOf(zrn));
	}

	/**
	 * 设置标题和返回按钮监听器
	 */
	private void initView() {
		Bundle extras = getIntent().getExtras();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView) findViewById(R.id.pub_header_title)).setText("小组成员列表");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@SuppressWarnings({ "unchecked" })
	private void getData(String zpns, String zrns) {
		dialog = new CustomProgressDialog(GroupMemberListActivity.this, "", R.anim.loading);
		dialog.show();

		try {

			iconMap.clear();
			if (members != null) {
				// Text that is not a JSON array throws here and is only printed; no message is
				// sent.
				JSONArray jsonarr = new JSONArray(members);
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					String fullName = "";
					String studentId = "";

					// Either key may be absent; the row then shows an empty string for it.
					if (obj.has("fullName")) {
						fullName = obj.getString("fullName");
					}
					if (obj.has("studentId")) {
						studentId = obj.getString("studentId");
					}
					map = new HashMap<String, Object>();
					map.put("fullName", fullName);
					map.put("studentId", studentId);
					// Rows build up in the list field, which keeps its contents between calls, and
					// the message carries that same list object.
					list.add(map);
				}
				Message message = new Message();
				message.obj = list;
				message.what = 1;
				mHandler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void geneItems() {

		// When pageend is not "end", the whole members text is parsed again and posted.
		if ("end".equals(pageend)) {

			Toast.makeText(GroupMemberListActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		} else {
			getData(String.valueOf(zpn), String.valueOf(zrn));

		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After 2 s this bumps the static refreshCnt, shared by every instance, and resets the
		// list header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	/*
	 * 小组成员列表适配器
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// New rows inflate the layout and cache their views in a ViewHolder tag; recycled rows
			// read it back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.group_member_list_item, null);

				holder.fullName = (TextView) convertView.findViewById(R.id.fullName);
				holder.studentId = (TextView) convertView.findViewById(R.id.studentId);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both values are trimmed before display; a missing key shows as an empty line.
			holder.fullName.setText(data.get(position).get("fullName").toString().trim());
			holder.studentId.setText(data.get(position).get("studentId").toString().trim());

			holder.con_loayout_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			return convertView;
		}

	}

	/**
	 * Caches one row's child views for reuse when the list recycles rows.
	 */
	static class ViewHolder {
		public TextView fullName;
		public TextView studentId;
		public ImageView itemico;
		public RelativeLayout con_loayout_bt;
	}
}
