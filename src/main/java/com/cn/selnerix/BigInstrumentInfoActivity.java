/*
 * Shows one large-equipment record, lets the user register usage hours for it, and sends record
 * edits to the server. onCreate reads the launch extras and the saved login values, then loads the
 * record by eid through getData, parses the JSON string passed in the extras, or leaves the form
 * empty. Both load paths reach the main-thread handler as what 1, which fills the form. The two
 * buttons build JSON bodies on Utility's queue and send them with tokenId in the query; a reply
 * whose message is "ok" posts what 2, which returns position, type and eid to the caller and
 * closes the screen. The mode in type, the record id in eid and the hours key in typevalue are
 * shared by the UI thread and the queued callables.
 */
package com.cn.selnerix;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.iosdialog.ActionSheetDialog;
import cn.com.iosdialog.ActionSheetDialog.SheetItemColor;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BigInstrumentInfoActivity extends BaseActivity {

	/**
	 * Read from the default shared preferences in onCreate, together with md5pwd and tokenId.
	 */
	String mobile = "";
	String md5pwd = "";
	/**
	 * Mode taken from the extras. "xg" loads the record and makes ok_btn send a PUT. "showdata"
	 * displays the JSON held in showdata. Any other value starts with an empty form, and ok_btn
	 * sends a POST.
	 */
	String type = "";
	/**
	 * Record id used in every request path and in the result bundle. It starts from the extras and
	 * is replaced by the id of each record the handler displays.
	 */
	String eid = "";
	/**
	 * Sent back to the caller in the result bundle as it stands.
	 */
	String position = "";
	/**
	 * Raw JSON text of a record, parsed only when type is "showdata".
	 */
	String showdata = "";
	/**
	 * Key of the chosen usage-hours type, set from the type sheet. While it is empty, the register
	 * request is refused before anything is sent.
	 */
	String typevalue = "";
	/**
	 * getData shows this dialog; the handler dismisses it on what 0 and what 1.
	 */
	CustomProgressDialog dialog;
	private Button ok_btn;
	private RelativeLayout RoomRL,typeRL;
	/**
	 * roomid is filled only from a room result in onActivityResult. While it is empty, ok_btn
	 * leaves the room key out of the body.
	 */
	private String roomid = "", roomcode = "";
	private TextView room,typeTX;
	private Handler mHandler;

	/**
	 * Bound in initView and made unfocusable there. The handler fills them, and ok_btn reads most
	 * of them back into the save body.
	 */
	private EditText name, department, equipmentNumber, category, model,
			specification, price,
			responsible, phone,
			projectsTeaching, projectsResearch, projectsSocialService,
			samples, awardsNational, awardsProvince, patentsStudent,
			patentsTeacher, papersSie, papersCoreJournal, hoursTeaching,
			hoursResearch, hoursSocialService, hoursOther, trainingStudents,
			trainingTeachers, trainingOthers,createdUser,createdTime,hoursNumber;
	
	/**
	 * These, with hoursNumber, are the fields the user can type in. Their text goes into the
	 * register request that title_ok sends.
	 */
	private EditText trainingStudentsAdd, trainingTeachersAdd, trainingOthersAdd;
	private EditText hoursTeachingAdd,hoursResearchAdd,hoursSocialServiceAdd,hoursOtherAdd;
	
	/**
	 * Login token from shared preferences, appended as the tokenId query parameter of every
	 * request.
	 */
	private String tokenId = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_instrument_info);
		// The extras must carry eid, type and showdata as strings. A missing one is null, so the
		// toString call throws a NullPointerException.
		Bundle bundle = this.getIntent().getExtras();
		eid = bundle.getString("eid").toString().trim();
		type = bundle.getString("type").toString().trim();
		showdata = bundle.getString("showdata").toString().trim();

		// 读取配置文件中的数据
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		tokenId = setting.getString("tokenId", "");

		// Created before any load, so getData and the handler show and dismiss the same instance.
		dialog = new CustomProgressDialog(BigInstrumentInfoActivity.this, "", R.anim.loading);

		// Created in onCreate, so handleMessage runs on the main thread. The background callables
		// post here instead of touching views themselves. what 1 carries a JSONObject to display;
		// what 0 means the load failed; what 2 means the server answered "ok".
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					try {
						JSONObject obj = (JSONObject) msg.obj;
						
						// getString throws when id is absent. Such a record skips every field
						// below and goes straight to the catch.
						String id = obj.getString("id");
						// From here on, the register path, the PUT path and the result bundle use
						// this server id.
						eid = id;

						
						
						// The room label is written only when the record has a room key; otherwise
						// it keeps its previous text.
						if(obj.has("room")){
							// room arrives as a nested object. A room with a name but no code
							// shows an empty code. With no name the text becomes "()"; a room
							// named "Lab" with code "101" shows "Lab(101)".
							JSONObject roomobj = new JSONObject(obj.getString("room").toString());//设备房间
							
							//房间特殊处理
							String roomname="",roomcode="";
							if(roomobj.has("name")){
								roomname = roomobj.getString("name");
								roomcode = roomobj.optString("code");

							}
							room.setText(roomname+ "("+roomcode+")");
						}
						// Each field is set only when its key is present, so keys missing from the
						// record leave that field's earlier text in place.
						if(obj.has("name")){
							name.setText(obj.getString("name"));//名称
						}
						if(obj.has("department")){
							department.setText(obj.getString("department"));//所在单位
						}
						if(obj.has("equipmentNumber")){
							equipmentNumber.setText(obj.getString("equipmentNumber"));//设备编号
						}
						if(obj.has("category")){
							category.setText(obj.getString("category"));//分类
						}
						if(obj.has("model")){
							model.setText(obj.getString("model"));//型 号
						}
						if(obj.has("specification")){
							specification.setText(obj.getString("specification"));//规格 型号
						}
						if(obj.has("price")){
							price.setText(obj.getString("price"));//价格
						}
						if(obj.has("responsible")){
							responsible.setText(obj.getString("responsible"));//负责人
						}
						if(obj.has("phone")){
							phone.setText(obj.getString("phone"));//联系电话
						}
						if(obj.has("projectsTeaching")){
							projectsTeaching.setText(obj.getString("projectsTeaching"));//项目（教学）
						}
						if(obj.has("projectsResearch")){
							projectsResearch.setText(obj.getString("projectsResearch"));//项目（科研）
						}
						if(obj.has("projectsSocialService")){
							projectsSocialService.setText(obj.getString("projectsSocialService"));//项目（社会服务）
						}
						if(obj.has("samples")){
							samples.setText(obj.getString("samples"));//测试样本
						}
						if(obj.has("awardsNational")){
							awardsNational.setText(obj.getString("awardsNational"));//获奖（国家）
						}
						if(obj.has("awardsProvince")){
							awardsProvince.setText(obj.getString("awardsProvince"));//获奖（省部）
						}
						if(obj.has("patentsStudent")){
							patentsStudent.setText(obj.getString("patentsStudent"));//专利（学生）
						}
						if(obj.has("patentsTeacher")){
							patentsTeacher.setText(obj.getString("patentsTeacher"));//专利（教师）
						}
						if(obj.has("papersSie")){
							papersSie.setText(obj.getString("papersSie"));//基于共享利用论文（SCI或EI）
						}
						if(obj.has("papersCoreJournal")){
							papersCoreJournal.setText(obj.getString("papersCoreJournal"));//基于共享利用论文（核心刊物）
						}
						if(obj.has("hoursTeaching")){
							hoursTeaching.setText(obj.getString("hoursTeaching"));//使用机时（教学）
						}
						if(obj.has("hoursResearch")){
							hoursResearch.setText(obj.getString("hoursResearch"));//使用机时（科研）
						}
						if(obj.has("hoursSocialService")){
							hoursSocialService.setText(obj.getString("hoursSocialService"));//使用机时（社会服务）
						}
						if(obj.has("hoursOther")){
							hoursOther.setText(obj.getString("hoursOther"));//使用机时（其他）
						}
						if(obj.has("trainingStudents")){
							trainingStudents.setText(obj.getString("trainingStudents"));//培训（学生）
						}
						if(obj.has("trainingTeachers")){
							trainingTeachers.setText(obj.getString("trainingTeachers"));//培训（教师）
						}
						if(obj.has("trainingOthers")){
							trainingOthers.setText(obj.getString("trainingOthers"));//培训（其他）
						}
						if(obj.has("createdUser")){
							// createdUser is a nested object and only its fullName is shown. A
							// user without fullName leaves the field unchanged.
							JSONObject userobj = new JSONObject(obj.getString("createdUser").toString());//创建人
	
							if(userobj.has("fullName")){
								createdUser.setText(userobj.getString("fullName"));
							}
						}
						if(obj.has("createdTime")){
							createdTime.setText(obj.getString("createdTime"));
						}

						// This closes the dialog that getData opens, here or in the catch when a
						// read above fails.
						dialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						dialog.dismiss();
					}
				} else if (msg.what == 0) {
					// A failed load: only the dialog is closed.
					dialog.dismiss();
				} else if (msg.what == 2) {
					// The reply for the starting screen: position, type and eid go back under
					// result code 0, and then the screen finishes.
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();

					bundle.putString("position", position);
					bundle.putString("type", type);
					bundle.putString("eid", eid);

					resultIntent.putExtras(bundle);
					setResult(0, resultIntent);
					finish();
					
					showToastInHandler("登记成功！");
				}
			}
		};

		// initView binds the views the handler writes into. Both loads deliver through the
		// handler, so the fields are filled only after onCreate returns.
		initView();
		// Only these two modes load anything; any other type leaves the form empty for a new
		// record.
		if ("xg".equals(type)) {
			getData();
		}else if ("showdata".equals(type)) {
			try {
				// The showdata record is routed through the handler so it is filled by the same
				// code as a server load. Text that is not JSON is only logged, and the form stays
				// empty.
				JSONObject rtndata = new JSONObject(showdata.toString());
				Message message = new Message();
				message.obj = rtndata;
				message.what = 1;
				mHandler.sendMessage(message);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// The back arrow closes the screen without setting a result.
		ImageView title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
 
		// Each id must exist in the activity_big_instrument_info layout. Otherwise the lookup
		// yields null, and the later setText, getText and setFocusable calls throw.
		name =  (EditText) findViewById(R.id.name);
		department =  (EditText) findViewById(R.id.department);
		equipmentNumber =  (EditText) findViewById(R.id.equipmentNumber);
		category =  (EditText) findViewById(R.id.category);
		model =  (EditText) findViewById(R.id.model);
		specification =  (EditText) findViewById(R.id.specification);
		price =  (EditText) findViewById(R.id.price);
		room =  (TextView) findViewById(R.id.room);
		responsible =  (EditText) findViewById(R.id.responsible);
		phone =  (EditText) findViewById(R.id.phone);
		projectsTeaching =  (EditText) findViewById(R.id.projectsTeaching);
		projectsResearch =  (EditText) findViewById(R.id.projectsResearch);
		projectsSocialService =  (EditText) findViewById(R.id.projectsSocialService);
		samples =  (EditText) findViewById(R.id.samples);
		awardsNational =  (EditText) findViewById(R.id.awardsNational);
		awardsProvince =  (EditText) findViewById(R.id.awardsProvince);
		patentsStudent =  (EditText) findViewById(R.id.patentsStudent);
		patentsTeacher =  (EditText) findViewById(R.id.patentsTeacher);
		papersSie =  (EditText) findViewById(R.id.papersSie);
		papersCoreJournal =  (EditText) findViewById(R.id.papersCoreJournal);
		hoursTeaching =  (EditText) findViewById(R.id.hoursTeaching);
		hoursResearch =  (EditText) findViewById(R.id.hoursResearch);
		hoursSocialService =  (EditText) findViewById(R.id.hoursSocialService);
		hoursOther =  (EditText) findViewById(R.id.hoursOther);
		trainingStudents =  (EditText) findViewById(R.id.trainingStudents);
		trainingTeachers =  (EditText) findViewById(R.id.trainingTeachers);
		trainingOthers =  (EditText) findViewById(R.id.trainingOthers);
		createdUser =  (EditText) findViewById(R.id.createdUser);
		createdTime =  (EditText) findViewById(R.id.createdTime);
		
		hoursNumber = (EditText) findViewById(R.id.hoursNumber);
		// typeTX shows the label of the chosen hours type, and typevalue holds the matching key.
		typeTX = (TextView) findViewById(R.id.typeTX);
		
		trainingStudentsAdd = (EditText) findViewById(R.id.trainingStudentsAdd);
		trainingTeachersAdd = (EditText) findViewById(R.id.trainingTeachersAdd);
		trainingOthersAdd = (EditText) findViewById(R.id.trainingOthersAdd);
		
		// Must run after every field above is bound, since setEditable dereferences each one.
		// hoursNumber and the ...Add fields are not covered by it, so they stay the only editable
		// inputs.
		setEditable(false);
		
		RoomRL = (RelativeLayout) findViewById(R.id.RoomRL);
		RoomRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		typeRL = (RelativeLayout) findViewById(R.id.typeRL);
		typeRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Labels and keys line up by index. The keys are the hours field names of a
				// record, and the register body uses the chosen key as its first JSON key.
				String[] strItems = new String[] { "教学", "科研", "社会服务", "其他" };
				String[] strValues = new String[] { "hoursTeaching", "hoursResearch", "hoursSocialService", "hoursOther" };
				// One-slot array handed to the sheet, starting with no selection.
				String[] selectedItem = new String[1];
				selectedItem[0] = "";
				ActionSheetDialog dialog= new ActionSheetDialog(BigInstrumentInfoActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_SIMGLESELECT)
				.builder()
				.setTitle("请选择类型")
				.addSheetItem(strItems, strValues,selectedItem,
						SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which,String strItem,String strValue) {
								// strItem is the label shown. strValue is the key kept in
								// typevalue for the request body.
								typeTX.setText(strItem);
								typevalue = strValue;
								
							}
						});
				dialog.show();
				
			}
		});
		
		
		// The title button registers usage against the current eid rather than saving the record
		// fields.
		Button title_ok = (Button) findViewById(R.id.title_ok);
		title_ok.setVisibility(View.VISIBLE);
		title_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// The body is built and sent on Utility's queue. The outcome reaches the screen
		    	// only through mHandler or showToastInHandler.
		    	Utility.queueExecute(new Callable<Boolean>() {

		    		@Override
		    		public Boolean call() throws Exception {
		    			
						//获取表格中填写的数据
						
						
		    			String trainingStudentsTX = trainingStudentsAdd.getText().toString().trim();
		    			String trainingTeachersTX = trainingTeachersAdd.getText().toString().trim();
		    			String trainingOthersTX = trainingOthersAdd.getText().toString().trim();
		    			String hoursNumberTX = hoursNumber.getText().toString().trim();
		    			// Both checks run before any request, and a missing type is reported
		    			// first. Returning false ends the task without a network call.
		    			if("".equals(typevalue)){
		    				showToastInHandler("请选择“使用时数类型”！");
		    				return false;
						}else if("".equals(hoursNumberTX)){
							showToastInHandler("请输入“使用机时”！");
		    				return false;
						}
		    			String jsonstr = "";//页面信息拼接
		    			
		    			// typevalue can only hold one of the four sheet keys, so exactly one hours
		    			// key leads the object and each optional key below starts with a comma.
		    			// JSONObject.quote escapes the text and wraps it in quotes, so every value
		    			// is a JSON string. For example, hoursResearch with 3 hours and 5 students
		    			// gives {"hoursResearch":"3","trainingStudents":"5"}.
		    			if("hoursTeaching".equals(typevalue)){
		    				jsonstr =  "\"hoursTeaching\":"+JSONObject.quote(hoursNumberTX);
						}else if("hoursResearch".equals(typevalue)){
							jsonstr += "\"hoursResearch\":"+JSONObject.quote(hoursNumberTX);
						}else if("hoursSocialService".equals(typevalue)){
							jsonstr += "\"hoursSocialService\":"+JSONObject.quote(hoursNumberTX);
						}else if("hoursOther".equals(typevalue)){
							jsonstr += "\"hoursOther\":"+JSONObject.quote(hoursNumberTX);
						}
		    			
		    			//社会效益
		    			if(!"".equals(trainingStudentsTX)){
		    				jsonstr += ",\"trainingStudents\":"+JSONObject.quote(trainingStudentsTX);
		    			}
		    			if(!"".equals(trainingTeachersTX)){
		    				jsonstr += ",\"trainingTeachers\":"+JSONObject.quote(trainingTeachersTX);
		    			}
		    			if(!"".equals(trainingOthersTX)){
		    				jsonstr += ",\"trainingOthers\":"+JSONObject.quote(trainingOthersTX);
		    			}
		    			jsonstr = "{"+jsonstr+"}";
		    			System.out.println(jsonstr);
		    			String url = "";
						// eid is whatever the extras held, or the id from the last record the
						// handler displayed.
						url = "/api/largeEquipments/"+eid+"/register?";
		    			
		    			
		    			String apiurl = Constants.DEFAULT_SERVER_ADDR + url + "tokenId=" + tokenId;
		    			// HttpPutData returns a JSONObject whose rtndata field holds the reply
		    			// body as text. A null result, an unreadable body or any other message
		    			// posts nothing, so the screen stays open.
		    			JSONObject rtn = ApiClass.HttpPutData(apiurl, jsonstr);
		    			if(rtn != null){
		    				try {
		    					JSONObject json = new JSONObject(rtn.getString("rtndata"));
								if("ok".equals(json.getString("message"))){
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
		    			// false is returned on every path; success is signalled only by what 2.
		    			return false;
		    		}
				});
				
			}
		});
		

		
		
		ok_btn = (Button) findViewById(R.id.ok_btn);
		// Saves the record fields: a PUT over the existing record in xg mode, otherwise a POST of
		// a new one.
		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	Utility.queueExecute(new Callable<Boolean>() {

		    		@Override
		    		public Boolean call() throws Exception {
		    			
						//获取表格中填写的数据
						
						
		    			String nametx = name.getText().toString().trim();
		    			String departmenttx = department.getText().toString().trim();
		    			String equipmentNumbertx = equipmentNumber.getText().toString().trim();
		    			String categorytx = category.getText().toString().trim();
		    			String modeltx = model.getText().toString().trim();
		    			String specificationtx = specification.getText().toString().trim();
		    			String pricetx = price.getText().toString().trim();
		    			String responsibletx = responsible.getText().toString().trim();
		    			String phonetx = phone.getText().toString().trim();
		    			String projectsTeachingtx = projectsTeaching.getText().toString().trim();
		    			String projectsResearchtx = projectsResearch.getText().toString().trim();
		    			String projectsSocialServicetx = projectsSocialService.getText().toString().trim();
		    			String samplestx = samples.getText().toString().trim();
		    			String awardsNationaltx = awardsNational.getText().toString().trim();
		    			String awardsProvincetx = awardsProvince.getText().toString().trim();
		    			String patentsStudenttx = patentsStudent.getText().toString().trim();
		    			String patentsTeachertx = patentsTeacher.getText().toString().trim();
		    			String papersSietx = papersSie.getText().toString().trim();
		    			String papersCoreJournaltx = papersCoreJournal.getText().toString().trim();
		    			
		    			
		    			
		    			// Empty fields are left out of the body rather than sent as empty strings.
		    			// The text fields go as JSON strings, and the count fields go as numbers.
		    			JSONObject jsonobj = new JSONObject();//页面信息拼接
		    			//基本信息
		    			if(!"".equals(nametx)){
		    				jsonobj.put("name", nametx);
		    			}
		    			if(!"".equals(departmenttx)){
		    				jsonobj.put("department", departmenttx);
		    			}
		    			if(!"".equals(equipmentNumbertx)){
		    				jsonobj.put("equipmentNumber", equipmentNumbertx);
		    			}
		    			if(!"".equals(categorytx)){
		    				jsonobj.put("category", categorytx);
		    			}
		    			if(!"".equals(modeltx)){
		    				jsonobj.put("model", modeltx);
		    			}
		    			if(!"".equals(specificationtx)){
		    				jsonobj.put("specification", specificationtx);
		    			}
		    			if(!"".equals(pricetx)){
		    				jsonobj.put("price", pricetx);
		    			}
		    			if(!"".equals(roomid)){
		    				// roomid goes as a number. It is set only by the room result in
		    				// onActivityResult.
		    				jsonobj.put("room", new BigDecimal(roomid));
		    			}
		    			if(!"".equals(responsibletx)){
		    				jsonobj.put("responsible", responsibletx);
		    			}
		    			if(!"".equals(phonetx)){
		    				jsonobj.put("phone", phonetx);
		    			}
		    			
		    			//工作量
		    			if(!"".equals(projectsTeachingtx)){
		    				// The workload counts reach the server as JSON numbers, so "12"
		    				// becomes "projectsTeaching":12; text that is no number throws and
		    				// nothing is sent.
		    				jsonobj.put("projectsTeaching", new BigDecimal(projectsTeachingtx));
		    			}
		    			if(!"".equals(projectsResearchtx)){
		    				jsonobj.put("projectsResearch", new BigDecimal(projectsResearchtx));
		    			}
		    			if(!"".equals(projectsSocialServicetx)){
		    				jsonobj.put("projectsSocialService", new BigDecimal(projectsSocialServicetx));
		    			}
		    			if(!"".equals(samplestx)){
		    				jsonobj.put("samples", new BigDecimal(samplestx));
		    			}
		    			if(!"".equals(awardsNationaltx)){
		    				jsonobj.put("awardsNational", new BigDecimal(awardsNationaltx));
		    			}
		    			if(!"".equals(awardsProvincetx)){
		    				jsonobj.put("awardsProvince", new BigDecimal(awardsProvincetx));
		    			}
		    			if(!"".equals(patentsStudenttx)){
		    				jsonobj.put("patentsStudent", new BigDecimal(patentsStudenttx));
		    			}
		    			if(!"".equals(patentsTeachertx)){
		    				jsonobj.put("patentsTeacher", new BigDecimal(patentsTeachertx));
		    			}
		    			if(!"".equals(papersSietx)){
		    				jsonobj.put("papersSie", new BigDecimal(papersSietx));
		    			}
		    			if(!"".equals(papersCoreJournaltx)){
		    				jsonobj.put("papersCoreJournal", new BigDecimal(papersCoreJournaltx));
		    			}
		    			String jsonstr = jsonobj.toString();
		    			System.out.println(jsonstr);
		    			String url = "";
						url = "/api/largeEquipments?";
		    			
		    			
		    			String apiurl = Constants.DEFAULT_SERVER_ADDR + url + "tokenId=" + tokenId;
		    			JSONObject rtn = null;
		    			// xg writes to the record's own path; every other mode posts to the
		    			// collection path held in apiurl.
		    			if("xg".equals(type)){
		    				rtn = ApiClass.HttpPutData(Constants.DEFAULT_SERVER_ADDR +"/api/largeEquipments/"+eid+"?tokenId="+tokenId, jsonstr);//修改
		    			}else{
		    				rtn = ApiClass.HttpPostData(apiurl, jsonstr);//新增
		    			}
		    			// The reply is handled the same way as a register reply: only a message of
		    			// "ok" posts what 2, and anything else leaves the screen as it is.
		    			if(rtn != null){
		    				try {
		    					JSONObject json = new JSONObject(rtn.getString("rtndata"));
								if("ok".equals(json.getString("message"))){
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
	 * Sets focusability for the record display fields together. Unfocusable fields do not take
	 * typing, but their text can still be set in code. Both branches list the same fields in the
	 * same order, so a field added to one must also be added to the other.
	 */
	private void setEditable(Boolean ed){
		
		// ed is unboxed here, so passing null throws.
		if(ed){
			name.setFocusable(true);
			name.setFocusableInTouchMode(true);
			
			department.setFocusable(true);
			department.setFocusableInTouchMode(true);
			
			equipmentNumber.setFocusable(true);
			equipmentNumber.setFocusableInTouchMode(true);
			
			category.setFocusable(true);
			category.setFocusableInTouchMode(true);
			
			model.setFocusable(true);
			model.setFocusableInTouchMode(true);

			specification.setFocusable(true);
			specification.setFocusableInTouchMode(true);
			
			price.setFocusable(true);
			price.setFocusableInTouchMode(true);
			
			responsible.setFocusable(true);
			responsible.setFocusableInTouchMode(true);
			
			phone.setFocusable(true);
			phone.setFocusableInTouchMode(true);
			
			projectsTeaching.setFocusable(true);
			projectsTeaching.setFocusableInTouchMode(true);
			
			projectsResearch.setFocusable(true);
			projectsResearch.setFocusableInTouchMode(true);
			
			projectsSocialService.setFocusable(true);
			projectsSocialService.setFocusableInTouchMode(true);
			
			samples.setFocusable(true);
			samples.setFocusableInTouchMode(true);
			
			awardsNational.setFocusable(true);
			awardsNational.setFocusableInTouchMode(true);
			
			awardsProvince.setFocusable(true);
			awardsProvince.setFocusableInTouchMode(true);
			
			patentsStudent.setFocusable(true);
			patentsStudent.setFocusableInTouchMode(true);
			
			patentsTeacher.setFocusable(true);
			patentsTeacher.setFocusableInTouchMode(true);
			
			papersSie.setFocusable(true);
			papersSie.setFocusableInTouchMode(true);
			
			papersCoreJournal.setFocusable(true);
			papersCoreJournal.setFocusableInTouchMode(true);
			
			hoursTeaching.setFocusable(true);
			hoursTeaching.setFocusableInTouchMode(true);
			
			hoursResearch.setFocusable(true);
			hoursResearch.setFocusableInTouchMode(true);
			
			hoursSocialService.setFocusable(true);
			hoursSocialService.setFocusableInTouchMode(true);
			
			hoursOther.setFocusable(true);
			hoursOther.setFocusableInTouchMode(true);
			
			trainingStudents.setFocusable(true);
			trainingStudents.setFocusableInTouchMode(true);
			
			trainingTeachers.setFocusable(true);
			trainingTeachers.setFocusableInTouchMode(true);
			
			trainingOthers.setFocusable(true);
			trainingOthers.setFocusableInTouchMode(true);
			
			createdUser.setFocusable(true);
			createdUser.setFocusableInTouchMode(true);

			createdTime.setFocusable(true);
			createdTime.setFocusableInTouchMode(true);
		}else{
			name.setFocusable(false);
			name.setFocusableInTouchMode(false);
			
			department.setFocusable(false);
			department.setFocusableInTouchMode(false);
			
			equipmentNumber.setFocusable(false);
			equipmentNumber.setFocusableInTouchMode(false);
			
			category.setFocusable(false);
			category.setFocusableInTouchMode(false);
			
			model.setFocusable(false);
			model.setFocusableInTouchMode(false);

			specification.setFocusable(false);
			specification.setFocusableInTouchMode(false);
			
			price.setFocusable(false);
			price.setFocusableInTouchMode(false);
			
			responsible.setFocusable(false);
			responsible.setFocusableInTouchMode(false);
			
			phone.setFocusable(false);
			phone.setFocusableInTouchMode(false);
			
			projectsTeaching.setFocusable(false);
			projectsTeaching.setFocusableInTouchMode(false);
			
			projectsResearch.setFocusable(false);
			projectsResearch.setFocusableInTouchMode(false);
			
			projectsSocialService.setFocusable(false);
			projectsSocialService.setFocusableInTouchMode(false);
			
			samples.setFocusable(false);
			samples.setFocusableInTouchMode(false);
			
			awardsNational.setFocusable(false);
			awardsNational.setFocusableInTouchMode(false);
			
			awardsProvince.setFocusable(false);
			awardsProvince.setFocusableInTouchMode(false);
			
			patentsStudent.setFocusable(false);
			patentsStudent.setFocusableInTouchMode(false);
			
			patentsTeacher.setFocusable(false);
			patentsTeacher.setFocusableInTouchMode(false);
			
			papersSie.setFocusable(false);
			papersSie.setFocusableInTouchMode(false);
			
			papersCoreJournal.setFocusable(false);
			papersCoreJournal.setFocusableInTouchMode(false);
			
			hoursTeaching.setFocusable(false);
			hoursTeaching.setFocusableInTouchMode(false);
			
			hoursResearch.setFocusable(false);
			hoursResearch.setFocusableInTouchMode(false);
			
			hoursSocialService.setFocusable(false);
			hoursSocialService.setFocusableInTouchMode(false);
			
			hoursOther.setFocusable(false);
			hoursOther.setFocusableInTouchMode(false);
			
			trainingStudents.setFocusable(false);
			trainingStudents.setFocusableInTouchMode(false);
			
			trainingTeachers.setFocusable(false);
			trainingTeachers.setFocusableInTouchMode(false);
			
			trainingOthers.setFocusable(false);
			trainingOthers.setFocusableInTouchMode(false);
			
			createdUser.setFocusable(false);
			createdUser.setFocusableInTouchMode(false);

			createdTime.setFocusable(false);
			createdTime.setFocusableInTouchMode(false);
		}
	}
	
	
	/**
	 * Request codes told apart in onActivityResult; code 0 carries room extras.
	 */
	private static final int GREQUEST_CODE = 0;
	private static final int SCANNIN_GREQUEST_CODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GREQUEST_CODE:// 获取room
			System.out.println("--------------------------------------------"
					+ resultCode);
			// Only resultCode 0 is taken as a room result.
			if (resultCode == 0) {
				try {
					// Null data, missing extras or a missing string throws into the empty catch,
					// leaving roomid and the room label unchanged. A room set here is written in
					// the same name(code) form the handler uses, and ok_btn later sends roomid as
					// the room number.
					Bundle bundle = data.getExtras();
					roomid = bundle.getString("roomid").toString();
					String roomname = bundle.getString("roomname").toString();
					String roomcode = bundle.getString("roomcode").toString();
					room.setText(roomname + "(" + roomcode + ")");
				} catch (Exception e) {

				}
			}
			break;
		case SCANNIN_GREQUEST_CODE:
			Bundle bundle = data.getExtras();
			break;

		}

	}
	
	
	
	/**
	 * Loads one record by eid on the queue and passes it to the handler as what 1. The progress
	 * dialog is closed when the handler has filled the fields, or by what 0 when the load fails.
	 */
	private void getData() {
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {

    		@Override
    		public Boolean call() throws Exception {
    			
				
				
    			String url = "";
				url = "/api/largeEquipments/"+eid+"?";
				String apiurl;
				apiurl = Constants.DEFAULT_SERVER_ADDR + url + "tokenId=" + tokenId;
    			// This reply is plain text with message and data at the top level. The PUT and
    			// POST replies instead wrap the body in an rtndata field.
    			String rtn = ApiClass.HttpGet(apiurl);
    			if(rtn != null){
    				try {
    					JSONObject json = new JSONObject(rtn);
						if("ok".equals(json.getString("message"))){
							// data is parsed from its string form, so the handler receives a
							// JSONObject just as it does in showdata mode.
							JSONObject rtndata = new JSONObject(json.getString("data"));
							Message message = new Message();
							message.obj = rtndata;
							message.what = 1;
							mHandler.sendMessage(message);
							// Returning here skips the failure toast and what 0; the handler
							// dismisses the dialog after filling the form.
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

}
