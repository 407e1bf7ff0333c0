/*
 * Shows one room's header, its gateway device switches, its camera list and its access-terminal
 * door switches, all parsed from one devices request for the room id passed in the launching
 * intent. onCreate attaches empty adapters and calls getData, whose callable downloads and parses
 * the JSON into shared lists and posts them to mHandler, which copies them into the adapters'
 * lists and refreshes views on the main thread. Gateway and terminal rows each build a nested grid
 * adapter over their own device or door maps. A tap there sends an open or close PUT and, on
 * resultCode "0", posts the new state back so the handler updates the matching map by id and
 * refreshes. Each device or door map sits in both a flat lookup list (GridList, DoorList) and its
 * row's own list, so a state written through one is seen through the other.
 */
package com.cn.selnerix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.AutoGridView;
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
 * All state lives in instance fields shared by the main thread and the fetch callable: getData
 * writes the lists and text fields, and the adapters and mHandler read them.
 */
public class VideoInfoActivity extends Activity{
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static VideoInfoActivity gactivity;
	private static int refreshCnt = 0 ;
	private Handler zHandler;
	private Context mContext;
	private PowerManager.WakeLock wakeLock;
	String id="";
	String createdTime="";
	String floor="";
	String code="";
	String name="";	
	String englishName="";	
	String area="";	
	String seat="";
	String group="";
	String platform="";
	String courseArrangement="";
	private TextView roomnametv,floortv,englishNametv;
	private Handler mHandler,mHandler1;
	private String uid,sid,nickname,password;
	private ListView mListView,actListView;
	/**
	 * Scratch references reused by getData; every loop iteration assigns a new HashMap here before
	 * filling and adding it, so no two list entries share a map.
	 */
	Map<String,Object> map,gridmap,cctvgridmap,doormap;
	View rootView;
	private String roomId="",showId="",showname="",tid="",type="";
	/**
	 * Parse targets filled by getData and handed by reference in handler messages: list holds
	 * gateway maps, ktlist the category-2 devices, actlist the access terminals.
	 */
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> ktlist = new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> cctvlist = new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> actlist = new ArrayList<Map<String,Object>>();
	private String playurl;
	private ViewHolder holder = null;
	/**
	 * Adapter-facing lists: the handler appends the gateway list into data for MyAdapter and the
	 * terminal list into acTdata for acTAdapter; cctvdata receives the camera list, while
	 * CCTVGridAdapter reads cctvGridList.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cctvdata = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> acTdata = new ArrayList<Map<String, Object>>();
	private GridView mGridView,cctvGridView;
	private CustomProgressDialog dialog = null;
	private ArrayList<String> items=new ArrayList<String>();
	private int start=0;
	private String imgsrc;
	private MyAdapter adapter = null;
	private GridViewHolder gridholder = null;
	/**
	 * Flat list of every non-category-2 device map across all gateways, searched by "id" when a
	 * what==12 state change arrives.
	 */
	private List<Map<String, Object>> GridList = new ArrayList<Map<String, Object>>();
	private cctvGridViewHolder cctvgridholder = null;
	private List<Map<String, Object>> cctvGridList = new ArrayList<Map<String, Object>>();
	private CCTVGridAdapter cctvGridAdapter = null;
	private DoorGridAdapter dooradapter = null;
	private acTAdapter actadapter = null;
	private actViewHolder actholder = null;
	private DoorGridViewHolder doorholder = null;
	/**
	 * Flat list of every door map across all terminals, searched by "id" when a what==11 state
	 * change arrives.
	 */
	private List<Map<String, Object>> DoorList = new ArrayList<Map<String, Object>>();
	private String tokenId = "";
	ImageView ktws;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_info);
		this.mContext = this;
		// The launching intent must carry a "roomId" string extra; trim is called on it directly,
		// so the extras and the value must be present.
		roomId = getIntent().getExtras().getString("roomId").trim();
		// Read from the default shared preferences, empty when absent, and appended as the tokenId
		// query parameter to every request below.
		tokenId = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenId", "");			
		gactivity = this;
		roomnametv = (TextView)findViewById(R.id.roomname);//教室名称
		floortv = (TextView)findViewById(R.id.floor);//楼层
		englishNametv = (TextView)findViewById(R.id.englishName);//教室英文名称
		ktws = (ImageView)findViewById(R.id.ktws);//空调状态
		// Hidden until a what==13 message reports at least one category-2 device.
		ktws.setVisibility(View.GONE);
		// One dialog is shared by the initial load and every switch tap; each show is closed by a
		// later what==3, 4, 11 or 12 message.
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		
		// Created on the main thread, so this handler runs on the main looper, and background
		// tasks post to it to change views. Codes: 0 room header, 1 gateways, 2 CCTV list, 3
		// access terminals, 4 a failure (its text in obj), 11 door state, 12 gateway device
		// state, 13 air-conditioner icon.
		mHandler = new Handler() {
            public void handleMessage(Message msg) {
  				super.handleMessage(msg);
	            	// The header fields read here were assigned by the callable before it sent
	            	// this message.
	            	if(msg.what==0){
	            		roomnametv.setText("名称："+name+"("+code+")");//教室名称
	            		floortv.setText("楼层："+floor);//楼层	
	            		englishNametv.setText(englishName);//教室英文名称	            		
	            	}else if(msg.what==1){
						List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
						// Appended, not replaced, so each row MyAdapter draws is one gateway map
						// from the callable's list.
						data.addAll(tempData);
						adapter.notifyDataSetChanged();
					}else if(msg.what==2){
						List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
						cctvdata.addAll(tempData);
						// The grid is looked up again and given a fresh CCTVGridAdapter, which
						// counts and reads cctvGridList, the same list object carried in msg.obj.
						cctvGridView = (GridView) findViewById(R.id.cctvgrid);
						cctvGridAdapter = new CCTVGridAdapter(VideoInfoActivity.this);
						cctvGridView.setAdapter(cctvGridAdapter);
						cctvGridAdapter.notifyDataSetChanged();
					}else if(msg.what==3){
						List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
						acTdata.addAll(tempData);
						actadapter.notifyDataSetChanged();
						dialog.dismiss();
					}else if(msg.what==4){
						dialog.dismiss();
						Toast.makeText(VideoInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}else if(msg.what==11){
						//门禁的开关状态改变
						String[] obj = (String[]) msg.obj;
						for(int i=0;i<DoorList.size();i++){
							// Entries are matched by "id"; obj[0] is the id and obj[1] the new
							// state, "0" or "1".
							Map<String,Object> map = DoorList.get(i) ;
							if(obj[0].equals(map.get("id"))){
								map.put("state", obj[1]);
								break;
							}
						}
						// acTAdapter.getView builds a new DoorGridAdapter over each terminal's
						// door list, which holds the same maps as DoorList, so the door images
						// show the changed state.
						actadapter.notifyDataSetChanged();
						dialog.dismiss();
						return;
					}else if(msg.what==12){
						//网关设备的开关状态改变
						String[] obj = (String[]) msg.obj;
						for(int i=0;i<GridList.size();i++){
							Map<String,Object> map = GridList.get(i) ;
							if(obj[0].equals(map.get("id"))){
								map.put("state", obj[1]);
								break;
							}
						}
						// MyAdapter.getView builds a new GridAdapter over the gateway's devices,
						// the same maps as in GridList, so the switch images pick up the changed
						// state.
						adapter.notifyDataSetChanged();
						dialog.dismiss();
						return;
					}else if(msg.what==13){
						//设置空调状态
						List<Map<String, Object>> tmplist = (List<Map<String, Object>>) msg.obj;
						System.out.println(tmplist.size());
						// Only the first category-2 device decides the icon; for example states
						// ["1","0"] give level 1, and ["0","1"] give level 0.
						if(tmplist.size()>0){
							ktws.setVisibility(View.VISIBLE);
							if("1".equals(tmplist.get(0).get("state").toString().trim())){
								ktws.setImageLevel(1);
							}else{
								ktws.setImageLevel(0);
							}
							// The click only flips the drawable level between 0 and 1 on the view;
							// no request is sent.
							ktws.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {	
									if(ktws.getDrawable().getLevel()==0){
										ktws.setImageLevel(1);
									}else{
										ktws.setImageLevel(0);
									}					
								}								
							});								
						}
					}
  			}
		};	
		//网关设备
		adapter = new MyAdapter(this);
		// All three adapters are attached while their lists are empty, so the views show no rows
		// until the handler delivers data.
		mListView = (ListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		//门禁数据
		actadapter  = new acTAdapter(this);
		actListView = (ListView) findViewById(R.id.actListView);
		actListView.setAdapter(actadapter);
		//CCTV
		cctvGridAdapter = new CCTVGridAdapter(this);
		cctvGridView = (GridView) findViewById(R.id.cctvgrid);//CCTV ID
		cctvGridView.setAdapter(cctvGridAdapter);
		// Starts the fetch; everything shown after this arrives through mHandler.
		getData();
	}
	
	private void getData() {
		// This dialog is dismissed by the what==3 handler, which runs once the terminal list
		// arrives, or by what==4 when the fetch fails.
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
            	// One request returns the room, its gateways with devices, its cameras and its
            	// terminals with doors.
            	String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/rooms/"+roomId+"/devices?tokenId="+tokenId;
		 		// The logged path leaves out the token query.
		 		System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/rooms/"+roomId+"/devices");
        		String rtn = ApiClass.HttpGet(apiurl);
        		try {
					// A null response, like a parse error, ends in the failure message below.
					if(rtn!=null){
						JSONObject json = new JSONObject(rtn);	
						// The "data" value is read as text and parsed again into its own object,
						// which holds every room field and array used below.
						JSONObject jsondata = new JSONObject(json.getString("data"));
						// Each room field is optional; a missing key leaves the field at its
						// current value, "" on first load.
						if(jsondata.has("id")){
							id = jsondata.getString("id");
						}
						if(jsondata.has("createdTime")){
							createdTime = jsondata.getString("createdTime");
						}
						if(jsondata.has("floor")){
							floor = jsondata.getString("floor");
						}
						if(jsondata.has("code")){
							code = jsondata.getString("code");
						}
						if(jsondata.has("name")){
							name = jsondata.getString("name");
						}
						if(jsondata.has("englishName")){
							englishName = jsondata.getString("englishName");
						}
						if(jsondata.has("area")){
							area = jsondata.getString("area");
						}						
						if(jsondata.has("seat")){
							seat = jsondata.getString("seat");
						}
						if(jsondata.has("type")){
							type = jsondata.getString("type");
						}						
						if(jsondata.has("group")){
							group = jsondata.getString("group");
						}
						if(jsondata.has("platform")){
							platform = jsondata.getString("platform");
						}
						if(jsondata.has("courseArrangement")){
							courseArrangement = jsondata.getString("courseArrangement");
						}
						// Sent before any array is parsed, so the header is shown even when a
						// later gateway, camera or terminal entry fails to parse.
						Message messages = new Message();
						messages.obj = "";
						messages.what = 0;
						mHandler.sendMessage(messages);
						
						if(jsondata.has("gateways")){
							JSONArray gwList = jsondata.getJSONArray("gateways");
							for(int i=0;i<gwList.length();i++){
								JSONObject obj = gwList.getJSONObject(i);
								// A fresh map per gateway, later added to list after its device
								// list is filled.
								map = new HashMap<String,Object>();
								// These keys are read with getString and no has() check. A missing
								// key throws JSONException, which the outer catch handles, so the
								// remaining gateways, CCTVs and terminals are not parsed and the
								// failure message is sent instead.
								map.put("gwid", obj.getString("id"));						
								map.put("createdTime", obj.getString("createdTime"));
								map.put("ip", obj.getString("ip"));
								map.put("groupId", obj.getString("groupId"));
								// This gateway's own switches, for its row's grid.
								List<Map<String,Object>> devices = new ArrayList<Map<String,Object>>();
								map.put("devices", devices);
								if(obj.has("devices")){
									JSONArray ds = obj.getJSONArray("devices");						
									for(int x=0;x<ds.length();x++){
										JSONObject dsobj = ds.getJSONObject(x);
										gridmap = new HashMap<String,Object>();
										String deviceid="";
										String devicename="";
										String devicecategory="";
										String devicetype="";
										String devicestate="";
										String devicetx="";
										String devicerx="";
										String devicetxValue="";
										String devicerxValue="";	
										// Unlike the gateway keys, every device key is guarded; a
										// missing one becomes "", which the switch adapter treats
										// as off since only "1" means on.
										if(dsobj.has("id")){
											deviceid=dsobj.getString("id");
										}
										if(dsobj.has("name")){
											devicename=dsobj.getString("name");
										}
										if(dsobj.has("category")){
											devicecategory=dsobj.getString("category");
										}
										if(dsobj.has("type")){
											devicetype=dsobj.getString("type");
										}
										if(dsobj.has("state")){
											devicestate=dsobj.getString("state");
										}
										if(dsobj.has("tx")){
											devicetx=dsobj.getString("tx");
										}
										if(dsobj.has("rx")){
											devicerx=dsobj.getString("rx");
										}
										if(dsobj.has("txValue")){
											devicetxValue=dsobj.getString("txValue");
										}
										if(dsobj.has("rxValue")){
											devicerxValue=dsobj.getString("rxValue");
										}
										gridmap.put("id", deviceid);
										gridmap.put("name", devicename);
										gridmap.put("category", devicecategory);									
										gridmap.put("type", devicetype);
										gridmap.put("state", devicestate);
										gridmap.put("tx", devicetx);
										gridmap.put("rx", devicerx);
										gridmap.put("txValue", devicetxValue);
										gridmap.put("rxValue", devicerxValue);										
										// Category "2" devices go to ktlist and drive the
										// air-conditioner icon. All other devices go to GridList
										// and to their gateway's grid.
										if("2".equals(devicecategory)){
											ktlist.add(gridmap);
										}else{
											GridList.add(gridmap);	
											devices.add(gridmap);
										}										
									}
								}			
								// The gateway map is added with its devices list already filled,
								// so the row grid has its switches when first drawn.
								list.add(map);
							}
							// what==1 and what==13 are sent only when a "gateways" key exists;
							// without it the gateway list stays empty and the air-conditioner icon
							// stays hidden.
							Message message = new Message();
							message.obj = list;
							message.what = 1;
							mHandler.sendMessage(message);
							
							Message message1 = new Message();
							message1.obj = ktlist;
							// Sent even when ktlist is empty; the handler checks the size before
							// showing the icon.
							message1.what = 13;
							mHandler.sendMessage(message1);
						}
						
						//CCTV
						if(jsondata.has("cctvs")){
							JSONArray cctvList = jsondata.getJSONArray("cctvs");		
							for(int y=0;y<cctvList.length();y++){
								JSONObject obj = cctvList.getJSONObject(y);
								map = new HashMap<String,Object>();
								map.put("cctvid", obj.getString("id"));						
								map.put("createdTime",obj.getString("createdTime"));
								map.put("name",obj.getString("name"));
								map.put("ip",obj.getString("ip"));
								map.put("port",obj.getString("port"));
								map.put("userName",obj.getString("userName"));
								map.put("password",obj.getString("password"));
								// cctvGridList is filled here in the callable, and the adapter
								// built on what==2 reads it directly.
								cctvGridList.add(map);
							}
							Message message = new Message();
							message.obj = cctvGridList;
							message.what = 2;
							mHandler.sendMessage(message);
						}
						//门禁数据
						if(jsondata.has("acTerminals")){
							JSONArray acList = jsondata.getJSONArray("acTerminals");		
							for(int z=0;z<acList.length();z++){
								JSONObject obj = acList.getJSONObject(z);
								map = new HashMap<String,Object>();
								map.put("actid", obj.getString("id"));						
								map.put("createdTime",obj.getString("createdTime"));
								map.put("name",obj.getString("name"));
								map.put("ip",obj.getString("ip"));
								map.put("port",obj.getString("port"));
								// This terminal's own doors, for its row's grid.
								List<Map<String,Object>> doors = new ArrayList<Map<String,Object>>();
								map.put("doors", doors);
								if(obj.has("doors")){
									JSONArray doorArray = obj.getJSONArray("doors");
									for(int w=0;w<doorArray.length();w++){
										JSONObject doorobj = doorArray.getJSONObject(w);
										doormap = new HashMap<String,Object>();
										// Door keys, "state" among them, are also unguarded; a
										// missing one aborts the rest of the parse into the
										// failure message.
										doormap.put("id", doorobj.getString("id"));
										doormap.put("name", doorobj.getString("name"));
										doormap.put("sequence", doorobj.getString("sequence"));								
										doormap.put("state", doorobj.getString("state"));
										// The same map object goes into DoorList and into this
										// terminal's doors, so the what==11 update found through
										// DoorList is what the terminal's grid draws.
										DoorList.add(doormap);
										doors.add(doormap);
									}
								}
								actlist.add(map);
							}
							Message message = new Message();
							message.obj = actlist;
							message.what = 3;
							mHandler.sendMessage(message);
						}						
						// Returning here skips the failure message below; only a null response or
						// a JSONException reaches it.
						return null;
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// obtainMessage ties the message to mHandler, so sendToTarget delivers it like
				// sendMessage above.
				mHandler.obtainMessage(4, "读取数据失败！").sendToTarget();
        		return null;
            }
        });
	}	
		
	/**
	 * Grid of the room's cameras, one cell per map in cctvGridList showing its "name".
	 */
	private class CCTVGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private CCTVGridAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cctvGridList.size();
		}

		@Override
		public Object getItem(int position) {
			return cctvGridList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// cctvgridholder is an activity field reassigned per call; each cell keeps its own
				// holder through the view tag, so recycled cells skip findViewById.
				cctvgridholder = new cctvGridViewHolder();
				convertView = mInflater.inflate(R.layout.cctv_item, null);	
				cctvgridholder.icocam = (ImageView) convertView.findViewById(R.id.icocam);
				cctvgridholder.camname = (TextView) convertView.findViewById(R.id.camname);
				cctvgridholder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);
				convertView.setTag(cctvgridholder);
			} else {
				cctvgridholder = (cctvGridViewHolder) convertView.getTag();
			}	
			cctvgridholder.camname.setText(cctvGridList.get(position).get("name").toString());
			// The listener reads the camera's userName, password, ip and port into locals and
			// stores its name in showname.
			cctvgridholder.con_loayout_bt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {						
					String userName = cctvGridList.get(position).get("userName").toString().trim();
					String password = cctvGridList.get(position).get("password").toString().trim();
					String ip = cctvGridList.get(position).get("ip").toString().trim();
					String port = cctvGridList.get(position).get("port").toString().trim();
					showname = cctvGridList.get(position).get("name").toString().trim();
				}						
			});							
			return convertView;
		}	
	}
	
	/**
	 * Door switches of one access terminal. A tap toggles the door through the server, and the
	 * new state arrives via what==11.
	 */
	private class DoorGridAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		// The terminal's own doors.
		private List<Map<String, Object>> doors;

		private DoorGridAdapter(Context context, List<Map<String, Object>> doors) {
			this.mInflater = LayoutInflater.from(context);
			this.doors = doors;
		}

		@Override
		public int getCount() {
			return doors.size();
		}

		@Override
		public Object getItem(int position) {
			return doors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// doorholder is also an activity field; the per-cell holder comes from the tag on
			// recycled views.
			if (convertView == null) {
				doorholder = new DoorGridViewHolder();
				convertView = mInflater.inflate(R.layout.door_grid_item, null);	
				doorholder.doorname = (TextView) convertView.findViewById(R.id.doorname);
				doorholder.doorsw = (ImageView) convertView.findViewById(R.id.doorsw);	
				doorholder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(doorholder);
			} else {
				doorholder = (DoorGridViewHolder) convertView.getTag();
			}	
			doorholder.doorname.setText(doors.get(position).get("name").toString().trim());
			// State "1" shows level 1 (open); any other value, "0" or "", shows level 0.
			if("1".equals(doors.get(position).get("state").toString().trim())){
				doorholder.doorsw.setImageLevel(1);
			}else{
				doorholder.doorsw.setImageLevel(0);
			}
			doorholder.doorsw.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Shown before the request is queued; the reply message closes it.
					dialog.show();
					// The id is captured before queueing, while the state below is read when the
					// callable runs.
					final String doorid = doors.get(position).get("id").toString().trim();		
					//切换门禁开关
					Utility.queueExecute(new Callable<Boolean>() {
			                public Boolean call() throws Exception {
			                	String opt="",optval="";	
			                	// The request is the opposite of the current state: "1" sends
			                	// "close" with new state "0"; anything else sends "open" with new
			                	// state "1".
			                	if("1".equals(doors.get(position).get("state").toString().trim())){
			                		opt = "close";
			                		optval = "0";
			                	}else{
			                		opt = "open";
			                		optval = "1";
			                	}		                		
		                		String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/acTerminals/doors/"+doorid+"/"+opt+"?tokenId="+tokenId;	
		                 		System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/acTerminals/doors/"+doorid+"/"+opt);
		                 		// A PUT with an empty body; the returned object must carry
		                 		// "rtndata" for the result to be checked.
		                 		JSONObject rtn = ApiClass.HttpPutData(apiurl,"");
		                 		System.out.println(rtn);
		            			if(rtn!=null && rtn.has("rtndata")){
		            				System.out.println("==============================="+rtn.getString("rtndata"));
		            				JSONObject optrtn = rtn.optJSONObject("rtndata");
		            				System.out.println(optrtn);
		            				// Only resultCode "0" counts as success, and only then is the
		            				// new state posted as what==11. Otherwise, as with no reply,
		            				// what==4 closes the dialog and the state stays as it was.
		            				if(optrtn!=null && "0".equals(optrtn.optString("resultCode"))){		            					
		            					Message message = new Message();
		            				    message.what = 11;
		            				    message.obj = new String[]{doors.get(position).get("id").toString().trim(),optval};
		            	                mHandler.sendMessage(message);
		            				}else{
		            					mHandler.obtainMessage(4, "操作失败！").sendToTarget();
		            				}
		            			}else{
		            				mHandler.obtainMessage(4, "操作失败！").sendToTarget();
		            			}
			                	return null;
			                }
			         });
		             }					
			});
			return convertView;
		}	
	}
	
	/**
	 * Device switches of one gateway. A tap toggles the device through the server, and the new
	 * state arrives via what==12.
	 */
	private class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		// The gateway's own switches.
		private List<Map<String, Object>> devices;

		private GridAdapter(Context context, List<Map<String, Object>> devices) {
			this.mInflater = LayoutInflater.from(context);
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// As with the other adapters, the holder field is overwritten per call and the
			// per-cell holder rides on the view tag.
			if (convertView == null) {
				gridholder = new GridViewHolder();
				convertView = mInflater.inflate(R.layout.device_grid_item, null);	
				gridholder.icodevice = (ImageView) convertView.findViewById(R.id.icodevice);
				gridholder.devicename = (TextView) convertView.findViewById(R.id.devicename);
				gridholder.devicesw = (ImageView) convertView.findViewById(R.id.devicesw);	
				convertView.setTag(gridholder);
			} else {
				gridholder = (GridViewHolder) convertView.getTag();
			}		
			gridholder.devicename.setText(devices.get(position).get("name").toString());
			// "1" shows the switch on at level 1; any other state, "" included, shows it off at
			// level 0.
			if("1".equals(devices.get(position).get("state").toString().trim())){
				gridholder.devicesw.setImageLevel(1);
			}else{
				gridholder.devicesw.setImageLevel(0);
			}
			gridholder.devicesw.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Shown at tap time and closed by the what==12 or what==4 reply.
					dialog.show();
					final String deviceid = devices.get(position).get("id").toString().trim();		
					//切换设备开关
					Utility.queueExecute(new Callable<Boolean>() {
			                public Boolean call() throws Exception {
			                	String opt="",optval="";	
			                	// For example, a device with state "0" sends
			                	// ".../devices/{id}/open" and, on success, posts new state "1".
			                	if("1".equals(devices.get(position).get("state").toString().trim())){
			                		opt = "close";
			                		optval = "0";
			                	}else{
			                		opt = "open";
			                		optval = "1";
			                	}		                		
		                		// Same URL shape as the door toggle but under the gateways path.
		                		String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/gateways/devices/"+deviceid+"/"+opt+"?tokenId="+tokenId;		                		
		                 		System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/gateways/devices/"+deviceid+"/"+opt);
		                 		JSONObject rtn = ApiClass.HttpPutData(apiurl, "");
		                 		System.out.println(rtn);		                 		
		            			if(rtn!=null && rtn.has("rtndata")){
		            				JSONObject optrtn = rtn.optJSONObject("rtndata");
		            				// On success, what==12 is posted with the device id and new
		            				// state. Anything else, as no reply, posts the failure what==4.
		            				if(optrtn!=null && "0".equals(optrtn.optString("resultCode"))){	
		            					Message message = new Message();
		            				    message.what = 12;
		            				    message.obj = new String[]{devices.get(position).get("id").toString().trim(),optval};
		            	                mHandler.sendMessage(message);
		            				}else{
		            					mHandler.obtainMessage(4, "操作失败！").sendToTarget();
		            				}
		            			}else{
		            				mHandler.obtainMessage(4, "操作失败！").sendToTarget();
		            			}
			                	return null;
			                }
			         });
		             }					
				});
			return convertView;
		}	
	}
 
    /**
     * One list row per gateway map in data, each row holding a grid of that gateway's switches.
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
			// Returns the position index, not the gateway map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// holder is an activity field, reassigned per call; the row's own holder is stored in
			// and recovered from the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gateways_item, null);	
				holder.gv = (GridView) convertView.findViewById(R.id.gridview);
				holder.gwid = (TextView) convertView.findViewById(R.id.gwid);
				holder.groupid = (TextView) convertView.findViewById(R.id.groupid);
				holder.ip = (TextView) convertView.findViewById(R.id.ip);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}	
			// gwid, groupId and ip are always present here because getData reads them without
			// has() and stops on a missing one.
			holder.gwid.setText("网关ID:"+data.get(position).get("gwid").toString().trim());
			holder.groupid.setText("组别:"+data.get(position).get("groupId").toString().trim());
			holder.ip.setText("IP:"+data.get(position).get("ip").toString().trim());			
			// Every gateway row gets its own GridAdapter over that gateway's non-category-2 devices.
			List<Map<String, Object>> devices = (List<Map<String, Object>>) data.get(position).get("devices");
			holder.gv.setAdapter(new GridAdapter(VideoInfoActivity.this, devices));	
						
			return convertView;
		}
	}
    
    /**
     * One list row per access terminal in acTdata, each row holding a grid of that terminal's
     * doors.
     */
    public class acTAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		acTAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return acTdata.size();
		}

		@Override
		public Object getItem(int position) {
			// Like MyAdapter, returns the position index rather than the terminal map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				actholder = new actViewHolder();
				convertView = mInflater.inflate(R.layout.act_item, null);	
				// The layout's gridview must be an AutoGridView, as the cast requires.
				actholder.gv = (AutoGridView) convertView.findViewById(R.id.gridview);
				actholder.aid = (TextView) convertView.findViewById(R.id.aid);
				actholder.aname = (TextView) convertView.findViewById(R.id.aname);
				actholder.ip = (TextView) convertView.findViewById(R.id.ip);
				
				convertView.setTag(actholder);
			} else {
				actholder = (actViewHolder) convertView.getTag();
			}	
			// actid, name and ip are set unconditionally by getData, so toString here has a value
			// for each shown terminal.
			actholder.aid.setText("ID:"+acTdata.get(position).get("actid").toString().trim());
			actholder.aname.setText("名称:"+acTdata.get(position).get("name").toString().trim());
			actholder.ip.setText("IP:"+acTdata.get(position).get("ip").toString().trim());			
			// Each terminal row's grid likewise shows that terminal's own doors.
			actholder.gv.setAdapter(new DoorGridAdapter(VideoInfoActivity.this, (List<Map<String, Object>>) acTdata.get(position).get("doors")));	
						
			return convertView;
		}
	}
		
	/**
	 * Caches a gateway row's views; attached as the row view's tag so recycled rows reuse them.
	 */
	static class ViewHolder {
		public GridView gv;
		public TextView gwid;
		public TextView groupid;
		public TextView ip;
		public ImageView itemico;		
		public RelativeLayout room_loayout_bt;
	}
	/**
	 * Caches an access-terminal row's views, with its AutoGridView for the door grid.
	 */
	static class actViewHolder {
		public AutoGridView gv;
		public TextView aid;
		public TextView aname;
		public TextView ip;
		public ImageView itemico;		
		public RelativeLayout room_loayout_bt;
	}
	/**
	 * Caches a camera cell's icon, name text and tap area.
	 */
	static class cctvGridViewHolder {
		public ImageView icocam;
		public TextView camname;
		public RelativeLayout con_loayout_bt;
	}
	/**
	 * Caches a door cell's name text and switch image, whose level 0 or 1 shows the door state.
	 */
	static class DoorGridViewHolder {
		public ImageView icodoor;
		public TextView doorname;
		public ImageView doorsw;		
		public RelativeLayout room_loayout_bt;
	}
		
	/**
	 * Caches a device cell's icon, name text and switch image, whose level 0 or 1 shows the device
	 * state.
	 */
	static class GridViewHolder {
		public ImageView icodevice;
		public TextView devicename;
		public ImageView devicesw;
		public RelativeLayout device_loayout_bt;
	}
}
