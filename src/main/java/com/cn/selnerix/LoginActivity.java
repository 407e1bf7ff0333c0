package com.cn.selnerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.iosdialog.ActionSheetDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {


	JSONObject userInfo;
	String userName, pwd, tokenId,ServerIP;
	CustomProgressDialog dialog;
	TextView registertx,showua;
	TextView nettx;
	private EditText editText_IP;

	private EditText editText_User;
	private EditText editText_Password;

	private ImageView selectip;

	SharedPreferences.Editor editor;
    
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_login);		
		
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		editor = setting.edit();
		
		// These keys are the ones login() writes on success, so the form reopens with the last
		// successful credentials.
		userName = setting.getString("userName", "");
		tokenId = setting.getString("tokenId", "");
		pwd = setting.getString("pwd", "");
		ServerIP = setting.getString("ServerIP", "");

		editText_IP = (EditText) this.findViewById(R.id.editText_IP);
		editText_IP.setText(ServerIP);
		editText_User = (EditText) this.findViewById(R.id.editText_User);
		editText_User.setText(userName);
		editText_Password = (EditText) this.findViewById(R.id.editText_Password);
		editText_Password.setText(pwd);
		registertx = (TextView)findViewById(R.id.registertx);
		registertx.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Publishes the typed address to Constants.DEFAULT_SERVER_ADDR before opening the
				// register screen.
				Constants.DEFAULT_SERVER_ADDR="http://"+editText_IP.getText().toString().trim();
				Intent intent = new Intent();	
				intent.setClass(LoginActivity.this,RegisterActivity.class);
				startActivityForResult(intent, 0); 				
			} 			
		});  
		
		TextView  showua = (TextView)findViewById(R.id.showua);
		showua.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();	
				intent.setClass(LoginActivity.this,UAActivity.class);
				startActivityForResult(intent, 0); 				
			} 			
		});  
		
		Button login_submit_btn  = (Button)findViewById(R.id.login_submit_btn);
		login_submit_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sip = editText_IP.getText().toString().trim();
				// An empty address is rejected before the user name and password are read.
				if ("".equals(sip)) {
					showToastInHandler("请输入服务器地址");
				} else {
					userName = editText_User.getText().toString().trim();
					pwd = editText_Password.getText().toString().trim();
					
					// An empty user name or an empty password stops here; the non-short-circuit |
					// evaluates both sides, which has no side effect here.
					if ("".equals(userName) | "".equals(pwd)) {					
						showToastInHandler("请输入登录用户名");
					} else {
						dialog=new CustomProgressDialog(LoginActivity.this, "", R.anim.loading);
						dialog.show();
						
						// login() is called inside the Callable handed to Utility.queueExecute
						// rather than directly in the click handler; on failure the dialog is
						// closed and a toast shown.
						Utility.queueExecute(new Callable<Boolean>() {
							public Boolean call() throws Exception {
								if (!login()) {
									dialog.dismiss();
									showToastInHandler("登录失败,请检查用户名或密码！以及网络连接！");
									return false;
								} else {
									showToastInHandler("登录成功");
									
						        	Intent intent =new Intent();        	
						        	intent.setClass(LoginActivity.this,HomeActivity.class); 
						        	// HomeActivity is started and this activity finished, so Back
						        	// does not return to the login form.
						        	startActivityForResult(intent, 0); 
						        	
						        	LoginActivity.this.finish();
																		
									return false;
								}
							}
						});
						
					}
				}
			}
		});
		
		
		selectip = (ImageView)findViewById(R.id.selectip);		
		
		selectip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The two lists are parallel: element i of uns_pwds is "user|password" for element
				// i of ips, e.g. ips "hostA,hostB" with uns_pwds "u1|p1,u2|p2".
				String[] strItems =setting.getString("ips", "").split(",");
				String[] strValues =setting.getString("uns_pwds", "").split(",");
				String[] selectedItem = { "" };
				// The raw string is tested, because splitting "" still gives one empty element.
				if("".equals(setting.getString("ips", ""))){
					showToastInHandler("还没有服务器地址数据，请先输入！");
				}else{
					ActionSheetDialog dialog=new ActionSheetDialog(LoginActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_SIMGLESELECT)
					.builder().setTitle("请选择项服务器地址")
					.setCancelable(false).setCanceledOnTouchOutside(false).setOkButton("管理地址").addSheetItem(strItems,strValues, selectedItem,
							ActionSheetDialog.SheetItemColor.Blue,
						     new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which, String strItem,String strValue) {	
									editText_IP.setText(strItem);
									// split takes a regex, so the bar is escaped; index 0 is the
									// user and index 1 the password, so each pair must contain a
									// bar, as login() writes it.
									editText_User.setText(strValue.split("\\|")[0]);
									editText_Password.setText(strValue.split("\\|")[1]);
								}
							});		
					 // The OK button opens ServerIpListActivity and closes the sheet.
					 dialog.setOkListener(new android.view.View.OnClickListener() {							
				          @Override
							public void onClick(View arg0) {	
				        	  startActivity(new Intent(LoginActivity.this,ServerIpListActivity.class));
				        	  	dialog.dismiss();		        	  					
							}
						});
				
					 dialog.show();
				}
			}
		});

	}
	/**
	 * Returns true only for rtncode 200 whose message is "ok", after everything is saved; a null
	 * response, any other code, another message or a JSON error returns false.
	 */
	protected boolean login() {
		String apiurl = "http://"+editText_IP.getText().toString().trim()+"/api/login"; 
		//构造JSON字符串
		
		String nonce = MD5Util.sjs(5);
		// Milliseconds since the epoch, sent together with the random nonce.
		String timestamp = String.valueOf(System.currentTimeMillis()); 
		 Map<String, String> param = new HashMap<String, String>();   //设置参数  
         param.put("appType", "2");   //设置APP类型  IOS=1，ANDROID=2
         param.put("userName", userName);   //设置用户名  
         param.put("password", MD5Util.MD5(pwd).toUpperCase());   //设置密码
         param.put("nonce",nonce);   //设置随机数
         param.put("timestamp",timestamp);
           
         String jsonstr = "";    //定义JSON字符串变量  
         // The signature covers the sorted params before sign is added, so sign is not part of its
         // own input.
         String signStr = StringUtil.getSort(param);   //获取排序后的参数字符串
         String sign = StringUtil.getSign(signStr);   //获取签名  
         param.put("sign", sign);    //将签名存入表单  
         
         
         // The body repeats the param values by hand; param itself is not sent. timestamp is
         // written unquoted as a JSON number, and every other value is a string.
         jsonstr = "{\"appType\":\"2\",\"userName\":\""+userName+"\","
         		+ "\"password\":\""+MD5Util.MD5(pwd).toUpperCase()+"\",\"nonce\":\""+nonce+"\",\"timestamp\":"+timestamp+",\"sign\":\""+sign+"\"}";
		
		 System.out.println(apiurl);
		JSONObject rtn = ApiClass.HttpPostData(apiurl, jsonstr);
		try {
			if (rtn != null) {
				if ("200".equals(rtn.getString("rtncode"))) {
					// Reading each level with getString and parsing it again works whether the
					// server sends it as a nested object or as encoded JSON text.
					JSONObject json = new JSONObject(rtn.getString("rtndata"));
					
					if ("ok".equals(json.getString("message"))) {
						JSONObject datajson = new JSONObject(json.getString("data"));
						JSONObject userdata = new JSONObject(datajson.getString("user"));
						
						
						SharedPreferences setting = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = setting.edit();
						
						// These locals hide the userName and tokenId fields, so a response without
						// userName saves "" and also puts "" into uns_pwds.
						String id="",userName="",birthday="",phone="",email="",cardNumber="",fullName="";
						String tokenId="",loginTimes="",state="",userType="",gender="";
						if(userdata.has("id")){
							 id = userdata.getString("id");
						}
						if(userdata.has("userName")){
							userName = userdata.getString("userName");
						}
						if(userdata.has("birthday")){
							 birthday = userdata.getString("birthday");
						}
						if(userdata.has("phone")){
							 phone = userdata.getString("phone");
						}
						if(userdata.has("email")){
							 email = userdata.getString("email");
						}
						if(userdata.has("cardNumber")){
							 cardNumber = userdata.getString("cardNumber");
						}
						if(userdata.has("fullName")){
							 fullName = userdata.getString("fullName");
						}
						// tokenId is read from the data object, not from user.
						if(datajson.has("tokenId")){
							tokenId = datajson.getString("tokenId");
						}
						if(userdata.has("loginTimes")){
							loginTimes = userdata.getString("loginTimes");
						}
						if(userdata.has("state")){
							state = userdata.getString("state");
						}
						if(userdata.has("userType")){
							userType = userdata.getString("userType");
						}
						if(userdata.has("gender")){
							gender = userdata.getString("gender");
						}	

						
						editor.putString("id", id);
						editor.putString("userName", userName);
						editor.putString("birthday", birthday);
						editor.putString("phone", phone);
						editor.putString("email", email);
						editor.putString("cardNumber", cardNumber);
						editor.putString("fullName", fullName);
						editor.putString("loginTimes", loginTimes);
						editor.putString("state", state);
						editor.putString("userType", userType);
						editor.putString("gender", gender);					
						editor.putString("tokenId", tokenId);
						editor.putString("pwd",pwd);
						// pwd keeps the typed password, and md5pwd is its uppercase hash from
						// StringUtil.getMD5.
						editor.putString("md5pwd",StringUtil.getMD5(pwd).toUpperCase());						
						editor.putString("userName", userName);
						editor.putString("ServerIP",editText_IP.getText().toString().trim());	
						// Other screens read the server address from this static field.
						Constants.DEFAULT_SERVER_ADDR="http://"+editText_IP.getText().toString().trim();
						// 添加到服务器地址管理列表
						String ip =editText_IP.getText().toString().trim();
						// The first login starts both lists; later ones put a new address first,
						// e.g. "hostA" plus hostB becomes "hostB,hostA". A known address leaves
						// both lists unchanged, so its first saved credentials remain.
						if(StringUtil.isNullOrEmpty(setting.getString("ips", ""))){
							editor.putString("ips", ip);
							editor.putString("uns_pwds", userName+"|"+pwd);
						}else{
							// 可添加的IP必须是唯一的
							int alreadyAdded=0;//0为未添加/1为已添加
							String[] savedIps =setting.getString("ips", "").split(",");
							for(int i=0;i<savedIps.length;i++){
								if(savedIps[i].equals(ip)){
									alreadyAdded=1;
									break;
								}
							}
							if(alreadyAdded==0){
								editor.putString("ips", ip+","+setting.getString("ips",""));
								editor.putString("uns_pwds", userName+"|"+pwd+","+setting.getString("uns_pwds", ""));
							}

						}						
					
						// PubData holds the same token and credentials in memory for the rest of
						// the app.
						PubData.setTokenId(tokenId);
						PubData.setMd5pwd(StringUtil.getMD5(pwd).toUpperCase());
						PubData.setUserName(userName);
						PubData.setPwd(pwd);
						PubData.setUserType(userType);
						PubData.setId(id);
						
						// Nothing reaches the preferences until this commit, so a failure earlier
						// in the method leaves the saved values unchanged.
						editor.commit();
						return true;						
						}
					
				}else if("401".equals(rtn.getString("rtncode"))){
					showToastInHandler("登录失败！用户名或密码错误！");
				}else{
					showToastInHandler("登录失败！请联系管理员！");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	} 

}
