/*
 * Shows a pageable, searchable list of rooms fetched from the server and returns the room the user
 * picks to the calling activity. onCreate reads the token and the intent extras, builds the
 * XListView with MyAdapter, and calls getData. getData runs the HTTP request on a queued
 * background task and posts each parsed page to mHandler, which appends it to data on the main
 * thread. The paging fields zpn, zrn, page and pageend are read and advanced by getData, reset by
 * the search button and checked by geneItems on load-more. Tapping a row either returns the room
 * directly or, when the type extra is "apply", first asks the server whether the room can be
 * booked for the given dates and sections.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSelectListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;
	private Handler mHandler;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private String lastCommentId;
	private String lastShareId;
	private String lastShareContent;
	/**
	 * Offset of the next page sent to the server; it grows by zrn after each full page.
	 */
	private int zpn = 0;
	/**
	 * Page size sent as the limit; a reply with fewer rows than this marks the last page.
	 */
	private int zrn = 10;
	/**
	 * Number of the next page to request, used to compute the following offset as page * zrn.
	 */
	private int page = 1;
	/**
	 * Set to "end" once a short page arrives; geneItems then stops fetching.
	 */
	private String pageend = "";
	private String deptid;
	private String mobile;
	private String md5pwd;
	private static int refreshCnt = 0;
	CustomProgressDialog dialog;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by MyAdapter; only the main-thread handler appends to it and only the search
	 * button clears it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();

	MyAdapter adapter = null;
	Map<String, Object> map;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private Handler mHandler1;
	private Handler zHandler;
	private int start = 0;

	private String userid = "";
	private ViewHolder holder = null;

	private ImageView search_btn; // 按钮
	TextView keyword;
	private String tokenId = "";
	/**
	 * These four values are copied from the intent extras in initView; the dates and sections are
	 * sent only with the bookability check, and type chooses which click path a row takes.
	 */
	private String startDate = "";
	private String endDate = "";
	private String sections = "";
	private String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_select_list);
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		// tokenId is appended to every request URL; an absent preference gives an empty token.
		tokenId = setting.getString("tokenId", "");
		// initView must run before getData, since getData reads the keyword view and the request
		// fields that initView fills.
		initView();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 1 carries a page built on the background thread, so appending here keeps
				// data and notifyDataSetChanged on the main thread the adapter reads from; both
				// branches dismiss the dialog opened by the latest getData call.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					dialog.dismiss();
				}
			}
		};

		adapter = new MyAdapter(RoomSelectListActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		getData();
	}

	private void initView() {
		// The starting intent must carry startDate, endDate, sections and type extras; a missing
		// one makes getString return null and toString throw.
		Bundle bundle = this.getIntent().getExtras();
		startDate = bundle.getString("startDate").toString().trim();
		endDate = bundle.getString("endDate").toString().trim();
		sections = bundle.getString("sections").toString().trim();
		type = bundle.getString("type").toString().trim();
		/** 从配制文件中获取用户、密码等信息 */
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");

		/** 初始化界面上各个控件 */
		TextView pageName = (TextView) findViewById(R.id.pub_header_title);
		pageName.setText("实验室列表");

		keyword = (TextView) findViewById(R.id.keyword);
		// 返回按钮
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RoomSelectListActivity.this.finish();
			}
		});
		search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A search starts over at offset 0, limit 10 and page 1 with an empty data list,
				// so getData fetches page one with the current keyword and load-more works again
				// after an earlier last page.
				data.clear();
				zpn = 0;
				zrn = 10;
				page = 1;
				pageend = "";
				getData();
			}
		});
	}

	/** 获取数据 */
	private void getData() {
		// A new progress dialog is shown for each request. An "ok" response posts the page that
		// dismisses it; a null response, another message or a field that does not parse posts
		// message 0, which only dismisses it.
		dialog = new CustomProgressDialog(RoomSelectListActivity.this, "",
				R.anim.loading);
		dialog.show();
		// The body runs on a background task; it reads the keyword view and the paging fields at
		// the moment it runs.
		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				final String zpns = String.valueOf(zpn);
				final String zrns = String.valueOf(zrn);
				String keywordStr = "";
				String bookablestr = "";
				// A blank keyword sends no name filter; otherwise the trimmed text is URL-encoded
				// as UTF-8 and sent as name.
				if (!StringUtil.isNullOrEmpty(keyword.getText().toString()
						.trim())) {
					keywordStr = "&name="
							+ URLEncoder.encode(keyword.getText().toString()
									.trim(), "utf-8");
				}

				String apiurl = Constants.DEFAULT_SERVER_ADDR
						+ "/api/rooms/bookable?tokenId=" + tokenId
						+ bookablestr + "&offset=" + zpns + "&limit=" + zrns
						+ keywordStr;
				// A null reply skips parsing and falls through to the failure toast and message 0.
				String rtn = ApiClass.HttpGet(apiurl);

				if (rtn != null) {

					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata = new JSONObject(json
									.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();

							// total is not used further; a value that is not an integer throws
							// NumberFormatException and, like a JSON error, is caught below so the
							// page is dropped.
							Integer total = Integer.valueOf(rtndata
									.getString("total"));

							// 返回条数不足一页时视为已到末页
							if (objList.length() < zrn) {
								// Example: with zrn 10, a first reply of 10 rows sets zpn to 1 *
								// 10 = 10 and page to 2, so the next request asks for offset 10; a
								// later reply of 4 rows sets pageend and leaves zpn unchanged.
								pageend = "end";
							} else {
								zpn = page * zrn;
								page++;
							}
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);

								// Each field defaults to an empty string so the adapter can call
								// toString and trim on any key; remark is not read from the reply
								// and stays empty.
								String createdTime = "", building = "", floor = "", code = "", name = "", englishName = "", administrator = "", area = "", seat = "", buildYear = "", type = "", group = "", platform = "", bookable = "", bookQuota = "", courseArrangement = "", remark = "", createdUser = "";
								if (obj.has("createdTime")) {
									createdTime = obj.getString("createdTime");
								}
								if (obj.has("building")) {
									building = obj.getString("building");
								}
								if (obj.has("floor")) {
									floor = obj.getString("floor");
								}
								if (obj.has("code")) {
									code = obj.getString("code");
								}
								if (obj.has("name")) {
									name = obj.getString("name");
								}
								if (obj.has("englishName")) {
									englishName = obj.getString("englishName");
								}
								if (obj.has("administrator")) {
									administrator = obj
											.getString("administrator");
								}
								if (obj.has("area")) {
									area = obj.getString("area");
								}
								if (obj.has("seat")) {
									seat = obj.getString("seat");
								}
								if (obj.has("buildYear")) {
									buildYear = obj.getString("buildYear");
								}
								if (obj.has("type")) {
									type = obj.getString("type");
								}
								if (obj.has("group")) {
									group = obj.getString("group");
								}
								if (obj.has("platform")) {
									platform = obj.getString("platform");
								}
								if (obj.has("bookable")) {
									bookable = obj.getString("bookable");
								}
								if (obj.has("bookQuota")) {
									bookQuota = obj.getString("bookQuota");
								}
								if (obj.has("courseArrangement")) {
									courseArrangement = obj
											.getString("courseArrangement");
								}
								if (obj.has("createdUser")) {
									createdUser = obj.getString("createdUser");
								}
								map = new HashMap<String, Object>();
								// The id field is required. If it is missing, getString throws,
								// and the catch below drops the whole page.
								map.put("id", obj.getString("id"));
								map.put("createdTime", createdTime);
								map.put("building", building);
								map.put("floor", floor);
								map.put("code", code);
								map.put("name", name);
								map.put("englishName", englishName);
								map.put("administrator", administrator);
								map.put("area", area);
								map.put("seat", seat);
								map.put("buildYear", buildYear);
								map.put("type", type);
								map.put("group", group);
								map.put("platform", platform);
								map.put("bookable", bookable);
								map.put("bookQuota", bookQuota);
								map.put("courseArrangement", courseArrangement);
								map.put("remark", remark);
								map.put("createdUser", createdUser);

								tempData.add(map);
							}

							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							// The page goes to the handler as a fresh list instead of touching
							// data here; returning skips the failure path below.
							mHandler.sendMessage(message);
							return false;
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Reached for a null reply, a message other than "ok", or a parse error.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
	}

	/**
	 * Called from onLoadMore: fetches the next page unless the last one has been seen, in which
	 * case it only shows a toast.
	 */
	private void geneItems() {
		if (!"end".equals(pageend))
			getData();
		else
			Toast.makeText(RoomSelectListActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
	}

	/**
	 * Ends both the pull-to-refresh and load-more animations and sets the refresh time text.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	/**
	 * After 2 seconds this bumps the shared refresh counter, clears items and stops the header
	 * animation; it does not refetch or clear data.
	 */
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * After 2 seconds this asks geneItems for the next page; onLoad stops the footer right away
	 * while the request still runs under its progress dialog.
	 */
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Adapter over data; getItem and getItemId both return the position itself.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			// 根据context上下文加载布局
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// How many items are in the data set represented by this Adapter.
			// 在此适配器中所代表的数据集中的条目数
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position in the
			// data set.
			// 获取数据集中与指定索引对应的数据项
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Get the row id associated with the specified position in the
			// list.
			// 获取在列表中与指定索引对应的行id
			return position;
		}

		// Get a View that displays the data at the specified position in the
		// data set.
		// 获取一个在数据集中指定索引的视图来显示数据
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				// The holder is kept in the view tag so recycled rows skip findViewById; it is
				// stored in the shared holder field before use.
				holder = new ViewHolder();
				// 根据自定义的Item布局加载布局
				convertView = mInflater.inflate(R.layout.room_list_item, null);
				holder.roomname = (TextView) convertView
						.findViewById(R.id.roomname);
				holder.remark = (TextView) convertView
						.findViewById(R.id.remark);
				holder.managers = (TextView) convertView
						.findViewById(R.id.managers);
				holder.grouptx = (TextView) convertView
						.findViewById(R.id.grouptx);
				holder.platformtx = (TextView) convertView
						.findViewById(R.id.platformtx);
				holder.room_loayout_bt = (RelativeLayout) convertView
						.findViewById(R.id.room_loayout_bt);

				// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
				convertView.setTag(holder);
			} else {
				// 将缓存布局取出
				holder = (ViewHolder) convertView.getTag();
			}

			// Each row needs name, code, remark, administrator, group and platform keys, which
			// getData always puts, with empty strings when missing; group and platform codes go
			// through StringUtil to get display names.
			holder.roomname.setText(data.get(position).get("name").toString()
					.trim()
					+ "("
					+ data.get(position).get("code").toString().trim() + ")");
			holder.remark.setText(data.get(position).get("remark").toString()
					.trim());
			holder.managers.setText("负责人："
					+ data.get(position).get("administrator").toString().trim());
			holder.grouptx.setText("所属："
					+ StringUtil.getGroupName(data.get(position).get("group")
							.toString().trim()));
			holder.platformtx.setText("平台："
					+ StringUtil.getPlatformName(data.get(position)
							.get("platform").toString().trim()));
			// A new listener is set on each bind so the captured position matches the row's
			// current data.
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The apply path asks the server on a background task: bookState "0" returns
					// the room like the plain path, "1" and "2" show a toast, and any other state
					// or a null reply does nothing.
					if ("apply".equals(type)) {
						Utility.queueExecute(new Callable<Boolean>() {
							public Boolean call() throws Exception {
								// Dates and sections are appended without URL encoding, as copied
								// from the intent.
								String apiurl = Constants.DEFAULT_SERVER_ADDR
										+ "/api/appointments/rooms/"
										+ data.get(position).get("id")
												.toString()
										+ "/checkBookable?tokenId=" + tokenId
										+ "&startDate=" + startDate
										+ "&endDate=" + endDate + "&sections="
										+ sections;
								String rtn = ApiClass.HttpGet(apiurl);
								System.out.println(rtn);
								if (rtn != null) {
									JSONObject json = new JSONObject(rtn);
									if ("ok".equals(json.getString("message"))) {
										JSONObject rtndata = new JSONObject(
												json.getString("data"));
										String bookState = rtndata
												.getString("bookState");
										if ("0".equals(bookState)) {
											Intent resultIntent = new Intent();
											Bundle bundle = new Bundle();

											bundle.putString("roomid", data
													.get(position).get("id")
													.toString());
											bundle.putString("roomname", data
													.get(position).get("name")
													.toString());
											bundle.putString("roomcode", data
													.get(position).get("code")
													.toString());
											resultIntent.putExtras(bundle);
											// Result code 0 carries roomid, roomname and roomcode
											// extras back to the starting activity.
											RoomSelectListActivity.this
													.setResult(0, resultIntent);
											RoomSelectListActivity.this
													.finish();
										} else if ("1".equals(bookState)) {
											showToastInHandler("不可预约！此实验室不对外开发！");
										} else if ("2".equals(bookState)) {
											showToastInHandler("不可预约，此时段已被预约！");
										}
									} else {
										showToastInHandler("读取实验室预约状态错误，请稍后再试！");
									}
								}
								return null;
							}
						});
					} else {
						// Outside apply mode the tap returns the room at once without a server
						// check.
						Intent resultIntent = new Intent();
						Bundle bundle = new Bundle();

						bundle.putString("roomid", data.get(position)
								.get("id").toString());
						bundle.putString("roomname", data.get(position)
								.get("name").toString());
						bundle.putString("roomcode", data.get(position)
								.get("code").toString());
						resultIntent.putExtras(bundle);
						RoomSelectListActivity.this.setResult(0, resultIntent);
						RoomSelectListActivity.this.finish();
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Holds a row's views, found once per inflated layout; getView does not set itemico.
	 */
	static class ViewHolder {
		public ImageView itemico;
		public TextView roomname;
		public TextView grouptx;
		public TextView remark, managers, platformtx;
		public RelativeLayout room_loayout_bt;
	}

}
