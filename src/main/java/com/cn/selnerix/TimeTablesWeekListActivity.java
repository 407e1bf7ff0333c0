/*
 * Shows a room's weekly timetable as seven day rows, Monday first, and opens a day's entries in
 * TimeTablesDayMXListActivity when a row is tapped. onCreate reads the token and room extras,
 * builds the handler and adapter, then calls getData. getData fetches the week's entries and sorts
 * them by their "week" field into seven JSON arrays. It turns these into row maps and hands the
 * list to mHandler, which swaps it into data for MyAdapter. A pull to refresh runs the same fetch
 * again.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTablesWeekListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Reused by getData for each row it builds; a new HashMap is made per row, so the seven rows
	 * never share one map.
	 */
	Map<String, Object> map = null;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;

	private Handler zHandler;

	private XListView mListView;
	private Handler mHandler;
	private String lastShareId;
	private String lastShareContent;
	private String lastCommentId;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * The rows MyAdapter shows. Each row has "wid" (1 to 7), "weekname" and "timeTables" (that
	 * day's JSONArray). The list is only changed inside mHandler.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	private Handler mHandler1;
	public Map<String, String> iconMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_time_tables_week_list);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An empty token is used if none was stored; the request is still sent.
		tokenId = prefs.getString("tokenId", "");
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry both "roomid" and "roomname" extras, since getString's
		// result is dereferenced at once.
		roomid=bundle.getString("roomid").toString().trim();
		roomname=bundle.getString("roomname").toString().trim();

		this.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) this.findViewById(R.id.title_back);
		back_bt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		// Made before getData runs, so the callable always has a handler to post to. The adapter
		// is also created before any reply can be handled.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Only what == 1 carries data; the payload is the seven-row day list built in
				// getData(). what == 0 tells of a failed fetch and only closes the progress dialog.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					// Rows are replaced, so a refresh shows the seven days once.
					data.clear();
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();

				} else if (msg.what == 0) {
					dialog.dismiss();
				}
			};
		};
		
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		
		
		getData();
		
		
		
	}
	
	/**
	 * Each getData call stores a new dialog here; the handler closes whichever dialog this field
	 * holds when a reply arrives.
	 */
	CustomProgressDialog dialog;
	private void getData(){
		dialog = new CustomProgressDialog(TimeTablesWeekListActivity.this, "",
				R.anim.loading);
		dialog.show();

		// The callable does not touch views. It reports success or failure only through mHandler
		// messages, whose data is applied in handleMessage.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				String apiurl = Constants.DEFAULT_SERVER_ADDR;
				// For example, a room id of 12 gives DEFAULT_SERVER_ADDR +
				// "/api/timeTables/rooms/12/week?tokenId=" + the token.
				apiurl += "/api/timeTables/rooms/" + roomid+ "/week?tokenId=" + tokenId;
				System.out.println(apiurl);

				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					JSONObject json;
					try {
						json = new JSONObject(rtn);
						String returnStatus = json.getString("message");
						// A reply whose "message" is anything but "ok" throws nothing. It drops
						// through to the toast and the what == 0 message below, as a null reply or
						// a JSONException does.
						if ("ok".equals(returnStatus)) {

							JSONArray objList = json.getJSONArray("data");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							// Each reply fills fresh day arrays, so no entry is listed twice.
							TTWeek1 = new JSONArray();
							TTWeek2 = new JSONArray();
							TTWeek3 = new JSONArray();
							TTWeek4 = new JSONArray();
							TTWeek5 = new JSONArray();
							TTWeek6 = new JSONArray();
							TTWeek7 = new JSONArray();
							
							// group the entries by day of week
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);
								
								// Entries with no "week" key, or a value outside "1" to "7", are
								// left out of every day. getString yields text for numeric values,
								// so a week of 3 still matches "3".
								if(obj.has("week")){									
									if("1".equals(obj.getString("week"))){
										TTWeek1.put(obj);										
									}else if("2".equals(obj.getString("week"))){
										TTWeek2.put(obj);										
									}else if("3".equals(obj.getString("week"))){
										TTWeek3.put(obj);										
									}else if("4".equals(obj.getString("week"))){
										TTWeek4.put(obj);										
									}else if("5".equals(obj.getString("week"))){
										TTWeek5.put(obj);										
									}else if("6".equals(obj.getString("week"))){
										TTWeek6.put(obj);										
									}else if("7".equals(obj.getString("week"))){
										TTWeek7.put(obj);										
									}
								}
							

							}
							// Loop index w maps to the array for week value w + 1. For example, an
							// entry with week "3" goes to TTWeek3 and shows in the row at w == 2
							// with wid 3 and the third weekday name.
							for(int w=0;w< 7;w++){
								String weekname="";
								map = new HashMap<String, Object>();
								if(w==0){
									weekname="星期一";
									map.put("timeTables",TTWeek1);									
								}else if(w==1){
									 weekname="星期二";
									map.put("timeTables", TTWeek2);
								}else if(w==2){
									weekname="星期三";
									map.put("timeTables", TTWeek3);

								}else if(w==3){
									weekname="星期四";
									map.put("timeTables", TTWeek4);								
								}else if(w==4){
									weekname="星期五";
									map.put("timeTables", TTWeek5);								
								}else if(w==5){
									weekname="星期六";
									 map.put("timeTables", TTWeek6);									

								}else if(w==6){
									weekname="星期日";
									 map.put("timeTables", TTWeek7);									

								}
								map.put("wid", w+1);
								map.put("weekname", weekname);
								

								
								tempData.add(map);
							}

							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							mHandler.sendMessage(message);
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}

		});
		

	}

	private String tokenId = "";
	private ViewHolder holder = null;
	/**
	 * Replaced on each successful reply. Rows from an earlier reply keep references to their own
	 * arrays.
	 */
	private JSONArray TTWeek1 = new JSONArray();
	private JSONArray TTWeek2 = new JSONArray();
	private JSONArray TTWeek3 = new JSONArray();
	private JSONArray TTWeek4 = new JSONArray();
	private JSONArray TTWeek5 = new JSONArray();
	private JSONArray TTWeek6 = new JSONArray();
	private JSONArray TTWeek7 = new JSONArray();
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
			// Returns the position, not the row map; rows are read straight from data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if (convertView == null) {
				// holder is an activity field reused by every getView call, so it holds only the
				// views of the row being bound.
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.week_item, null);
				
				holder.weeknametx = (TextView) convertView
						.findViewById(R.id.weeknametx);				
				holder.room_loayout_bt = (RelativeLayout) convertView
						.findViewById(R.id.room_loayout_bt);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.weeknametx.setText(data.get(position).get("weekname")
					.toString());

			// The listener is set again on every bind so a recycled view opens the day of its
			// current position.
			holder.room_loayout_bt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(TimeTablesWeekListActivity.this,
							TimeTablesDayMXListActivity.class);
					intent.putExtra("dates", data.get(position).get("weekname")
							.toString());
					intent.putExtra("roomid", roomid);
					intent.putExtra("roomname", roomname);
					// Passes the day's entries as JSON array text; an empty day sends "[]".
					intent.putExtra("timeTables", data.get(position).get("timeTables")
							.toString().trim());
					intent.putExtra("createdTime", "");
					
					startActivityForResult(intent, 0);
					
				}

			});

			return convertView;
		}

	}

	/**
	 * Caches the two child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView weeknametx;			
		public RelativeLayout room_loayout_bt;

		
	}

	private void geneItems() {

	}
/**
 * Static, so the count is shared by every instance of this activity and kept after it is
 * recreated.
 */
private static int refreshCnt = 0;
	/**
	 * Closes the pull header and footer and sets the refresh-time label from the ganggang string
	 * resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
private int start=0;
	@Override
	public void onRefresh() {
		// After 2 seconds a refresh bumps the counter, clears items, fetches the week again and
		// closes the pull header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();			
				// getData only queues the fetch, so onLoad closes the header before the new data
				// arrives. The reply's dialog and handler message come later.
				getData();
				onLoad();
			}
		}, 2000);
	}
	private String userid = "";
	private String roomid="";
	private String roomname="";
	@Override
	public void onLoadMore() {
		// Load more is turned off in onCreate by setPullLoadEnable(false). If it is ever
		// triggered, this only closes the list header and footer after two seconds.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}
}
