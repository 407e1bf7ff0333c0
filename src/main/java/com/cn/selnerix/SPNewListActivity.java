/*
 * Shows a paged, pull-to-refresh list of rooms with their door, device and ktstate status, fetched
 * from one of three /api/rooms endpoints depending on the selected filter. The filter buttons and
 * the refresh and load-more callbacks reset or advance the shared paging fields (zpn, zrn, page,
 * pageend) and the mode fields btnType and floor, then call getData. getData builds the URL from
 * those fields, runs the request through Utility.queueExecute, flattens each room into a map and
 * sends the page to mHandler. mHandler appends the page to data on the main thread and dismisses
 * the progress dialog. MyAdapter renders data from each room's first acTerminals entry and first
 * gateway, and lets a row open VideoInfoActivity or submit an inspection result.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomDialogP;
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

/**
 * Receives pull-down refresh and pull-up load-more callbacks from the XListView it registers
 * itself with in onCreate.
 */
public class SPNewListActivity extends BaseActivity implements XListView.IXListViewListener {
	protected static Context mContext = null;
	
	private XListView mListView;
	private Handler mHandler;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private RelativeLayout AllRL,OpenRL ,AbnormalRL,PreviousRL,NextRL;
	private TextView   movebm , deleteself ,title_tx;
	private View splitv;
	private String mobile, md5pwd  , lastShareId , lastCommentId , lastShareContent;
	/**
	 * Selects the endpoint in getData and the row tint in getView: "isopen" and "abnormal" pick
	 * their own endpoints, while "all", "netx" and "previous" use the devices endpoint; "netx" and
	 * "previous" also mark floor-stepping mode for the two floor buttons.
	 */
	private String btnType="all";
	/**
	 * Floor filter for the devices endpoint; 0 sends no floor parameter, and the two floor buttons
	 * keep it between 1 and 8.
	 */
	private int floor = 0;
    private int zpn=0; //已取当前序列
    private int zrn=10;  //每页显示笔数
    private int page=1;  //当前页数
    /**
     * Set to "end" once a page returns fewer than zrn rows; every filter change and refresh clears
     * it so load-more can fetch again.
     */
    private String pageend="";//是否已全部加载
    private int count = 0;
	CustomProgressDialog dialog;
	private static int refreshCnt = 0;
	Map<String, Object> map;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	 /**
	  * Rows shown by MyAdapter; it is cleared by the buttons and by refresh, and extended only in
	  * mHandler, all on the main thread.
	  */
	 private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	 private ArrayList<String> items = new ArrayList<String>();
	 MyAdapter adapter =null;
	 private String deptid;
	 public Map<String, String> iconMap = new HashMap<String, String>();
	 private int start = 0;
	 private String userid="";
	 private String totals="";
	 private Handler mHandler1 , zHandler;
	 /**
	  * Shared by every getView call and reassigned for each row before use, so during a bind it
	  * refers to the row being bound.
	  */
	 private ViewHolder holder = null;
	 /**
	  * Session token read from default shared preferences in onCreate (empty if absent) and
	  * appended to every request URL.
	  */
	 private String tokenId="";
	
  
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spnew_list);
		
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		tokenId = setting.getString("tokenId", "");
		
		PreviousRL = (RelativeLayout) findViewById(R.id.PreviousRL);
		AllRL = (RelativeLayout) findViewById(R.id.AllRL);
		NextRL = (RelativeLayout) findViewById(R.id.NextRL);
		OpenRL = (RelativeLayout) findViewById(R.id.OpenRL);
		AbnormalRL = (RelativeLayout) findViewById(R.id.AbnormalRL);
		title_tx = (TextView) findViewById(R.id.title_tx);
		
		TextView pub_header_title = (TextView) findViewById(R.id.pub_header_title);
		pub_header_title.setText("智慧实验室管理平台");
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
        back_bt.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});
        
        // Steps the floor filter upward: the first press from another filter starts at floor 1,
        // later presses add one until floor 8, where a toast is shown and nothing reloads. From
        // "all", presses give 1, 2, 3 and so on up to 8.
        PreviousRL.setOnClickListener(new OnClickListener(){
 			@Override
			public void onClick(View v) {
 				System.out.println(btnType + String.valueOf(floor));
 				// Floor mode is recognised by btnType being either "netx" or "previous", so
 				// pressing this after the other floor button continues from the current floor.
 				if ("previous".equals(btnType) || "netx".equals(btnType)){
 					if (floor == 8) {
 						showToastInHandler("已经是最顶层了！");
 						return;
 					}
 					// Each reload clears the rows and notifies the adapter first, then resets
 					// paging to offset 0, page 1 and 10 rows, so getData starts from the top.
 					data.clear();
 	 	 			adapter.notifyDataSetChanged();
 	 	 			btnType="netx";
 	 	 			zpn = 0;	
 	 	 			page = 1;
 	 	 			zrn = 10;
 	 	 			floor =floor+1;
 	 	 	        pageend = "";
 				}else{
 					data.clear();
 	 	 			adapter.notifyDataSetChanged();
 	 	 			btnType="netx";
 	 	 			zpn = 0;	
 	 	 			page = 1;
 	 	 			zrn = 10;
 	 	 			floor =1;
 	 	 	        pageend = "";
 				}
 	 			getData();
 	           }
         });
        
        // Shows every room with no floor filter; floor 0 makes getData omit the floor parameter.
        AllRL.setOnClickListener(new OnClickListener(){
 			@Override
			public void onClick(View v) {
 	 			data.clear();
 	 			adapter.notifyDataSetChanged();
 	 			btnType="all";
 	 			zpn = 0;	
 	 			page = 1;
 	 			zrn = 10;
 	 			floor = 0;
 	 	        pageend = "";
 	 			getData();
 	           }
         });
        
        // Steps the floor filter downward: from another filter it starts at floor 1 with btnType
        // "previous"; in floor mode it subtracts one, keeping the current btnType, and stops with
        // a toast at floor 1. For example floor 3 becomes 2, then 1, then the toast.
        NextRL.setOnClickListener(new OnClickListener(){
 			@Override
			public void onClick(View v) {
 				System.out.println(btnType + String.valueOf(floor));
 				if ("previous".equals(btnType) || "netx".equals(btnType)){
 					if (floor == 1) {
 						showToastInHandler("已经是最底下层了！");
 						return;
 					}
 					data.clear();
 	 	 			adapter.notifyDataSetChanged();
 	 	 			zpn = 0;	
 	 	 			page = 1;
 	 	 			zrn = 10;
 	 	 			floor =floor-1;
 	 	 	        pageend = "";
 				}else{
 					data.clear();
 	 	 			adapter.notifyDataSetChanged();
 	 	 			btnType="previous";
 	 	 			zpn = 0;	
 	 	 			page = 1;
 	 	 			zrn = 10;
 	 	 			floor =1;
 	 	 	        pageend = "";
 				}
 	 			getData();
 	           }
         });
        
        // Switches to the /unusual endpoint; getView also tints every row with a fixed colour
        // while this filter is active.
        AbnormalRL.setOnClickListener(new OnClickListener(){
 			@Override
			public void onClick(View v) {
 	 			data.clear();
 	 			adapter.notifyDataSetChanged();
 	 			btnType="abnormal";
 	 			zpn = 0;	
 	 			page = 1;
 	 			zrn = 10;
 	 			floor = 0;
 	 	        pageend = "";
 	 			getData();
 	           }
         });
        
        // Switches to the /inUse endpoint, which takes no floor parameter.
        OpenRL.setOnClickListener(new OnClickListener(){
 			@Override
			public void onClick(View v) {
 	 			data.clear();
 	 			adapter.notifyDataSetChanged();
 	 			btnType="isopen";
 	 			zpn = 0;	
 	 			page = 1;
 	 			zrn = 10;
 	 			floor = 0;
 	 	        pageend = "";
 	 			getData();
 	           }
         });
        
		// Created on the main thread in onCreate, so messages sent from the request callables are
		// handled there: what 1 appends a page of rows, what 3 shows its text as a toast, and both
		// dismiss the progress dialog shown by getData.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					// totals is written by getData before it sends this message, so the count
					// shown matches the page just received.
					title_tx.setText("总数："+totals);
					data.addAll(tempData);
			        adapter.notifyDataSetChanged();
			        dialog.dismiss();
				} else if (msg.what == 3) {
					showToastInHandler(msg.obj.toString());
					dialog.dismiss();
				}
			}
		};
		
		// The adapter must exist before the first getData below and before any button click, since
		// the handler and the click listeners both call notifyDataSetChanged on it.
		adapter = new MyAdapter(this);
		mListView = ((XListView) findViewById(R.id.ConListView));
		mListView.setAdapter(adapter);
		// Both gestures come back through onRefresh and onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		
   	 	getData();
	}
	
	/**
	 * Fetches one page for the current btnType, floor and paging fields and delivers it through
	 * mHandler; callers reset or advance those fields before calling.
	 */
	private void getData() {
		// One progress dialog serves every request, so a fetch that overlaps another leaves no
		// dialog behind that mHandler can't dismiss.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "" , R.anim.loading);
		}
		dialog.show();
		
		// The callable reads btnType, floor, zpn and zrn when it runs and writes the paging fields
		// and totals; only mHandler touches the data list.
		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() throws Exception {
	 			String zpns=String.valueOf(zpn);
	 			String zrns=String.valueOf(zrn);
	 			String floorStr = "";
	 			// The floor parameter is added only when floor is positive, and only the devices
	 			// URL uses it.
	 			if (floor > 0) {
	 				floorStr = "&floor=" + floor;
	 			}
	 			String apiurl;
	 			if ("isopen".equals(btnType)) {
	 				apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/rooms/inUse?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns;
	 			} else {
	 				if ("abnormal".equals(btnType)) {
	 					apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/rooms/unusual?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns;
	 				} else {
	 					apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/rooms/devices?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns+floorStr;
	 				}
	 			}
	 			
	 			System.out.println(apiurl);
	 			
	 			String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						final JSONObject json = new JSONObject(rtn);
				    	// Only a reply whose message is "ok" posts rows; any other reply, a
				    	// null body or a parse error posts a failure text as what 3.
				    	if ("ok".equals(json.getString("message"))) {

				    		// getString yields the text of the data member, which is parsed again
				    		// as an object holding results and total.
				    		final JSONObject rtndata = new JSONObject(json.getString("data"));
				    		final JSONArray objList = rtndata.getJSONArray("results");
				    		totals = rtndata.getString("total");
				    		
				    		Integer.valueOf(rtndata.getString("total")).intValue();
				    		// A short page marks the end; a full page advances the offset. With
				    		// zrn 10, page 1 at offset 0 returns 10 rows, so zpn becomes 10 and
				    		// page 2; a full page 2 gives zpn 20 and page 3; if page 3 returns 4
				    		// rows, pageend becomes "end" and zpn stays 20.
				    		if (objList.length() < zrn) {
				    			pageend="end";
				    		} else {
				    			zpn = page * zrn ;
				    			page++;
				    		}
				    		iconMap.clear();
				    		
				    		final List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
		    				for (int i=0;i<objList.length();i++) {
		    					count++;
		    		            final JSONObject obj = objList.getJSONObject(i);
	                    		// These locals include a String named floor that shadows the floor
	                    		// field inside this loop, so floor here is the row's value, not
	                    		// the filter.
	                    		String createdTime="",building="",floor="",code="",name="",englishName="",administrator="";
	                    		String area="",seat="",buildYear="",type="",group="",platform="",bookable="",bookQuota="";
	                    		String courseArrangement="",remark="", createdUser="";
	                    		// Device arrays stay null when the room lacks them; getView checks
	                    		// for null before reading them.
	                    		JSONArray acList,gwList,cctvList;
	                    		acList = null;
	                    		gwList = null;
	                    		cctvList = null;
		    		            
		    		            // Missing text fields default to an empty string, so each text key
		    		            // in the map holds a non-null String that getView can trim.
		    		            if (obj.has("createdTime"))
		    		            	createdTime = obj.getString("createdTime");
		    		            if (obj.has("building"))
		    		            	building = obj.getString("building");
		    		            if (obj.has("floor"))
		    		            	floor = obj.getString("floor");
		    		            if (obj.has("code"))
		    		            	code = obj.getString("code");
		    		            if (obj.has("name"))
		    		            	name = obj.getString("name");
		    		            if (obj.has("englishName"))
		    		            	englishName = obj.getString("englishName");
		    		            if (obj.has("administrator"))
		    		            	administrator = obj.getString("administrator");
		    		            if (obj.has("area"))
		    		            	area = obj.getString("area");
		    		            if (obj.has("seat"))
		    		            	seat = obj.getString("seat");
		    		            if (obj.has("buildYear"))
		    		            	buildYear = obj.getString("buildYear");
		    		            if (obj.has("type"))
		    		            	type = obj.getString("type");
		    		            if (obj.has("group"))
		    		            	group = obj.getString("group");
		    		            if (obj.has("platform"))
		    		            	platform = obj.getString("platform");
		    		            if (obj.has("bookable"))
		    		            	bookable = obj.getString("bookable");
		    		            if (obj.has("bookQuota"))
		    		            	bookQuota = obj.getString("bookQuota");
		    		            if (obj.has("courseArrangement"))
		    		            	courseArrangement = obj.getString("courseArrangement");
		    		            if (obj.has("createdUser"))
		    		            	createdUser = obj.getString("createdUser");
		    		            
		    		            if (obj.has("acTerminals"))
		    		            	acList = obj.getJSONArray("acTerminals");
		    		            if (obj.has("gateways"))
		    		            	gwList = obj.getJSONArray("gateways");
		    		            if (obj.has("cctvs"))
		    		            	cctvList = obj.getJSONArray("cctvs");
	
		    		           	map = new HashMap<String, Object>();
		    		           	// id is read without a has check, so a room without id throws
		    		           	// JSONException and the whole page ends as the failure message.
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
		    		           	
		    		           	map.put("acTerminals", acList);
		    		           	map.put("gateways", gwList);
		    		           	map.put("cctvs", cctvList);

		    		           	tempData.add(map); //将map对象添加到List集合中
		    				}
		    				Message message = new Message();
				   			message.obj = tempData;
				   			message.what = 1;
				   			mHandler.sendMessage(message);
			   			// Returning here skips the failure message posted below.
			   			return false;
				    	}
				    	
				  	} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached when the GET returned null, the message was not "ok", or parsing threw
				// JSONException; the what 3 branch also dismisses the progress dialog.
				mHandler.obtainMessage(3, "读取数据失败！").sendToTarget();
				return false;
 			}
		});
	}
	
	/**
	 * Fetches the next page unless an earlier fetch set pageend to "end", in which case it only
	 * shows a toast.
	 */
	private void geneItems() {
        if (!"end".equals(pageend)){
        	getData();
        } else {
        	Toast.makeText(this, "数据已全部加载完",Toast.LENGTH_LONG).show();
        }
    }

     /**
      * Stops the header and footer animations and stamps the refresh time; callers run it right
      * after getData is queued, so the animations stop before the new page arrives.
      */
     private void onLoad() {
     	mListView.stopRefresh();
     	mListView.stopLoadMore();
     	mListView.setRefreshTime(getString(R.string.ganggang));
     }
    /**
     * 刷新
     */
	@Override
	public void onRefresh() {
		// After 2 s this loads the current filter again from its first page and stops the header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// refreshCnt is static, so the count copied into start keeps growing across
				// instances of this activity.
				start = ++refreshCnt;
                items.clear();
                data.clear();
                adapter.notifyDataSetChanged();
                // zrn, btnType and floor are kept, so the refresh repeats the same kind of request
                // from offset 0.
                zpn = 0;
                page = 1;
                pageend = "";
                getData();
                onLoad();
			}
		}, 2000);
	}
	/**
     * 加载更多
     */
	@Override
	public void onLoadMore() {
		// After 2 s this either queues the next page or shows the end toast, and stops the footer
		// either way.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * Binds each map in data to an sp_list_item row; the state views are set in every branch
	 * because a recycled row would otherwise keep the previous room's values.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		 
		MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the row map; the click handlers read data
			// directly by position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sp_list_item, null);
				holder.room_name = (TextView) convertView.findViewById(R.id.room_name);
				holder.administrator = (TextView) convertView.findViewById(R.id.administrator);
				
				holder.devicestate = (TextView) convertView.findViewById(R.id.devicestate);
				holder.ktstate = (TextView) convertView.findViewById(R.id.ktstate);
				holder.doorstate = (TextView) convertView.findViewById(R.id.doorstate);
				holder.dmbutton = (RelativeLayout) convertView.findViewById(R.id.dmbutton);
				holder.OrderRL =  (RelativeLayout) convertView.findViewById(R.id.OrderRL);
				holder.selectlanguage_btn = (RelativeLayout) convertView.findViewById(R.id.selectlanguage_btn);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String doorstate="";
			String ktstate="";
			String devicelist="";
 			// Only the first acTerminals entry and its first door are read; doorstate stays empty
 			// when any level is missing, which blanks the door badge below.
 			if (data.get(position).get("acTerminals")!=null){
 				try {
					// The stored JSONArray is turned back into text and parsed again here.
					JSONArray acList = new JSONArray(data.get(position).get("acTerminals").toString());
					if (acList.length() > 0 ) {
						JSONObject terminalobj = acList.getJSONObject(0);
						if (terminalobj.has("doors")) {
							JSONArray doorList = terminalobj.getJSONArray("doors");
							if (doorList.length() > 0) {
								JSONObject doorsjson = doorList.getJSONObject(0);
								if (doorsjson.has("state")) {
									doorstate = doorsjson.getString("state");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.toString());
				}
 			}
 			
 			if ("abnormal".equals(btnType)) {
 				holder.selectlanguage_btn.setBackgroundColor(Color.parseColor("#FDC6C6"));
 			} else {
 				holder.selectlanguage_btn.setBackgroundColor(getResources().getColor(R.color.row_bg));
 			}
 			
			// "1" shows ON, "0" shows OFF, and anything else clears the text and background so a
			// recycled row shows nothing.
			if ("1".equals(doorstate)) {
				holder.doorstate.setText("ON");
				holder.doorstate.setBackgroundDrawable(getResources().getDrawable(R.drawable.on_x_r));
			} else if ("0".equals(doorstate)) {
				holder.doorstate.setText("OFF");
				holder.doorstate.setBackgroundDrawable(getResources().getDrawable(R.drawable.off_x_r));
			} else {
				holder.doorstate.setText("");
				holder.doorstate.setBackgroundDrawable(null);
			}
 			
 			// Only the first gateway's devices are read. Category 1 devices add their 1-based
 			// index to devicelist, in #ff6600 when state is "1" and #b2b2b2 for any other state; a
 			// category 1 device without state adds nothing. Category 2 sets ktstate, defaulting to
 			// "0" without state, and the last one wins. Devices [cat 1 state 1, cat 2 no state,
 			// cat 1 state 0] give 1 in #ff6600, 3 in #b2b2b2 and ktstate OFF.
 			if (data.get(position).get("gateways")!=null){
 				try {
					JSONArray gwList = new JSONArray(data.get(position).get("gateways").toString());
					if (gwList.length() > 0 ) {
						JSONObject gatewayobj = gwList.getJSONObject(0);
						if (gatewayobj.has("devices")) {
							JSONArray devicesList = gatewayobj.getJSONArray("devices");
							if (devicesList.length() > 0) {
								for (int j=0; j<devicesList.length(); j++){
	 								JSONObject devicesjson = devicesList.getJSONObject(j);
	 								String states="";
		 								// getString throws JSONException when a device has no
		 								// category; the catch below then keeps whatever devicelist
		 								// and ktstate were built so far.
		 								if ("1".equals(devicesjson.getString("category"))){
											if (devicesjson.has("state")){
												if ("1".equals(devicesjson.getString("state"))) {
													states = "<font color='#ff6600'>"+String.valueOf(j + 1)+"</font> ";	
												} else {
													states = "<font color='#b2b2b2'>"+String.valueOf(j + 1)+"</font> ";	
												}
											}
		 								}else if ("2".equals(devicesjson.getString("category"))) {
		 									if (devicesjson.has("state")) {
		 										ktstate = devicesjson.getString("state");
		 									} else {
		 										ktstate = "0";
		 									}
		 								}
	 							    devicelist = devicelist + states;
	 							}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.toString());
				}
 			}
			// Html.fromHtml turns the font tags into coloured spans after a fixed #555555 label.
			holder.devicestate.setText(Html.fromHtml("<font color='#555555'>电源状态:</font>"+devicelist));

			if ("1".equals(ktstate)) {
				holder.ktstate.setText("ON");
				holder.ktstate.setBackgroundDrawable(getResources().getDrawable(R.drawable.on_x_r));
			} else if ("0".equals(ktstate)) {
				holder.ktstate.setText("OFF");
				holder.ktstate.setBackgroundDrawable(getResources().getDrawable(R.drawable.off_x_r));
			} else {
				holder.ktstate.setText("");
				holder.ktstate.setBackgroundDrawable(null);
			}
			
			// The title is the name followed by floor and code in parentheses; these keys always
			// hold Strings from getData, so toString cannot meet null.
			holder.room_name.setText(data.get(position).get("name").toString().trim()+"("+data.get(position).get("floor").toString().trim()+"楼  "+data.get(position).get("code").toString().trim()+")");
			holder.administrator.setText(data.get(position).get("administrator").toString().trim());
			
		    // Listeners are replaced on every bind so that they capture this row's position, even
		    // on a recycled view.
		    holder.OrderRL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println(data.get(position).get("gateways"));
					Intent intent =new Intent();
					intent.setClass(SPNewListActivity.this,VideoInfoActivity.class);
					// Passes the room id as the roomId extra; the request code is 0.
					intent.putExtra("roomId", data.get(position).get("id").toString().trim());
					startActivityForResult(intent, 0);
				}
			});
		    
			// Opens a confirmation dialog whose positive button submits an inspection for this
			// room.
			holder.dmbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CustomDialogP.Builder builder = new CustomDialogP.Builder(SPNewListActivity.this, true , false,"","");
					builder.setMessage("提示");
					builder.setTitle("请完成安全确认");
					builder.setPositiveButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog , int which) {
							
							//开始请求接口
							// /inspections?tokenId=<TOKEN_ID>
							// {| room: 房间id, state: 1或0, exceptions: "房间以下第2柜下第2层灯不亮" |}
							
							final EditText exceptionsText = builder.getEditText();	
							final RadioButton agree = builder.getAgree();
							final RadioButton disagree = builder.getDisagree();
							final String roomid = data.get(position).get("id").toString().trim();
							
							// Choosing disagree requires non-blank exception text; otherwise a
							// toast is shown and this branch does not dismiss the dialog.
							if ( disagree.isChecked() && exceptionsText.getText().toString().trim().length() < 1) {
				    			Toast.makeText(SPNewListActivity.this, "请输入异常情况!", Toast.LENGTH_SHORT).show();
				    		} else {
								Utility.queueExecute(new Callable<Boolean>() {
									public Boolean call() throws Exception {
										String exceptions = "";
										String state;
										// disagree sends state 1 with the typed text; any other
										// choice sends state 0 and an empty exceptions string.
										if (disagree.isChecked()) {
											state = "1";
											exceptions = exceptionsText.getText().toString().trim();
										} else {
											state = "0";
										}
										
										// room is inserted unquoted, so the body is valid JSON
										// only when the id text is numeric; for room 12 with
										// disagree it reads
										// {"room":12,"state":1,"exceptions":"..."}.
										String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/inspections?tokenId="+tokenId;
										System.out.println(apiurl);
										// user text is quoted and escaped as a JSON string
										String jsonstr = "{\"room\":"+roomid+",\"state\":"+state+",\"exceptions\":"+JSONObject.quote(exceptions)+"}";
										System.out.println(jsonstr);
										JSONObject rtn = ApiClass.HttpPostData(apiurl,jsonstr);
										System.out.println(jsonstr);
										// A null reply posts nothing, so no result toast appears;
										// otherwise resultCode "0" posts the success text and any
										// other code the failure text, both as what 3.
										if (rtn != null) {
											JSONObject rtndata = rtn.getJSONObject("rtndata");
							    			System.out.println(rtndata.toString());
							    			String msgstr;
						    				if ("0".equals(rtndata.getString("resultCode"))) {
							    				msgstr = "操作成功！";
							    			} else {
							    				msgstr = "操作失败！";
							    			}
						    				Message message = new Message();
		                            		message.obj=msgstr;
		                            		message.what=3;
		                            		mHandler.sendMessage(message);
										}
										return null;
									}
								});
								
								// This dismisses the confirmation dialog (the dialog parameter,
								// not the progress dialog) right after queueing, before the
								// request completes.
								dialog.dismiss();
				    		}
						}
					});
					
					builder.setNegativeButton(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
			return convertView;
		}
	}
	
	 /**
	  * Caches a row's views in the row's tag so getView finds them without calling findViewById
	  * again.
	  */
	 static class ViewHolder	{
			public TextView room_name;
			public TextView devicestate;
			public TextView ktstate;
			public TextView doorstate;
			public TextView administrator;
			public RelativeLayout dmbutton;
			public RelativeLayout OrderRL;
			public RelativeLayout selectlanguage_btn;
			public ImageView itemico;
	}
}
