/*
 * Loads one room appointment by id and shows its details: room, dates, project, assessment,
 * creator, state, and rows that open list screens for sections, members, drugs, devices and
 * opinions. onCreate reads the token and user id, shows a progress dialog, builds mHandler, binds
 * views in initView and starts getData. getData fetches the appointment on a worker thread and
 * posts it to the handler as what 0, which fills the views and keeps the arrays in fields for the
 * row click listeners. The creator gets a resubmit button, and while the appointment is pending an
 * approval dialog sends a PUT and reports its result as what 3.
 */
package com.cn.selnerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomDialogM;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomApplyMXActivity extends BaseActivity {
	private CustomProgressDialog dialog;
	private TextView stateTX,fullNameTX,cardNumberTX,phoneTX,emailTX,customProjectNameTX,solutionTX;
	private TextView roomTX,startDateTX,endDateTX,assessmentTX,sectionsTX,membersTX,drugsTX,devicesTX,projectTX;
	private TextView projectTypeTX;
	private RelativeLayout StateRL,sectionsRL,solutionRL,GMRL,JYSBRL,YPSJRL,XYSBRL;
	/**
	 * Approval result sent as the "state" of the approval request: "0" for agree, "1" for
	 * disagree, set from the radio buttons before each submit.
	 */
	private String spjg="0";
	private String spyj="";
	private String id,userid;
	/**
	 * These arrays start empty, so a row tapped before the appointment loads passes "[]" to its
	 * list screen; the what 0 branch replaces them with the server's arrays.
	 */
	private JSONArray sections = new JSONArray();
	private JSONArray members = new JSONArray();
	private JSONArray drugs = new JSONArray();
	private JSONArray opinions = new JSONArray();
	private JSONArray devices = new JSONArray();
	/**
	 * Devices from "devices" are split by room: xydevices holds those in the booked room and
	 * jydevices all others, both filled by the what 0 branch.
	 */
	private JSONArray xydevices = new JSONArray();
	private JSONArray jydevices = new JSONArray();
	/**
	 * Read from shared preferences and appended as the tokenId query parameter to both request
	 * URLs.
	 */
	private String tokenId="";
	private Handler mHandler;
	private static final int GREQUEST_CODE = 0;
	private String position = "";
	private Button title_ok,ok_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_room_apply_mx);

		// Both values default to "" when absent; userid is compared with the creator's id to
		// decide whether the resubmit button appears.
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		tokenId =  setting.getString("tokenId", "");
		userid = setting.getString("id", "");
		
		// Shown before loading starts; the what 0, 1 and 3 branches of the handler each dismiss
		// it.
		dialog = new CustomProgressDialog(this,"",R.anim.loading);
		dialog.show();
		
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry "id" and "position" extras; a missing extra makes
		// getString return null and toString throw here.
		id = bundle.getString("id").toString().trim();
		position = bundle.getString("position").toString().trim();
		((TextView) findViewById(R.id.pub_header_title)).setText("实验室预约详情");
		title_ok = (Button)findViewById(R.id.title_ok);
		title_ok.setText("再次申请");
		
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		// The handler must exist before getData() runs, since the worker posts its results to it;
		// what 0 carries the booking data, what 1 a failed read and what 3 a result text.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					final JSONObject info = (JSONObject) msg.obj;
					JSONObject roominfo = new JSONObject();
					JSONObject userinfo = new JSONObject();
					String roomid = "",
					fullName ="",cardNumber ="",
					roomname = "",roomcode = "",startDate = "", endDate = "", assessment = "", 
					projectType = "",sectionsstr = "",phone = ""
					,email = "",customProjectName = "",solution = "",state = "";
					try {
						// Each key is read only if present, so missing keys keep their empty
						// defaults; a missing room shows as "()" in the room line.
						if(info.has("room")){
							roominfo = info.getJSONObject("room");
						}
						if(info.has("createdUser")){
							userinfo = info.getJSONObject("createdUser");
						}
						if(info.has("sections")){
							sections = info.getJSONArray("sections");
							// Section names are joined with "、": sections
							// [{"name":"A"},{"name":"B"}] give "A、B", and an empty array leaves
							// the text "".
							for (int s = 0; s < sections.length(); s++) {
							JSONObject sobj = sections.getJSONObject(s);
							if("".equals(sectionsstr)){
								sectionsstr = sobj.getString("name");
							}else{
								sectionsstr += "、"+sobj.getString("name");
							}
						}
						}
						if(info.has("members")){
							members = info.getJSONArray("members");
						}
						if(info.has("drugs")){
							drugs= info.getJSONArray("drugs");
						}
						if(info.has("opinions")){
							opinions= info.getJSONArray("opinions");
						}
						if(info.has("startDate")){
							startDate = info.getString("startDate");
						}
						if(info.has("endDate")){
							endDate = info.getString("endDate");
						}
						if(info.has("phone")){
							phone = info.getString("phone");
						}
						if(info.has("email")){
							email = info.getString("email");
						}
						if(info.has("customProjectName")){
							customProjectName = info.getString("customProjectName");
						}
						// Read after customProjectName, so a project name, when present, replaces
						// the custom one.
						if(info.has("project")){
							JSONObject pobj = info.getJSONObject("project");
							if(pobj.has("name")){
								customProjectName = pobj.getString("name");
							}
						}
						if(info.has("projectType")){
							projectType = info.getString("projectType");
						}
						
						if(info.has("solution")){
							solution = info.getString("solution");
						}
						if(info.has("assessment")){
							assessment = info.getString("assessment");
						}
						if(info.has("state")){
							state = info.getString("state");
						}
						// roomid has to be known before the device loop below, which compares each
						// device's room id with it.
						if(roominfo.has("id")){
							roomid = roominfo.getString("id");
						}
						if(roominfo.has("name")){
							roomname = roominfo.getString("name");
						}
						if(roominfo.has("code")){
							roomcode = roominfo.getString("code");
						}
						if(info.has("devices")){
							devices = info.getJSONArray("devices");
							// Example: with room id "7", a device whose room id is "7" goes to
							// xydevices and one with "9" to jydevices; a device lacking "room" or
							// its "id" goes to neither.
							for (int d=0;d<devices.length();d++) {
								JSONObject dobj = devices.getJSONObject(d);
								if(dobj.has("room")){
									JSONObject robj = dobj.getJSONObject("room");
									if(robj.has("id")){
										if(roomid.equals(robj.getString("id"))){
											xydevices.put(dobj);
										}else{
											jydevices.put(dobj);
										}
									}
								}
							}
						}
						
						if(userinfo.has("userName")){
							userinfo.getString("userName");
						}
						if(userinfo.has("fullName")){
							fullName = userinfo.getString("fullName");
						}
						if(userinfo.has("cardNumber")){
							cardNumber = userinfo.getString("cardNumber");
						}
						// Only the creator, whose trimmed id equals the stored user id, gets the
						// resubmit button; it passes the whole appointment JSON as "data" with
						// type "readd" to RoomApplyAddActivity and closes this screen.
						if(userinfo.has("id")&&userinfo.getString("id").trim().equals(userid)){
							title_ok.setVisibility(View.VISIBLE);
							title_ok.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent();
									intent.setClass(RoomApplyMXActivity.this,RoomApplyAddActivity.class);
									intent.putExtra("data", info.toString());
									intent.putExtra("type", "readd");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityForResult(intent, GREQUEST_CODE);
									
									finish();

								}
							});
						}
						// The raw state code is tested here, before it is turned into a label
						// below; only code "1" (pending approval) shows the approval button.
						if("1".equals(state)){
							ok_btn.setVisibility(View.VISIBLE);
						}else{
							ok_btn.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Project type codes "1" to "4" become their labels and any other value is
					// shown as received; assessment and state below follow the same pattern.
					if("1".equals(projectType)){
						projectType = "课程实验项目";
					}else if("2".equals(projectType)){
						projectType = "课外科技创新项目";
					}else if("3".equals(projectType)){
						projectType = "毕业论文项目";
					}else if("4".equals(projectType)){
						projectType = "自选兴趣项目";
					}
					
					if("0".equals(assessment)){
						assessment = "安全，不涉危化试剂";
					}else if("1".equals(assessment)){
						assessment = "危险，使用涉危化试剂";
					}
					if("0".equals(state)){
						state = "草稿";
					}else if("1".equals(state)){
						state = "审批中";
					}else if("2".equals(state)){
						state = "审批通过";
					}else if("3".equals(state)){
						state = "审批驳回";
					}else if("4".equals(state)){
						state = "已撤销";
					}else if("5".equals(state)){
						state = "已删除";
					}
					// Example: name "Lab" and code "A101" display as "Lab(A101)".
					roomTX.setText(roomname+"("+roomcode+")");
					startDateTX.setText(startDate);
					endDateTX.setText(endDate);
					
					assessmentTX.setText(assessment);
					sectionsTX.setText(sectionsstr);
					projectTypeTX.setText(projectType);
					
					fullNameTX.setText(fullName);
					cardNumberTX.setText(cardNumber);
					phoneTX.setText(phone);
					emailTX.setText(email);
					customProjectNameTX.setText(customProjectName);
					solutionTX.setText(solution);
					stateTX.setText(state);
					
					dialog.dismiss();
				}else if (msg.what == 3) {
					showToastInHandler(msg.obj.toString());
					dialog.dismiss();
					Toast.makeText(RoomApplyMXActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 1) {
					// The booking could not be read; its toast is already on the way.
					dialog.dismiss();
				}
				
			}
		};
		initView();
		getData();

	}

	/**
	 * Binds the views the handler fills and wires each row to open a list screen; the listeners
	 * read the array fields at click time, so they pass the loaded data once what 0 has run.
	 */
	private void initView() {
		stateTX = (TextView)findViewById(R.id.stateTX);
		fullNameTX = (TextView)findViewById(R.id.fullNameTX);
		cardNumberTX = (TextView)findViewById(R.id.cardNumberTX);
		phoneTX = (TextView)findViewById(R.id.phoneTX);
		emailTX = (TextView)findViewById(R.id.emailTX);
		customProjectNameTX = (TextView)findViewById(R.id.customProjectNameTX);
		solutionTX = (TextView)findViewById(R.id.solutionTX);
		
		roomTX = (TextView)findViewById(R.id.roomTX);
		startDateTX = (TextView)findViewById(R.id.startDateTX);
		endDateTX = (TextView)findViewById(R.id.endDateTX);
		assessmentTX = (TextView)findViewById(R.id.assessmentTX);
		sectionsTX = (TextView)findViewById(R.id.sectionsTX);
		membersTX = (TextView)findViewById(R.id.membersTX);
		drugsTX = (TextView)findViewById(R.id.drugsTX);
		devicesTX = (TextView)findViewById(R.id.devicesTX);
		projectTypeTX = (TextView)findViewById(R.id.projectTypeTX);
		GMRL = (RelativeLayout)findViewById(R.id.GMRL);
		JYSBRL = (RelativeLayout)findViewById(R.id.JYSBRL);
		YPSJRL = (RelativeLayout)findViewById(R.id.YPSJRL);
		XYSBRL = (RelativeLayout)findViewById(R.id.XYSBRL);
		
		solutionRL = (RelativeLayout)findViewById(R.id.solutionRL);
		sectionsRL = (RelativeLayout)findViewById(R.id.sectionsRL);
		StateRL = (RelativeLayout)findViewById(R.id.StateRL);
		ok_btn = (Button)findViewById(R.id.ok_btn);
		
		// Hidden until a loaded appointment has state "1".
		ok_btn.setVisibility(View.GONE);
		
		
		// The solution screen receives the displayed text with type "show".
		solutionRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, SolutionEditETActivity.class);
				intent.putExtra("solutionstr", solutionTX.getText());
				intent.putExtra("type", "show");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		GMRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, GroupMemberListActivity.class);
				intent.putExtra("members", members.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		
		// Both device rows open IEListActivity: this one with devices outside the booked room,
		// XYSBRL below with those inside it.
		JYSBRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, IEListActivity.class);
				intent.putExtra("devices", jydevices.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		
		YPSJRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, DRListActivity.class);
				intent.putExtra("drugs", drugs.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		
		XYSBRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, IEListActivity.class);
				intent.putExtra("devices", xydevices.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		
		sectionsRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, JCListActivity.class);
				intent.putExtra("sections", sections.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		StateRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RoomApplyMXActivity.this, OpinionsListActivity.class);
				intent.putExtra("opinions", opinions.toString());
				startActivityForResult(intent, GREQUEST_CODE);
				
			}
		});
		
		// Opens an input dialog for an opinion and an agree or disagree choice, then submits the
		// approval.
		ok_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CustomDialogM.Builder builder = new CustomDialogM.Builder(
						RoomApplyMXActivity.this, true, false, "", "");
				// 设置对话框标题
				builder.setMessage("提示");
				builder.setTitle("请输入审批意见");
				// 为对话框设置确定按钮
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								final EditText opinionET = builder
										.getEditText(); // 获取输入框
								RadioButton agree = builder.getAgree();
								RadioButton disagree = builder.getDisagree();
								// A blank opinion, after trimming, only shows a toast; no request
								// is sent.
								if (opinionET.getText().toString().trim().length() < 1) {
									Toast.makeText(RoomApplyMXActivity.this, "请输入审批意见!",
											Toast.LENGTH_SHORT).show();
								} else {
									spyj = opinionET.getText().toString().trim();
									
									// With neither result chosen a toast is shown and the click
									// returns before any request.
									if (agree.isChecked()||disagree.isChecked()) {
										
									}else{
										Toast.makeText(RoomApplyMXActivity.this, "请选择审批结果！",
												Toast.LENGTH_SHORT).show();
										return;
									} 
									// Disagree is tested last, so if both buttons reported
									// checked, spjg would end as "1".
									if (agree.isChecked()) {
										spjg = "0";
									}
									if (disagree.isChecked()) {
										spjg = "1";
									}


									Utility.queueExecute(new Callable<Boolean>() {

										@Override
										public Boolean call() throws Exception {
											// The approval is a PUT to the appointment's approval
											// path, with the token as a query parameter.
											String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/appointments/"+id+"/approval?tokenId="+tokenId;
											// 审批意见需转义后再拼入JSON
											String jsonstr = "{\"state\":"+spjg+",\"opinion\":"+JSONObject.quote(spyj)+"}";
											System.out.println(jsonstr);
										
												JSONObject rtn = ApiClass.HttpPutData(apiurl, jsonstr);      //提交审批
											
											
											
											System.out.println(jsonstr);
											// A null response posts no message, so no result text
											// appears.
											if (rtn != null) {
												JSONObject rtndata = rtn.getJSONObject("rtndata");
												System.out.println(rtndata.toString());

												String msgstr = "";
												// resultCode "0" means success: result code 1 is set
												// on the original intent for the caller and the
												// screen finishes, and the success text is still
												// posted as what 3.
												if("0".equals(rtndata.getString("resultCode"))){
													msgstr = "操作成功！";
													Intent intent = getIntent();
													setResult(1, intent);
													finish();
												}else{
													msgstr = "操作失败！"+rtndata.getString("message");
												}

												Message message = new Message();
												message.obj = msgstr;
												message.what = 3;
												mHandler.sendMessage(message);
											}

											return null;
										}
									});

									// dialog here is the listener's DialogInterface parameter, not
									// the progress dialog field, so this closes the input dialog
									// right after the request is queued.
									dialog.dismiss();
								}

							}
						});
				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			
			}
		});
		
	}

	/**
	 * Runs the GET on a worker through Utility.queueExecute; its results reach the views only
	 * through mHandler.
	 */
	private void getData() {
		Utility.queueExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				// The appointment is fetched by the id from the launching intent, with the token
				// as a query parameter.
				String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/appointments/"+id+"?tokenId="+tokenId;
				
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println(rtn);
				// Only a response whose message is "ok" posts data; any other message, a null
				// response or an unreadable one says so and closes the progress dialog.
				try {
					if (rtn != null) {
						JSONObject rtndata = new JSONObject(rtn);
						if("ok".equals(rtndata.getString("message"))){
							JSONObject data = rtndata.getJSONObject("data");
							Message message = new Message();
							message.obj = data;
							message.what = 0;
							mHandler.sendMessage(message);
							return null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on a null response, a message other than "ok", or unreadable JSON; what
				// 1 then closes the progress dialog.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(1);

				return null;
			}
		});
	}
	
}
