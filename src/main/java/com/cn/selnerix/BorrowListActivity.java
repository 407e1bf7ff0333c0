/*
 * Lists device borrowing records page by page from the server and lets the user open, delete or
 * start a new borrowing. getData runs the fetch on Utility's queue, parses each record into a flat
 * map and posts the page to mHandler. The handler appends the page to data, the list the adapter
 * reads, and closes the loading dialog. The offset, limit, page and end-marker fields are shared
 * by the search button, load-more and the fetch task, which advances them after each full page.
 * New borrowings start from the add button's menu: a typed or scanned barcode is looked up by
 * ScanCodeGetInfo, which opens BorrowAXActivity with the device details. When that screen returns
 * result 3, or a delete succeeds, the handler finishes and restarts this activity so the list is
 * loaded afresh.
 */
package com.cn.selnerix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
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
import cn.com.util.CustomDialogCode;
import cn.com.util.CustomProgressDialog;
import cn.com.util.PopMenu;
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

public class BorrowListActivity extends BaseActivity implements XListView.IXListViewListener, PopMenu.OnItemClickListener {
	/**
	 * Incremented only by onRefresh, which copies its new value into start.
	 */
	private static int refreshCnt = 0;
	private PopupWindow popupWindow;
	/**
	 * Paging state for getData: zpn is the offset sent to the server, zrn the page size, page the
	 * number of the next page, and pageend becomes "end" once a page comes back short.
	 */
	private int zpn = 0;
	private int zrn = 10;
	private int page = 1;
	private String pageend = "";
	/**
	 * list receives each page alongside data, but a new search clears only data, so list keeps
	 * every page fetched since the activity started.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	 private PopMenu popMenu;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	private String userid = "";
	/**
	 * One holder shared at activity level; getView reassigns it for every row it binds.
	 */
	private ViewHolder holder = null;
	private XListView mListView;
	private String mobile;
	/**
	 * Request codes: 0 for BorrowAXActivity, whose result 3 restarts this list, and 1 for the
	 * scanner, whose result carries the barcode.
	 */
	private static final int GREQUEST_CODE = 0;
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private String md5pwd;
	private LayoutInflater inflater;
	CustomProgressDialog dialog;
	private String tokenId = "";
	private String barcode = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_borrow_list);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BorrowListActivity.this);
		// The token is appended to every request URL built in this class.
		tokenId = sp.getString("tokenId", "");
		findViewById(R.id.addbtn).setVisibility(View.VISIBLE);
		ImageView addbtn = (ImageView) findViewById(R.id.addbtn);
		 addbtn.setOnClickListener(new View.OnClickListener()
		 {  
	            public void onClick(View v)
	            {  
	            	popMenu.showAsDropDown(v);
	            }
	        });  
		initView();
		// Created before getData below because the fetch task posts its result here. Messages what
		// 1 and 0 come from getData, and what 3 comes from a successful delete or a
		// BorrowAXActivity result of 3.
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// A fetched page is appended to both data and list, but the adapter reads only
				// data. The loading dialog from getData is dismissed here, or by what 0 when the
				// fetch fails.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					list.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					dialog.dismiss();
				} else if(msg.what == 3){
					// Finishing and starting a new instance reloads the list from offset 0 instead
					// of patching the rows in place.
					finish();
					startActivity(new Intent(BorrowListActivity.this,BorrowListActivity.class));
				} else if (msg.what == 4) {
					Integer.parseInt((String)msg.obj);
					data.remove(msg.obj);
					adapter.notifyDataSetChanged();
				}
			}
		};
		
		popMenu = new PopMenu(BorrowListActivity.this);
	 	// The two items are manual barcode entry (index 0) and phone scanning (index 1), matching
	 	// the branches of onItemClick.
	 	popMenu.addItems(new String[]{"手动输入条码","手机扫码"});
	 	
	 	popMenu.setOnItemClickListener(this);
		adapter = new MyAdapter(BorrowListActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		getData();
	}
	 
	/**
	 * Called by PopMenu with the index of the tapped item.
	 */
	public void onItemClick(int index) {
		if (index == 0) {
			CustomDialogCode.Builder builder = new CustomDialogCode.Builder(this, true, false, "", "");
        	builder.setMessage("提示");
        	builder.setTitle("请输入大仪编码");
        	 
        	builder.setPositiveButton(BorrowListActivity.this.getString(R.string.ok),
        			new android.content.DialogInterface.OnClickListener() {
        				public void onClick(
        						DialogInterface dialog,
        						int which) {
        					EditText codeText = builder.getEditText();
        					// A blank input only shows a toast; dismiss is called only after a
        					// non-blank code has been taken.
        					if(codeText.getText().toString().trim().length()<1){
        						Toast.makeText(BorrowListActivity.this, "请输入条码!", Toast.LENGTH_SHORT).show();
        					} else {
        						// The trimmed code is kept in barcode and looked up on the
        						// background queue.
        						barcode =codeText.getText().toString().trim();
        						ScanCodeGetInfo(barcode);
        						dialog.dismiss();
        					}

        					
        				}         				 
        			});

        	builder.setNegativeButton(BorrowListActivity.this.getString(R.string.cancel),
        			new android.content.DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog,
        						int which) {
        					dialog.dismiss();
        				}         				 
        			});
        	
        	builder.create().show();
		} else if (index == 1) {
		 	Intent intent = new Intent();  
		    intent.setClass(BorrowListActivity.this, CaptureActivity.class);
		    intent.putExtra("eid",  "");
		    intent.putExtra("type", "add");
		    // The scanner's result comes back to onActivityResult under SCANNIN_GREQUEST_CODE,
		    // where its codedContent extra is looked up the same way as a typed code.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
		}
		
	}
	/**
	 * Looks up a device by barcode on Utility's queue. When the server answers message "ok" with
	 * data, it opens BorrowAXActivity in "add" mode with the device and its room filled in. id and
	 * name must be present; if either is missing, getString throws a JSONException that is only
	 * printed, so neither a screen nor a toast appears. Code, model and the room fields default to
	 * "". Example: data {"id":"7","name":"Scope"} with no room starts the screen with roomid and
	 * roomname set to "".
	 */
	private void ScanCodeGetInfo(final String code){
		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() throws Exception {								
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/devices/barcode?tokenId=" + tokenId+"&code="+code;
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println("条码查询设备：" + rtn);
				if(rtn!=null){
					try {
						JSONObject j = new JSONObject(rtn);
						String msg = j.getString("message");
						if ("ok".equals(msg)) {
							if(j.has("data")){
								JSONObject obj = new JSONObject(j.getString("data"));
								JSONObject roomobj = new JSONObject();
								String roomid = "";
								String roomname = "";
								String devicecode = "";
								String devicemodel = "";
								if(obj.has("room")){
									roomobj = obj.getJSONObject("room");
								}
								String deviceid = obj.getString("id");
								String devicename =  obj.getString("name");
								if(obj.has("code")){
									devicecode = obj.getString("code");
								}
								if(obj.has("model")){
									devicemodel = obj.getString("model");
								}
								if(roomobj.has("name")){
									roomname = roomobj.getString("name");
								}
								if(roomobj.has("id")){
									roomid = roomobj.getString("id");
								}
								Intent intent = new Intent();  
								intent.setClass(BorrowListActivity.this, BorrowAXActivity.class);
								intent.putExtra("bid",  "");
								intent.putExtra("deviceid",  deviceid);
								intent.putExtra("roomid", roomid);
								intent.putExtra("devicename",  devicename);
								intent.putExtra("roomname", roomname);
								intent.putExtra("devicecode", devicecode);
								intent.putExtra("devicemodel", devicemodel);
								intent.putExtra("type", "add");
								// The result returns under GREQUEST_CODE, the same path as editing
								// an existing record.
								startActivityForResult(intent, GREQUEST_CODE);
							} else {
								showToastInHandler("没有查到相关信息");
							}
						} else {
							showToastInHandler("没有查到相关信息");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				return false;
			}

		});
	}
	private Handler mHandler;
	 
	/**
	 * Besides wiring the header, also reads mobile and md5pwd from the default preferences into
	 * fields.
	 */
	private void initView() {
		getIntent().getExtras();
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(BorrowListActivity.this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		TextView pub_tv = (TextView) findViewById(R.id.pub_header_title);
		pub_tv.setText("设备借用");
		keyword = (EditText) findViewById(R.id.keyword);
		SpannableString ss = new SpannableString("通过名字或编号选择实验室");//定义hint的值
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);//设置字体大小 true表示单位是sp
		ss.setSpan(ass, 0,ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		keyword.setHint(new SpannedString(ss));
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BorrowListActivity.this.finish();
			}
		});
		search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new search starts again at offset 0, page 1, with the end marker cleared, so
				// load-more can fetch again. The list is told at once that its rows are gone.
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
	private ImageView search_btn;
	EditText keyword;
	/**
	 * Clears the rows and the paging state and fetches again, like the search button but without
	 * notifying the adapter first.
	 */
	private void reload(){
		try {
			data.clear();
			zpn = 0;
			zrn = 10;
			page = 1;
			pageend = "";
			getData();
		} catch (Exception e) {
			showToastInHandler("aaaaaaaaaaaaaaaaaaaaa");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GREQUEST_CODE:
			if (resultCode == 0) {
				try {
					data.getExtras();
				} catch (Exception e) {

				}
			} else if(resultCode == 1) {
				try {
					data.getExtras();
				} catch (Exception e) {
				}
			} else if(resultCode == 3) {
				Message message = new Message();
				message.obj = "";
				message.what = 3;
				// Routed through the handler so that the restart in what 3 is shared with the
				// delete path.
				mHandler.sendMessage(message);
			}
			break;
			case SCANNIN_GREQUEST_CODE:// 扫描二维码结果
				Bundle extras = null;
				// A cancelled scan can return null data; a missing extras bundle or codedContent
				// fails inside the try and is ignored.
				if (data != null) {
					extras = data.getExtras();
					try {
						String code = extras.getString("codedContent");
						ScanCodeGetInfo(code);
					} catch (Exception e) {

					}
				}
				break; 
		}
    }
	
	Map<String, Object> map;
	/**
	 * Shows a new loading dialog, then fetches one page with the current offset, limit and keyword
	 * on Utility's queue.
	 */
	private void getData() {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String keywordStr = "";
				// The keyword is trimmed and URL-encoded as UTF-8, and left out of the URL when
				// blank.
				if (!StringUtil.isNullOrEmpty(keyword.getText().toString().trim())) {
					keywordStr = "&keyword=" + URLEncoder.encode(keyword.getText().toString().trim(), "utf-8");
				}
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/deviceBorrowings?tokenId=" + tokenId+"&offset="+zpns+"&limit="+zrns+keywordStr;
				String rtn = ApiClass.HttpGet(apiurl);
				if(rtn!=null){
					try {
						JSONObject j = new JSONObject(rtn);
						String msg = j.getString("message");
						if ("ok".equals(msg)) {
							JSONObject rtndata = new JSONObject(j.getString("data"));
								JSONArray objList = rtndata.getJSONArray("results");
								List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
								// total is parsed and its value discarded; the paging below
								// depends only on how many results came back.
								Integer.valueOf(rtndata.getString("total"));

								// Trace with zrn 10: a first page of 10 sets zpn to 1*10 = 10 and
								// page to 2, and a second full page sets zpn to 20 and page to 3.
								// A page of 7 sets pageend to "end" and leaves zpn as it is. If
								// the last page is exactly full, the next call returns 0 rows, and
								// that marks the end. These fields are written inside the queued
								// task before the page is posted.
								if(objList.length()<zrn){
									pageend = "end";
								} else {
									zpn = page*zrn;
									page = page+1;
								}
								// Each result becomes a flat map of strings. Only id is required;
								// every other field, including those inside room, device and
								// createdUser, defaults to "" when absent, so getView can call
								// toString on every key.
								for(int i=0;i<objList.length();++i){
									JSONObject obj = objList.getJSONObject(i);
									JSONObject  roomobj = new JSONObject();
									JSONObject  deviceobj = new JSONObject();
									JSONObject userobj = new JSONObject();
									String roomid = "";
									String roomname = "";
									String roomcode = "";
									String deviceid = "";
									String devicename = "";
									String devicecode = "";
									String devicemodel = "";
									String state = "";
									String borrower = "";
									String phone = "";
									String borrowDate = "";
									String dateOfReturn = "";
									String createdUserID = "";
									String createdFullName = "";
									String createdTime = "";
									if(obj.has("createdTime")){
										createdTime = obj.getString("createdTime");
									}
									if(obj.has("state")){
										state = obj.getString("state");
									}
									if(obj.has("borrower")){
										borrower = obj.getString("borrower");
									}
									if(obj.has("phone")){
										phone = obj.getString("phone");
									}
									if(obj.has("borrowDate")){
										borrowDate = obj.getString("borrowDate");
									}
									if(obj.has("dateOfReturn")){
										dateOfReturn = obj.getString("dateOfReturn");
									}
									String id = obj.getString("id");
									if(obj.has("room")){
										// The nested object is read as a string and parsed again
										// into its own JSONObject.
										roomobj = new JSONObject(obj.getString("room").toString());
										if(roomobj.has("id")){
											roomid = roomobj.getString("id");
										}
										if(roomobj.has("name")){
											roomname = roomobj.getString("name");
										}
										if(roomobj.has("code")){
											roomcode = roomobj.getString("code");
										}
									}
									if(obj.has("device")){
										deviceobj = new JSONObject(obj.getString("device").toString());
										if(deviceobj.has("id")){
											deviceid = deviceobj.getString("id");
										}
										if(deviceobj.has("code")){
											devicecode = deviceobj.getString("code");
										}
										if(deviceobj.has("name")){
											devicename = deviceobj.getString("name");
										}
										if(deviceobj.has("model")){
											devicemodel = deviceobj.getString("model");
										}
									}
									if(obj.has("createdUser")){
										userobj = new JSONObject(obj.getString("createdUser").toString());
										if(userobj.has("id")){
											createdUserID = userobj.getString("id");
										}
										if(userobj.has("fullName")){
											createdFullName = userobj.getString("fullName");
										}
									}
									// map is a field, but a new HashMap is made for each record,
									// so each list entry is distinct.
									map = new HashMap<String, Object>();
									map.put("id", id);
									map.put("createdTime", createdTime);
									map.put("state", state);
									map.put("borrower", borrower);
									map.put("phone", phone);
									map.put("borrowDate", borrowDate);
									map.put("dateOfReturn", dateOfReturn);
									map.put("roomid",roomid);
									map.put("roomname", roomname);
									map.put("roomcode", roomcode);
									map.put("deviceid", deviceid);
									map.put("devicecode", devicecode);
									map.put("devicename",devicename);
									map.put("devicemodel", devicemodel);
									map.put("createdUserID", createdUserID);
									map.put("createdFullName", createdFullName);
									tempData.add(map);
								}
								// Posted even when tempData is empty, so the dialog is still
								// dismissed for a page with no rows.
								Message message = new Message();
								message.obj = tempData;
								message.what = 1;
								mHandler.sendMessage(message);
								return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A null reply, another message or an unreadable one: what 0 closes the dialog.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}

		});
	}
	/**
	 * Called by load-more: fetches the next page unless pageend is "end", in which case it only
	 * shows a toast that all data has been loaded.
	 */
	private void geneItems() {
		if(!"end".equals(pageend)){
			getData();
		}else{
			Toast.makeText(BorrowListActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Ends both the pull-down and pull-up indicators and sets the header's refresh-time label from
	 * the ganggang string.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// onLoad runs right after geneItems starts the fetch, so the footer stops before the page
		// arrives and the progress dialog covers the wait.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}
	/**
	 * Adapter over data: each row shows device, lab, borrower, dates and state. A tap opens the
	 * record for editing and a long press asks to delete it.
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
			// Returns the position rather than the row map; rows are read from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Holder reuse: views are looked up once per inflated row and stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.borrow_list_item, null);
				holder.devicename = (TextView) convertView.findViewById(R.id.devicename);
				holder.roomname = (TextView) convertView.findViewById(R.id.roomname);
				holder.borrower = (TextView) convertView.findViewById(R.id.borrower);
				holder.borrowdate = (TextView) convertView.findViewById(R.id.borrowdate);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.dateofreturn = (TextView) convertView.findViewById(R.id.dateofreturn);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String statestr ="";
			// State "1" is shown as returned (已归还); any other value, including "", is shown as on
			// loan (外借中).
			if("1".equals(data.get(position).get("state").toString().trim())){
				statestr = "已归还";
			} else {
				statestr = "外借中";
			}
			holder.devicename.setText("设备："+data.get(position).get("devicename").toString());
			holder.roomname.setText("实验室："+data.get(position).get("roomname").toString());
			holder.borrower.setText("借用人：" + data.get(position).get("borrower").toString());
			holder.borrowdate.setText("借用日期："+data.get(position).get("borrowDate").toString());
			holder.state.setText("状态：" + statestr);
			holder.dateofreturn.setText("归还日期："+data.get(position).get("dateOfReturn").toString());
			// Listeners are set again on every bind so that the captured position matches the row
			// now shown.
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					{
						Intent intent = new Intent();  
						intent.setClass(BorrowListActivity.this, BorrowAXActivity.class);
						// Edit mode passes only the record id as bid, with type "xg"; the device
						// and room extras are blank.
						intent.putExtra("bid",  data.get(position).get("id").toString());
						intent.putExtra("deviceid",  "");
						intent.putExtra("roomid", "");
						intent.putExtra("devicename",  "");
						intent.putExtra("roomname", "");
						intent.putExtra("devicecode", "");
						intent.putExtra("devicemodel", "");
						intent.putExtra("type", "xg");
						startActivityForResult(intent, GREQUEST_CODE);
					}
				}
			});
			holder.room_loayout_bt.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BorrowListActivity.this);
						builder.setTitle("提示");
						builder.setMessage("是否 确定删除此条信息？");
						builder.setCancelable(true);
						builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The delete runs on Utility's queue only after the user confirms
								// with 是.
								Utility.queueExecute(new Callable<Boolean>() {
									@Override
									public Boolean call() throws Exception {
										String zpns = String.valueOf(zpn);
										String zrns = String.valueOf(zrn);
										String keywordStr = "";
										if (!StringUtil.isNullOrEmpty(keyword.getText().toString().trim())) {
											keywordStr = "&keyword=" + URLEncoder.encode(keyword.getText().toString().trim(), "utf-8");
										}
										String params = "";
										// Besides the record id, the delete URL also carries the
										// current offset, limit and keyword.
										String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/deviceBorrowings/"+data.get(position).get("id").toString()+"?tokenId=" + tokenId+"&offset="+zpns+"&limit="+zrns+keywordStr;
										JSONObject rtn = ApiClass.HttpDeleteData(apiurl, params);
										System.out.println(rtn);
										if(rtn!=null){
											try {
												// The reply from HttpDeleteData is read from its
												// rtndata object, and message "ok" counts as
												// success.
												JSONObject j = rtn.getJSONObject("rtndata");
												String msg = j.getString("message");
												if ("ok".equals(msg)) {
													Message message = new Message();
													// what 3 ignores obj and restarts the activity, so
													// the deleted row disappears with the reload.
													message.obj = String.valueOf(position);
													message.what = 3;
													mHandler.sendMessage(message);
													showToastInHandler("删除成功！");
												} else {
													showToastInHandler("删除失败！"+j.getString("message"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										return false;
									}

								});
							}
						});
						builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						Dialog noticeDialog = builder.create();
						noticeDialog.show();
						// The long press is consumed, so lifting the finger does not also open the record.
						return true;
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds the views of one inflated borrow_list_item row.
	 */
	static class ViewHolder {
		public TextView devicename;
		public TextView roomname;
		public TextView borrower;
		public TextView borrowdate;
		public TextView state;
		public TextView dateofreturn;
		public RelativeLayout room_loayout_bt;
	}
}
