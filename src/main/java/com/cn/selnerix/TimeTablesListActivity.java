/*
 * Shows a paged list of timetable entries from the server's timeTables API, lets the user open one
 * entry in TimeTablesInfoActivity, and reloads from the first page on search or pull-to-refresh.
 * getData shows a progress dialog and queues a Callable. The Callable builds the request URL from
 * the saved token and the offset and limit state, flattens each result into a map of strings,
 * advances the paging state, and posts the page to mHandler. The handler appends the page to data
 * and refreshes MyAdapter, which binds each row through a ViewHolder. Pulling up requests the next
 * page until a page shorter than the limit has marked the end.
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
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTablesListActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * zpn is the offset sent to the server, zrn the limit, page the number of the next page and
	 * pageend becomes "end" once a short page arrives; the search button resets all four.
	 */
	private int zpn = 0;
	private int zrn = 10;
	private int page = 1;
	private String pageend = "";
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Rows shown by MyAdapter; only mHandler appends to it and only the search button clears it,
	 * each followed by notifyDataSetChanged so the adapter's count matches.
	 */
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private LayoutInflater inflater;
	private XListView mListView;
	private Handler mHandler; 
	private Handler mHandler1;
	private Handler zHandler;
	private int start = 0;
	private static int refreshCnt = 0;
	private String userid = "";
	private ViewHolder holder = null;
	private String tokenId = "";
	CustomProgressDialog dialog;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_time_tables_list);
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The token is read once here and reused in every request URL, so a token saved later is
		// not seen until the activity is created again.
		tokenId = preferences.getString("tokenId", "");
		
		// A Handler built with no Looper binds to the thread running onCreate, so data and the
		// adapter are changed on the UI thread even though the request runs in a queued Callable.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				// A parsed page whose message is "ok" is sent with what 1; a failed request, another
				// message or a parse error with what 0, which only dismisses the progress dialog.
				if (msg.what == 1) {
					List<Map<String,Object>> tempData=(List<Map<String,Object>>)msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();			
				} else if (msg.what == 0) {
					dialog.dismiss();
				}
			}
		};
		
		
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				finish();
			}
		});
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// Both pulls are enabled and this activity is the listener, so pulling down calls
		// onRefresh and pulling up calls onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		initView();
		getData();
	}

	private void initView() {
		Bundle bundle = this.getIntent().getExtras();
	
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mobile=preferences.getString("mobile", "");
		md5pwd=preferences.getString("md5pwd", "");

		((TextView) findViewById(R.id.pub_header_title))
				.setText("智慧实验室管理平台");

		 keyword=(TextView) findViewById(R.id.keyword);
		
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				finish();
			}
		});
		
		search_btn = (ImageView) findViewById(R.id.search_btn);
		// Clears the shown rows, notifies the adapter, and returns paging to offset 0, limit 10,
		// page 1, so the next getData starts a fresh list rather than appending to the old one.
		search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				data.clear();
				adapter.notifyDataSetChanged();
				zpn = 0;
				zrn = 10;
				page = 1;
				pageend = "";
				getData();
			}
		});

	}
	
	Map<String, Object> map;
	private void getData() {
		// One dialog serves every request, so the reply that closes it always finds the one shown.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.loading);
		}
		dialog.show();
		
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				
				String keywordStr="";
				
				// Only tokenId, offset and limit are sent, e.g. offset=10&limit=10 for the second
				// page.
				String apiurl = Constants.DEFAULT_SERVER_ADDR
						+ "/api/timeTables?"
						+ "tokenId="+tokenId+"&offset="
						+ zpns + "&limit=" + zrns+keywordStr;
				// A null reply skips parsing and falls through to the failure toast and a what 0
				// message.
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println(rtn);
				if (rtn != null) {

					try {
						JSONObject json=new JSONObject(rtn);
						if("ok".equals(json.getString("message"))){
							// The "data" value is read as a string and parsed again, so the server
							// may send it either as an object or as a string holding JSON.
							JSONObject rtndata=new JSONObject(json.getString("data"));
							JSONArray objList=rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>(); 
							// A missing "total" throws JSONException, and the whole page is then
							// dropped through the failure path.
							Integer totnum=Integer.valueOf(rtndata.getString("total"));
							// The paging state is advanced here, before the rows reach data. With
							// zrn 10, a full first page sets zpn to 1*10=10 and page to 2, and a
							// full second page sets zpn to 20 and page to 3. A page of 7 sets
							// pageend to "end" and leaves zpn as it was. If the total is 20, the
							// third request returns 0 rows: it still ends the list and posts an
							// empty page.
							if(objList.length()<zrn){
								pageend="end";
							}else{
								zpn=page*zrn;
								page++;
							}

							for (int i = 0; i < objList.length(); i++) {

								JSONObject obj = objList.getJSONObject(i);
								String id= "",
										createdTime="",week="",startWeek="",endWeek="",evenOdd="",
										schoolYear="",term="",
										roombuilding="",roomcode="",roomname="",roomenglishName="",
										coursename="",coursecode="",classificationcode="",classificationname="",classificationstate="",
										sections="",sectionsname="",sectionsstartTime="",sectionsendTime="",
										teacheruserName="",teacherfullName="",
										createdUseruserName="",createdUserfullName="",createdUseruserType="";

								
								
								// Every optional field defaults to an empty string, so getView can
								// call toString on any key without a null check.
								if(obj.has("createdTime")){createdTime=obj.getString("createdTime");} 
								if(obj.has("week")){week=obj.getString("week");} 
								if(obj.has("startWeek")){startWeek=obj.getString("startWeek");} 
								if(obj.has("endWeek")){endWeek=obj.getString("endWeek");} 
								if(obj.has("evenOdd")){evenOdd=obj.getString("evenOdd");} 
								
								if(obj.has("term")){
									JSONObject termobj=obj.getJSONObject("term"); 
									if(termobj.has("id")){id=termobj.getString("id");} 
									if(termobj.has("schoolYear")){schoolYear=termobj.getString("schoolYear");} 
									if(termobj.has("term")){term=termobj.getString("term");} 
								}
								
								
								if(obj.has("course")){
									JSONObject courseobj=obj.getJSONObject("course"); 
									if(courseobj.has("id")){
										id=courseobj.getString("id");
									} 
									if(courseobj.has("name")){
										coursename=courseobj.getString("name");
									} 
									if(courseobj.has("code")){
										coursecode=courseobj.getString("code");
									} 
								}
								
								if(obj.has("room")){
									JSONObject roomobj=obj.getJSONObject("room"); 
									if(roomobj.has("id")){
										id=roomobj.getString("id");
									} 
									if(roomobj.has("building")){
										roombuilding=roomobj.getString("building");
									} 
									if(roomobj.has("code")){
										roomcode=roomobj.getString("code");
									}
									if(roomobj.has("name")){
										roomname=roomobj.getString("name");
									}
									if(roomobj.has("englishName")){
										roomenglishName=roomobj.getString("englishName");
									}
								}
								
								if(obj.has("teacher")){
									JSONObject teacherobj=obj.getJSONObject("teacher"); 
									if(teacherobj.has("id")){
										id=teacherobj.getString("id");
									} 
									if(teacherobj.has("userName")){
										teacheruserName=teacherobj.getString("userName");
									} 
									if(teacherobj.has("fullName")){
										teacherfullName=teacherobj.getString("fullName");
									}
									if(teacherobj.has("userType")){
										String userType=teacherobj.getString("userType");
									}
								}
								
								if(obj.has("classification")){
									JSONObject classificationobj=obj.getJSONObject("classification"); 
									if(classificationobj.has("id")){
										id=classificationobj.getString("id");
									} 
									if(classificationobj.has("code")){
										classificationcode=classificationobj.getString("code");
									} 
									if(classificationobj.has("name")){
										classificationname=classificationobj.getString("name");
									}
									if(classificationobj.has("state")){
										classificationstate=classificationobj.getString("state");
									}
								}
								
								if(obj.has("sections")){
									// The section numbers are joined with commas in array order;
									// sections [{"section":"1"},{"section":"2"}] give "1,2". An
									// entry without "section" throws JSONException and fails the
									// page.
									JSONArray sectionsarr = new JSONArray(obj.getString("sections").toString());
									String se = "";
									for(int x=0;x<sectionsarr.length();x++){
										JSONObject  sectionsobj= new JSONObject(sectionsarr.get(x).toString());
										if("".equals(se)){
											se=sectionsobj.getString("section");
										}
										else{
											se+=","+sectionsobj.getString("section");
										}
									}
									sections=se;
								} 
								
								if(obj.has("createdUser")){
									
									JSONObject createdUserobj=obj.getJSONObject("createdUser"); 
									
									if(createdUserobj.has("id")){
										id=createdUserobj.getString("id");
									} 
									if(createdUserobj.has("UseruserName")){
										createdUseruserName=createdUserobj.getString("UseruserName");
									} 
									if(createdUserobj.has("UserfullName")){
										createdUserfullName=createdUserobj.getString("UserfullName");
									}
									if(createdUserobj.has("UseruserType")){
										createdUseruserType=createdUserobj.getString("UseruserType");
									}
								} 
								
								
								// Each row gets its own new HashMap. Its "id" comes from the
								// top-level entry and not from the nested objects, and a missing
								// top-level "id" throws JSONException, which drops the whole page.
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));
								map.put("createdTime", createdTime);
								map.put("week", week);
								map.put("startWeek", startWeek);
								map.put("endWeek", endWeek);
								map.put("evenOdd", evenOdd);
								map.put("schoolYear", schoolYear);
								map.put("term", term);
								map.put("roombuilding", roombuilding);
								map.put("roomcode", roomcode);
								map.put("roomname", roomname);
								map.put("roomenglishName", roomenglishName);
								map.put("coursename", coursename);
								map.put("coursecode", coursecode);
								map.put("teacheruserName", teacheruserName);
								map.put("teacherfullName", teacherfullName);
								map.put("classificationcode", classificationcode);
								map.put("classificationname", classificationname);
								map.put("classificationstate", classificationstate);
								map.put("sections", sections);
								map.put("sectionsname", sectionsname);
								map.put("sectionsstartTime", sectionsstartTime);
								map.put("sectionsendTime", sectionsendTime);
								map.put("createdUseruserName", createdUseruserName);
								map.put("createdUserfullName", createdUserfullName);
								map.put("createdUseruserType", createdUseruserType);
								
								tempData.add(map);
							}
							
							
							// The page is handed to mHandler rather than added to data here, so
							// the list is touched only on the handler's thread.
							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							mHandler.sendMessage(message);
							return true;
						}
					}
					
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached on a null reply, a message other than "ok", or a JSONException. The
				// dialog is still dismissed through what 0, but the paging state is unchanged, so
				// a retry asks for the same offset.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}

		});
		
	}

	/**
	 * Once a short page has set pageend to "end", pulling up only shows a toast and sends no
	 * request.
	 */
	private void geneItems() {
		if (!"end".equals(pageend)) {
			getData();
		} else {
			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops both the header and the footer animation, whichever started it, and sets the shown
	 * refresh time from a string resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After 2 s this lists the entries again from the first page, as the search button does,
		// and stops the refresh header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				search_btn.performClick();
				onLoad();
			}
		}, 2000);

	}

	@Override
	public void onLoadMore() {
		// After 2 s this requests the next page. onLoad stops the footer at once, while the rows
		// arrive later through mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);

	}
	
	/**
	 * Reads rows straight from the activity's data list, so its contents always follow that list.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; callers that need the row read data
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row view keeps its ViewHolder in its tag, so the findViewById lookups run
			// only when a view is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.time_table_list_item,null);
				holder.roomname = (TextView) convertView
						.findViewById(R.id.roomnametx);
				holder.weektx = (TextView) convertView
						.findViewById(R.id.weektx);
				holder.coursetc = (TextView) convertView
						.findViewById(R.id.coursetc);
				holder.classification = (TextView) convertView
						.findViewById(R.id.classification);
				holder.teacher = (TextView) convertView
						.findViewById(R.id.teacher);
				
				holder.con_loayout_bt = (RelativeLayout) convertView
						.findViewById(R.id.con_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The room line is built from name and code, e.g. "Lab A(101)". The course line is
			// built from name and sections, e.g. "Physics(1,2)".
			holder.roomname.setText(data.get(position).get("roomname").toString().trim() + "(" +data.get(position).get("roomcode").toString().trim() +")");
			holder.weektx.setText("星期" + data.get(position).get("week").toString().trim());
			holder.classification.setText(data.get(position).get("coursename").toString().trim() + "(" +data.get(position).get("sections").toString().trim() +")");
			holder.coursetc.setText(data.get(position).get("classificationname").toString().trim() );
			holder.teacher.setText("任课老师：" + data.get(position).get("teacherfullName").toString().trim() );
			
			
			// The listener is set again on every bind, so a recycled view opens the entry at its
			// current position, not the one it was first built for.
			holder.con_loayout_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(TimeTablesListActivity.this,TimeTablesInfoActivity.class);
					// Passes the entry's top-level id as "tid", together with the type "xg", and
					// starts the info screen with request code 0.
					intent.putExtra("tid", data.get(position).get("id").toString().trim());
					intent.putExtra("type", "xg");
					startActivityForResult(intent, 0);
				}
				
			});
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's views; one instance is stored in each inflated row's tag.
	 */
	static class ViewHolder {

		public TextView roomname;
		public TextView weektx;
		public TextView coursetc;
		public TextView classification;
		public TextView teacher;
		
		public RelativeLayout con_loayout_bt;
		public ImageView itemico;

	}

	TextView keyword;
	private PopupWindow popupWindow;
	/**
	 * onRefresh triggers this button's click, so initView must assign it before any pull-down
	 * refresh can run.
	 */
	private ImageView search_btn;
	private String mobile,md5pwd,lastShareId,lastShareContent,lastCommentId,deptid;

	
}
