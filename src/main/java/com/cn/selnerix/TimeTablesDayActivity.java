/*
 * A fragment that lists rooms with their timetables for one date, fetched a page at a time into a
 * pull-to-refresh XListView. getData queues a GET carrying offset zpn, limit zrn and the date in
 * the field. Parsed rows go to mHandler, which appends them to data on the main thread and
 * refreshes MyAdapter. After each full page, zpn and page move on. A short page sets pageend to
 * "end", which stops load-more. Searching and pull-to-refresh clear the list and start again from
 * offset 0. Tapping a row opens TimeTablesDayMXListActivity with that room's fields and the chosen
 * date.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.iosdialog.MyAlertDialog;
import cn.com.iosdialog.ScreenInfo;
import cn.com.iosdialog.WheelMain;
import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTablesDayActivity extends Fragment implements XListView.IXListViewListener {
	private  Handler mHandler, zHandler;
	private  Handler mHandler1;
	/**
	 * zpn is the offset of the next request, zrn the page size, page the number of the next page,
	 * and pageend is "end" once a short page has arrived. For example, pages of 20, 20 and then 7
	 * rows give zpn 20 and page 2, then zpn 40 and page 3, then "end" with zpn left at 40.
	 */
	private int zpn = 0;
	private int zrn = 20;
	private int page = 1;
	private String pageend = "";
	CustomProgressDialog dialog;
	private String md5pwd, mobile;
	private ImageView search_btn;

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	Map<String, Object> map;
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap= new HashMap<String, String>();
	/**
	 * Static, so the count is shared by every instance of the fragment.
	 */
	private static int refreshCnt = 0;
	private XListView mListView;
	private int start = 0;
	private String userid = "";
	private ViewHolder holder = null;
	private PopupWindow popupWindow;
	private String tokenId = "";
	private LayoutInflater inflater;
	private String lastShareId, lastShareContent, lastCommentId;
	/**
	 * Holds the date passed to the detail screen. It changes only when the picker is confirmed,
	 * not when the field text changes in another way.
	 */
	private String nowstr = StringUtil.getNowStrD();
	private EditText datetx;
	private WheelMain wheelMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_time_tables_day,
				container, false);
		tokenId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("tokenId", "");
		
		datetx = (EditText) view.findViewById(R.id.datetx);
		// Not focusable, so a tap opens the wheel picker instead of the keyboard.
		datetx.setFocusable(false);
		datetx.setFocusableInTouchMode(false);
		datetx.setText(nowstr);
		datetx.setOnClickListener(new View.OnClickListener() { //日期选择
			@Override
			public void onClick(View v) {
				View timepickerview = LayoutInflater.from(
						getActivity()).inflate(R.layout.timepicker, null); 

				ScreenInfo screenInfo = new ScreenInfo(getActivity());
				wheelMain = new WheelMain(timepickerview, "date");
				wheelMain.screenheight = screenInfo.getHeight();
				Calendar calendar = Calendar.getInstance(); 
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based (January is 0) and is passed on as it is.
				int month = calendar.get(Calendar.MONTH); 
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(year, month, day);
				MyAlertDialog DateDialog = new MyAlertDialog(getActivity()).builder()
					.setTitle(getString(R.string.seldate)).setView(timepickerview)
					.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
					// Confirming writes the picked value into both the field and nowstr. Cancel
					// leaves both unchanged.
					DateDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							datetx.setText(wheelMain.getTime());
							nowstr = wheelMain.getTime();
				    	}
				    });
					DateDialog.show();
			}
		});
		
		search_btn = (ImageView) view.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() { // 查询
			@Override
			public void onClick(View v) {
				String datestr = datetx.getText().toString().trim();
				if("".equals(datestr)){
					Toast.makeText(getActivity(), "请输入查询日期", Toast.LENGTH_LONG).show();
				}else{
					// Clearing data and resetting all the paging fields makes the search start
					// from offset 0 instead of appending to the current results.
					data.clear();
					adapter.notifyDataSetChanged();
					zpn = 0;
					zrn = 20;
					page = 1;
					pageend = "";
					getData();
				}
			}
		});
		// what 1 carries a page of rows to append. what 0 means the request or its parsing failed.
		// Both close the dialog.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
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

		mListView.setPullLoadEnable(true); // 设置可以加载
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this); // 监听
		// A view made again lists from the first page, not after the rows of the one before.
		data.clear();
		zpn = 0;
		page = 1;
		pageend = "";
		getData();
		
		return view;
	}

	/**
	 * The dialog is created on first use and reused after that. It is shown before the request is
	 * queued and closed by mHandler.
	 */
	private void getData() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(getActivity(), "", R.anim.loading);
		}
		dialog.show();
		iconMap.clear();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The offset is read when the task runs, not when it is queued.
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String datestr = "";
				// When the field is empty, the date parameter is left out entirely.
				if(!"".equals(datetx.getText().toString().trim())){
					datestr = "&date="+datetx.getText().toString().trim();
				}
					
				String apiurl = Constants.DEFAULT_SERVER_ADDR
						+ "/api/timeTables/rooms/day?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns+datestr;
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						// Only a "message" of "ok" is treated as success. The payload under "data"
						// is JSON text and is parsed a second time.
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							int total = Integer.valueOf(rtndata.getString("total"));
							// A page shorter than zrn marks the end. When the total is an exact
							// multiple of 20, the end is found only by a later request that
							// returns 0 rows.
							if ((objList.length() < zrn)) {
								pageend = "end";
							} else {
								zpn = page * zrn;
								page++;
							}
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);
								// Rooms without "timeTables" get an empty array, so the detail
								// screen always receives JSON array text.
								JSONArray tt = new JSONArray();
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));
								map.put("name", obj.getString("name"));
								if(obj.has("timeTables")){
									tt = obj.getJSONArray("timeTables");
								}
								map.put("timeTables", tt);
								map.put("createdTime", obj.getString("createdTime"));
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
				// Reached for a null reply, a message other than "ok", or a JSONException, all of
				// which produce the failure toast.
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
	}

	/**
	 * Fetches the next page unless the last reply was short. Otherwise it only shows a toast.
	 */
	private void geneItems() { // 获得列表
		if (!"end".equals(pageend)) {
			getData();
		} else {
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	private void onLoad() { // 加载
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
	@Override
	public void onRefresh() { // 刷新监听
		// After a 2-second delay the search button is clicked, which clears the list and reloads
		// from the first page. onLoad then stops the header animation straight away, not when the
		// data arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();// 清空列表
				search_btn.performClick();
				onLoad();
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() { // 加载监听
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The footer animation stops as soon as the request is queued, before its rows are
				// added.
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A refresh or load-more still pending would run on a fragment no longer attached.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public class MyAdapter extends BaseAdapter {// listViewItem的内容
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {// 数据总数
			return data.size();
		}

		/**
		 * Returns the position, not the row map.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {// 当前项
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled through the ViewHolder. The click listener is set again on every
			// bind, so it always reads the row now at this position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.room_list1_item, null);
				holder.roomname = (TextView) convertView.findViewById(R.id.roomname); // 名称
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.roomname.setText(data.get(position).get("name").toString().trim());
			
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),TimeTablesDayMXListActivity.class);
					intent.putExtra("dates", nowstr);
					intent.putExtra("roomid", data.get(position).get("id").toString().trim());
					intent.putExtra("roomname", data.get(position).get("name").toString().trim());
					// toString on the stored JSONArray passes the timetables on as JSON text.
					intent.putExtra("timeTables", data.get(position).get("timeTables").toString().trim());
					intent.putExtra("createdTime", data.get(position).get("createdTime").toString().trim());
					startActivityForResult(intent, 0);
				}
			});
			return convertView;
		}
	}
	static class ViewHolder {
		public ImageView itemico;
		public TextView roomname;
		public RelativeLayout room_loayout_bt;
	}

}
