/*
 * Shows a list of class sections parsed from the JSON array text passed in the launching Intent's
 * "sections" extra. onCreate reads that text in initView, sets up mHandler and MyAdapter over
 * data, then calls getData once. getData turns each array element into a map with five string
 * keys, collects them in list and sends them to mHandler. handleMessage appends them to data,
 * refreshes the adapter and dismisses the progress dialog. Pull-to-refresh and load-more are
 * switched off when the list is created.
 */
package com.cn.selnerix;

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

public class JCListActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView mListView;
	private Handler mHandler;
	private int zpn = 0;
	private int zrn = 20;
	private int page = 1;
	private String pageend = "";
	private static int refreshCnt = 0;
	/**
	 * Collects the maps built by getData and travels to mHandler as msg.obj.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows the adapter draws; it changes only in handleMessage, followed each time by
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data;
	private ArrayList<String> items;
	private ImageView search_btn;
	private PopupWindow popupWindow;
	private String userid;
	MyAdapter adapter = null;
	private String deptid;
	CustomProgressDialog dialog;
	private Handler mHandler1;
	private Handler zHandler;
	private String lastCommentId;
	private String lastShareContent;
	private String lastShareId;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private LayoutInflater inflater;
	private int start = 0;
	Map<String, Object> map;

	private String sections;
	private String mobile;
	private String md5pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_jclist);
		this.data = new ArrayList<Map<String, Object>>();
		this.items = new ArrayList<String>();
		userid = "";
		// Must run before getData, because it fills sections, which getData parses.
		initView();

		// 2.接收解析后的节次数据，更新列表
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what == 1 is handled; obj is the list from getData, appended to data before
				// the adapter is told to redraw and the dialog shown by getData is closed.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};

		// 1.初始化
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// With both pull gestures off, the rows come from the single getData call below.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		// 3.获取数据
		getData(String.valueOf(zpn), String.valueOf(zrn));

	}

	private void initView() {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		// The launching Intent must carry a "sections" string extra; without extras or that key
		// this line throws.
		sections=this.getIntent().getExtras().getString("sections").toString().trim();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");
		// md5pwd is the key LoginActivity writes after a successful login.
		md5pwd = setting.getString("md5pwd", "");
		TextView Txtitle = (TextView) findViewById(R.id.pub_header_title);
		Txtitle.setText("节次列表");
		this.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	private void getData(String zpns, String zrns) {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		
		try {
			// 获取数据
			if (sections != null) {
				// Each element becomes one map; a missing key gives "", so
				// {"section":"2","name":"A"} yields id, startTime and endTime "".
				JSONArray jsonarr = new JSONArray(sections);
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					String id = "";
					String name = "";
					String startTime = "";
					String endTime = "";
					String section = "";
					if (obj.has("id")) {
						id = obj.getString("id");
					}
					if (obj.has("section")) {
						section = obj.getString("section");
					}
					if (obj.has("name")) {
						name = obj.getString("name");
					}
					if (obj.has("startTime")) {
						startTime = obj.getString("startTime");
					}
					if (obj.has("endTime")) {
						endTime = obj.getString("endTime");
					}
					// Every map gets all five keys, so getView can call toString on each lookup.
					map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("name", name);
					map.put("section", section);
					map.put("startTime", startTime);
					map.put("endTime", endTime);
					list.add(map);
				}

				// The hand-off goes through mHandler, so data changes in handleMessage after this
				// method returns.
				Message message = new Message();
				message.obj = list;
				message.what = 1;
				mHandler.sendMessage(message);
			}else{
				this.showToastInHandler("没有数据");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads another batch unless pageend equals "end", in which case a toast says everything is
	 * loaded.
	 */
	private void geneItems() {

		if (!"end".equals(pageend)) {
			getData(String.valueOf(zpn), String.valueOf(zrn));
		} else {
			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ends the header and footer animations and sets the refresh-time label from a string
	 * resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After 2000 ms it copies the incremented static refreshCnt into start, clears items and
		// ends the animation; data is not reloaded.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadMore() {
		// After 2000 ms it tries another batch through geneItems, then ends the footer animation.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * One holder field is shared by all rows and reassigned in each getView call.
	 */
	private ViewHolder holder = null;

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// 节次数据的条数
			return data.size();
		}

		/**
		 * Returns the position itself, not the row's map.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView: findViewById runs only when a row is first inflated, and later
		 * calls read the ViewHolder from the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();

				// 获取自定义的布局文件
				convertView = mInflater.inflate(R.layout.jc_list_item, null);

				holder.jcname = (TextView) convertView
						.findViewById(R.id.jcname);// 节次名称
				holder.startTime = (TextView) convertView
						.findViewById(R.id.startTime);// 开始时间
				holder.endTime = (TextView) convertView
						.findViewById(R.id.endTime);// 结束时间

				holder.con_loayout_bt = (RelativeLayout) convertView
						.findViewById(R.id.con_loayout_bt);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Title is section, two spaces, then name: section "1" with name "A" shows "1  A".
			holder.jcname.setText(data.get(position).get("section").toString()
					.trim()
					+ "  "
					+ data.get(position).get("name").toString().trim());
			holder.startTime.setText("开始时间:"
					+ data.get(position).get("startTime").toString().trim());
			holder.endTime.setText("结束时间:"
					+ data.get(position).get("endTime").toString().trim());
			holder.con_loayout_bt
					.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {

						}
					});
			return convertView;
		}

	}

	/**
	 * Caches one row's views so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
		public TextView jcname;
		public TextView startTime;
		public TextView endTime;
		public ImageView itemico;

		public RelativeLayout con_loayout_bt;
	}

}
