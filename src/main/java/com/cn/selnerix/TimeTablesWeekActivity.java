/*
 * Lists rooms from a paged server endpoint and shows them in an XListView, fetching zrn rows at a
 * time and appending each page to the shared data list. getData hands the request to
 * Utility.queueExecute, parses each result into a map of string fields, moves the offset on or
 * marks the end, and sends the rows to mHandler, which adds them and refreshes the adapter. The
 * search button, pull-to-refresh and onCreateView reset paging and clear data before fetching.
 * Load-more fetches again only until pageend is "end". Tapping a row opens
 * TimeTablesWeekListActivity for that room.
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

public class TimeTablesWeekActivity extends Fragment implements XListView.IXListViewListener {

	private ImageView search_btn;

	private Handler zHandler;

	CustomProgressDialog dialog;

	/**
	 * zpn is the offset sent to the server and zrn the limit. page is one more than the number of
	 * full pages received, so after each full page zpn = page * zrn gives offsets 0, 10, 20 for a
	 * limit of 10.
	 */
	private int zpn = 0;
	private int zrn = 10;
	private int page = 1;
	/**
	 * Set to "end" once a page comes back shorter than zrn. geneItems then stops fetching until a
	 * search or refresh clears it.
	 */
	private String pageend = "";

	private EditText keywordtx;
	TextView keyword;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by MyAdapter. It is cleared in onCreateView and the search click, and grown only
	 * in mHandler, so it keeps every page fetched since the last reset.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();

	MyAdapter adapter = null;

	private LayoutInflater inflater;
	public Map<String, String> iconMap = new HashMap<String, String>();

	private XListView mListView;
	private Handler mHandler;
	private Handler mHandler1;
	/**
	 * Static, so the count carries across every instance of this fragment and is not reset when a
	 * new one is made.
	 */
	private static int refreshCnt = 0;

	private String mobile;
	private String md5pwd;
	private String deptid;
	private String lastCommentId;
	private String lastShareContent;
	private String lastShareId;
	private int start = 0;
	private String userid = "";
	/**
	 * A field rather than a local, so each getView call overwrites it with the holder of the row
	 * being bound.
	 */
	private ViewHolder holder = null;

	private String tokenId = "";
	private String startDate = "";
	private String endDate = "";
	private String sections = "";
	private String type = "";
	private PopupWindow popupWindow;

	Map<String, Object> map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_time_tables_week, container, false);
		// Read once per view creation. If nothing is stored, an empty tokenId is sent in the
		// request.
		tokenId =  PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("tokenId", ""); 
		keywordtx = (EditText) view.findViewById(R.id.keywordtx);
		search_btn = (ImageView) view.findViewById(R.id.search_btn);

		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new search starts over from offset 0 with a cleared list, so results from an
				// earlier keyword are not kept. The list is told at once, before the reply comes.
				data.clear();
				adapter.notifyDataSetChanged();
				zpn = 0;
				zrn = 10;
				page = 1;
				pageend = "";
				getData();
			}
		});
		
		// Only messages with what == 1 carry a page of rows. They are appended, never swapped in,
		// so rows from earlier pages stay in the list. what == 0 tells of a failed fetch.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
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
		// The adapter is made before the first getData below, because mHandler and the search
		// click both notify it.
		adapter = new MyAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		// Pulling the header calls onRefresh and pulling the footer calls onLoadMore on this
		// fragment.
		mListView.setXListViewListener(this);

		// A view made again lists from the first page, not after the rows of the one before.
		data.clear();
		zpn = 0;
		page = 1;
		pageend = "";
		getData();

		return view;
	}

	private void initView() {

	}

	private void getData() {
		// One dialog serves every fetch. mHandler dismisses it when a page arrives or the fetch fails.
		if (dialog == null) {
			dialog=new CustomProgressDialog(getActivity(), "",R.anim.loading);
		}
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// zpn and zrn are read when the task runs, not when it is queued, so they hold
				// whatever the last finished page left there.
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);

				String keywordStr = "";

				// A blank or whitespace-only keyword sends no name filter. Otherwise the trimmed
				// text is URL-encoded as UTF-8.
				if (!StringUtil.isNullOrEmpty(keywordtx.getText().toString().trim())) {
					keywordStr = "&name=" + URLEncoder.encode(keywordtx.getText().toString().trim(), "utf-8");
				}

				// With zpn 10, zrn 10 and keyword "lab", the query ends in
				// "&offset=10&limit=10&name=lab".
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/rooms?tokenId=" + tokenId + "&offset=" + zpns + "&limit=" + zrns + keywordStr;
				String rtn = ApiClass.HttpGet(apiurl);
				// A null reply skips parsing and ends in the failure message sent below.
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						// Any message other than "ok" also falls through to the failure message.
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();

							Integer count = Integer.valueOf(rtndata.getString("total"));

							// With zrn 10, a full page at page 1 gives zpn 10 and page 2, and the
							// next full page gives zpn 20 and page 3. A page of 4 rows, or an
							// empty one, sets pageend to "end" and leaves zpn where it was.
							if (objList.length() < zrn) {
								pageend = "end";
							} else {
								zpn = page * zrn;
								page++;
							}
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);
								String createdTime = "";
								String building = "";
								String floor = "";
								String code = "";
								String name = "";
								String englishName = "";
								String administrator = "";
								String area = "";
								String seat = "";
								String buildYear = "";
								// This local shadows the field of the same name, so the field type
								// is never set here.
								String type = "";
								String group = "";
								String platform = "";
								String bookable = "";
								String bookQuota = "";
								String courseArrangement = "";
								String remark = "";
								String createdUser = "";
								// Each optional key absent from the object stays "", so the
								// adapter's toString calls on these keys find a string.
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
									administrator = obj.getString("administrator");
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
									courseArrangement = obj.getString("courseArrangement");
								}
								if (obj.has("remark")) {
									remark = obj.getString("remark");
								}
								if (obj.has("createdUser")) {
									createdUser = obj.getString("createdUser");
								}
								// Although map is a field, a new HashMap is made for every row, so
								// each entry in tempData is its own map.
								map = new HashMap<String, Object>();
								// "id" is read without a has check: if it is missing, a
								// JSONException is thrown and the page fails as a whole.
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
							message.obj = tempData; // 解析出的列表传递给message
							message.what = 1; // 标识是1
							mHandler.sendMessage(message);
							return true;
						}
					} catch (JSONException e) {
						// A parse error ends in the same failure message as a null reply or a
						// non-"ok" message.
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
	}

	// 加载下一页数据，已全部加载完时给出提示
	private void geneItems() {
		if (!"end".equals(pageend)) {
			getData();
		} else {
			// Nothing is fetched here, and paging state is left as it is.
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops both the header and footer animations whichever pull started them. The callers run
	 * this right after starting a fetch, not when its reply arrives.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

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
			// Returns the position itself, not the row map. Row data is read from data by position
			// in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row reuses the holder kept in its tag, so the views are looked up only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.room_list_item, null);
				holder.roomname = (TextView) convertView.findViewById(R.id.roomname);
				holder.remark = (TextView) convertView.findViewById(R.id.remark);
				holder.managers = (TextView) convertView.findViewById(R.id.managers);
				holder.grouptx = (TextView) convertView.findViewById(R.id.grouptx);
				holder.platformtx = (TextView) convertView.findViewById(R.id.platformtx);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A row with name "Lab" and code "B2" shows as "Lab(B2)".
			holder.roomname.setText(data.get(position).get("name").toString().trim() + "("+data.get(position).get("code").toString().trim()+")");
			holder.remark.setText(data.get(position).get("remark").toString().trim());
			holder.managers.setText("负责人：" + data.get(position).get("administrator").toString().trim());
			// The group and platform values are passed to StringUtil for the names shown in the
			// row.
			holder.grouptx.setText("所属：" + StringUtil.getGroupName(data.get(position).get("group").toString().trim()));
			holder.platformtx.setText("平台：" + StringUtil.getPlatformName(data.get(position).get("platform").toString().trim()));

			// The listener is set on every bind, because a recycled row still carries the listener
			// of the position it showed before. The final position ties each click to the row now
			// shown.
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					
					intent.setClass(getActivity(), TimeTablesWeekListActivity.class);
					
					intent.putExtra("roomid", data.get(position).get("id").toString().trim());
					intent.putExtra("roomname", data.get(position).get("name").toString().trim());
					
					// The chosen room's id and name are passed as extras under "roomid" and
					// "roomname".
					startActivityForResult(intent,  0);
				}
			});
			return convertView;
		}

	}

	static class ViewHolder {
		public ImageView itemico;
		public TextView roomname;
		public TextView managers;
		public TextView remark;
		public TextView grouptx;
		public TextView platformtx;
		public RelativeLayout room_loayout_bt;
	}

	@Override
	public void onRefresh() {
		// After the delay this counts the refresh, clears items, lists the rooms again from the
		// first page as the search button does, and stops the header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pre-increments the static count, so the first refresh stores 1 in start.
				start = ++refreshCnt;
				items.clear();
				// Runs the search click handler: it clears data, resets paging and fetches the
				// first page for the current keyword.
				search_btn.performClick();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After 2000 ms this asks geneItems for the next page, then stops the footer at once.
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
		// A refresh or load-more still pending would run on a fragment no longer attached.
		mHandler.removeCallbacksAndMessages(null);
	}
}
