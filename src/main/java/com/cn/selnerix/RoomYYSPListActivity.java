/*
 * Shows a paged list of room appointments in a fragment, where six tab buttons choose which server
 * filter is listed and rows still in approval can be approved or rejected. Each tab click or
 * reload resets the paging fields and calls getData, which reads one page on a background queue
 * and posts it to mHandler. On the main thread, mHandler appends the page to data, advances the
 * offset or marks the last page, and refreshes MyAdapter. The row popup opened through popAction
 * and showPop sends a PUT with the typed opinion, then removes the row and reloads from page one
 * through a what 3 message. Any field the adapter reads is changed only on the main thread.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.com.util.CustomDialog;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomYYSPListActivity extends Fragment implements XListView.IXListViewListener{
	
	protected static Context mContext = null;
	
	private XListView mListView; 
	private LayoutInflater inflater;
	
	private Handler mHandler;
	private Handler mHandler1;
	
	/**
	 * Offset sent to the server as "offset". It starts at 0 and is moved forward only by mHandler
	 * after a full page arrives.
	 */
	private int zpn = 0;   
	/**
	 * Page size sent as "limit". A reply with fewer rows than this marks the last page, so
	 * changing it also changes the end test in mHandler.
	 */
	private int zrn = 20;
	/**
	 * Number of the next page to request. The offset is derived from it as page * zrn.
	 */
	private int page = 1;
	private String pageend="";   //end为最后一页
	/** Number of the latest page request; a page that an earlier request brings back is dropped. */
	private int request = 0;
	/**
	 * Selected tab, from "1" to "6". getData turns it into the URL filter, and onCreateView uses
	 * it to colour the tab again when the view is rebuilt.
	 */
	private String btnType="1";
	
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	private List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
	
	/**
	 * Cleared by onRefresh but never filled in this class.
	 */
	private ArrayList<String> items=new ArrayList<String>();
	MyAdapter adapter=null;
	
	/**
	 * Static, so it counts refreshes across every instance of this fragment. onRefresh copies it
	 * into start.
	 */
	private static int refreshCnt = 0;

    public Map<String,String> iconMap = new HashMap<String,String>();
    
    private RelativeLayout btn1;
    private RelativeLayout btn2;
    private RelativeLayout btn3;
    private RelativeLayout btn4;
    private RelativeLayout btn5;
    private RelativeLayout btn6;
    private TextView btn1tx;
    private TextView btn2tx;
    private TextView btn3tx;
    private TextView btn4tx;
    private TextView btn5tx;
    private TextView btn6tx;
    
    private PopupWindow popupWindow;
    private TextView movebm;
    private TextView deleteself;

    
    private String md5pwd;
    private String mobile;
    
    private String deptid;
    private String lastShareId;
    private String lastCommentId;
    private String lastShareContent;
    
    /**
     * Reassigned to a fresh HashMap for each result row on the background thread, so each row in a
     * page is a separate map.
     */
    Map<String,Object> map;
    

	private int start = 0;
	
	private String userid="";
	/**
	 * Shared by every getView call. It is valid only during one bind, because each row keeps its
	 * own holder in the view tag.
	 */
	private ViewHolder holder=null;
	/**
	 * Holds only the progress dialog of the latest getData call, because each call replaces it.
	 */
	CustomProgressDialog dialog;
	/**
	 * Read once when the view is created and appended to every list and approval URL.
	 */
	private String tokenId = "";
	
	/**
	 * Builds the tab bar, list and popup. The handler and adapter must exist before the first
	 * getData, because a background reply uses both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_room_yysplist, container, false);
		
		// Missing preferences give an empty token, and the requests are still sent with it.
		tokenId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("tokenId", "");
        btn1=(RelativeLayout) view.findViewById(R.id.btn1);
        btn2=(RelativeLayout) view.findViewById(R.id.btn2);
        btn3=(RelativeLayout) view.findViewById(R.id.btn3);
        btn4=(RelativeLayout) view.findViewById(R.id.btn4);
        btn5=(RelativeLayout) view.findViewById(R.id.btn5);
        btn6=(RelativeLayout) view.findViewById(R.id.btn6);
        btn1tx=(TextView) view.findViewById(R.id.btn1tx);
        btn2tx=(TextView) view.findViewById(R.id.btn2tx);
        btn3tx=(TextView) view.findViewById(R.id.btn3tx);
        btn4tx=(TextView) view.findViewById(R.id.btn4tx);
        btn5tx=(TextView) view.findViewById(R.id.btn5tx);
        btn6tx=(TextView) view.findViewById(R.id.btn6tx);
        
        // btnType is a field, so a rebuilt view colours the tab chosen before and not always the
        // first one.
        if("1".equals(btnType)){
             btn1tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("2".equals(btnType)){
        	 btn2tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("3".equals(btnType)){
        	 btn3tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("4".equals(btnType)){
        	 btn4tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("5".equals(btnType)){
        	 btn5tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("6".equals(btnType)){
        	 btn6tx.setTextColor(Color.parseColor("#FF0000"));
        }
         
        // Every tab listener follows the same order. It empties the list at once, resets paging to
        // offset 0, limit 20 and page 1, colours only its own label red, and then fetches. The
        // reset must come before getData, because the background task reads zpn, zrn and btnType
        // when it runs.
        btn1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				data.clear();
				adapter.notifyDataSetChanged();
				
				btnType="1";
				zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#FF0000"));
				btn2tx.setTextColor(Color.parseColor("#555555"));
				btn3tx.setTextColor(Color.parseColor("#555555"));
				btn4tx.setTextColor(Color.parseColor("#555555"));
				btn5tx.setTextColor(Color.parseColor("#555555"));
				btn6tx.setTextColor(Color.parseColor("#555555"));
				
				getData();
			}
         });

         // Tab 2 lists with "&state=2" in the URL.
         btn2.setOnClickListener(new OnClickListener(){
 			public void onClick(View v) {
 				data.clear();
 				adapter.notifyDataSetChanged();
 				
 				btnType="2";
				zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#555555"));
				btn2tx.setTextColor(Color.parseColor("#FF0000"));
				btn3tx.setTextColor(Color.parseColor("#555555"));
				btn4tx.setTextColor(Color.parseColor("#555555"));
				btn5tx.setTextColor(Color.parseColor("#555555"));
				btn6tx.setTextColor(Color.parseColor("#555555"));
				
				getData();
 			}
          });

         // Tab 3 lists with "&state=3".
         btn3.setOnClickListener(new OnClickListener(){
  			public void onClick(View v) {
  				data.clear();
  				adapter.notifyDataSetChanged();
  				
  				btnType="3";
				zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#555555"));
				btn2tx.setTextColor(Color.parseColor("#555555"));
				btn3tx.setTextColor(Color.parseColor("#FF0000"));
				btn4tx.setTextColor(Color.parseColor("#555555"));
				btn5tx.setTextColor(Color.parseColor("#555555"));
				btn6tx.setTextColor(Color.parseColor("#555555"));
				
				getData();
  			}
           });

         // Tab 4 sends no state parameter, so the server applies no state filter.
         btn4.setOnClickListener(new OnClickListener(){
   			public void onClick(View v) {
   				data.clear();
   				adapter.notifyDataSetChanged();
   				
   				btnType="4";
				zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#555555"));
				btn2tx.setTextColor(Color.parseColor("#555555"));
				btn3tx.setTextColor(Color.parseColor("#555555"));
				btn4tx.setTextColor(Color.parseColor("#FF0000"));
				btn5tx.setTextColor(Color.parseColor("#555555"));
				btn6tx.setTextColor(Color.parseColor("#555555"));
				
				getData();
   			}
            });
         
         // Tab 5 calls the "/mine" path and sends no state parameter.
         btn5.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			data.clear();
   				adapter.notifyDataSetChanged();
   				
   				btnType="5";
				zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#555555"));
				btn2tx.setTextColor(Color.parseColor("#555555"));
				btn3tx.setTextColor(Color.parseColor("#555555"));
				btn4tx.setTextColor(Color.parseColor("#555555"));
				btn5tx.setTextColor(Color.parseColor("#FF0000"));
				btn6tx.setTextColor(Color.parseColor("#555555"));
				
				getData();
    		}
             });
         
         // Tab 6 lists with "&state=6".
         btn6.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			data.clear();
   				adapter.notifyDataSetChanged();
    			btnType="6";
    			zpn = 0;
		   		page = 1;
				zrn = 20;
				pageend="";
				
				btn1tx.setTextColor(Color.parseColor("#555555"));
				btn2tx.setTextColor(Color.parseColor("#555555"));
				btn3tx.setTextColor(Color.parseColor("#555555"));
				btn4tx.setTextColor(Color.parseColor("#555555"));
				btn5tx.setTextColor(Color.parseColor("#555555"));
				btn6tx.setTextColor(Color.parseColor("#FF0000"));
				
				getData();
    		}
             });
		
		// Created on the main thread. Background work posts here so the adapter and dialogs are
		// only touched on the UI thread. what 1 appends a page; what 3 restarts from the first
		// page; what 0 closes the dialog after a failed read.
		mHandler = new Handler() {
	            // Runs on the main thread, so the changes to data, the paging fields and the
	            // dialog made here do not race the background reads.
	            public void handleMessage(Message msg) {
	            	super.handleMessage(msg);
	            	if (msg.what == 1) {
	    			   // A page of an earlier request (another tab, say) does not belong to this list.
	    			   if (msg.arg1 != request) {
	    				   return;
	    			   }
	    			   List<Map<String, Object>> tempData=(List<Map<String, Object>>)msg.obj;
						// Example with zrn 20: a page of 7 rows sets pageend to "end", and
						// geneItems then stops fetching. A page of 20 leaves paging open.
						if(tempData.size()<zrn){
							pageend="end";
						}else{
							// After a full first page, zpn becomes 1 * 20 = 20 and page becomes 2.
							// After the next full page, zpn becomes 40 and page becomes 3.
							zpn=page * zrn;
							page=page+1;
						}
	        		   data.addAll(tempData);
			     	   adapter.notifyDataSetChanged();
					   // Closes the dialog created by the getData call that this request number
					   // belongs to.
					   dialog.dismiss();
						
	            	}else if(msg.what==3){
						// Sent by onActivityResult with result code 3 and after each approval
						// reply. It drops every row and starts again from offset 0 with the
						// current tab.
						data.clear();
						adapter.notifyDataSetChanged();
						zpn = 0;
						zrn = 20;
						page = 1;
						pageend="";
				   		// Opens a new progress dialog and sends a new request number, so any page
				   		// still in flight is dropped when it arrives.
				   		getData();
					}else if(msg.what==0){
						// A page could not be read; its toast is already on the way.
						dialog.dismiss();
					}
	            }
	       };
		
		// Created before the list is bound and before the first fetch, because the tab listeners
		// and mHandler call notifyDataSetChanged on it.
		adapter=new MyAdapter(getActivity());
		mListView = (XListView)view.findViewById(R.id.ConListView);
        mListView.setAdapter(adapter);
		// Pull-to-refresh calls onRefresh, and pulling past the end calls onLoadMore, through the
		// listener set below.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		
		// The first fetch uses the field defaults: tab "1", offset 0 and limit 20.
		getData();
		// The popup is built once here. showPop only moves it and rebinds its two actions.
		initPopWindow();
		return view;
	}
	
	/**
	 * Starts one page request for the current tab and paging state, and shows a progress dialog
	 * until mHandler sees the reply.
	 */
	private void getData(){
		    
		    // A new progress dialog is created on every call and is dismissed when a what 1 page
		    // or a what 0 failure arrives.
		    dialog=new CustomProgressDialog(getActivity(), "",R.anim.loading);
		    dialog.show();
		    // Incremented on the main thread before the task is queued. mHandler compares it with
		    // request, so only the newest call can append rows.
		    final int sent = ++request;
			Utility.queueExecute(new Callable<Boolean>() {   //在后台线程中执行
	            public Boolean call() throws Exception {
		
		        	// Read when the task runs, not when it is queued.
		        	String zpns = String.valueOf(zpn);
		        	String zrns = String.valueOf(zrn);
		        	String keywordStr="";
		        	
					String statestr = "";
					String mine = "";

					// Example: btnType "2" with zpn 20 builds
					// "/api/appointments?tokenId=…&state=2&offset=20&limit=20". btnType "5" builds
					// "/api/appointments/mine?tokenId=…&offset=20&limit=20".
					if ("4".equals(btnType)) {
						statestr = "";
					} else if ("5".equals(btnType)) {
						mine = "/mine";
					} else {
						statestr = "&state=" + btnType;
					}

		        	String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments"+mine+"?tokenId="+ tokenId +statestr+"&offset="+zpns+"&limit="+zrns+keywordStr;
					String rtn = ApiClass.HttpGet(apiurl);
					try {
						// The reply must carry "message" equal to "ok" and a "data" member holding
						// "results". getString followed by a new JSONObject accepts "data" either
						// as a nested object or as a string that holds JSON.
						JSONObject json = new JSONObject(rtn);
						String mesgstr = json.getString("message");
						if("ok".equals(mesgstr)){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							
							JSONArray objList = rtndata.getJSONArray("results");

							List<Map<String, Object>> tempData=new ArrayList<Map<String,Object>>();
							
							Integer.valueOf(rtndata.getString("total")).intValue();

							// Each result becomes one map with the same 16 keys. A member missing
							// from the reply stays "", so the adapter can call toString on any key
							// without a null check.
							for(int i=0;i<objList.length();i++){
								JSONObject obj=objList.getJSONObject(i);
								
				    			String solution="";  //审批意见
				    			String assessment="";
				    			String customProjectName="";
				    			String createdTime="";
								String state="";
								String roomnametx="";
								String startDate="";
								String endDate="";
								String id="";
								String projectType="";
								String roomid="";
								String roomname="";
								String floor="";
								String code="";
								// Shadows the userid field. Only the row map receives this value.
								String userid="";
								String fullName="";
								
								
								if(obj.has("createdTime")){
				    				createdTime=obj.getString("createdTime");
				    			}
				    			
				    			if(obj.has("startDate")){
				    				startDate=obj.getString("startDate");
				    			}
				    			
				    			if(obj.has("endDate")){
				    				endDate=obj.getString("endDate");
				    			}
				    			
				    			// Codes 1 to 5 become display labels. Any other code is stored as
				    			// the raw string. The adapter shows the approve/reject button only
				    			// for the label of code 1.
				    			if(obj.has("state")){
				    				state=obj.getString("state");
				    				if("1".equals(state)){
										state = "审批中";
									}else{
										if("2".equals(state)){
											state = "审批通过";
										}else{
											if("3".equals(state)){
												state = "审批驳回";
											}else{
												if("4".equals(state)){
													state = "已撤销";
												}else{
													if("5".equals(state)){
														state = "已删除";
													}
											    }
										    }
									    }
								    }
				    			}
				    			
				    			if(obj.has("id")){
				    				id=obj.getString("id");
				    			}
				    			
				    			if(obj.has("projectType")){
				    				projectType=obj.getString("projectType");
				    			}    			
				    			
				    			if(obj.has("customProjectName")){
				    				customProjectName=obj.getString("customProjectName");
				    			}

				    			if(obj.has("solution")){    //审批意见
				    				solution=obj.getString("solution");
				    			}
				    			
				    			if(obj.has("assessment")){
				    				assessment=obj.getString("assessment");
				    			}
				    			
				    			// The nested room object is parsed again from its string form.
				    			// Each of its members is optional.
				    			if(obj.has("room")){
				    				JSONObject roomjson=new JSONObject(obj.getString("room"));
				    				if(roomjson.has("id")){
				    					roomid=roomjson.getString("id");
				    				}
				    				if(roomjson.has("name")){
				    					roomname=roomjson.getString("name");
				    				}
				    				if(roomjson.has("floor")){
				    					floor=roomjson.getString("floor");
				    				}
				    				if(roomjson.has("code")){
				    					code=roomjson.getString("code");
				    				}
				    			}
				    			
				    			// Only the creator's id and fullName are kept. fullName is shown
				    			// as the applicant.
				    			if(obj.has("createdUser")){
				    				JSONObject userjson=new JSONObject(obj.getString("createdUser"));
				    				if(userjson.has("id")){
				    					userid=userjson.getString("id");
				    				}
				    				if(userjson.has("fullName")){
				    					fullName=userjson.getString("fullName");
				    				}
				    			}
								
								map =new HashMap<String,Object>();
						    	map.put("solution", solution);
						    	map.put("assessment", assessment);
						    	map.put("customProjectName", customProjectName);
						    	map.put("createdTime", createdTime);
						    	map.put("state", state);
						    	map.put("roomnametx", roomnametx);
						    	map.put("startDate", startDate);
						    	map.put("endDate", endDate);
						    	map.put("id", id);
						    	map.put("projectType", projectType);
						    	map.put("roomid", roomid);
						    	map.put("roomname", roomname);
						    	map.put("floor", floor);
						    	map.put("code", code);
						    	map.put("userid", userid);
						    	map.put("fullName", fullName);
	

						    	// tempData stays local to this task until the message below hands
						    	// it to the main thread.
						    	tempData.add(map);
							}

							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							// Carries the request number so that mHandler can drop this page if a
							// newer request has started.
							message.arg1 = sent;
							mHandler.sendMessage(message);
						}else{
							// A reply that is not "ok" is sent into the same catch path as a
							// network or parse failure.
							throw new JSONException(mesgstr);
						}
						
					} catch (Exception e) {
						// A failure sends what 0 without a request number, so it dismisses
						// whatever progress dialog is current at that moment.
						e.printStackTrace();
						// Any other message, no reply or an unreadable one shows a toast through
						// toastHandler, because Toast cannot be made on this background thread.
						showToastInHandler("读取数据失败！");
						Message message = new Message();
						message.obj = "";
						message.what = 0;	                							
						mHandler.sendMessage(message);
					}
		            
		            // The Boolean result is always false. The data goes back only through
		            // mHandler.
		            return false;
		        }
		    });

	}
	

	/**
	 * Fetches the next page unless the last reply was short. After the end is reached, it shows a
	 * toast instead of sending a request.
	 */
	private  void geneItems() {
		
		if(!"end".equals(pageend)){
			getData();
		}else{
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Stops both the header and footer indicators and sets the refresh time label from a string
	 * resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	/**
	 * After two seconds, it only bumps the refresh counter, clears items and stops the indicators.
	 * It does not request data again.
	 */
	@Override
	public void onRefresh() {
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				// start takes the new counter value. Since refreshCnt is static, the first refresh
				// of any instance after app start gives 1.
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);  //延迟2秒执行

	}

	
	/**
	 * After two seconds, it asks geneItems for the next page. onLoad then stops the footer at
	 * once, before that page arrives.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);   //延迟2秒执行
		
	}
	
	
	/**
	 * Reads the outer data list directly, so every change to data must happen on the main thread
	 * and be followed by notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater = null;
		
		
		 MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position and not the row map. Callers must look the row up in data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			
			// A recycled row reuses its holder from the tag. Each visible field is set again
			// below, so no old text is left behind.
			if (convertView == null) {
				holder = new ViewHolder();
				
		          
				// Inflated without a parent, so the list supplies default layout parameters for
				// the row.
				convertView = mInflater.inflate(R.layout.room_mk_list_item,null);
				
				holder.dmbutton =(RelativeLayout) convertView.findViewById(R.id.dmbutton);
				holder.OrderRL =(RelativeLayout) convertView.findViewById(R.id.OrderRL);
				holder.fullNameTX =(TextView) convertView.findViewById(R.id.fullNameTX);
				holder.statetx =(TextView) convertView.findViewById(R.id.statetx);
				
				holder.roomnametx =(TextView) convertView.findViewById(R.id.roomnametx);
				holder.startDateTX =(TextView) convertView.findViewById(R.id.startDateTX);
				holder.endDateTX =(TextView) convertView.findViewById(R.id.endDateTX);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();	
			}
			
			// Each key is present in rows built by getData, so toString does not hit a missing
			// value here.
			holder.fullNameTX.setText("申请人:"+data.get(position).get("fullName").toString().trim());
			holder.statetx.setText("状态:"+data.get(position).get("state").toString().trim());
			// Example: code "B12" and name "Hall" show as "(B12)Hall".
			holder.roomnametx.setText("("+data.get(position).get("code").toString().trim()+")"+data.get(position).get("roomname").toString().trim());
			holder.startDateTX.setText("开始时间:"+data.get(position).get("startDate").toString().trim());
			holder.endDateTX.setText("结束时间:"+data.get(position).get("endDate").toString().trim());
	
			// A new listener is set on each bind, so the click always uses the position this view
			// is showing now.
			holder.OrderRL.setOnClickListener(new OnClickListener(){
			  	   @Override
			  	   public void onClick(View v) {
			  		   
			  		  	Intent intent=new Intent();
	    				intent.setClass(getActivity(), RoomApplyMXActivity.class);
	    				// The position goes out as a string. The child can return it with result
	    				// code 1 so that the row is removed here.
	    				intent.putExtra("id", data.get(position).get("id").toString().trim());
	    				intent.putExtra("position", String.valueOf(position)); 
							
				   		startActivityForResult(intent,0);
				   		
			  	   }	  
			    });

 		    // Compared against the display label set in getData, not against the raw state code
 		    // "1".
 		    if("审批中".equals(data.get(position).get("state").toString().trim())){
			     	holder.dmbutton.setVisibility(View.VISIBLE);
			     	// The popup anchors to the list, while its position comes from
			     	// the tapped button's screen location.
			     	holder.dmbutton.setOnClickListener(new popAction(parent,position));
		    }else{
		    	// INVISIBLE keeps the button's space, so rows keep the same layout whatever their
		    	// state.
		    	holder.dmbutton.setVisibility(View.INVISIBLE);
		    }

						
			return convertView;
		}
	}
	
	//接收子界面返回数据并处理	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent rdata) {
      super.onActivityResult( requestCode, resultCode, rdata);
      
      // Result code 1 removes one row by the returned position without a reload. Result code 3
      // reloads the list from the first page. Other codes change nothing.
      if(resultCode == 1){
	    	 if(rdata != null){
					 Bundle bundle = rdata.getExtras();
					 
					 if (StringUtil.isNullOrEmpty(bundle.getString("position"))) {
						 
					 }else{  
						// Example: position "3" removes the fourth row now in data.
						data.remove(Integer.parseInt(bundle.getString("position")));
					    adapter.notifyDataSetChanged();
					}
	    	 }
      }else if(resultCode ==3){
    	  // Sent through mHandler so the reload follows the same path as the one after approval,
    	  // and its getData call runs from the handler.
    	  Message message = new Message();
			message.obj = "";
			message.what = 3;
			
			mHandler.sendMessage(message);
      }
	}
    
    
    /**
     * Caches the row's views in the row view's tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        public RelativeLayout dmbutton;
        public RelativeLayout OrderRL;
        public TextView fullNameTX;
    	public TextView statetx;
    	public TextView roomnametx;
    	public TextView startDateTX;
    	public TextView endDateTX;
    	public ImageView itemico;	
    }
	
/**
 * Click handler for a row's action button. It keeps the list view as the popup anchor and the row
 * position for showPop.
 */
public class popAction implements OnClickListener {
		
	 int position;
	 ViewGroup view;
	 
	 /**
	  * The parent passed in from getView is always a ViewGroup, so the cast holds for callers in
	  * this class.
	  */
	 public popAction(View view,int position){
		 this.position = position;
		 this.view = (ViewGroup) view;
	 }
	 
	 @Override
	 public void onClick(View v) {

		 int[] location = new int[2];
		 // Screen coordinates are used because showAtLocation with NO_GRAVITY places the popup in
		 // window coordinates and not relative to the anchor.
		 v.getLocationOnScreen(location);
		 int x = location[0];
		 int y = location[1];

		 showPop(view,x,y,position);
	 }

	 
}

/**
 * Builds the single popup menu that every row shares. Its two text views are kept in fields so
 * that showPop can rebind them for each row.
 */
private void initPopWindow() {
    
	
	    ViewGroup menuView = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_operation_pop_menu, null, true);
		// The last argument makes the popup focusable.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background drawable is set so touches outside can close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
        // movebm sends approval state 0 with the "同意" message. deleteself sends state 1 with the
        // "不同意" message.
        movebm = (TextView)menuView.findViewById(R.id.move_bm);
        deleteself= (TextView)menuView.findViewById(R.id.deleteself);
        // The animation style must be set before the popup is shown to take effect.
        popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
        
        
	}



