/*
 * A fragment that fetches the weekly timetable for the tokenId kept in default shared preferences
 * and lists it as seven weekday rows. getData shows a progress dialog and queues an HTTP GET on a
 * worker, which sorts the returned entries into seven per-day JSON arrays and packs them as one
 * map per day. The maps reach the UI thread through mHandler, which swaps them into data and
 * refreshes MyAdapter. Tapping a row opens TimeTablesDayMXListActivity with that day's name and
 * its entries as JSON text. Pull-to-refresh repeats the fetch after a two-second delay.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class TimeTablesMyActivity extends Fragment implements
		XListView.IXListViewListener {

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows the adapter binds; empty until the first successful reply, then exactly seven maps, one
	 * per weekday, each with the keys timeTables, wid and weekname.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;
	private int start = 0;
	private static int refreshCnt = 0;
	private XListView mListView;
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	private LayoutInflater inflater;
	private String userid = "";
	private String lastShareId;
	private String lastCommentId;
	private String lastShareContent;
	private ViewHolder holder = null;
	/**
	 * Per-day buckets, replaced by fresh arrays on the worker thread at each successful reply; the
	 * row maps keep references to the arrays of the reply that built them.
	 */
	private JSONArray TTWeek1 = new JSONArray();
	private JSONArray TTWeek2 = new JSONArray();
	private JSONArray TTWeek3 = new JSONArray();
	private JSONArray TTWeek4 = new JSONArray();
	private JSONArray TTWeek5 = new JSONArray();
	private JSONArray TTWeek6 = new JSONArray();
	private JSONArray TTWeek7 = new JSONArray();
	Map<String, Object> map;
	private String tokenId = "";
	private String roomid = "";
	private String roomname = "";
	CustomProgressDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_time_tables_my,
				container, false);
		// Read again on every view creation; with no stored value tokenId is the empty string and
		// the request is still sent with it.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		tokenId = sp.getString("tokenId", "");
		// Created without a Looper, so it is bound to the thread running onCreateView, the main
		// thread, which lets handleMessage touch the adapter, the dialog and the toast.
		mHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(msg.what==1){
					List<Map<String, Object>> tempData =(List<Map<String, Object>>)msg.obj;
					// Replaces data, so a view made again or a refresh shows the seven rows once.
					data.clear();
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					dialog.dismiss();
					Toast.makeText(dialog.getContext(), "读取数据失败！", Toast.LENGTH_LONG).show();
				}
			}
		};
		adapter = new MyAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// Only pull-to-refresh is enabled; the listener registered below routes it to onRefresh.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		getData();
		return view;
	}

	private void getData() {
		// A new dialog is built per fetch; the handler dismisses whichever one this field holds
		// when the reply arrives.
		dialog = new CustomProgressDialog(getActivity(),
				"", R.anim.loading);
		dialog.show();
		// The request and parsing run off the UI thread; results reach the list only through
		// mHandler with what == 1, and a failure with what == 0.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/timeTables/week/mine?tokenId=" + tokenId;
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						// Only a response whose message is "ok" is parsed; a null body, another
						// message or a JSONException sends what == 0.
						if ("ok".equals(json.getString("message"))) {
							// A missing data array throws JSONException, which the catch below
							// turns into what == 0.
							JSONArray objList = json.getJSONArray("data");
							// Each reply fills fresh day arrays, so no entry is listed twice.
							TTWeek1 = new JSONArray();
							TTWeek2 = new JSONArray();
							TTWeek3 = new JSONArray();
							TTWeek4 = new JSONArray();
							TTWeek5 = new JSONArray();
							TTWeek6 = new JSONArray();
							TTWeek7 = new JSONArray();
							JSONObject obj;
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							// group the entries by weekday ("1" = Monday ... "7" = Sunday)
							for (int i = 0; i < objList.length(); i++) {
								obj = objList.getJSONObject(i);
									// Entries without a week key, or whose week is not one of "1"
									// to "7", fall into no bucket and are dropped.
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
							String weekname="";
							// Builds the rows in weekday order, e.g. w = 0 gives the Monday label,
							// TTWeek1 and wid 1, while w = 6 gives the Sunday label, TTWeek7 and
							// wid 7.
							for(int w=0;w<7;w++){
								// Each pass assigns a new HashMap, so the shared map field never
								// makes two rows share one map.
								map = new HashMap<String, Object>();
								if(w==0){
									weekname="星期一";
									map.put("timeTables", TTWeek1);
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
								map.put("wid", (w+1));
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
				mHandler.sendEmptyMessage(0);
				// The outcome is carried by the message; Utility.queueExecute ignores this value.
				return false;
			}
		});
	}

	private void geneItems() {
	}

	/**
	 * Ends both the header and footer animations and sets the last-refresh label from a string
	 * resource; onRefresh calls it right after queuing the fetch, so the header stops before the
	 * data arrives.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	/**
	 * Reads data directly, so the list only changes on screen after notifyDataSetChanged, which
	 * the handler calls once data is replaced.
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
			// Both item and id are just the row position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent; reused rows come back through getTag below.
				convertView = mInflater.inflate(
						R.layout.week_item, null);
				holder.weeknametx=(TextView)convertView.findViewById(R.id.weeknametx);
				holder.room_loayout_bt = (RelativeLayout)convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.weeknametx.setText(data.get(position).get("weekname").toString());
			// A fresh listener is set on every bind, so a recycled row always opens the day at its
			// current position.
			holder.room_loayout_bt.setOnClickListener(new android.view.View.OnClickListener(){
				public void onClick(View v) {
					Intent intent =new Intent();
					intent.setClass(getActivity(), TimeTablesDayMXListActivity.class);
					intent.putExtra("dates", data.get(position).get("weekname").toString());
					intent.putExtra("roomid", "");
					intent.putExtra("roomname", "我的课表");
					// The day's JSONArray travels as its JSON text, e.g. "[]" for a day with no
					// entries.
					intent.putExtra("timeTables",data.get(position).get("timeTables").toString().trim());
					intent.putExtra("createdTime", "");
					// Started for a result with request code 0.
					startActivityForResult(intent, 0);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onRefresh() {
		// After 2 s refresh bumps the static counter, which is shared by every instance of this
		// fragment, clears items, fetches the week again and stops the header animation.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				getData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// geneItems is empty, so load-more only ends the footer animation after two seconds.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A refresh still pending would run on a fragment no longer attached.
		mHandler.removeCallbacksAndMessages(null);
	}

	public Map<String, String> iconMap = new HashMap<String, String>();

	/**
	 * Cached on each row with setTag so a recycled row skips the two findViewById lookups.
	 */
	static class ViewHolder {
		public TextView weeknametx;
		public RelativeLayout room_loayout_bt;
	}

	private PopupWindow popupWindow;

}
