/*
 * Runs the sign-up screen: it collects user name, password, full name, email, an optional gender
 * and an optional birthday, then posts them as JSON to the register API. The radio group and date
 * dialog only update the gender and birthday state. The OK button reads the text fields, checks
 * them in order, builds the request, and queues the HTTP call on a worker through
 * Utility.queueExecute. The reply's result code picks the toast shown, and the screen closes on
 * success.
 */
package com.cn.selnerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.com.util.MD5Util;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private EditText userNameET;
	private EditText passwordET;
	private EditText fullNameET;
	private EditText emailET;
	private String userName;
	private String password;
	private String fullName;
	private String email;
	private TextView birthdaytx;
	private RelativeLayout BirthdayRL;
	private Button okbtn;
	WheelMain wheelMain;
	/**
	 * Sent as is when the birthday label is empty. Once a date is picked, the label text replaces
	 * it on submit.
	 */
	private String birthday = "1900-01-01";
	/**
	 * Stays 2 until a radio button is checked. It is sent as a bare number, so an untouched group
	 * posts gender 2.
	 */
	private int gender = 2;// 0：女，1：男
	private RadioButton radioMale;
	private RadioButton radioFemale;
	private RadioGroup GenderRadioGroup;

	CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		userNameET = (EditText) this.findViewById(R.id.userNameET);
		passwordET = (EditText) this.findViewById(R.id.passwordET);
		fullNameET = (EditText) this.findViewById(R.id.fullNameET);
		emailET = (EditText) this.findViewById(R.id.emailET);
		birthdaytx = (TextView) this.findViewById(R.id.birthdaytx);
		okbtn = (Button) this.findViewById(R.id.ok_btn);
		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
		GenderRadioGroup = (RadioGroup) findViewById(R.id.GenderRadioGroup);
		GenderRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The checked id is matched against the two buttons. Any other id leaves
						// gender as it was.
						if (radioMale.getId() == checkedId) {
							gender = 1;
						} else if (radioFemale.getId() == checkedId) {
							gender = 0;
						}
					}
				});

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back); // 后退按钮
		back_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}

		});

		BirthdayRL = (RelativeLayout) this.findViewById(R.id.BirthdayRL);
		BirthdayRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater
						.from(RegisterActivity.this);
				final View timepickerview = inflater.inflate(
						R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(RegisterActivity.this);
				// A new wheel is built on every tap and kept in the field, so the OK listener
				// below reads the picker from the dialog just opened.
				wheelMain = new WheelMain(timepickerview, "date");
				wheelMain.screenheight = screenInfo.getHeight();
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				// Starts the wheels at today. Calendar.MONTH counts from zero, so in March this
				// passes 2 as is.
				wheelMain.initDateTimePicker(year, month, day);
				final MyAlertDialog DateDialog = new MyAlertDialog(
						RegisterActivity.this)
						.builder()
						.setTitle(getString(R.string.seldate))
						.setView(timepickerview)
						.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								});
				DateDialog.setPositiveButton(getString(R.string.ok),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// This label text becomes the birthday value on the next submit.
								birthdaytx.setText(wheelMain.getTime());
							}
						});

				DateDialog.show();
			}
		});

		TextView titletv = (TextView) this.findViewById(R.id.pub_header_title);
		titletv.setText(getString(R.string.zcyh));

		okbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				userName = userNameET.getText().toString().trim();
				password = passwordET.getText().toString().trim();
				fullName = fullNameET.getText().toString().trim();
				email = emailET.getText().toString().trim();

				// The checks run in this order, and only the first empty field gets a message. For
				// example, with both user name and email blank, only the user-name toast appears
				// and nothing is sent.
				if (StringUtil.isNullOrEmpty(userName)) {
					showToastInHandler("请输入用户名！");
				} else if (StringUtil.isNullOrEmpty(password)) {
					showToastInHandler("请输入密码！");
				} else if (StringUtil.isNullOrEmpty(fullName)) {
					showToastInHandler("请输入全名！");
				} else if (StringUtil.isNullOrEmpty(email)) {
					showToastInHandler("请输入EMAIL！");
				} else {
					// The label is read again on every submit. An empty label keeps the current
					// value: the default, or a date taken from an earlier submit.
					if (!StringUtil.isNullOrEmpty(birthdaytx.getText()
							.toString().trim())) {
						birthday = birthdaytx.getText().toString().trim();
					}
					String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/register";
					// 接口参数
					StringBuilder str = new StringBuilder();
					// The body is built by hand. JSONObject.quote wraps and escapes each free-text
					// field. The gender number goes in unquoted. The password is sent as its
					// upper-cased MD5 digest inside plain quotes.
					str.append("{\"userName\":").append(JSONObject.quote(userName))
							.append(",\"password\":\"")
							.append(MD5Util.MD5(password).toUpperCase())
							.append("\",\"fullName\":").append(JSONObject.quote(fullName))
							.append(",\"gender\":").append(gender)
							.append(",\"birthday\":").append(JSONObject.quote(birthday))
							.append(",\"email\":").append(JSONObject.quote(email))
							.append("}");
					// The request runs on the worker thread, off the main thread.
					Utility.queueExecute(new Callable<Boolean>() {
						public Boolean call() {
							JSONObject rtn = ApiClass.HttpPostData(apiurl,
									str.toString());
							try {
								// Only an rtncode of "200" goes on to parsing. Any other code ends
								// the call with no message. rtndata is itself a JSON string and is
								// parsed a second time.
								if ("200".equals(rtn.getString("rtncode"))) {
									JSONObject json = new JSONObject(rtn
											.getString("rtndata"));
									// "0" is success and closes the screen, and "500012" shows the
									// user-exists message. Any other code is shown inside the
									// failure toast.
									if ("0".equals(json.getString("resultCode"))) {
										showToastInHandler("注册成功，等待审核！");
										RegisterActivity.this.finish();
									} else if ("500012".equals(json
											.getString("resultCode"))) {
										showToastInHandler("注册失败，用户已存在！");
									} else {
										showToastInHandler("注册失败！请联系管理员！（代码："
												+ json.getString("resultCode") + "）");
									}
								}
							} catch (Exception e) {
								// No reply, or one that can't be read.
								e.printStackTrace();
								// A null reply, a missing key or a bad rtndata string throws and
								// lands here, so the user still sees a failure message.
								showToastInHandler("注册失败，请联系管理员！");
							}
							// The callable returns true on every path, whatever the outcome.
							return true;
						}
					});

				}
			}
		});
	}
}