/**
 * Shows the shared popup for one row and replaces both action listeners, so that each action works
 * on this row and not on the row of an earlier popup.
 */
public void showPop(ViewGroup parent, int x, int y,int position) {

       // The tapped row, taken now on the main thread: its id goes to the server, and it is the
       // row removed after success, even if rows before it have gone meanwhile.
       final Map<String,Object> row = data.get(position);
       // NO_GRAVITY with x,y puts the popup 30 px below the top edge of the tapped button.
       popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y+30);
       // 使其聚集 
       popupWindow.setFocusable(true);
       // 设置允许在外点击消失 
       popupWindow.setOutsideTouchable(true);
          
          // Approve action. It closes the popup, then asks for an opinion in a CustomDialog before
          // anything is sent.
          movebm.setOnClickListener(new OnClickListener() {
				
  				@Override
  				public void onClick(View v) {
  					if (popupWindow.isShowing()) {
					    popupWindow.dismiss(); // 关闭
					}
  					
					// final, because the OK handler below reads the builder's edit text.
					final CustomDialog.Builder  builder = new CustomDialog.Builder(getActivity(),true,true,"请输入审批意见","",false,80);
					builder.setMessage("审批：同意");
					builder.setTitle("审批意见");
					
					    // Set the positive button
	                builder.setPositiveButton(getString(R.string.ok),
	                		new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                    	EditText opinionET = builder.getEditText();	
	                    	// A blank or all-space opinion sends nothing and shows only a toast.
	                    	if(opinionET.getText().toString().trim().length()<1){
	                    		Toast.makeText(getActivity(), "请输入审批意见!", Toast.LENGTH_SHORT).show();
	                    	}else{
	                    		
	                    		// The PUT runs on the background queue. Results come back to the
	                    		// main thread only through mHandler.
	                    		Utility.queueExecute(new Callable<Boolean>() {
	  	   	    	            public Boolean call() throws Exception {
	                    		
	                    	      	            // Example: a row with id "42" gives
	                    	      	            // "/api/appointments/42/approval?tokenId=…".
	                    	      	            String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments/"+row.get("id").toString().trim()+"/approval"+"?tokenId="+tokenId;

		                    		    		// JSONObject.quote escapes quotes and backslashes in
		                    		    		// the opinion, so input such as a"b still gives
		                    		    		// valid JSON, for example
		                    		    		// {"state":0,"opinion":"a\"b"}.
		                    		    		String jsonstr="{\"state\":0,\"opinion\":"+ JSONObject.quote(opinionET.getText().toString().trim())+"}";
		                    		    		System.out.println(jsonstr);
		                    		    		JSONObject rtn = ApiClass.HttpPutData(apiurl,jsonstr);
		                    		    		System.out.println(jsonstr);
		                    		    		String msgstr="";
		                    		    		if(rtn!=null){
		                    		    			// The reply must hold an "rtndata" object. A
		                    		    			// resultCode of "0" counts as success, and anything
		                    		    			// else as failure with the server's message.
		                    		    			JSONObject rtndata=rtn.getJSONObject("rtndata");
		                    		    			System.out.println(rtndata.toString());
		                    		    		
		                    		    			if("0".equals(rtndata.getString("resultCode"))){
		                    		    				// Queued on mHandler before the what 3 message
		                    		    				// below, so the row is removed before the reload
		                    		    				// clears and refetches the list.
		                    		    				mHandler.post(new Runnable() {
		                    		    					public void run() {
		                    		    						data.remove(row);
		                    		    						adapter.notifyDataSetChanged();
		                    		    					}
		                    		    				});
				                    					msgstr="操作成功！";
				                    				}else{
		                    			    			msgstr="操作失败！"+rtndata.getString("message");
		                    			    		}

		  	   	                                // Both success and failure lead to the what 3
		  	   	                                // reload. That branch does not read the text in obj.
		  	   	                                Message message = new Message();
			                    	                message.obj = msgstr;
			                    	                message.what = 3;
													mHandler.sendMessage(message);
		  	                                }
	                    		            // If there is no reply at all, no message is sent, so
	                    		            // the list stays as it was.
	                    		            return null;
	                    		        }
	                    		    });
	                    		
	                    		// Here dialog is the DialogInterface parameter, so this closes the
	                    		// opinion dialog and not the progress dialog field.
	                    		dialog.dismiss();
	  				        }
                    	
	                    }
	                });

	                // Set the negative button
	                builder.setNegativeButton(getString(R.string.cancel),
	                		new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        // Cancel closes the opinion dialog without sending a request.
	                        dialog.dismiss();
	                    }
	                });

	                builder.create().show();	
					
  				}
  				
  		   });
          
          // Reject action. It follows the same flow as approve, except that the body carries state
          // 1.
          deleteself.setOnClickListener(new OnClickListener(){
 			
  				@Override
  				public void onClick(View v) {
  					if (popupWindow.isShowing()) {
					    popupWindow.dismiss(); // 关闭
					}
  					
					final CustomDialog.Builder  builder = new CustomDialog.Builder(getActivity(),true,true,"请输入审批意见","",false,80);
					builder.setMessage("审批：不同意");
					builder.setTitle("审批意见");
					
				    // Set the positive button
	                builder.setPositiveButton(getString(R.string.ok),
	                		new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                    	EditText opinionET = builder.getEditText();
	                    	if(opinionET.getText().toString().trim().length()<1){
	                    		Toast.makeText(getActivity(), "请输入审批意见!", Toast.LENGTH_SHORT).show();
	                    	}else{
	                    		
	                    		Utility.queueExecute(new Callable<Boolean>() {
	  	   	    	            public Boolean call() throws Exception {
	                    		
	                    	      	            String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments/"+row.get("id").toString().trim()+"/approval"+"?tokenId="+tokenId;

	                    		    		// State 1 is the value this action sends. The approve
	                    		    		// action sends 0.
	                    		    		String jsonstr="{\"state\":1,\"opinion\":"+ JSONObject.quote(opinionET.getText().toString().trim())+"}";
	                    		    		System.out.println(jsonstr);
	                    		    		JSONObject rtn = ApiClass.HttpPutData(apiurl,jsonstr);
	                    		    		System.out.println(jsonstr);
	                    		    		String msgstr="";
	                    		    		if(rtn!=null){
	                    		    			JSONObject rtndata=rtn.getJSONObject("rtndata");
	                    		    			System.out.println(rtndata.toString());
	                    		    		
	                    		    			if("0".equals(rtndata.getString("resultCode"))){
	                    		    				mHandler.post(new Runnable() {
	                    		    					public void run() {
	                    		    						// Removes the row object captured in showPop, so the
	                    		    						// right row goes even if the row's position has
	                    		    						// changed since then.
	                    		    						data.remove(row);
	                    		    						adapter.notifyDataSetChanged();
	                    		    					}
	                    		    				});
	                    					    	msgstr="操作成功！";
	                    					    }else{
	                    			    			msgstr="操作失败！"+rtndata.getString("message");
	                    			    		}

	                    	                    Message message = new Message();
	                    		                message.obj = msgstr;
	                    		                message.what = 3;											
	                    	                    mHandler.sendMessage(message);	   
	                    		            }
	                    		            return null;
	                    		        }
	                    		    });
	                    		
	                    		// Closes the opinion dialog through its DialogInterface parameter
	                    		// once the request is queued.
	                    		dialog.dismiss();
	  				        }
	                    }
	                });

	                // Set the negative button
	                builder.setNegativeButton(getString(R.string.cancel),
	                		new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        dialog.dismiss();
	                    }
	                });

	                builder.create().show();
  				}
  				
  		   });
          
          
         // Applies the focus and outside-touch settings above to the popup that is already
         // showing.
         popupWindow.update();
         popupWindow.isShowing();
         
	
       
}

    /**
     * Bound to the looper of the thread that constructs this fragment. Background code can post
     * toasts here instead of calling Toast itself.
     */
    private Handler toastHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages built by showToastInHandler carry a Bundle with the "msg" key. A
            // message with a null obj is ignored.
            if (msg.obj!=null){
            	String text = ((Bundle)msg.obj).getString("msg");
            	Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
            
        }
    };
    
    /**
     * Safe to call from any thread that needs to show a long toast, because the Toast itself is
     * built in toastHandler.
     */
    public void showToastInHandler(String msg){
    	Message message = new Message();
    	Bundle bundle = new Bundle();
    	bundle.putString("msg", msg);
    	message.obj = bundle;
    	toastHandler.sendMessage(message);
    }

}
