/*
 * Shows one message-board entry that was passed in as JSON text, and lets the user reply to it or
 * approve it. onCreate builds the handler and calls getData, which parses the extra and posts the
 * object to the handler; the handler then fills the views and records id and the raw state. For a
 * pending entry (state "0") it shows an approve button. That button opens a dialog with agree and
 * disagree choices and sends a PUT to the approve or disapprove endpoint on a background queue. On
 * resultCode "0" it returns result 100 and closes the screen. The reply button opens
 * MessageReplyActivity with the entry's id and topic.
 */
package com.cn.selnerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomDialogM;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息详情
 *
 */
public class MessageMXActivity extends BaseActivity {

	private TextView topictx;
	private TextView createUser;	
	private TextView createDate;	
	private TextView content;
	private TextView state;
	private Button title_ok;
	
	String mobile = "", md5pwd = "";
	String type = "";
	String mid = "", position = "", topic = "";
	private String tokenId = "";
	private String msginfostr = "";
	/**
	 * Starts as an empty object, so the reply button's optString gives "" for the topic until
	 * getData has parsed the extra.
	 */
	private JSONObject msginfo = new JSONObject();
	/**
	 * Empty until the handler reads it from the parsed message; the reply, approve and disapprove
	 * requests all use it.
	 */
	private String id = "";
	private String createdTime = "";
	private String statestr = "";
	/**
	 * "1" selects the approve endpoint and "0" the disapprove endpoint; the value is set from the
	 * radio buttons just before the request is queued.
	 */
	private String spjg = "0";
	
