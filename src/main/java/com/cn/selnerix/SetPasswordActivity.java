/*
 * Lets the user change their login password, first checking the form on the device and then asking
 * the server to make the change. The old password typed in must match the one held in PubData. The
 * request runs on Utility's background queue as a PUT. It carries upper-cased MD5 digests of the
 * old and new passwords, a nonce, a millisecond timestamp and a signature over the sorted
 * parameters. On success the new password and its digest are stored in default SharedPreferences
 * and PubData, and the screen closes. After the reply is handled, a what-0 message to mHandler
 * dismisses the progress dialog on the main thread.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.MD5Util;
import cn.com.util.PubData;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {
	private  Handler mHandler, mHandler1;
	private Handler zHandler;
	String oldpass, newpass1, newpass2;
	CustomProgressDialog dialog;
	String mobile,id;
	JSONObject userInfo;

	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);

		dialog = new CustomProgressDialog(SetPasswordActivity.this, "",
				R.anim.loading);
		

		final EditText newpasstx1 = (EditText) findViewById(R.id.newpassword1);
		final EditText newpasstx2 = (EditText) findViewById(R.id.newpassword2);
		final EditText oldpasstx = (EditText) findViewById(R.id.oldpassword);
		TextView head_title = (TextView) this.findViewById(R.id.pub_header_title);
		head_title.setText("修改密码");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE); 
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				SetPasswordActivity.this.finish();
			}
		});
		// Built on the main thread, so the worker can close the dialog through it. Only what == 0
		// is acted on.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					dialog.dismiss();
				}
			}
		};

		Button ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old password is taken from PubData, not from the field. The text typed in
				// the field is only compared with it in the last check.
				oldpass = PubData.getPwd();
				newpass1 = newpasstx1.getText().toString().trim();
				newpass2 = newpasstx2.getText().toString().trim();
				// Checks run in order, and only the first failure shows a toast. For example, a
				// new password "abc12" (5 characters) that was typed the same twice stops at the
				// length check and never reaches the old-password comparison.
				if (StringUtil.isNullOrEmpty(oldpasstx.getText().toString().trim())) {
					showToastInHandler("请输入旧密码！");
				} else if (StringUtil.isNullOrEmpty(newpass1)) {
					showToastInHandler("请输入新密码！");
				} else if (newpass1.length()<6){
					showToastInHandler("密码不能小于6位！");
				} else if (!newpass2.equals(newpass1)) {
					showToastInHandler("两次密码不一致！");
				} else if (!oldpass.equals(oldpasstx.getText().toString().trim())) {
					showToastInHandler("旧密码不正确！");
				} else {
					// The dialog is shown before the task is queued and is dismissed only by the
					// message sent at the end of call().
					dialog.show();
					Utility.queueExecute(new Callable<Boolean>() {
						public Boolean call() throws Exception {
							String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/users/"+PubData.getId()+"/changePassword";
							String nonce = MD5Util.sjs(5);
							String timestamp = String.valueOf(System.currentTimeMillis());
							Map<String, String> params = new HashMap<String, String>();
							
							params.put("oldPassword", MD5Util.MD5(oldpass).toUpperCase());
							params.put("newPassword", MD5Util.MD5(newpass1).toUpperCase());
							params.put("nonce", nonce);
							params.put("timestamp", timestamp);
							// The signature is computed before "sign" is added to the map, so it
							// covers only the four other parameters. Adding sign first would
							// change the signed content.
							String sign = StringUtil.getSign(StringUtil.getSort(params));
							params.put("sign", sign);
							
							// The body is assembled by hand rather than from the map. The nonce
							// and timestamp are written unquoted, as JSON numbers, while the
							// digests and sign are quoted strings.
							String jsonstr="{\"oldPassword\":\""+StringUtil.getMD5(oldpass).toUpperCase()+"\","+
									"\"newPassword\":\""+MD5Util.MD5(newpass1).toUpperCase()+"\","+
									"\"nonce\":"+nonce+","+
									"\"timestamp\":"+timestamp+","+
									"\"sign\":\""+sign+"\"}";
							
							JSONObject rtn = ApiClass.HttpPutData(apiurl,jsonstr);
							try {
								// rtndata is itself JSON text and is parsed again. If rtncode is
								// not "200", no branch runs and no toast appears, but the dialog
								// is still dismissed below.
								if ("200".equals(rtn.getString("rtncode"))) {
									JSONObject json = new JSONObject(rtn.getString("rtndata"));
									if ("0".equals(json.getString("resultCode"))) {
										showToastInHandler("修改信息成功！");
										// PubData is updated as well as the preferences, so a
										// second change in the same session compares against the
										// new password.
										SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(SetPasswordActivity.this);
										SharedPreferences.Editor editor = setting.edit();
										editor.putString("pwd", newpass1);
										editor.putString("md5pwd", StringUtil.getMD5(newpass1).toUpperCase());
										PubData.setMd5pwd(StringUtil.getMD5(newpass1).toUpperCase());
										PubData.setPwd(newpass1);
										editor.commit();
										SetPasswordActivity.this.finish();
									}else if ("500004".equals(json.getString("resultCode")))  {
										showToastInHandler("旧密码错误！");
									}else if ("500005".equals(json.getString("resultCode")))  {
										showToastInHandler("签名错误！");
									}else if ("500006".equals(json.getString("resultCode")))  {
										showToastInHandler("签名验证失败！");
									}else if ("500010".equals(json.getString("resultCode")))  {
										showToastInHandler("非法参数！");
									} else {
										showToastInHandler("注册失败！请联系管理员！（代码："+json.getString("resultCode")+"）");
									}
								}
							} catch (Exception e) {
								// No reply, or one without a resultCode.
								showToastInHandler("操作失败！");
							}
							// Reached after both success and failure, including after finish(), so
							// the dialog never outlives the request.
							Message message = new Message();
							message.obj = "";
							message.what = 0;
							mHandler.sendMessage(message);
							return true;
						}
					});
				}
			}
		});
	}
}
