/*
 * Shows a paged list of laboratory rooms from the server's inClass rooms API, with each room's
 * course, teacher and class, and lets the user filter the list by floor. Each button handler or
 * pull gesture resets or advances the shared paging fields zpn, zrn, page and pageend, then calls
 * getData. getData builds the request URL from those fields and the token read in onCreate. Parsed
 * rows come back to the UI as a Message on mHandler, which appends them to data and tells
 * MyAdapter to redraw. Tapping a row opens VideoInfoActivity for that room.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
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
 * Acts as its own XListView listener, so the list's pull-to-refresh and load-more gestures arrive
 * at onRefresh and onLoadMore below.
 */
public class InClassListActivity   extends BaseActivity implements XListView.IXListViewListener{
	

	protected static Context mContext = null;
	/**
	 * Static, so one count is shared by every instance of this screen; onRefresh increments it and
	 * copies it into start.
	 */
	private static int refreshCnt = 0;
	private RelativeLayout PreviousRL;
	private RelativeLayout AllRL;
	private RelativeLayout NextRL;
	private RelativeLayout AbnormalRL;
	

	
	/**
	 * Selected mode: "all", "abnormal", "previous" or "netx". The floor buttons read it to decide
	 * whether to step from the current floor or to start again at floor 1.
	 */
	private String btnType = "all";
	/**
	 * Floor filter sent to the server. 0 means no filter; otherwise the floor buttons keep it
	 * between 1 and 8.
	 */
	private int  floor=0;

	private String deptid;


	
	private int zpn = 0;//起始纪录数
	private int zrn = 10;//每页显示的记录数
	/**
	 * After a full page, zpn becomes page*zrn and page goes up by one, so page always names the
	 * next page to fetch.
	 */
	private int page = 1;//页面数
	private String pageend="";//判断列表是否需要结束
	private int count=0;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private PopupWindow popupWindow;

	
	private View splitv;
	
	private String mobile;
	private String md5pwd;
	


	
	
	private Handler zHandler;
	
		
	private XListView mListView;
	private Handler mHandler;
	private Handler mHandler1;
	private LayoutInflater inflater;
	private TextView movebm;
	private TextView deleteself;
	private String  lastCommentId;
	private String  lastShareId;
	private String  lastShareContent;

	/**
	 * Rows shown by MyAdapter, one map per room. They are changed by the button handlers, by
	 * onRefresh and by mHandler, all of which run on the Looper of the thread that created
	 * mHandler in onCreate.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	
	
    MyAdapter adapter = null;

	CustomProgressDialog dialog;
	
	Map<String,Object>map;
	
	
	public Map<String, String> iconMap = new HashMap<String, String>();

	private int start = 0;

	private String userid ="";

	/**
	 * One holder field is shared by all rows; getView reassigns it on every call before using it.
	 */
	private ViewHolder holder = null;

