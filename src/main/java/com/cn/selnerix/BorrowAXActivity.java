/*
 * Android screen that creates or edits a device borrowing record and registers its return, using
 * REST calls under Constants.DEFAULT_SERVER_ADDR authorised by the tokenId from default shared
 * preferences. onCreate reads the record id, mode and device and room details from intent extras,
 * builds the Handler, wires the views in initView and, in "xg" mode, loads the record through
 * getBorrow. Requests run inside callables queued with Utility.queueExecute and report back
 * through Handler messages, since only the handler touches the form. A device is picked by
 * scanning a code in CaptureActivity and then choosing on a selection screen; both results arrive
 * in onActivityResult and set the roomid and deviceid fields that the save button sends. A
 * successful save or return finishes the activity with result code 3.
 */
package com.cn.selnerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.iosdialog.MyAlertDialog;
import cn.com.iosdialog.ScreenInfo;
import cn.com.iosdialog.WheelMain;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomDialogW;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowAXActivity extends BaseActivity {
	/**
	 * Set to the running screen in onCreate, so other classes can reach the open form through the
	 * class.
	 */
	public static BorrowAXActivity instance = null;
	/**
	 * Request code for the selection screens. onActivityResult also compares the result code
	 * against this value, so a selection result of 0 carries a room.
	 */
	private static final int GREQUEST_CODE = 0; // 选择
	/**
	 * Request code for CaptureActivity; its result holds the scanned text under "codedContent".
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1; // 扫码
	/**
	 * Start as the intent extras, then get overwritten by a loaded record (message 2) or by a
	 * selection result; the save body is built from the current values.
	 */
	private String roomid = "";
	private String roomname = "";
	private String devicename = "";
	private String deviceid = "";
	private String devicemodel = "";
	private String devicecode="";
	
	/**
	 * "add" pre-fills a new form and hides the return button; "xg" loads the record for bid; any
	 * other value shows the return button without loading.
	 */
	private String type = "";
	/**
	 * Id of the record in the URL for loading, updating and returning; set only from the intent.
	 */
	private String bid="";
	private String nowstr = "";

	/**
	 * "0" means still on loan and "1" means returned. The return dialog uses it to choose POST or
	 * PUT, so it keeps "0" until a loaded record says otherwise.
	 */
	private String state = "0";
	private String dateOfReturn ="";
	private String remark = "";

	private Handler mHandler;
	private CustomProgressDialog dialog;
	private EditText keyword;
	private TextView stateTX,dateOfReturnTX,remarkTX,createdUserTX,createdTimeTX,devicemodeltx,devicecodetx;
	private RelativeLayout stateRL,dateOfReturnRL,remarkRL,createdUserRL,createdTimeRL;
	
	private EditText borrowerTX, phoneTX, reasonTX;
	private TextView deviceTX, roomTX, borrowDateTX;
	private RelativeLayout deviceRL, roomRL, borrowerRL, phoneRL, reasonRL,
			borrowDateRL;
	private WheelMain wheelMain;
	private Button title_ok;
	private Button ok_btn;
	/**
	 * Read once in onCreate from default shared preferences; an absent key gives an empty string.
	 */
	private String tokenId, fullName, phone, mobile, md5pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_borrow_ax);
		instance = this;
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		tokenId = setting.getString("tokenId", "");
		fullName = setting.getString("fullName", "");
		phone = setting.getString("phone", "");
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");

		// Each of these eight extras must be present as a string, because calling toString on a
		// missing one throws NullPointerException before any view is set up.
		Bundle bundle = this.getIntent().getExtras();
		bid = bundle.getString("bid").toString().trim();
		type = bundle.getString("type").toString().trim();
		roomid = bundle.getString("roomid").toString().trim();
		roomname = bundle.getString("roomname").toString().trim();
		devicename = bundle.getString("devicename").toString().trim();
		deviceid = bundle.getString("deviceid").toString().trim();
		devicemodel = bundle.getString("devicemodel").toString().trim();
		devicecode = bundle.getString("devicecode").toString().trim();

		// Every handler branch runs on the main thread, so views are only touched here. Codes: 1
		// and 11 open a selection screen with the fetched data, 2 fills the form from a loaded
		// record, 3 closes with result 3, 0 closes the progress dialog after a request.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					JSONObject obj = (JSONObject) msg.obj;
					Intent i = new Intent();
					i.setClass(BorrowAXActivity.this,
							BorrowDeviceSelectActivity.class);
					i.putExtra("eid", "");
					i.putExtra("type", "showdata");
					i.putExtra("showdata", obj.toString());
					startActivityForResult(i, GREQUEST_CODE);
					dialog.dismiss();
				} else if (msg.what == 11) {
					JSONObject obj = (JSONObject) msg.obj;
					Intent i = new Intent();
					i.setClass(BorrowAXActivity.this,
							BorrowDeviceSelectNewActivity.class);
					i.putExtra("eid", "");
					i.putExtra("type", "showdata");
					i.putExtra("showdata", obj.toString());
					startActivityForResult(i, GREQUEST_CODE);
					dialog.dismiss();
				} else if (msg.what == 2) {
					JSONObject obj = (JSONObject) msg.obj;
					if (obj.has("borrower")) {
						try {
							JSONObject roomobj = new JSONObject();
							JSONObject deviceobj = new JSONObject();
							JSONObject userobj = new JSONObject();
							
							String createdTime = "";
							String borrowDate = "";
							String borrower = "";
							String phone = "";
							String reason = "";
							String roomname = "";
							String devicemodel = "";
							String devicecode = "";
							String createdFullName="";
							if (obj.has("createdTime")) {
								createdTime = obj.getString("createdTime");
							}
							// state, dateOfReturn, remark, roomid, roomname-free fields such as
							// deviceid and devicename are written to the activity's own fields,
							// while the values declared as locals above only feed the views.
							if (obj.has("state")) {
								state = obj.getString("state");
							}
							if (obj.has("borrower")) {
								borrower = obj.getString("borrower");
							}
							if (obj.has("phone")) {
								phone = obj.getString("phone");
							}
							if (obj.has("borrowDate")) {
								borrowDate = obj.getString("borrowDate");
							}
							if (obj.has("dateOfReturn")) {
								dateOfReturn = obj.getString("dateOfReturn");
							}
							if (obj.has("reason")) {
								reason = obj.getString("reason");
							}
							if (obj.has("remark")) {
								remark = obj.getString("remark");
							}
							if (obj.has("createdTime")) {
								createdTime = obj.getString("createdTime");
							}
							// The record's id goes into a local, so the field bid that later
							// update and return URLs use keeps the value from the intent.
							String bid = obj.getString("id");
							if (obj.has("room")) {
								// Reading the nested value as a string and parsing it again
								// accepts either a nested object or JSON text, because Android's
								// getString turns an object into its JSON text.
								roomobj = new JSONObject(obj.getString("room").toString());
								if (roomobj.has("id")) {
									roomid = roomobj.getString("id");
								}
								if (roomobj.has("name")) {
									roomname = roomobj.getString("name");
								}
								if (roomobj.has("code")) {
									String code = roomobj.getString("code");
								}
							}
							if (obj.has("device")) {
								deviceobj = new JSONObject(obj.getString("device").toString());
								if (deviceobj.has("id")) {
									deviceid = deviceobj.getString("id");
								}
								if (deviceobj.has("code")) {
									devicecode = deviceobj.getString("code");
								}
								if (deviceobj.has("name")) {
									devicename = deviceobj.getString("name");
								}
								if (deviceobj.has("model")) {
									devicemodel = deviceobj.getString("model");
								}
							}
							
							if (obj.has("createdUser")) {
								userobj = new JSONObject(obj.getString("createdUser").toString());
								if (userobj.has("id")) {
									String userid = userobj.getString("id");
								}
								if (userobj.has("fullName")) {
									createdFullName = userobj.getString("fullName");
								}
							}
							deviceTX.setText(devicename);
							roomTX.setText(roomname);
							borrowDateTX.setText(borrowDate);
							borrowerTX.setText(borrower);
							phoneTX.setText(phone);
							reasonTX.setText(reason);
							devicecodetx.setText(devicecode);
							devicemodeltx.setText(devicemodel);
							
							// These rows only become visible once a stored record has been loaded;
							// a new form keeps their layout visibility.
							stateRL.setVisibility(View.VISIBLE);
							dateOfReturnRL.setVisibility(View.VISIBLE);
							remarkRL.setVisibility(View.VISIBLE);
							createdUserRL.setVisibility(View.VISIBLE);
							createdTimeRL.setVisibility(View.VISIBLE);
							String statestr = "";
							// Only "1" counts as returned. Any other value, including an empty or
							// missing one, shows the on-loan label and the "归还" button.
							if("1".equals(state)){
								statestr = "已归还";
								title_ok.setText("归还信息");
							}else{
								statestr = "外借中";
								title_ok.setText("归还");
							}
							stateTX.setText(statestr);
							dateOfReturnTX.setText(dateOfReturn);
							remarkTX.setText(remark);
							createdUserTX.setText(createdFullName);
							createdTimeTX.setText(createdTime);
							
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} else if (msg.what == 0) {
					dialog.dismiss();
				} else if (msg.what == 3) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					setResult(3, intent);
					finish();
				}
			}
		};
		initView();
		// Must run after initView, because message 2 writes into the views that initView looks up.
		if("xg".equals(type)){
			getBorrow();
		}
	}

	private void initView() {
		title_ok = (Button) findViewById(R.id.title_ok);
		TextView title_tx = (TextView) findViewById(R.id.pub_header_title);
		title_tx.setText("设备借用");
		keyword	= (EditText) findViewById(R.id.keyword);
		stateTX	= (TextView) findViewById(R.id.stateTX);
		dateOfReturnTX	= (TextView) findViewById(R.id.dateOfReturnTX);
		remarkTX	= (TextView) findViewById(R.id.remarkTX);
		createdUserTX	= (TextView) findViewById(R.id.createdUserTX);
		createdTimeTX	= (TextView) findViewById(R.id.createdTimeTX);
		devicemodeltx	= (TextView) findViewById(R.id.devicemodeltx);
		devicecodetx	= (TextView) findViewById(R.id.devicecodetx);
		
		stateRL	= (RelativeLayout) findViewById(R.id.stateRL);
		dateOfReturnRL	= (RelativeLayout) findViewById(R.id.dateOfReturnRL);
		remarkRL	= (RelativeLayout) findViewById(R.id.remarkRL);
		createdUserRL	= (RelativeLayout) findViewById(R.id.createdUserRL);
		createdTimeRL	= (RelativeLayout) findViewById(R.id.createdTimeRL);
		
		deviceTX = (TextView) findViewById(R.id.deviceTX);
		roomTX = (TextView) findViewById(R.id.roomTX);
		borrowDateTX = (TextView) findViewById(R.id.borrowDateTX);
		borrowerTX = (EditText) findViewById(R.id.borrowerTX);
		phoneTX = (EditText) findViewById(R.id.phoneTX);
		reasonTX = (EditText) findViewById(R.id.reasonTX);

		// In add mode the form is filled from the intent and the saved profile: today's date, the
		// signed-in user's fullName and phone.
		if ("add".equals(type)) {
			borrowDateTX.setText(StringUtil.getNowStrD());
			title_ok.setVisibility(View.GONE);
			deviceTX.setText(devicename);
			roomTX.setText(roomname);
			borrowerTX.setText(fullName);
			phoneTX.setText(phone);
			devicemodeltx.setText(devicemodel);
			devicecodetx.setText(devicecode);
		} else {
			title_ok.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tiptitle = "";
				// A state other than "0" or "1" leaves the title empty and, later, no request is
				// sent.
				if("0".equals(state)){
					tiptitle = "请输入归还信息";
				}else if("1".equals(state)){
					tiptitle = "修改归还信息";
				}
				// The dialog is seeded with the current dateOfReturn and remark, so a second
				// return edit starts from the stored values.
				final CustomDialogW.Builder builder = new CustomDialogW.Builder(BorrowAXActivity.this, true, false, "请输入归还备注信息",dateOfReturn,remark);
				builder.setMessage("提示");
				builder.setTitle(tiptitle);
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								 TextView returnDateTX = builder.getReturnDate();
								 EditText returnRemarkTX = builder.getEditText();
								String returndate = returnDateTX.getText().toString().trim();
								String returnmark = returnRemarkTX.getText().toString().trim();
								// Both fields are required. The first empty one is reported and
								// the dialog stays open, because dismiss is only reached in the
								// else branch.
								if("".equals(returndate)){
									showToastInHandler("请输入归还时间！");
								}else if("".equals(returnmark)){
									showToastInHandler("请输入归还备注！");
								}else{
									final String dateOfReturnstr = returndate;
									final String remarkstr = returnmark;
									Utility.queueExecute(new Callable<Boolean>(){
										@Override
										public Boolean call() throws Exception {
											String apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/deviceBorrowings/"+bid+"/return?tokenId="+tokenId;
											// JSONObject.quote adds the surrounding quotes and
											// escapes characters such as quotes and backslashes.
											// For example, remark a"b becomes "a\"b".
											String jsonstr = "{\"dateOfReturn\":"+JSONObject.quote(dateOfReturnstr)+",\"remark\":"+JSONObject.quote(remarkstr)+"}";
											JSONObject rtn = null;
											// A first return ("0") is created with POST, and
											// changing an existing return ("1") uses PUT on the
											// same URL.
											if("0".equals(state)){
												rtn = ApiClass.HttpPostData(apiurl, jsonstr);
											}else if("1".equals(state)){
												rtn = ApiClass.HttpPutData(apiurl, jsonstr);
											}
											if (rtn != null) {
												JSONObject rtndata = rtn.getJSONObject("rtndata");
												System.out.println(rtndata.toString());
												if ("ok".equals(rtndata.getString("message"))) { 
													// On "ok" the caller receives result 3 with the
													// original intent, the same code that setBorrow uses
													// for success.
													Intent intent = getIntent();
													// 设置返回数据
													setResult(3, intent);
													finish();
												}else{
													String msgstr = "操作失败！";
													msgstr = msgstr +rtndata.getString("message");
													showToastInHandler(msgstr);
												}
											}
											return null;
										}
										
									});
									// This dialog is the callback's parameter, which hides the
									// progress-dialog field, so it closes the return dialog right
									// after the request is queued.
									dialog.dismiss();
								}
							}
						});
				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String borrower = borrowerTX.getText().toString().trim();
				String phone = phoneTX.getText().toString().trim();
				String reason = reasonTX.getText().toString().trim();
				String borrowDate = borrowDateTX.getText().toString().trim();
				// Checks run in form order. Only the first missing value is reported, and nothing
				// is sent until all five are present.
				if (StringUtil.isNullOrEmpty(deviceid)) {
					showToastInHandler("请输入借用设备！");
					return;
				}else if (StringUtil.isNullOrEmpty(roomid)) {
					showToastInHandler("请输入借用实验室！");
					return;
				} else if (StringUtil.isNullOrEmpty(borrower)) {
					showToastInHandler("请输入借用人！");
					return;
				} else if (StringUtil.isNullOrEmpty(phone)) {
					showToastInHandler("请输入借用联系电话！");
					return;
				} else if (StringUtil.isNullOrEmpty(borrowDate)) {
					showToastInHandler("请输入借用日期！");
					return;
				}
				// roomid and deviceid are inserted without quotes, so they go out as JSON numbers
				// and the body parses only when both hold numeric text. The text fields are
				// escaped by JSONObject.quote.
				String jsonstr = "{\"room\":"+roomid+",\"device\":"+deviceid+",\"borrower\":"+JSONObject.quote(borrower)+",\"phone\":"+JSONObject.quote(phone)+",\"borrowDate\":"+JSONObject.quote(borrowDate)+",\"reason\":"+JSONObject.quote(reason)+",\"attachment\":\"/upload/fault/3838281939879192748273891921.jpg\"}";
				setBorrow(jsonstr);
			}
		});
		
		deviceRL = (RelativeLayout) findViewById(R.id.deviceRL);
		deviceRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan result returns through onActivityResult under SCANNIN_GREQUEST_CODE and
				// then triggers getDeviceByCode.
				startActivityForResult(new Intent(BorrowAXActivity.this, CaptureActivity.class), SCANNIN_GREQUEST_CODE);
			}
		});
		
		roomRL = (RelativeLayout) findViewById(R.id.roomRL);
		roomRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The room cannot be picked here; it is set together with the device from a scan
				// and selection.
				showToastInHandler("请直接扫码设备！");
			}
		});
		borrowerRL = (RelativeLayout) findViewById(R.id.borrowerRL);
		borrowerRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		phoneRL = (RelativeLayout) findViewById(R.id.phoneRL);
		phoneRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		borrowDateRL = (RelativeLayout) findViewById(R.id.borrowDateRL);
		borrowDateRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater
						.from(BorrowAXActivity.this);
				final View timepickerview = inflater.inflate(
						R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(BorrowAXActivity.this);
				wheelMain = new WheelMain(timepickerview, "date");
				wheelMain.screenheight = screenInfo.getHeight();

				Calendar calendar = Calendar.getInstance();
				int mYear = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from zero, so in March this passes 2, while the year and
				// day are the usual values.
				int mMonth = calendar.get(Calendar.MONTH);
				int mDay = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(mYear, mMonth, mDay);
				MyAlertDialog DateDialog = new MyAlertDialog(BorrowAXActivity.this)
						.builder().setTitle(getString(R.string.seldate))
						.setView(timepickerview)
						.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
				// Only the confirm button copies the wheel's value into the date field; cancel
				// leaves the current date.
				DateDialog.setPositiveButton(getString(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						borrowDateTX.setText(wheelMain.getTime());
					}
				});
				DateDialog.show();
			}
		});
		reasonRL = (RelativeLayout) findViewById(R.id.reasonRL);
		reasonRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Loads one borrowing by bid and hands its data object to the handler as message 2. A null,
	 * unreadable or other response shows a toast and message 0 closes the dialog.
	 */
	private void getBorrow() {
		// Each request replaces the dialog field, and the handler dismisses whichever dialog is
		// current.
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				String apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/deviceBorrowings/"+bid+"?tokenId="+tokenId;
				System.out.println("apiurl:"+apiurl);
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println("提交返回："+rtn);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) { 
							JSONObject obj = json.getJSONObject("data");
							Message m = new Message();
							m.obj = obj;
							m.what = 2;
							mHandler.sendMessage(m);
							// Returning here skips the failure toast and message 0; message 2
							// closes the dialog itself.
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
			
		});
	}
	
	private void setBorrow(final String jsonstr) {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				String apiurl = "";
				JSONObject rtn = null;
				// Add mode POSTs to the collection. Every other mode PUTs the whole body to the
				// record for bid.
				if("add".equals(type)){
					 apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/deviceBorrowings?tokenId="+tokenId;
					 rtn = ApiClass.HttpPostData(apiurl, jsonstr);
				}else{
					 apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/deviceBorrowings/"+bid+"?tokenId="+tokenId;
					 rtn = ApiClass.HttpPutData(apiurl, jsonstr);
				}
				System.out.println("apiurl:"+apiurl);
				System.out.println("提交参数："+jsonstr);
				System.out.println("提交返回："+rtn);
				// Whatever the reply, message 0 closes the progress dialog.
				mHandler.sendEmptyMessage(0);
				String msgstr = "操作失败！";
				if (rtn != null) {
					try {
						JSONObject rtndata = rtn.getJSONObject("rtndata");
						// Only message "ok" finishes the screen with result 3. Any other message
						// is appended to the failure text, so a reply saying X shows "操作失败！X", and
						// a null reply or parse error shows just "操作失败！".
						if ("ok".equals(rtndata.getString("message"))) { 
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							setResult(3, intent);
							finish();
							return false;
						}
						msgstr = msgstr + rtndata.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showToastInHandler(msgstr);
				return false;
			}
			
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GREQUEST_CODE:
			// Result 0 from the selection screen carries only a room and shows it as "name(code)".
			if (resultCode == GREQUEST_CODE) {
				try {
					Bundle bundle = data.getExtras();
					// A missing extra throws inside the try and is ignored. Values assigned before
					// the throw, such as roomid here, keep their new content while the text stays
					// unchanged.
					roomid = bundle.getString("roomid").toString();
					String roomnames = bundle.getString("roomname").toString();
					String roomcodes = bundle.getString("roomcode").toString();
					roomTX.setText(roomnames + "(" + roomcodes + ")");
				} catch (Exception e) {
				}
			} else if (resultCode == 1) {
				try {
					Bundle bundle = data.getExtras();
					devicename = bundle.getString("devicename");
					deviceid = bundle.getString("deviceid");
					String roomcodes = bundle.getString("roomcode");
					String roomnames = bundle.getString("roomname");
					roomid = bundle.getString("roomid");
					deviceTX.setText(devicename);
					roomTX.setText(roomnames + "(" + roomcodes + ")");
				} catch (Exception e) {
				}
			}
			break;
		case SCANNIN_GREQUEST_CODE:
			// Any result other than RESULT_OK, such as a cancelled scan, leaves the form
			// unchanged.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				try {
					String code = bundle.getString("codedContent");
					 getDeviceByCode(code);
				} catch (Exception e) {
				}
			}
			break;
		}
	}
	
	/**
	 * Sends the scanned code in the query string as it was received, and posts message 11 only on
	 * "ok"; otherwise it tells the user and message 0 closes the dialog.
	 */
	private void getDeviceByCode(final String code) {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				String apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/devices/barcode?tokenId="+tokenId+"&code="+code;
				System.out.println(apiurl);
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) {
							// The data object is passed on to the handler as message 11, which
							// opens BorrowDeviceSelectNewActivity with GREQUEST_CODE so the choice
							// comes back to onActivityResult.
							JSONObject rtndata = new JSONObject(json.getString("data"));
							Message m = new Message();
							m.obj = rtndata;
							m.what = 11;
							mHandler.sendMessage(m);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showToastInHandler("没有查到相关信息");
				mHandler.sendEmptyMessage(0);
				return false;
			}
			
		});
	}

	/**
	 * Fetches a record by code placed in the URL path and, only on "ok", posts message 1, which
	 * opens BorrowDeviceSelectActivity. No toast or message 0 is sent on other replies.
	 */
	private void largeEquipments(final String code) {
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				String apiurl = Constants.DEFAULT_SERVER_ADDR+ "/api/largeEquipments/"+code+"?tokenId="+tokenId;
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata = new JSONObject(json.getString("data"));
							Message m = new Message();
							m.obj = rtndata;
							m.what = 1;
							mHandler.sendMessage(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			
		});
	}


}
