/*
 * Shows one timetable entry in read-only fields. onCreate reads tid and type from the intent
 * extras and tokenId from the shared preferences. It then builds the loading dialog and the
 * main-thread mHandler, binds the views, and fetches the entry only when type is "xg". The fetch
 * and the hidden OK button's save each hand a Callable to Utility.queueExecute. They report back
 * only through mHandler messages: what==1 fills the fields, what==0 ends a failed load, and
 * what==2 returns a result and finishes. Every EditText is made non-focusable at the end of
 * onCreate.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTablesInfoActivity extends BaseActivity {
	private EditText week, startWeek, endWeek, evenOdd, term, course, teacher, classification, sections, createdTime,
			createdUser;
	private TextView room;
	private Button ok_btn;
	private RelativeLayout RoomRL;
	String mobile = "", md5pwd = "";
	/**
	 * position, type and tid are sent back to the caller in the what==2 result bundle.
	 */
	String type = "", tid = "", position = "";
	CustomProgressDialog dialog;
	private Handler mHandler;
	private String tokenId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_tables_info);
		Bundle bundle = this.getIntent().getExtras();
		// The extras must hold tid and type; a missing key makes getString return null, and the
		// toString call then throws.
		tid = bundle.getString("tid").toString().trim();
		type = bundle.getString("type").toString().trim();

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");// 移动电话
		md5pwd = setting.getString("md5pwd", "");// MD5加密字符串

		tokenId = setting.getString("tokenId", "");

		// Must exist before getData, which shows it; the handler's what==1 and what==0 branches
		// dismiss it.
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		// what==1 fills the fields from the fetched entry; what==2 returns the result and closes
		// the screen; what==0 tells of a failed fetch.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					try {
						JSONObject obj = (JSONObject) msg.obj;
						if (obj.has("room")) {
							// getString on a nested object yields its JSON text, which is parsed
							// again here. A missing "name" or "code" throws, leaving later fields
							// empty, and the catch below closes the dialog and says so.
							JSONObject roomobj = new JSONObject(obj.getString("room").toString());
							room.setText(roomobj.getString("name") + "(" + roomobj.getString("code") + ")");
						}
						if (obj.has("term")) {
							JSONObject termobj = new JSONObject(obj.getString("term").toString());
							// Builds the term label from schoolYear and term; for example, term
							// "2" gives "<schoolYear>学年(第2学期)".
							term.setText(termobj.getString("schoolYear") + "学年(第" + termobj.getString("term") + "学期)");
						}
						if (obj.has("course")) {
							JSONObject courseobj = new JSONObject(obj.getString("course").toString());
							course.setText(courseobj.getString("name").toString());
						}
						if (obj.has("teacher")) {
							JSONObject teacherobj = new JSONObject(obj.getString("teacher").toString());
							teacher.setText(teacherobj.getString("fullName"));
						}
						if (obj.has("classification")) {
							JSONObject classificationobj = new JSONObject(obj.getString("classification").toString());
							classification.setText(classificationobj.getString("name"));
						}
						if (obj.has("createdUser")) {
							JSONObject createdUserobj = new JSONObject(obj.getString("createdUser").toString());
							createdUser.setText(createdUserobj.getString("fullName"));
						}
						if (obj.has("sections")) {
							// Joins the "section" value of each element with commas; sections 1, 2
							// and 3 give "1,2,3", and an empty array sets "".
							JSONArray sectionsarr = new JSONArray(obj.getString("sections").toString());
							String se = "";
							for (int i = 0; i < sectionsarr.length(); i++) {
								JSONObject sectionsobj = new JSONObject(sectionsarr.get(i).toString());
								if ("".equals(se)) {
									se = sectionsobj.getString("section");
								} else {
									se = se + "," + sectionsobj.getString("section");
								}

							}
							sections.setText(se);
						}
						// The value is discarded, but the call throws when "id" is absent. Control
						// then goes to the catch before the fields below are filled.
						obj.getString("id");

						if (obj.has("createdTime")) {
							createdTime.setText(obj.getString("createdTime"));
						}
						if (obj.has("week")) {
							week.setText(obj.getString("week"));
						}
						if (obj.has("evenOdd")) {
							String evenodd = "";
							// Maps 0, 1 and 2 to all weeks, odd weeks and even weeks; any other
							// value sets empty text.
							if ("0".equals(obj.getString("evenOdd"))) {
								evenodd = "所有";
							} else if ("1".equals(obj.getString("evenOdd"))) {
								evenodd = "单周";
							} else if ("2".equals(obj.getString("evenOdd"))) {
								evenodd = "双周";
							}

							evenOdd.setText(evenodd);
						}
						if (obj.has("startWeek")) {
							startWeek.setText(obj.getString("startWeek"));
						}
						if (obj.has("endWeek")) {
							endWeek.setText(obj.getString("endWeek"));
						}

						dialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						dialog.dismiss();
						showToastInHandler("读取数据失败！");
					}
				} else if (msg.what == 0) {
					dialog.dismiss();
				} else if (msg.what == 2) {
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("position", position);
					bundle.putSerializable("type", type);
					bundle.putSerializable("eid", tid);
					resultIntent.putExtras(bundle);
					setResult(0, resultIntent);

					finish();
				}
			};
		};
		initView();

		// For any other type nothing is fetched, and the fields stay empty.
		if ("xg".equals(type)) {
			getData();
		}
		// Needs the fields bound by initView, so it runs after that; the room TextView is not part
		// of it.
		setEditable(false);
	}

	private void initView() {
		ImageView title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		week = (EditText) findViewById(R.id.week);
		startWeek = (EditText) findViewById(R.id.startWeek);
		endWeek = (EditText) findViewById(R.id.endWeek);
		evenOdd = (EditText) findViewById(R.id.evenOdd);
		term = (EditText) findViewById(R.id.term);
		course = (EditText) findViewById(R.id.course);
		teacher = (EditText) findViewById(R.id.teacher);
		room = (TextView) findViewById(R.id.room);
		classification = (EditText) findViewById(R.id.classification);
		sections = (EditText) findViewById(R.id.sections);
		createdTime = (EditText) findViewById(R.id.createdTime);
		createdUser = (EditText) findViewById(R.id.createdUser);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		// The button is hidden here, so its save runs only if something makes it visible again.
		ok_btn.setVisibility(View.GONE);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.queueExecute(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// Only the week field's text is sent, under "name"; when it is blank the
						// body is "{}".
						String nametx = week.getText().toString().trim();
						String jsonstr = "";
						if (!"".equals(nametx)) {
							// quote escapes the user text so it stays a single JSON string value
							jsonstr = "\"name\":" + JSONObject.quote(nametx);
						}

						jsonstr = "{" + jsonstr + "}";
						System.out.println(jsonstr);
						String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments?tokenId=" + tokenId;
						JSONObject rtn;
						// "xg" sends a PUT to the entry's tid URL; any other type sends a POST to
						// the collection URL. Either way the reply's "rtndata" is parsed, and only
						// a "message" of "ok" sends what==2. Any other reply, a null reply or a
						// parse error sends nothing.
						if ("xg".equals(type)) {
							rtn = ApiClass.HttpPutData(
									Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments/" + tid + "?tokenId="
											+ tokenId,
									jsonstr);
						} else {
							rtn = ApiClass.HttpPostData(apiurl, jsonstr);
						}
						if (rtn != null) {
							try {
								JSONObject json = new JSONObject(rtn.getString("rtndata"));
								if ("ok".equals(json.getString("message"))) {
									System.out.println(json.getString("message"));

									Message message = new Message();
									message.obj = "";
									message.what = 2;
									mHandler.sendMessage(message);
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
	}

	/**
	 * Sets both focus flags to the same value on each of the eleven EditTexts, so true makes them
	 * editable by touch and false makes them read-only.
	 */
	private void setEditable(Boolean ed) {
		if (ed) {
			week.setFocusable(true);
			week.setFocusableInTouchMode(true);

			startWeek.setFocusable(true);
			startWeek.setFocusableInTouchMode(true);
			endWeek.setFocusable(true);
			endWeek.setFocusableInTouchMode(true);
			evenOdd.setFocusable(true);
			evenOdd.setFocusableInTouchMode(true);

			term.setFocusable(true);
			term.setFocusableInTouchMode(true);

			course.setFocusable(true);
			course.setFocusableInTouchMode(true);
			teacher.setFocusable(true);
			teacher.setFocusableInTouchMode(true);

			classification.setFocusable(true);
			classification.setFocusableInTouchMode(true);
			sections.setFocusable(true);
			sections.setFocusableInTouchMode(true);
			createdTime.setFocusable(true);
			createdTime.setFocusableInTouchMode(true);
			createdUser.setFocusable(true);
			createdUser.setFocusableInTouchMode(true);

		} else {
			week.setFocusable(false);
			week.setFocusableInTouchMode(false);

			startWeek.setFocusable(false);
			startWeek.setFocusableInTouchMode(false);
			endWeek.setFocusable(false);
			endWeek.setFocusableInTouchMode(false);
			evenOdd.setFocusable(false);
			evenOdd.setFocusableInTouchMode(false);

			term.setFocusable(false);
			term.setFocusableInTouchMode(false);

			course.setFocusable(false);
			course.setFocusableInTouchMode(false);
			teacher.setFocusable(false);
			teacher.setFocusableInTouchMode(false);

			classification.setFocusable(false);
			classification.setFocusableInTouchMode(false);
			sections.setFocusable(false);
			sections.setFocusableInTouchMode(false);
			createdTime.setFocusable(false);
			createdTime.setFocusableInTouchMode(false);
			createdUser.setFocusable(false);
			createdUser.setFocusableInTouchMode(false);
		}

	}

	/**
	 * Fetches the entry by tid. Only a response whose "message" is "ok" posts its "data" object. A
	 * null response, any other message or a parse error posts what==0 and a failure toast.
	 */
	private void getData() {
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/timeTables/" + tid + "?tokenId=" + tokenId;
				// A null reply skips the parsing and goes straight to the failure path below.
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata = new JSONObject(json.getString("data"));
							Message message = new Message();
							message.obj = rtndata;
							message.what = 1;
							mHandler.sendMessage(message);
							return true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached on a null reply, a message other than "ok", or a JSONException; what==0
				// then closes the dialog.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});

	}
}
