/*
 * Shows the signed-in user's profile, loaded from the default SharedPreferences, and sends edits
 * to the server as a PUT to /api/users/{id}/profile. onCreate fills the widgets, keeps gender in
 * step with the radio group, and opens a wheel date picker from the birthday row. The save button
 * queues a Callable that reads and validates the fields and builds the JSON body. When the reply
 * carries rtncode "200" and an "ok" message, the Callable writes the values back to preferences,
 * updates the home screen's name label and finishes.
 */
package com.cn.selnerix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.iosdialog.MyAlertDialog;
import cn.com.iosdialog.ScreenInfo;
import cn.com.iosdialog.WheelMain;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.PubData;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {
	private RelativeLayout BirthdayRL;
	private TextView userNameTX;
	private TextView birthdaytx;
	private EditText fullNameET;
	private EditText phoneET;
	private EditText emailET;
	private EditText cardNumberET;
	
	private RadioGroup GenderRadioGroup;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	
	private TextView pub_header_title;
	private Button ok_btn;
	CustomProgressDialog  dialog;
    WheelMain wheelMain;
    /**
     * The value 2 stays when the stored gender is neither "1" nor "0" and no radio has been
     * picked, and it is sent as-is.
     */
    private int gender=2;
    /**
     * Keeps its last parsed value between save attempts, so validation checks the raw text instead
     * of this field.
     */
    long cardNumber=0;
    String userName="",birthday="",phone="",email="",fullName="";	
	String userid = "";
	String tokenId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(this);
		userid = setting.getString("id", "");
		tokenId=setting.getString("tokenId", "");
		pub_header_title=(TextView) findViewById(R.id.pub_header_title);
		pub_header_title.setText("个人中心");
		userNameTX=(TextView) findViewById(R.id.userNameTX);
		birthdaytx=(TextView) findViewById(R.id.birthdaytx);
		fullNameET=(EditText) findViewById(R.id.fullNameET);
		phoneET=(EditText) findViewById(R.id.phoneET);
		emailET=(EditText) findViewById(R.id.emailET);
		cardNumberET=(EditText) findViewById(R.id.cardNumberET);
		radioMale=(RadioButton) findViewById(R.id.radioMale);
		radioFemale=(RadioButton) findViewById(R.id.radioFemale);
		GenderRadioGroup=(RadioGroup) findViewById(R.id.GenderRadioGroup);
		
		userName=setting.getString("userName", "");
		userNameTX.setText(setting.getString("userName", ""));
		birthdaytx.setText(setting.getString("birthday", ""));
		fullNameET.setText(setting.getString("fullName", ""));
		phoneET.setText(setting.getString("phone", ""));
		emailET.setText(setting.getString("email", ""));
		cardNumberET.setText(setting.getString("cardNumber", ""));
		// Gender is stored as the string "1" or "0". Any other value leaves both radios unchecked.
		if ("1".equals(setting.getString("gender", ""))){
			radioMale.setChecked(true);
			gender=1;
		}
		if ("0".equals(setting.getString("gender", ""))){
			radioFemale.setChecked(true);
			gender=0;
		}
		// A checkedId matching neither radio, such as -1 when the group is cleared, leaves gender
		// unchanged.
		GenderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(radioMale.getId()==checkedId){
						gender=1;
				}else if(radioFemale.getId()==checkedId){
						gender=0;
				}	
			}
		});
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt=(ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		BirthdayRL=(RelativeLayout) findViewById(R.id.BirthdayRL);
		BirthdayRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    LayoutInflater inflater = LayoutInflater.from(MyInfoActivity.this);
			    final View  timepickerview= inflater.inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(MyInfoActivity.this);
				// A fresh WheelMain is made on each tap, and the positive button reads this latest
				// instance.
				wheelMain = new WheelMain(timepickerview,"date");
				wheelMain.screenheight = screenInfo.getHeight();
				// The picker starts at today's date, not the stored birthday. Calendar.MONTH is
				// zero-based (January is 0) and is passed unchanged.
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				wheelMain.initDateTimePicker(year,month,day);
				MyAlertDialog DateDialog=new MyAlertDialog(MyInfoActivity.this).builder()
		    	        .setTitle(getString(R.string.seldate)).setView(timepickerview)
		    	        .setNegativeButton(getString(R.string.cancel),new View.OnClickListener() {

						// The empty body leaves birthdaytx with its previous text.
						@Override
						public void onClick(View v) {
						}
					});
				DateDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Whatever getTime returns is later sent verbatim as "birthday".
							birthdaytx.setText(wheelMain.getTime());
						}
					});
				DateDialog.show();
			}
		});
		
		ok_btn=(Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.queueExecute(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// Only the first empty field, in the order name, birthday, phone, email,
						// card, gets a toast, because of the else-if chain. The method returns
						// false in that case.
						Boolean allFilled = true;
						fullName=fullNameET.getText().toString().trim();
						email=emailET.getText().toString().trim();
						if (!"".equals(cardNumberET.getText().toString().trim())){
							// Parsing runs before validation. Text such as "12a", or a number
							// beyond the long range, throws NumberFormatException out of call(),
							// so no toast from this method shows.
							cardNumber=Long.parseLong(cardNumberET.getText().toString().trim());
						}
						phone=phoneET.getText().toString().trim();
						birthday=birthdaytx.getText().toString().trim();
						if (StringUtil.isNullOrEmpty(fullName)){
							showToastInHandler("请输入姓名！");
							allFilled = false;
						}else
						if (StringUtil.isNullOrEmpty(birthday)){
							showToastInHandler("请输入生日！");
							allFilled = false;
						}else
						if (StringUtil.isNullOrEmpty(phone)){
							showToastInHandler("请输入电话！");
							allFilled = false;
						}else
						if (StringUtil.isNullOrEmpty(email)){
							showToastInHandler("请输入邮箱！");
							allFilled = false;
						}else if("".equals(cardNumberET.getText().toString().trim())){
							showToastInHandler("请输入一卡通号！");
							allFilled = false;
						}else{
							// An empty stored id gives the path /api/users//profile.
							String apiurl=Constants.DEFAULT_SERVER_ADDR+"/api/users/"+userid+"/profile"+"?tokenId="+tokenId;
							System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/users/"+userid+"/profile");
							Map<String, Object> params=new HashMap<String, Object>();
							params.put("fullName", fullName);
							// JSONObject keeps the types from the map, so gender and cardNumber go
							// out as numbers, e.g. {"gender":1,"cardNumber":12345}. HashMap key
							// order is not fixed.
							params.put("gender", gender);
							params.put("birthday", birthday);
							params.put("phone", phone);
							params.put("email", email);
							params.put("cardNumber", cardNumber);
							
							JSONObject params_json = new JSONObject(params);
							System.out.println(params_json.toString());
							
							JSONObject jsonobj=ApiClass.HttpPutData(apiurl,params_json.toString());
							// Success needs rtncode "200" and then "ok" inside the rtndata string,
							// which is parsed a second time. Any other reply ends without a toast
							// and returns true.
							if( "200".equals(jsonobj.getString("rtncode"))){
								JSONObject jobj=new JSONObject(jsonobj.getString("rtndata"));
								if ("ok".equals(jobj.getString("message"))){
									showToastInHandler("修改信息成功！");
									SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(MyInfoActivity.this);
									SharedPreferences.Editor editor=setting.edit();
						            editor.putString("fullName", fullName);
						            // Gender and cardNumber are stored as strings, because
						            // onCreate reads every key with getString.
						            editor.putString("gender", String.valueOf(gender));
						            editor.putString("birthday", birthday);
						            editor.putString("phone", phone);
						            editor.putString("email", email);
						            editor.putString("cardNumber", String.valueOf(cardNumber));
						            // userName is the value loaded in onCreate, and this screen
						            // never edits it.
						            PubData.setUserName(userName);
						            // commit writes synchronously, here on the queue's thread
						            // rather than the main thread.
						            editor.commit(); 
									 
						            // Updates the home screen's name label on the main thread before this
						            // screen closes.
						            Utility.post(new Runnable() {
						            	public void run() {
						            		HomeActivity.instance.fullname.setText(fullName);
						            	}
						            });
									finish();
								}
							}
						}
						return allFilled;
					}
				});
			}
		});
	}
	private void initView() {
	}

	private class WorkThread extends Thread {
		@Override
		public void run() {
			Utility.queueExecute(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return false;
				}
			});
		}
	}

}
