/*
 * Shows one large-equipment record as a read-only form and lets the user either pick it or save it
 * to the server. onCreate reads the record id, the mode and an optional JSON record from the
 * launching Intent, and the session token from the default shared preferences. It then builds a
 * Handler that makes every screen update: message 1 fills the form from a JSON record, and message
 * 2 returns a result and closes the screen. initView binds the views, locks them with setEditable
 * and wires the buttons. The confirm button returns the chosen id and name, while ok_btn sends the
 * form as JSON by PUT or POST and posts message 2 when the reply's message is "ok".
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

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowDeviceSelectActivity extends BaseActivity{
	/**
	 * Used as the result code, not a request code, when title_ok returns the chosen device; the
	 * save path returns code 0 instead, which is how a caller can tell the two apart.
	 */
	private final static int SCANNIN_GREQUEST_CODE = 1;	
	private final static int GREQUEST_CODE = 0;
	private RelativeLayout RoomRL;
	private Button ok_btn;
	/**
	 * Created in onCreate and dismissed only at the end of a fully successful message-1 fill; if
	 * parsing throws earlier, the dismiss call is skipped.
	 */
	CustomProgressDialog dialog;
	
	private EditText equipmentNumber;
	private EditText name;
	private EditText department;
	private EditText category;
	private EditText model;
	private EditText specification;
	private EditText price;
	private TextView room;
	private EditText responsible;
	private EditText phone;
	private EditText projectsTeaching;
	private EditText projectsResearch;
	private EditText projectsSocialService;
	private EditText samples;
	private EditText awardsNational;
	private EditText awardsProvince;
	private EditText patentsStudent;
	private EditText patentsTeacher;
	private EditText papersSie;
	private EditText papersCoreJournal;
	private EditText hoursTeaching;
	private EditText hoursResearch;
	private EditText hoursSocialService;
	private EditText hoursOther;
	private EditText trainingStudents;
	private EditText trainingTeachers;
	private EditText trainingOthers;
	private EditText createdUser;
	private EditText createdTime;
	
	private EditText hoursTeachingAdd;
	private EditText hoursResearchAdd;
	private EditText hoursSocialServiceAdd;
	private EditText hoursOtherAdd;
	private EditText trainingStudentsAdd;
	private EditText trainingTeachersAdd;
	private EditText trainingOthersAdd;
	
	/**
	 * Sent as the numeric room value only when non-empty; it goes through new BigDecimal, so any
	 * non-empty value must be numeric text.
	 */
	private String roomid = "";
	/**
	 * The handler declares a local variable with the same name, so filling the form never changes
	 * this field.
	 */
	private String roomcode = "";
	String mobile = "";
	String md5pwd = "";
	String type = "";
	/**
	 * Starts as the eid extra and is replaced by the record's id when message 1 is handled; it is
	 * the path segment for PUT and is returned by both result paths.
	 */
	String eid = "";
	String position = "";
	/**
	 * Raw JSON text of a record; it is parsed only when type is "showdata".
	 */
	String showdata = "";
	/**
	 * Stays empty unless a loaded record has a name key; title_ok returns it as devicename.
	 */
	String devicename = "";
	/**
	 * Session token from shared preferences, appended as the tokenId query parameter on both save
	 * requests; it is an empty string if nothing was stored.
	 */
	private String tokenId = "";
	/**
	 * Created on the main thread in onCreate, so its messages run there; the save callable posts
	 * to it instead of touching views itself.
	 */
	private Handler mHandler;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_device_select);

        Bundle bundle = getIntent().getExtras(); 
    	// All three extras must be present: getString returns null for a missing key, and toString
    	// on that null throws, so the screen fails to open.
    	eid = bundle.getString("eid").toString().trim();
    	type = bundle.getString("type").toString().trim();
    	showdata = bundle.getString("showdata").toString().trim();
        
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        mobile = setting.getString("mobile", "");
        md5pwd = setting.getString("md5pwd", "");
		tokenId = setting.getString("tokenId", "");
        // Only created here; it is dismissed after a record has been filled.
        dialog = new CustomProgressDialog(this, "",R.anim.loading);

        mHandler = new Handler(){
	    	public void handleMessage(Message msg) {
	    		super.handleMessage(msg);
	    		// Message 1 carries a JSONObject record. id is read first with getString, so a
	    		// record without an id throws before any field is filled. Every other key is
	    		// optional, and each one overwrites only its own field when present.
	    		if(msg.what==1){
					try{
						JSONObject obj = (JSONObject)msg.obj;
						String id = obj.getString("id");
						eid = id;
						if(obj.has("room")){
							// getString turns a nested object into its JSON text, so rebuilding a
							// JSONObject from it works whether room arrives as an object or as a
							// string. Example: {"name":"Lab","code":"101"} shows Lab(101), and an
							// object without name shows just ().
							JSONObject roomobj = new JSONObject(obj.getString("room").toString());
							String roomname="";String roomcode="";
							if(roomobj.has("name")){
								roomname = roomobj.getString("name");
								// If name is present but code is missing, this throws; the catch
								// then skips every later field and the dialog.dismiss call.
								roomcode = roomobj.getString("code");
							}
							room.setText(roomname+"("+roomcode+")");
						}
						if(obj.has("name")){
							name.setText(obj.getString("name"));
							// This is the only place devicename is set, so the value title_ok
							// returns depends on the record having a name.
							devicename=obj.getString("name");
						}
						if(obj.has("department")){
							department.setText(obj.getString("department"));
						}
						if(obj.has("equipmentNumber")){
							equipmentNumber.setText(obj.getString("equipmentNumber"));
						}
						if(obj.has("category")){
							category.setText(obj.getString("category"));
						}
						if(obj.has("model")){
							model.setText(obj.getString("model"));
						}
						if(obj.has("specification")){
							specification.setText(obj.getString("specification"));
						}
						if(obj.has("price")){
							// Shown exactly as the server text; the save path also sends price
							// back as a string.
							price.setText(obj.getString("price"));
						}
						if(obj.has("responsible")){
							responsible.setText(obj.getString("responsible"));
						}
						if(obj.has("phone")){
							phone.setText(obj.getString("phone"));
						}
						if(obj.has("projectsTeaching")){
							projectsTeaching.setText(obj.getString("projectsTeaching"));
						}
						if(obj.has("projectsResearch")){
							projectsResearch.setText(obj.getString("projectsResearch"));
						}
						if(obj.has("projectsSocialService")){
							projectsSocialService.setText(obj.getString("projectsSocialService"));
						}
						if(obj.has("samples")){
							samples.setText(obj.getString("samples"));
						}
						if(obj.has("awardsNational")){
							awardsNational.setText(obj.getString("awardsNational"));
						}
						if(obj.has("awardsProvince")){
							awardsProvince.setText(obj.getString("awardsProvince"));
						}
						if(obj.has("patentsStudent")){
							patentsStudent.setText(obj.getString("patentsStudent"));
						}
						if(obj.has("patentsTeacher")){
							patentsTeacher.setText(obj.getString("patentsTeacher"));
						}
						if(obj.has("papersSie")){
							papersSie.setText(obj.getString("papersSie"));
						}
						if(obj.has("papersCoreJournal")){
							papersCoreJournal.setText(obj.getString("papersCoreJournal"));
						}
						if(obj.has("hoursTeaching")){
							hoursTeaching.setText(obj.getString("hoursTeaching"));
						}
						if(obj.has("hoursResearch")){
							hoursResearch.setText(obj.getString("hoursResearch"));
						}
						if(obj.has("hoursSocialService")){
							hoursSocialService.setText(obj.getString("hoursSocialService"));
						}
						if(obj.has("hoursOther")){
							hoursOther.setText(obj.getString("hoursOther"));
						}
						if(obj.has("trainingStudents")){
							trainingStudents.setText(obj.getString("trainingStudents"));
						}
						if(obj.has("trainingTeachers")){
							trainingTeachers.setText(obj.getString("trainingTeachers"));
						}
						if(obj.has("trainingOthers")){
							trainingOthers.setText(obj.getString("trainingOthers"));
						}
						if(obj.has("createdUser")){
							// createdUser is a nested object like room; only its fullName is
							// shown, and a user without fullName leaves the field unchanged.
							JSONObject userobj = new JSONObject(obj.getString("createdUser").toString());
							
							if(userobj.has("fullName")){
								createdUser.setText(userobj.getString("fullName"));
							}
						}
						if(obj.has("createdTime")){
							createdTime.setText(obj.getString("createdTime"));
						}
						
						// Runs last, so the dialog closes only after every earlier lookup has
						// succeeded.
						dialog.dismiss();
					} catch (JSONException e) {
						// A malformed record leaves the form partly filled and shows the user
						// nothing.
						e.printStackTrace();
					}
	    		}else if(msg.what==2){
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("position", position);
					bundle.putString("type", type);
				    bundle.putString("eid", eid);
				    resultIntent.putExtras(bundle);
				    // Result code 0, carrying position, type and eid; the device-pick path uses
				    // code 1.
				    setResult(0, resultIntent);
					finish();

					// finish only schedules the close, so this toast still runs after it.
					showToastInHandler("登记成功！");
	    		}
	    	}
        };
        
        // 界面初始化
	    initView();
	    
	    // Only type "showdata" loads a record; "xg" and any other value leave the form empty.
	    // sendMessage queues the record, so it is handled after onCreate returns, when initView
	    // has already bound every field.
	    if(!"xg".equals(type)){
	    	if("showdata".equals(type)){
	    		try {
					JSONObject rtndata = new JSONObject(showdata.toString());
					Message message = new Message();
					message.obj = rtndata;
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	
    /********************************************************************
	 * 功能描述: 初始化界面
	 * 参数说明: @param 无
	 * 返回类型: void
	 ********************************************************************/
    private void initView(){
    	ImageView title_back = (ImageView)findViewById(R.id.title_back);
    	title_back.setVisibility(View.VISIBLE);
    	// Closing here sets no result, so the caller gets RESULT_CANCELED, which is 0, with no
    	// data Intent; that differs from the save result only in the missing extras.
    	title_back.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    			
    		}
    	});
    	
    	// These fields must be bound before setEditable runs and before message 1 is handled, or
    	// both would dereference null views.
    	name = (EditText)findViewById(R.id.name);
    	department = (EditText)findViewById(R.id.department);
    	equipmentNumber = (EditText)findViewById(R.id.equipmentNumber);
    	category = (EditText)findViewById(R.id.category);
    	model = (EditText)findViewById(R.id.model);
    	specification = (EditText)findViewById(R.id.specification);
    	price = (EditText)findViewById(R.id.price);
    	room = (TextView)findViewById(R.id.room);
    	responsible = (EditText)findViewById(R.id.responsible);
    	phone = (EditText)findViewById(R.id.phone);
    	projectsTeaching = (EditText)findViewById(R.id.projectsTeaching);
    	projectsResearch = (EditText)findViewById(R.id.projectsResearch);
    	projectsSocialService = (EditText)findViewById(R.id.projectsSocialService);
    	samples = (EditText)findViewById(R.id.samples);
    	awardsNational = (EditText)findViewById(R.id.awardsNational);
    	awardsProvince = (EditText)findViewById(R.id.awardsProvince);
    	patentsStudent = (EditText)findViewById(R.id.patentsStudent);
    	patentsTeacher = (EditText)findViewById(R.id.patentsTeacher);
    	papersSie = (EditText)findViewById(R.id.papersSie);
    	papersCoreJournal = (EditText)findViewById(R.id.papersCoreJournal);
    	hoursTeaching = (EditText)findViewById(R.id.hoursTeaching);
    	hoursResearch = (EditText)findViewById(R.id.hoursResearch);
    	hoursSocialService = (EditText)findViewById(R.id.hoursSocialService);
    	hoursOther = (EditText)findViewById(R.id.hoursOther);
    	trainingStudents = (EditText)findViewById(R.id.trainingStudents);
    	trainingTeachers = (EditText)findViewById(R.id.trainingTeachers);
    	trainingOthers = (EditText)findViewById(R.id.trainingOthers);
    	createdUser = (EditText)findViewById(R.id.createdUser);
    	createdTime = (EditText)findViewById(R.id.createdTime);
    	
    	hoursTeachingAdd = (EditText)findViewById(R.id.hoursTeachingAdd);
    	hoursResearchAdd = (EditText)findViewById(R.id.hoursResearchAdd);
    	hoursSocialServiceAdd = (EditText)findViewById(R.id.hoursSocialServiceAdd);
    	hoursOtherAdd = (EditText)findViewById(R.id.hoursOtherAdd);
    	trainingStudentsAdd = (EditText)findViewById(R.id.trainingStudentsAdd);
    	trainingTeachersAdd = (EditText)findViewById(R.id.trainingTeachersAdd);
    	trainingOthersAdd = (EditText)findViewById(R.id.trainingOthersAdd);
        // Every listed field becomes read-only. room and the *Add fields are not covered by
        // setEditable, so they keep their layout settings.
        setEditable(false);
        
        RoomRL = (RelativeLayout)findViewById(R.id.RoomRL);
        RoomRL.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    	}        
        });
        
        //获取标题右侧按钮
       	Button title_ok = (Button)findViewById(R.id.title_ok);
       	// Hidden by default in the layout header, so it is shown here.
       	title_ok.setVisibility(View.VISIBLE);
       	// 返回所选设备
       	title_ok.setOnClickListener(new View.OnClickListener() {
       	    @Override
       	    public void onClick(View v) {
   				Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					// eid is either the extra value or, after a record loaded, its id; devicename
					// is empty if no name was loaded.
					bundle.putString("deviceid", eid);
					bundle.putString("devicename", devicename);
				    resultIntent.putExtras(bundle);
				    setResult(SCANNIN_GREQUEST_CODE, resultIntent);
				    finish();
       	    }
       	});
       	
       	ok_btn = (Button)findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The work is handed to Utility.queueExecute; the callable changes no views and
				// reports success only by posting message 2.
				Utility.queueExecute(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						
				    	// Only the identity, contact, project, sample, award, patent and paper
				    	// fields are read; the hours, training, created and *Add fields are never
				    	// sent.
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
				    	
				    	// 拼接提交的JSON，数值字段不加引号
				    	JSONObject jsonobj = new JSONObject();
				    	// Empty text leaves a key out entirely rather than sending "". Text fields
				    	// go as strings and numeric fields as numbers; text that is no number
				    	// throws and nothing is sent. Example: name "X" and samples "3" give
				    	// {"name":"X","samples":3}.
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
				    		// price goes as a string, unlike the count fields below, which are
				    		// sent as numbers.
				    		jsonobj.put("price", pricetx);
				    	}
				    	if(!"".equals(roomid)){
				    		// Sent as a JSON number; new BigDecimal throws on non-numeric text.
				    		jsonobj.put("room", new BigDecimal(roomid));
				    	}
				    	if(!"".equals(responsibletx)){
				    		jsonobj.put("responsible", responsibletx);
				    	}
				    	if(!"".equals(phonetx)){
				    		jsonobj.put("phone", phonetx);
				    	}
				    	if(!"".equals(projectsTeachingtx)){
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
				    	// Prints the request body to standard output.
				    	System.out.println(jsonstr);
						// The token is concatenated as is, so it must already be in a form that
						// fits a URL query.
						String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/largeEquipments?tokenId="+tokenId;
						JSONObject rtn = null;
				    	// "xg" updates record eid with PUT to /api/largeEquipments/{eid}; any
				    	// other type creates a new record with POST to the collection URL.
				    	// Example: eid 7 gives /api/largeEquipments/7?tokenId=... .
				    	if("xg".equals(type)){//编辑状态
				    		apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/largeEquipments/"+eid+"?tokenId="+tokenId;
				    		rtn = ApiClass.HttpPutData(apiurl, jsonstr);
				    	}else{//添加状态
				    		rtn = ApiClass.HttpPostData(apiurl, jsonstr);
				    	}
				    	// The server body is read as a string under rtndata and parsed again. Only
				    	// a body whose message equals "ok" posts message 2. A null rtn, any other
				    	// message, or a body that does not parse leaves the screen open with no
				    	// feedback.
				    	if(rtn!=null){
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
						// Always returns false, whatever the outcome; success is reported only
						// through mHandler.
						return false;
					}
					});
				
			}
        });
    }
    
    /**
     * Sets both focusable and focusableInTouchMode on every listed field: a view that is focusable
     * but not focusable in touch mode still won't take focus from a tap. ed is a boxed Boolean, so
     * passing null throws on unboxing. It must run after initView has bound the fields.
     */
    private void setEditable(Boolean ed){
    	// true makes each field take focus from both keys and taps, so it can be typed into again.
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
    		// false stops each field from taking focus, so the keyboard never opens for it, while
    		// setText from the handler still updates what it shows.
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
}