	private String tokenId = "";
	



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_in_class_list);
		


		// Token appended to every request; it is "" if none is stored.
		tokenId=PreferenceManager.getDefaultSharedPreferences(this).getString("tokenId", "");

		
		PreviousRL = (RelativeLayout) findViewById(R.id.PreviousRL);
		AllRL = (RelativeLayout) findViewById(R.id.AllRL);
		NextRL = (RelativeLayout) findViewById(R.id.NextRL);
		AbnormalRL = (RelativeLayout) findViewById(R.id.AbnormalRL);


		TextView title = (TextView)this.findViewById(R.id.pub_header_title);
		title.setText("智慧实验室管理平台");
		
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
	    });


		PreviousRL.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				System.out.println(btnType+(floor+""));
				// When a floor mode is already active, this steps one floor up and stops at 8.
				// From "all" or "abnormal" it starts at floor 1 instead.
				if("previous".equals(btnType)||"netx".equals(btnType)){
					if(floor==8){
						showToastInHandler("已经是最顶层了！");
						return;
					}
					// Empties the list and resets paging, so the new floor's first page is fetched
					// at offset 0 and is not appended to the old rows.
					data.clear(); 
					adapter.notifyDataSetChanged();
					btnType="netx";
					zpn = 0;
					page = 1;
					zrn=10;
					floor=floor+1;
					pageend="";
				}else{
					data.clear(); 
					adapter.notifyDataSetChanged();
					btnType="netx";
					zpn = 0;
					page = 1;
					zrn=10;
					floor=1;
					pageend="";
				}

				getData();
		    }
					
		});


		AllRL.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				data.clear(); 
				adapter.notifyDataSetChanged();
				// Sets the floor back to 0, so getData sends no floor parameter.
				btnType="all";
				zpn = 0;
				page = 1;
				zrn=10;
				floor=0;
				pageend="";
				
				getData();
		    }
					
		});
		
		

		NextRL.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				System.out.println(btnType+(floor+""));
				// When a floor mode is active, this steps one floor down but not below 1, and
				// btnType keeps its value. From any other mode it switches to "previous" at floor
				// 1.
				if("previous".equals(btnType)||"netx".equals(btnType)){
					if(floor==1){
						showToastInHandler("已经是最底下层了！");
						return;
					}
					data.clear(); 
					adapter.notifyDataSetChanged();
		
					zpn = 0;
					page = 1;
					zrn=10;
					floor=floor-1;
					pageend="";
				}else{
					data.clear(); 
					adapter.notifyDataSetChanged();
					btnType="previous";
					zpn = 0;
					page = 1;
					zrn=10;
					floor=1;
					pageend="";
				}
				getData();
		    }
					
		});

		AbnormalRL.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				data.clear(); 
				adapter.notifyDataSetChanged();
				// Resets paging and floor the same way as the all button.
				btnType="abnormal";
				zpn = 0;
				page = 1;
				zrn=10;
				floor=0;
				pageend="";
				
				getData();
		    }
					
		});


		// Appends each delivered page (what == 1) and dismisses the progress dialog; a failed
		// fetch (what == 0) only dismisses it.
		mHandler = new Handler(){  
			public void handleMessage(Message msg){         
				super.handleMessage(msg);
				if(msg.what==1){
					List<Map<String, Object>> tempData = (List<Map<String, Object>>)msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();	
					dialog.dismiss();
			   }else if(msg.what==0){
					dialog.dismiss();
			   }
			}
	    }; 

	    

		// The adapter must exist before the first getData, because mHandler calls
		// notifyDataSetChanged on it when the page arrives.
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// Both gestures are enabled; setXListViewListener routes them to onRefresh and onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
        getData();


	}
	
		



	/**
	 * Loads one page of rooms in use in the background. Each call shows the screen's one progress
	 * dialog, which mHandler dismisses when the page or a failure arrives. zpn is the offset and
	 * zrn the limit. A floor of 0 sends no floor filter, so the server lists every floor.
	 */
	private void getData(){
		// The dialog is created once and reused, so repeated calls show the same dialog.
		if(dialog==null){
			dialog=new CustomProgressDialog(this,"",R.anim.loading);//loading为自己准备好的动画的xml文件
		}
	    dialog.show();
		Utility.queueExecute(new Callable<Boolean>()
		{
					
			@Override
			public Boolean call() throws Exception
			{							
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String floorStr="";
				// For example, floor 3 adds "&floor=3" and floor 0 adds nothing.
				if(floor>0){
					floorStr="&floor="+floor;
				}

				String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/rooms/inClass?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns+floorStr;
				
				System.out.println(apiurl);
				
				String rtn=ApiClass.HttpGet(apiurl);
				if(rtn!=null){
					try {
						JSONObject json=new JSONObject(rtn);
						// Only a reply whose message is "ok" is parsed. Any other reply, or a null
						// one, falls through to the failure toast and what == 0.
						if("ok".equals(json.getString("message"))){
							// data is read as text and parsed again, so it must hold an object
							// with results and total.
							JSONObject rtndata =new JSONObject(json.getString("data"));
							
							JSONArray objList=rtndata.getJSONArray("results");
							int total=Integer.valueOf(rtndata.getString("total"));

				             // A short page marks the end. Example: with zrn 10 and page 1, ten
				             // results make zpn 10 and page 2. If the next call returns 4 results,
				             // pageend becomes "end" and geneItems stops fetching.
				             if(objList.length()<zrn ){
					               pageend="end";
			
				             }else{

				            	 zpn=page*zrn;
								 page=page +1;	
				             }
				             iconMap.clear();
				             List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
				             for(int i=0;i<objList.length();i++){
				            	 count=count+1;
				            	 JSONObject obj = objList.getJSONObject(i);
								String createdTime="";
								String building="";
								// Inside the loop this local floor shadows the int field, so the
								// field's filter value is never changed here.
								String floor="";
								String code="";
								String name="";
								String englishName="";
								String administrator="";
								String type="";
								String group="";
								String platform="";
								String course="";
								String teacher="";
								String classification="";

								if(obj.has("createdTime")){
									createdTime=obj.getString("createdTime");
								}
								if(obj.has("building")){
									building=obj.getString("building");
								}

								if(obj.has("floor")){
									floor=obj.getString("floor");
								}

								if(obj.has("code")){
									code=obj.getString("code");
								}

								if(obj.has("name")){
									name=obj.getString("name");
								}

								if(obj.has("englishName")){
									englishName=obj.getString("englishName");
								}


								if(obj.has("type")){
									type=obj.getString("type");
								}



								if(obj.has("group")){
									group=obj.getString("group");
								}
								


								if(obj.has("platform")){
									platform=obj.getString("platform");
								}
								
								// Known codes become labels, and any other non-empty value is kept
								// as the server sent it. type and group below follow the same
								// rule.
								if(!"".equals(platform)){
									if("1".equals(platform)){
										platform
										="（植物生物学）";
									}else if("2".equals(platform)){
										platform
										="（理化）";
									}else if("3".equals(platform)){
										platform
										="（计算机）";
									}else if("4".equals(platform)){
										platform
										="（画室综合）";
									}

								}
								
								if(!"".equals(type)){
									if("1".equals(type)){
										type="教学";
									}else if("2".equals(type)){
										type="科研";
									}else if("3".equals(type)){
										type="其他";
									}
									
								}
								if(!"".equals(group)){
									if("1".equals(group)){
										group="植物学实验室";
									}else if("2".equals(group)){
										group="植物生理实验室";
									}else if("3".equals(group)){
										group="生物化学实验室";
									}else if("4".equals(group)){
										group="遗传学基础实验室";
									}else if("5".equals(group)){
										group="物理实验室";
									}else if("6".equals(group)){
										group="化学实验室";
									}else if("7".equals(group)){
										group="计算机基础实验室";
									}else if("8".equals(group)){
										group="计算机制图室";
									}else if("9".equals(group)){
										group="多媒体制图室";
									}else if("10".equals(group)){
										group="管理训练与语言实验室";
									}else if("11".equals(group)){
										group="数学实验室";
									}else if("12".equals(group)){
										group="画室";
									}
									
								}




								if(obj.has("administrator")){
									JSONObject adminobj =obj.getJSONObject("administrator");
									if(adminobj.has("id")){
										administrator=adminobj.getString("fullName");
									}

								}
								
								// Nested objects supply only their name or fullName. If the object
								// or that key is missing, the value stays empty.
								if(obj.has("classification")){
									JSONObject classificationobj =obj.getJSONObject("classification");
									if(classificationobj.has("name")){
										classification=classificationobj.getString("name");
									}

								}
								
								if(obj.has("teacher")){
									JSONObject teacherobj=obj.getJSONObject("teacher");
									if(teacherobj.has("fullName")){
										teacher=teacherobj.getString("fullName");
									}

								}
								
								if(obj.has("course")){
									JSONObject courseobj=obj.getJSONObject("course");
									if(courseobj.has("name")){
										course=courseobj.getString("name");
									}

								}
								
								// Every key gets a string, at least an empty one, so getView can
								// call toString on each value. "id" is read with no has() check,
								// so a row without it throws JSONException and the page is
								// reported as failed.
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));
								map.put("createdTime", createdTime);
								map.put("building", building);
								map.put("floor", floor);
								map.put("code", code);
								map.put("name", name);
								map.put("englishName", englishName);
								map.put("administrator", administrator);
								map.put("type", type);
								map.put("group", group);
								map.put("platform", platform);
								map.put("classification", classification);
								map.put("teacher", teacher);
								map.put("course", course);
								tempData.add(map);
				            
					        }
							Message message = new Message();
					        message.obj = tempData;
					        message.what = 1;
					        mHandler.sendMessage(message);
					        // Returning here after success skips the failure path below.
					        return false;
			    		}
			
					
				     } catch (JSONException e) {
					    e.printStackTrace();
				     }
				}
				// Reached when the reply is null, its message is not "ok", or parsing throws
				// JSONException. what == 0 makes mHandler dismiss the dialog without touching the
				// list.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
		
			return false;
			}
		});
	}
		

	  /**
	   * Called on load-more. It fetches the next page at the offset getData left, unless the last
	   * page was short.
	   */
	  private void geneItems() {   
	        if(!"end".equals(pageend)){
	        	getData();
	        }else{
    			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
	        }	        
	  }

	  
	  /**
	   * Stops both XListView indicators and sets the refresh-time label from the ganggang string.
	   */
	  private void onLoad() {
	        mListView.stopRefresh();
	        mListView.stopLoadMore();
	        mListView.setRefreshTime(getString(R.string.ganggang));
	  }  
	  
	  
	  

		/**
		 * After 2000 ms this loads the current mode again from its first page and hides the
		 * indicators.
		 */
		public void onRefresh() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// start records the shared counter. Paging goes back to offset 0, while zrn
					// keeps its value.
					start = ++refreshCnt;
					items.clear();
					data.clear();
					adapter.notifyDataSetChanged();
					zpn = 0;
					page = 1;
					pageend="";
					getData();
					onLoad();
				}
			}, 2000);
		}

		/**
		 * After 2000 ms this fetches the next page through geneItems and hides the indicators.
		 * onLoad runs as soon as geneItems returns.
		 */
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				    
					geneItems();
					onLoad();
				}
			}, 2000);
		}	
		
		
		
		/**
		 * Binds each map in data to an inclass_list_item row.
		 */
		public class MyAdapter extends BaseAdapter {
			private LayoutInflater mInflater = null;

			MyAdapter(Context context) {
				this.mInflater = LayoutInflater.from(context);
			}

			@Override
			public int getCount() {
				return data.size()  ;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the row map, so callers read data directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
		
					// A new row inflates the layout and stores its views in a ViewHolder tag; a
					// recycled row takes its holder back from that tag.
					if (convertView == null) {
						holder = new ViewHolder();
							convertView = mInflater.inflate(R.layout.inclass_list_item, null);
							holder.room_name = (TextView) convertView.findViewById(R.id.room_name);
							holder.teacher = (TextView) convertView.findViewById(R.id.teacher);
							holder.group_type = (TextView) convertView.findViewById(R.id.group_type);
							holder.classification = (TextView) convertView.findViewById(R.id.classification);
							holder.course = (TextView) convertView.findViewById(R.id.course);
							holder.OrderRL = (RelativeLayout) convertView.findViewById(R.id.OrderRL);

							convertView.setTag(holder);
						

					} else{
						holder = (ViewHolder) convertView.getTag();
					}
					
					

						// Each value is trimmed before joining, so an empty floor or code still
						// shows the surrounding text, such as "()" and "楼".
						holder.room_name.setText(data.get(position).get("name").toString().trim()+"("+data.get(position).get("floor").toString().trim()+"楼  "+data.get(position).get("code").toString().trim()+")");
						holder.teacher.setText("任课老师："+data.get(position).get("teacher").toString().trim());
						holder.group_type.setText(data.get(position).get("group").toString().trim()+"  "+data.get(position).get("platform").toString().trim());
						holder.classification.setText("班级："+data.get(position).get("classification").toString().trim());
						holder.course.setText("课程："+data.get(position).get("course").toString().trim());
						
						// position is final so the listener opens VideoInfoActivity with this
						// row's id as "roomId".
						holder.OrderRL.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();				
								intent.setClass(InClassListActivity.this,VideoInfoActivity.class);
								intent.putExtra("roomId", data.get(position).get("id").toString().trim());
								startActivityForResult(intent, 0);
	
							}
							
						});
						
	
					return convertView;
				
				}
			
		}

		/**
		 * Holds the views of one row, cached in the row's tag so a reused row skips findViewById.
		 */
		static class ViewHolder {
			public TextView room_name;
			public TextView teacher;
			public TextView group_type;
			public TextView classification;
			public TextView course;
			public ImageView itemico;
			public RelativeLayout OrderRL;


		}

	    
}