	private Handler mHandler;
	CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_mx);
		// 初始化
		Bundle bundle = this.getIntent().getExtras();
		// Both mid and msginfo are required extras; if either is missing, onCreate throws.
		mid = bundle.getString("mid").toString().trim();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		tokenId = setting.getString("tokenId", "");
		msginfostr = bundle.getString("msginfo").toString().trim();
		dialog = new CustomProgressDialog(this, "",
				R.anim.loading);
		
		((TextView)this.findViewById(R.id.pub_header_title)).setText("留言信息");
		
		title_ok = (Button)this.findViewById(R.id.title_ok);
		this.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Reply: the topic comes from the message itself, since the "mine" list passes none.
		findViewById(R.id.reply_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessageMXActivity.this, MessageReplyActivity.class)
						.putExtra("mid", id).putExtra("topic", msginfo.optString("topic")));
			}
		});
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if(msg.what == 1){
						//结果显示
						JSONObject obj = (JSONObject) msg.obj;
						topictx = (TextView)MessageMXActivity.this.findViewById(R.id.topictx);
						createUser = (TextView)MessageMXActivity.this.findViewById(R.id.createUser);
						createDate = (TextView)MessageMXActivity.this.findViewById(R.id.createDate);
						content = (TextView)MessageMXActivity.this.findViewById(R.id.content);
						state = (TextView)MessageMXActivity.this.findViewById(R.id.state);
						id = obj.getString("id");
						if(obj.has("topic")) topictx.setText(obj.getString("topic"));
						// createdUser is re-parsed from its JSON text and must hold fullName; a
						// JSONException here is caught below and skips the rest of the display,
						// including the dismiss.
						if(obj.has("createdUser")) {
							JSONObject createdUserobj = new JSONObject(obj.getString("createdUser").toString());
							createUser.setText(createdUserobj.getString("fullName"));
						}
						if(obj.has("createdTime")) createDate.setText(obj.getString("createdTime"));
						// Content is rendered as HTML, so tags in the message body show as
						// formatting.
						if(obj.has("content")) content.setText(Html.fromHtml(obj.getString("content")));
						if(obj.has("state")) {
							String states = "";
							if("1".equals(obj.getString("state"))) {
								states = "已审核";
							} else if("0".equals(obj.getString("state"))){
								states = "待审核";
							}
							state.setText(states);
							statestr = obj.getString("state");
						}
						
						// Only a pending entry gets the button, labelled for approval; for other
						// states it stays as the layout sets it.
						if("0".equals(statestr)) {
							
							title_ok.setText("审批");
							title_ok.setVisibility(View.VISIBLE);
							title_ok.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									CustomDialogM.Builder builder = new CustomDialogM.Builder(
											MessageMXActivity.this, false, false, "", "");
									builder.setMessage("留言审批提示");
									builder.setTitle("请输入审批意见");
									builder.setPositiveButton(
											MessageMXActivity.this.getString(R.string.ok),
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													EditText editText = builder.getEditText();
													RadioButton agree = builder.getAgree();
													RadioButton disagree = builder.getDisagree();
													// If neither choice is checked, a toast asks for one
													// and no request is sent.
													if (agree.isChecked() || disagree.isChecked()) {
														if (agree.isChecked()) {
															spjg = "1";
														}
														if (disagree.isChecked()) {
															spjg = "0";
														}
														
														Utility.queueExecute(new Callable<Boolean>() {
															@Override
															public Boolean call() throws Exception {
																
																String apiurl = "";
																// Only the URL differs between the two outcomes; the
																// PUT body is an empty string.
																if("1".equals(spjg)) {
																	apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/messageBoards/" + id + "/approve?tokenId=" + tokenId;
																} else {
																	apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/messageBoards/" + id + "/disapprove?tokenId=" + tokenId;
																}
																String jsonstr = "";
																JSONObject rtn = ApiClass.HttpPutData(apiurl, jsonstr);
																System.out.println(rtn);
																if(rtn != null){
																	// The result sits in the rtndata wrapper, and
																	// resultCode "0" means success; otherwise the
																	// server's message is appended to the failure toast.
																	JSONObject rtndata = rtn.getJSONObject("rtndata");
																	System.out.println(rtndata.toString());
																	if("0".equals(rtndata.getString("resultCode"))){
																		String msgstr = "操作成功！";
																		Intent resultIntent = new Intent();
																		Bundle bundle = new Bundle();
																		resultIntent.putExtras(bundle);
																		// Result code 100 with an empty bundle tells the
																		// screen that started this one for a result that the
																		// entry was handled.
																		MessageMXActivity.this.setResult(100, resultIntent);
																		showToastInHandler(msgstr);
																		MessageMXActivity.this.finish();
																	}else {
																		String msgstr = "操作失败！" + rtndata.getString("message");
																		showToastInHandler(msgstr);
																	}
																}
																return null;
															}
														});
														// Here dialog is the DialogInterface parameter, not
														// the progress dialog field, so this closes the
														// approval dialog right after the request is queued,
														// without waiting for the reply.
														dialog.dismiss();
													}else{
														Toast.makeText(MessageMXActivity.this, "请选择审批结果！",
																Toast.LENGTH_SHORT).show();
													}
												}
											});
									builder.setNegativeButton(
											MessageMXActivity.this.getString(R.string.cancel),
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							});
						}
						
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

		};
		
		getData();
	}

	/**
	 * Parses the message on the main thread, but the views are filled by the posted message, so
	 * they fill after onCreate returns; a parse failure only prints a stack trace and leaves the
	 * views empty.
	 */
	private void getData(){
		
		try {
			msginfo = new JSONObject(msginfostr);
			Message message = new Message();
			message.obj = msginfo;
			message.what = 1;
			mHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the single entry by mid from the server and posts it with the same what 1 message; a
	 * reply whose message is not "ok" shows that message and finishes the screen.
	 */
	private void getData_old(){
		Utility.queueExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/messageBoards/" + mid + "?tokenId=" + tokenId;
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println("留言：" + rtn);
				if(rtn != null){
					try {
						JSONObject json = new JSONObject(rtn);
						if("ok".equals(json.getString("message"))){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							Message message = new Message();
							message.obj = rtndata;
							message.what = 1;
							mHandler.sendMessage(message);
						} else {
							showToastInHandler(json.getString("message"));
							finish();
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
