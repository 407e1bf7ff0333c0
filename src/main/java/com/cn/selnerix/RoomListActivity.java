/*
 * Shows a paged, searchable list of rooms from the server and opens a room's detail screen when a
 * row is tapped. onCreate reads the stored token, wires the header buttons, builds the adapter and
 * list, then calls getData. getData builds the request from the keyword and paging fields and
 * queues the HTTP call, and the parsed rows reach the screen only through mHandler messages. zpn,
 * page and pageend carry paging state between fetches: search and pull-to-refresh reset them and
 * clear data, while load-more fetches again unless pageend marks the last page.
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

public class RoomListActivity extends BaseActivity implements XListView.IXListViewListener {
	
	
	/**
	 * Made in onCreate. What 1 carries a page of parsed rows to append, what 0 only closes the
	 * dialog, and onRefresh and onLoadMore also post their delayed work here.
	 */
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;
	/**
	 * Static, so the count is kept across every instance of this screen; each pull-to-refresh
	 * raises it by one.
	 */
	private static int refreshCnt = 0;

	private XListView mListView;
	

	private ImageView search_btn;
	
	//搜索分页装载条数
	private int zpn = 0;   //开始默认在0
	private int zrn = 10;  //设置默认显示10条内容
	/**
	 * One more than the number of full pages received so far, used to work out the next offset.
	 */
	private int page = 1;
	/**
	 * Set to "end" once a reply brings fewer than zrn rows; geneItems then stops fetching until a
	 * search resets it to "".
	 */
	private String pageend = "";
	
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	/**
	 * Rows the adapter draws, each a map from field name to string value; it is changed only in
	 * mHandler and the search listener.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	private LayoutInflater inflater;
	Map<String, Object> map;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	private String userid = "";
	
	/**
	 * One holder field is shared by every getView call and reassigned for each row.
	 */
	private ViewHolder holder = null;  
    /**
     * Caches a row's child views in the row view's tag so a recycled row skips the findViewById
     * lookups; getView never fills itemico.
     */
    static class ViewHolder {
        public TextView roomname;
        public TextView remark;
        public TextView managers;
        public TextView grouptx;
        public TextView platformtx;
        
        public RelativeLayout room_loayout_bt;
        public ImageView itemico;
    }
    private PopupWindow popupWindow;
    TextView keyword;
    private String lastShareId;   //分享id
    private String lastShareContent;   //分享内容
    private String lastCommentId;   //评论id
    
    private String deptid;
    CustomProgressDialog dialog;
    private String tokenId = ""; //token登陆
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_list);
		
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Empty if no token was stored; it is appended to the query string unencoded.
		tokenId = setting.getString("tokenId", "");
		
		initView();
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
				}
			}
		};
		
		// The adapter reads data directly, so rows appended by mHandler show up once
		// notifyDataSetChanged is called.
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// 允许加载更多
		mListView.setPullLoadEnable(true);
		// 允许下拉
		mListView.setPullRefreshEnable(true);
		// 设置监听器
		mListView.setXListViewListener(this);
		// The first fetch runs with zpn 0, zrn 10 and whatever the keyword field holds.
		getData();

	}
	private String mobile;
	private String md5pwd;
	private void initView() {
		Bundle bundle = this.getIntent().getExtras();  //获取参数
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(RoomListActivity.this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		TextView textView = (TextView) findViewById(R.id.pub_header_title);
		textView.setText("智慧实验室管理平台");
		
		keyword = (TextView) findViewById(R.id.keyword);
		
		//返回按钮
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		//搜索按钮
		search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets the paging so the next request starts again at offset 0, and clears the
				// old rows first so they are not shown alongside the new results.
				data.clear();
				adapter.notifyDataSetChanged();
				zpn = 0;   //开始默认在0
				zrn = 10;  //设置默认显示条数
				page = 1;
				pageend = "";
				getData();
			}
		});
		
	}
	
	private void getData() {
		// One progress dialog serves every request, so an overlapping fetch leaves none behind.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this,"", R.anim.loading);
		}
		dialog.show();
		
		// The Callable's return value is not used here; success and failure both reach the screen
		// through mHandler.
		Utility.queueExecute(new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {
				String apiurl = "";
				// The paging fields are read when the task runs, not when getData was called.
				String zpns = String.valueOf(zpn);  //开始条数
				String zrns = String.valueOf(zrn);  //每次取几条
				String keywordStr = "";  //关键字
				if (!StringUtil.isNullOrEmpty(keyword.getText().toString().trim())) {
					// The same trimmed keyword is sent as both name and code, URL-encoded, so "A
					// 101" goes out as "A+101".
					keywordStr = "&name=" + URLEncoder.encode(keyword.getText().toString().trim(), "utf-8") + "&code=" + URLEncoder.encode(keyword.getText().toString().trim(), "utf-8");
				}
				// For the second page with no keyword, the query ends in "&offset=10&limit=10".
				apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/rooms/devices?tokenId=" + tokenId + "&offset=" +  zpns + "&limit=" + zrns + keywordStr;
				
				System.out.println(apiurl);
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					
					try {
						JSONObject json = new JSONObject(rtn);
						
						String message = json.getString("message");
						// Rows are posted only for a non-null reply whose message is "ok".
						// Otherwise, as on a parse error, a toast tells of the failure and
						// what 0 closes the dialog.
						if("ok".equals(message)){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							int total = Integer.valueOf(rtndata.getString("total")).intValue();
							//此处判断是否还有更多页
							if((objList.length()) < zrn){
								pageend = "end";  //已到达最末页
							}else{
								zpn = page * zrn;  //开始显示哪条 
								page++;
							}
							//解析json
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
								String type = "";
								String group = "";
								String platform = "";
								String bookable = "";
								String bookQuota = "";
								String courseArrangement = "";
								String remark = "";
								String createdUser = "";
								
								if (obj.has("createdTime")) {
									createdTime = obj.getString("createdTime");//创建时间
								}
								if (obj.has("building")) {
									building = obj.getString("building");//楼
								}
								if (obj.has("floor")) {
									floor = obj.getString("floor");//楼层
								}
								if (obj.has("code")) {
									code = obj.getString("code");//房间号
								}
								if (obj.has("name")) {
									name = obj.getString("name");//房间名称
								}
								if (obj.has("englishName")) {
									englishName = obj.getString("englishName");//房间英文名称
								}
								if (obj.has("administrator")) {
									administrator = obj.getString("administrator");//管理员
								}
								if (obj.has("area")) {
									area = obj.getString("area");//面积
								}
								if (obj.has("seat")) {
									seat = obj.getString("seat");//座位
								}
								if (obj.has("buildYear")) {
									buildYear = obj.getString("buildYear");//建设年份
								}
								if (obj.has("type")) {  
									type = obj.getString("type");//房间类型
								}
								if (obj.has("group")) {
									group = obj.getString("group");//组
								}
								if (obj.has("platform")) {
									platform = obj.getString("platform");//平台
								}
								if (obj.has("bookable")) {
									bookable = obj.getString("bookable");//可预约
								}
								if (obj.has("bookQuota")) {
									bookQuota = obj.getString("bookQuota");//预约额度
								}
								if (obj.has("courseArrangement")) {
									courseArrangement = obj.getString("courseArrangement");//课程安排
								}
								if (obj.has("createdUser")) {
									createdUser = obj.getString("createdUser");//创建人
								}
								if (obj.has("remark")) {
									remark = obj.getString("remark");//备注
								}
								

								// A new HashMap is made for each row, so rows never share entries
								// even though the map field is reused.
								map = new HashMap<String, Object>();
								// Every key except id is filled in, with "" if absent, so getView
								// can call toString on any of them. A missing id throws
								// JSONException, and the catch reports the page as failed.
								map.put("id", obj.getString("id"));//房间ID
								map.put("createdTime", createdTime);//创建时间
								map.put("building", building);//楼
								map.put("floor", floor);//楼层
								map.put("code", code);//房间号
								map.put("name", name);//房间名称
								map.put("englishName", englishName);//房间英文名称
								map.put("administrator", administrator);//管理员
								map.put("area", area);//面积
								map.put("seat", seat);//座位
								map.put("buildYear", buildYear);//建设年份
								map.put("type", type);//房间类型
								map.put("group", group);//组
								map.put("platform", platform);//平台
								map.put("bookable", bookable);//可预约
								map.put("bookQuota", bookQuota);//预约额度
								map.put("courseArrangement", courseArrangement);//课程安排
								map.put("remark", remark);//备注
								map.put("createdUser", createdUser);//创建人
								tempData.add(map);
							}
							// The whole page is handed over as one message, so mHandler appends it
							// and refreshes the list in a single step.
							Message message2 = new Message();
							message2.obj = tempData;
							message2.what = 1;
							mHandler.sendMessage(message2);
							return false;
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Reached when the reply is null, when message is not "ok", or after a
				// JSONException.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
		
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// How many items are in the data set represented by this Adapter.
			// 在此适配器中所代表的数据集中的条目数
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Get the row id associated with the specified position in the list.
			// 取在列表中与指定索引对应的行id
			return position;
		}

		// Get a View that displays the data at the specified position in the data set.
		// 获取一个在数据集中指定索引的视图来显示数据
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated without a parent and reused through convertView when the list
			// recycles them.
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
			}else{  
				holder = (ViewHolder) convertView.getTag();  
			}
			
			// Shows name followed by code in brackets, so name "Lab" and code "101" give
			// "Lab(101)".
			holder.roomname.setText(data.get(position).get("name").toString().trim() + "(" + data.get(position).get("code").toString().trim() + ")" );
			
			holder.remark.setText(data.get(position).get("remark").toString().trim());
			holder.managers.setText("负责人：" + data.get(position).get("administrator").toString().trim());
			// The stored group and platform values are turned into display names by StringUtil
			// before being shown.
			holder.grouptx.setText("所属：" + StringUtil.getGroupName(data.get(position).get("group").toString().trim()));
			String platform = data.get(position).get("platform").toString().trim();
			holder.platformtx.setText("平台：" + StringUtil.getPlatformName(platform));
			// A new listener is set on every getView call, so a recycled row opens the room now at
			// its position rather than the one it first showed.
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {    //跳转网关列表
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(RoomListActivity.this, VideoInfoActivity.class);
					// The room id goes to the detail screen as the "roomId" extra, with request
					// code 0.
					intent.putExtra("roomId", data.get(position).get("id").toString().trim());
					startActivityForResult(intent, 0);
				}
			});
			
			return convertView;
		}

	}

	/**
	 * Load-more fetches the next page from the current zpn, or only shows a toast once pageend is
	 * "end".
	 */
	private void geneItems() {
		if(!"end".equals(pageend)){
			getData();
		}else{
			Toast.makeText(this, "数据已全部加载完",Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Ends both the header and footer animations and sets the last-refresh label from a string
	 * resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	/**
	 * 加载刷新
	 */
	@Override
	public void onRefresh() {
		// After a 2-second delay, this searches again from the first page, as search_btn does, and
		// stops the header animation.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();     //清空
				// Reuses the search button's handler, so a refresh clears the rows, resets the
				// paging and fetches offset 0 with the current keyword.
				search_btn.performClick();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		
		// onLoad runs right after geneItems queues the fetch, so the footer animation stops while
		// the progress dialog is still up.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);

	}

	
	
}
