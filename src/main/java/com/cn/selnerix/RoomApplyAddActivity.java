/*
 * Collects a lab-room appointment form and posts it to the server as one JSON body. onCreate reads
 * the token and contact details from default shared preferences and takes the "data" and "type"
 * extras, then initViw binds the views, attaches every listener and creates mHandler before any
 * background work starts. Choices come back either through ActionSheetDialog and date-picker
 * callbacks or from child activities started with request code 0, where the result code picks the
 * field that onActivityResult updates. Worker tasks run through Utility.queueExecute and report to
 * mHandler with message codes 0, 1 and 3, while the form state lives in the fields shared by the
 * UI callbacks and those tasks.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.iosdialog.ActionSheetDialog;
import cn.com.iosdialog.MyAlertDialog;
import cn.com.iosdialog.ScreenInfo;
import cn.com.iosdialog.WheelMain;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showToastInHandler is inherited, and it is called both from click handlers and from worker tasks
 * queued with Utility.queueExecute.
 */
public class RoomApplyAddActivity extends BaseActivity {


    private Button ok_btn;
    private EditText phoneET;
    private EditText emailET;
    private TextView solutionET;//实验方案
    private EditText projectET;
    private EditText cardNumberET;                //校园卡号
    private EditText customProjectNameET;         //自定义项目
    private RelativeLayout ptypeRL;
    private RelativeLayout roomRL;
    private TextView yytypeTX;
    private TextView roomTX;
    /**
     * Holds the selected room id, filled either by the room picker result (result code 0) or by
     * readd. Submission stops while it is empty. It is written into the JSON body without quotes,
     * so it must be a bare JSON value such as a number.
     */
    private String room="";                  //实验室ID
    /**
     * startDate and endDate are set by the date pickers and by readd. The submit handler reads
     * them back from startDateTX and endDateTX, so the on-screen text is what gets sent.
     */
    private String startDate="";             //开始日期
    private String endDate="";               //结束日期
    /**
     * Seeded from shared preferences in onCreate and shown in cardNumberET. The submit handler
     * overwrites it with the edited text and writes it into the body unquoted.
     */
    private String cardNumber="";            //校园卡号
    private String phone="";                 //联系电话
    private String email="";                 //邮箱
    private String projectType="";           //项目类别
    private String project="";               //项目
    private String solution="";              //实验方案
    /**
     * Holds "0" or "1" from the safety-assessment sheet or from readd. It is sent unquoted, and an
     * empty value blocks submission.
     */
    private String assessment="";            //安全评估
    private String sections="";              //节次
    private String members="";               //新增人员
    private String drugs="";                 //危险试剂
    private String devices="";               //已选设备
    /**
     * Booking mode: "0" spans several days and shows the end-date row, while "1" is a single day,
     * where endDate is copied from the start date and the end-date row is hidden.
     */
    private String ptype="0";
    /**
     * Read from shared preferences and appended as the tokenId query parameter to the sections,
     * devices and commit URLs.
     */
    private String  tokenId="";
    /**
     * The "type" extra. Only "readd" makes readd prefill the form from alldatastr.
     */
    private String type="";
    //分页参数
    private int zpn=0;
    /**
     * zpn is the offset and zrn the page size (200) for the sections and devices requests. Only
     * getSections advances zpn and page, and getDevices reads whatever zpn holds when its task
     * runs.
     */
    private int zrn=200;
    private int page=1;
    private String pageend="";
    /**
     * SectionsArrItem and SectionsArrValue are parallel arrays: index i holds the display name and
     * the id of the same section. Both stay empty until getSections gets an "ok" reply.
     */
    private String[] SectionsArrItem=new String[]{};     //节次item文本内容
    private String[] SectionsArrValue=new String[]{};      //节次value值内容
    /**
     * Comma-joined section ids such as "3,5". It is set by the section sheet or by readd, passed
     * to RoomSelectListActivity, and sent at submit wrapped as "[3,5]".
     */
    private String selectSction="";                      //选择的节次ID
    /**
     * Full device objects from the last "ok" devices reply. The device sheet's OK handler looks up
     * each picked id here to rebuild select_device.
     */
    private JSONArray device_list=new JSONArray();       //设备列表
    /**
     * The chosen devices as full JSON objects, sent as the "devices" array. It is emptied whenever
     * a different room is picked.
     */
    private JSONArray select_device = new JSONArray();   //选择的设备
    /**
     * Parallel label and id arrays for the device sheet, filled by getDevices. Labels read like
     * name(model)[specification].
     */
    private String[] DevicesArrItem=new String[]{};      //设备文本
    private String[] DevicesArrValue=new String[]{};     //设备值
    private TextView startDateTX;            //开始日期
    private TextView endDateTX;              //结束日期
    /**
     * member_list and drugs_list are each replaced whole by their child activity's result and are
     * passed back to that activity as JSON text on the next visit.
     */
    private JSONArray member_list=new JSONArray();    //人员列表
    private JSONArray drugs_list=new JSONArray();     //试剂列表
    /**
     * Project id returned by ProjectSelectListActivity (result code 4) or taken from readd. It is
     * used as projectId only when projectType is "1".
     */
    private String selectpprojectid="";
    /**
     * Set during submit validation: from selectpprojectid for project type "1", otherwise from the
     * typed projectET value.
     */
    private String projectId="";
    private String projectName="";
    private RelativeLayout assessmentRL;
    private RelativeLayout sectionsRL;
    private TextView projecttx;                     //项目名字段
    private TextView sectionsTX;
    private RelativeLayout startDateRL;
    /**
     * Labels and ids from the last confirmed section sheet. selectvalue is joined into
     * selectSction and selectitem into the sectionsTX text.
     */
    private String[] selectitem;
    private String[] selectvalue;
    private RelativeLayout endDateRL;
    private TextView projectTypeTX;
    private RelativeLayout projectTypeRL;
    private TextView assessmentTX;
    private RelativeLayout membersRL;
    private TextView membersTX;
    private RelativeLayout drugsRL;
    private TextView drugsTX;
    private RelativeLayout devicesRL;
    private TextView devicesTX;                //选择设备
    private RelativeLayout ProjectRL;
    private RelativeLayout CProjectNameRL;
    private RelativeLayout ProjectIDRL;
    private RelativeLayout solutionRL;          //实验方案
    private List<JSONObject> sections_list;
    /**
     * Replaced each time a date dialog opens. Each positive-button callback reads the WheelMain
     * that was current when it ran.
     */
    private WheelMain wheelMain;
    /**
     * Loading dialog opened by getSections and closed by mHandler on message 0 or 1.
     */
    private CustomProgressDialog dialog;
    /**
     * Created inside initViw on the main thread, so its messages are handled on the UI thread even
     * when worker tasks send them.
     */
    private Handler mHandler;
    /**
     * Every child activity here is started with GREQUEST_CODE. onActivityResult then branches on
     * the result code, not on the request code.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    private static final int GREQUEST_CODE = 0;
    /**
     * Parsed from alldatastr only in readd, as the source of the prefilled values.
     */
    private JSONObject alldata=new JSONObject();               //传递的数据包含全部
    /**
     * The trimmed "data" extra. It is read in onCreate whatever the type and parsed only for
     * "readd".
     */
    private String alldatastr="";
    /**
     * Typed custom project name, read at submit and sent as customProjectName, quoted.
     */
    private String customProjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_apply_add);
        // Default preferences provide the session token plus the phone, card number and email that
        // prefill the form. Missing keys give empty strings.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        tokenId = settings.getString("tokenId", "");
        phone=settings.getString("phone", "");
        cardNumber=settings.getString("cardNumber", "");
        email=settings.getString("email", "");
        //接受参数
        Bundle bundle = this.getIntent().getExtras();
        // Both extras must be present: getString returns null for a missing key, and calling
        // toString on null throws before the layout is wired.
        alldatastr=bundle.getString("data").toString().trim();
        type=bundle.getString("type").toString().trim();


        // initViw has to run before getSections, because the sections worker posts to mHandler and
        // initViw is what creates it.
        this.initViw();                       //初始化控制
        this.getSections();                   //获取节次
    }

    /**
     * Binds the views, attaches a listener to each tappable row and the OK button, creates
     * mHandler, then calls readd and getDevices. onCreate calls it once.
     */
    public void initViw(){
        cardNumberET = (EditText) this.findViewById(R.id.cardNumberET);
        cardNumberET.setText(cardNumber);

        phoneET = (EditText) this.findViewById(R.id.phoneET);
        phoneET.setText(phone);

        emailET = (EditText) this.findViewById(R.id.emailET);
        emailET.setText(email);

        customProjectNameET=(EditText)this.findViewById(R.id.customProjectNameET);    //自定义项目名

        solutionET=(TextView)this.findViewById(R.id.solutionET);

        projectET = (EditText) this.findViewById(R.id.projectET);

        yytypeTX=(TextView)this.findViewById(R.id.yytypeTX);
        roomTX=(TextView)this.findViewById(R.id.roomTX);
        startDateTX=(TextView)this.findViewById(R.id.startDateTX);
        endDateTX=(TextView)this.findViewById(R.id.endDateTX);
        projecttx=(TextView)this.findViewById(R.id.projecttx);
        sectionsTX=(TextView)this.findViewById(R.id.sectionsTX);
        membersTX=(TextView)this.findViewById(R.id.membersTX);
        drugsTX=(TextView)this.findViewById(R.id.drugsTX);
        devicesTX=(TextView)this.findViewById(R.id.devicesTX);
        projectTypeTX=(TextView)this.findViewById(R.id.projectTypeTX);
        assessmentTX=(TextView)this.findViewById(R.id.assessmentTX);
        sectionsRL=(RelativeLayout)this.findViewById(R.id.sectionsRL);
        ptypeRL=(RelativeLayout)this.findViewById(R.id.ptypeRL);
        roomRL=(RelativeLayout)this.findViewById(R.id.roomRL);
        startDateRL=(RelativeLayout)this.findViewById(R.id.startDateRL);
        endDateRL=(RelativeLayout)this.findViewById(R.id.endDateRL);
        projectTypeRL=(RelativeLayout)this.findViewById(R.id.projectTypeRL);
        assessmentRL=(RelativeLayout)this.findViewById(R.id.assessmentRL);
        membersRL=(RelativeLayout)this.findViewById(R.id.membersRL);
        drugsRL=(RelativeLayout)this.findViewById(R.id.drugsRL);
        devicesRL=(RelativeLayout)this.findViewById(R.id.devicesRL);
        ProjectRL=(RelativeLayout)this.findViewById(R.id.ProjectRL);
        CProjectNameRL=(RelativeLayout)this.findViewById(R.id.CProjectNameRL);
        ProjectIDRL=(RelativeLayout)this.findViewById(R.id.ProjectIDRL);
        solutionRL=(RelativeLayout)this.findViewById(R.id.solutionRL);

        ok_btn=(Button)this.findViewById(R.id.ok_btn);
        // The back arrow finishes the activity without setting a result.
        this.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
        ImageView back_bt = (ImageView) this.findViewById(R.id.title_back);
        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomApplyAddActivity.this.finish();
            }
        });

        /**********************************
         * 输入实验方案
         * *********************************/
        solutionRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RoomApplyAddActivity.this, SolutionEditETActivity.class);
                intent.putExtra("solutionstr", solutionET.getText());
                intent.putExtra("type", "xg");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RoomApplyAddActivity.this.startActivityForResult(intent, GREQUEST_CODE);
            }
        });

        /**********************************
         * 选择项目
         * *********************************/
        ProjectRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RoomApplyAddActivity.this, ProjectSelectListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RoomApplyAddActivity.this.startActivityForResult(intent, GREQUEST_CODE);
            }
        });
        /**********************************
         * 选择危险试剂
         * *********************************/
        drugsRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RoomApplyAddActivity.this, DrugsSelectAddActivity.class);
                intent.putExtra("drugslist", drugs_list.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RoomApplyAddActivity.this.startActivityForResult(intent, GREQUEST_CODE);
            }
        });
        /**********************************
         * 选择实验人员
         * *********************************/
        membersRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RoomApplyAddActivity.this, MemberSelectAddActivity.class);
                intent.putExtra("memberlist", member_list.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RoomApplyAddActivity.this.startActivityForResult(intent, GREQUEST_CODE);
            }
        });

        /**********************************
         * 选择设备
         * *********************************/
        devicesRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts as one empty id when no device is chosen yet.
                String[] selectedItem = new String[]{""};
                String selItem = "";
                if(select_device.length()>0){
                    try {
                        // Joins the chosen ids and splits them again. For example, ids 7 and 9
                        // give "7,9" and then ["7","9"].
                        for(int sd=0;sd<select_device.length();sd++){
                            JSONObject sdobj = (JSONObject) select_device.get(sd);
                            if("".equals(selItem)){
                                selItem=sdobj.getString("id");
                            }else{
                                selItem+=","+sdobj.getString("id");
                            }
                        }
                        selectedItem = selItem.split(",");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The builder calls return the same dialog object, so the OK listener attached
                // next still refers to it.
                ActionSheetDialog dialog = new ActionSheetDialog(RoomApplyAddActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_MULITISELECT).builder()
                        .setTitle("请选择仪器设备").setCancelable(false)
                        .setCanceledOnTouchOutside(false).setOkButton("确定")
                        .addSheetItem(DevicesArrItem, DevicesArrValue,
                                selectedItem , ActionSheetDialog.SheetItemColor.Blue,
                                null);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each selected entry is a "value,label" string: index 0 is the id and
                        // index 1 the label, so "7,Scale(A1)[B]" gives id "7" and label
                        // "Scale(A1)[B]".
                        List<String> selectedItems = dialog.getSelectItems();
                        String[] device_selectitem = new String[selectedItems.size()];
                        String[] device_selectvalue = new String[selectedItems.size()];
                        // Cleared before rebuilding, so a device unticked in this round is dropped
                        // from the submission.
                        select_device = new JSONArray();
                        if(selectedItems.size()>0){
                            for(int i=0;i<selectedItems.size();i++){
                                String temp = selectedItems.get(i).toString();
                                device_selectitem[i]=temp.split(",")[1].toString();
                                device_selectvalue[i]=temp.split(",")[0].toString();
                                // Scans the whole device list for each picked id and appends every
                                // object whose id matches.
                                for(int d=0;d<device_list.length();d++){
                                    try {
                                        JSONObject obj = device_list.getJSONObject(d);
                                        if(obj.getString("id").equals(device_selectvalue[i])){
                                            select_device.put(obj);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        System.out.println(select_device.toString());
                        // The visible text joins the labels with "、", while select_device keeps
                        // the full objects for the request body.
                        String text=StringUtil.join(device_selectitem, "、");
                        devicesTX.setText(text);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        /**********************************
         * 选择实验节次
         * *********************************/
        sectionsRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preselects the ids from selectSction, or one empty id when none are chosen.
                String[] selectedItem = new String[]{""};
                if(selectSction.length()>0)selectedItem = selectSction.split(",");
                ActionSheetDialog dialog = new ActionSheetDialog(RoomApplyAddActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_MULITISELECT).builder()
                        .setTitle("请选择节次").setCancelable(false)
                        .setCanceledOnTouchOutside(false).setOkButton("确定")
                        .addSheetItem(SectionsArrItem, SectionsArrValue,
                                selectedItem , ActionSheetDialog.SheetItemColor.Blue,
                                null);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<String> selectedItems = dialog.getSelectItems();
                        // Rebuilds selectitem, selectvalue and selectSction from scratch on each
                        // OK, so the previous choice is fully replaced. Entries are split into id
                        // and label as in the device sheet.
                        selectitem = new String[selectedItems.size()];
                        selectvalue = new String[selectedItems.size()];
                        selectSction = "";
                        if(selectedItems.size()>0){
                            for(int i=0;i<selectedItems.size();i++){
                                String temp = selectedItems.get(i).toString();
                                selectitem[i]=temp.split(",")[1].toString();
                                selectvalue[i]=temp.split(",")[0].toString();
                            }
                        }
                        System.out.println(selectedItems.toString());
                        selectSction=StringUtil.join(selectvalue, ",");
                        String text=StringUtil.join(selectitem, "、");
                        sectionsTX.setText(text);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });


        /**********************************
         * 选择预约类型
         * *********************************/
        ptypeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-choice sheet: "0" shows the end-date row, while "1" copies the start date
                // into endDate and hides that row. The sections row is shown in both cases.
                String[] strItems = new String[]{"连续多天","一天之内"};
                final String[] strValues = new String[]{"0","1"};
                final String[] selectedItem = new String[]{""};
                ActionSheetDialog dialog = new ActionSheetDialog(RoomApplyAddActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_SIMGLESELECT).builder()
                        .setTitle("请选择预约类型").addSheetItem(strItems, strValues, selectedItem,ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which, String strItem, String strValue) {
                                        yytypeTX.setText(strItem);
                                        ptype=strValue;
                                        if("0".equals(ptype)){
                                            endDateRL.setVisibility(View.VISIBLE);
                                            sectionsRL.setVisibility(View.VISIBLE);
                                        }else{
                                            // If no start date is picked yet, endDate becomes
                                            // empty here too. The start-date picker copies into it
                                            // later while ptype is "1".
                                            endDateTX.setText(startDateTX.getText().toString().trim());
                                            endDate=startDateTX.getText().toString().trim();
                                            endDateRL.setVisibility(View.GONE);
                                            sectionsRL.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                dialog.show();
            }
        });

        /**********************************
         * 选择实验室
         * *********************************/
        roomRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room list gets the date range and the chosen sections, so both dates must be
                // set before it opens. Sections are not required at this step.
                if("".equals(startDate)){
                    showToastInHandler("请输入开始时间！");
                }else if("".equals(endDate)){
                    showToastInHandler("请输入结束时间！");
                }else {
                    Intent intent = new Intent();
                    intent.setClass(RoomApplyAddActivity.this, RoomSelectListActivity.class);
                    intent.putExtra("startDate", startDate);
                    intent.putExtra("endDate", endDate);
                    intent.putExtra("sections", selectSction);
                    intent.putExtra("type", "apply");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RoomApplyAddActivity.this.startActivityForResult(intent, GREQUEST_CODE);
                }
            }
        });

        /**********************************
         * 选择开始日期
         * *********************************/
        startDateRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new date wheel for each opening, starting at today's date.
                // Calendar.MONTH is zero-based and is passed to initDateTimePicker unchanged.
                View timepickerview = LayoutInflater.from(RoomApplyAddActivity.this).inflate(R.layout.timepicker, null);
                ScreenInfo screenInfo = new ScreenInfo(RoomApplyAddActivity.this);
                wheelMain = new WheelMain(timepickerview, "date");
                wheelMain.screenheight = screenInfo.getHeight();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                wheelMain.initDateTimePicker(year, month, day);
                MyAlertDialog DateDialog = new MyAlertDialog(RoomApplyAddActivity.this).builder().setTitle(getString(R.string.seldate)).setView(timepickerview);
                DateDialog.setNegativeButton(RoomApplyAddActivity.this.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Cancel does nothing. OK stores the wheel's time in both the label and startDate.
                DateDialog.setPositiveButton(RoomApplyAddActivity.this.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDateTX.setText(wheelMain.getTime());
                        startDate=wheelMain.getTime();
                        // In single-day mode, the end date follows every change of the start date.
                        if("1".equals(ptype)){
                            endDateTX.setText(wheelMain.getTime());
                            endDate=wheelMain.getTime();
                        }
                    }
                });
                DateDialog.show();
            }
        });

        /**********************************
         * 选择结束日期
         * *********************************/
        endDateRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same wheel setup as the start date. It only writes endDate and its label, and in
                // multi-day mode this row is the only way to set them.
                View timepickerview = LayoutInflater.from(RoomApplyAddActivity.this).inflate(R.layout.timepicker, null);
                ScreenInfo screenInfo = new ScreenInfo(RoomApplyAddActivity.this);
                wheelMain = new WheelMain(timepickerview, "date");
                wheelMain.screenheight = screenInfo.getHeight();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                wheelMain.initDateTimePicker(year, month, day);
                MyAlertDialog DateDialog = new MyAlertDialog(RoomApplyAddActivity.this).builder().setTitle(getString(R.string.seldate)).setView(timepickerview);
                DateDialog.setNegativeButton(RoomApplyAddActivity.this.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                DateDialog.setPositiveButton(RoomApplyAddActivity.this.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endDateTX.setText(wheelMain.getTime());
                        endDate=wheelMain.getTime();
                    }
                });
                DateDialog.show();
            }
        });

        /**********************************
         * 选择项目类别
         * *********************************/
        projectTypeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values "1" to "4" are sent unquoted as projectType. "1" shows the project picker
                // row, and any other value shows the custom-name and project-id rows.
                String[] strItems = new String[]{"课程实验项目","课外科技创新项目","毕业论文项目","自选兴趣项目"};
                final String[] strValues = new String[]{"1","2","3","4",};
                final String[] selectedItem = new String[]{""};
                ActionSheetDialog dialog = new ActionSheetDialog(RoomApplyAddActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_SIMGLESELECT).builder()
                        .setTitle("请选择项目类型").addSheetItem(strItems, strValues, selectedItem,ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which, String strItem, String strValue) {
                                        projectTypeTX.setText(strItem);
                                        projectType=strValue;
                                        if("1".equals(projectType)){
                                            ProjectRL.setVisibility(View.VISIBLE);
                                            CProjectNameRL.setVisibility(View.GONE);
                                            ProjectIDRL.setVisibility(View.GONE);
                                        }else{
                                            ProjectRL.setVisibility(View.GONE);
                                            CProjectNameRL.setVisibility(View.VISIBLE);
                                            ProjectIDRL.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                dialog.show();
            }
        });

        /**********************************
         * 选择安全评估
         * *********************************/
        assessmentRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values "0" and "1" become assessment, which is sent unquoted.
                String[] strItems = new String[]{"安全，不涉危化试剂","危险，使用涉危化试剂",};
                final String[] strValues = new String[]{"0","1",};
                final String[] selectedItem = new String[]{""};
                ActionSheetDialog dialog = new ActionSheetDialog(RoomApplyAddActivity.this, ActionSheetDialog.ACTIONSHEETDIALOGTYPE_SIMGLESELECT).builder()
                        .setTitle("请选择安全评估").addSheetItem(strItems, strValues, selectedItem,ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which, String strItem, String strValue) {
                                        assessmentTX.setText(strItem);
                                        assessment=strValue;
                                    }
                                });
                dialog.show();
            }
        });

        /**********************************
         * 申请实验申请
         * *********************************/
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads every field back from its view, so edits typed into the text fields after
                // picking are what get validated and sent.
                RoomApplyAddActivity.this.startDate = startDateTX.getText().toString().trim();
                RoomApplyAddActivity.this.endDate = endDateTX.getText().toString().trim();
                RoomApplyAddActivity.this.cardNumber = cardNumberET.getText().toString().trim();
                RoomApplyAddActivity.this.phone = phoneET.getText().toString().trim();
                RoomApplyAddActivity.this.email = emailET.getText().toString().trim();
                RoomApplyAddActivity.this.project = projectET.getText().toString().trim();
                customProjectName=customProjectNameET.getText().toString().trim();
                String proname=projecttx.getText().toString().trim();
                RoomApplyAddActivity.this.solution = solutionET.getText().toString().trim();

                // Checks run in a fixed order, and the first empty field shows its toast and stops
                // the submission. Email is not checked.
                if(StringUtil.isNullOrEmpty(room)){
                    showToastInHandler("请选择实验室！");
                }else if(StringUtil.isNullOrEmpty(startDate)){
                    showToastInHandler("请输入开始日期！");
                }else if(StringUtil.isNullOrEmpty(endDate)){
                    showToastInHandler("请输入结束日期！");
                }else if(StringUtil.isNullOrEmpty(cardNumber)){
                    showToastInHandler("请输入校园卡号！");
                }else if(StringUtil.isNullOrEmpty(phone)){
                    showToastInHandler("请输入联系电话！");
                }else if(StringUtil.isNullOrEmpty(projectType)){
                    showToastInHandler("请项目类别！");
                }else{
                    // Project type "1" needs a picked project (non-empty projecttx text) and sends
                    // selectpprojectid. Other types need both the typed project id and the custom
                    // name.
                    if("1".equals(projectType)){
                        if(StringUtil.isNullOrEmpty(proname)){
                            showToastInHandler("请选择实验项目！");
                            return;
                        }else{

                            projectId = selectpprojectid;
                            projectName=proname;
                        }
                    }else{
                        if(StringUtil.isNullOrEmpty(project)){
                            showToastInHandler("请输入项目ID！");
                            return;
                        }else if(StringUtil.isNullOrEmpty(customProjectName)){
                            showToastInHandler("请输入自定义项目！");
                            return;
                        }else{
                            projectId = project;
                            projectName=customProjectName;
                        }

                    }
                    // The solution and the assessment are checked after the project branch, so a
                    // missing project is reported first.
                    if(StringUtil.isNullOrEmpty(solution)){
                        showToastInHandler("请输入实验方案！");
                    }else if(StringUtil.isNullOrEmpty(assessment)){
                        showToastInHandler("请输入安全评估！");
                    }else{

                        // The network call runs on a worker. Its result reaches the UI through
                        // mHandler (message 3) or through showToastInHandler.
                        Utility.queueExecute(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                // Wraps the comma-joined ids as a JSON array, so "3,5" becomes
                                // [3,5] and an empty selection becomes [].
                                String sectionstr="["+selectSction+"]";
                                String memberstr=member_list.toString();
                                String devicestr=select_device.toString();
                                String drugsrt=drugs_list.toString();
                                String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/appointments/commit?tokenId="+tokenId;
                                //文本字段经转义后写入JSON
                                String jsonstr="{" +
                                        "\"room\":"+room +
                                        ",\"startDate\":"+JSONObject.quote(startDate) +
                                        ",\"endDate\":"+JSONObject.quote(endDate) +
                                        ",\"cardNumber\":"+cardNumber+
                                        ",\"phone\":"+JSONObject.quote(phone)+
                                        ",\"email\":"+JSONObject.quote(email)+
                                        ",\"projectType\":"+projectType +
                                        ",\"projectId\":"+projectId +
                                        ",\"customProjectName\":"+JSONObject.quote(customProjectName) +
                                        ",\"solution\":"+JSONObject.quote(solution) +
                                        ",\"assessment\":"+assessment +
                                        ",\"sections\":"+sectionstr+
                                        ",\"members\":"+memberstr+
                                        ",\"drugs\":"+drugsrt+
                                        ",\"devices\":"+devicestr+
                                        "}";

                                // The body is assembled by concatenation. The unquoted fields
                                // (room, cardNumber, projectType, projectId, assessment) go in as
                                // raw text.
                                System.out.println(jsonstr);

                                // A null reply skips handling without any message. Otherwise the
                                // reply must hold an "rtndata" object whose "message" is "ok" on
                                // success.
                                JSONObject rtn=ApiClass.HttpPostData(apiurl,jsonstr);

                                System.out.println(rtn);

                                if(rtn!=null){
                                    try {
                                        JSONObject rtndata=rtn.getJSONObject("rtndata");
                                        if("ok".equals(rtndata.getString("message"))){

                                            // Finishing has to happen on the UI thread, so success
                                            // is signalled to mHandler as message 3 rather than
                                            // handled here.
                                            Message message = new Message();
                                            message.obj = "";
                                            message.what = 3;
                                            mHandler.sendMessage(message);

                                        }else{
                                            // Any other message from the server is shown to the
                                            // user as it stands. A malformed reply only prints a
                                            // stack trace.
                                            showToastInHandler(rtndata.getString("message"));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The Callable's return value is not used, so null is enough.
                                return null;
                            }
                        });


                    }
                }
            }
        });

        /*****消息循环处理机制********/
        mHandler = new Handler(){
            // Message 0 or 1 closes the loading dialog; message 3 returns to the caller. Any other
            // code is ignored, and the sections payload in obj is never read.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Message 1 is the sections reply and message 0 its failure. Both dismiss the
                // loading dialog from getSections.
                if(msg.what== 1){
                    dialog.dismiss();
                }else if(msg.what== 0){
                    dialog.dismiss();
                }else if(msg.what== 3) {
                    // Hands result code 3 with an empty bundle to the caller, closes this screen,
                    // then shows the waiting-for-review toast.
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    resultIntent.putExtras(bundle);
                    RoomApplyAddActivity.this.setResult(3, resultIntent);
                    RoomApplyAddActivity.this.finish();
                    showToastInHandler("申请成功，等待审核！");
                }
            }
        };

        // readd runs after every view is bound and the project rows exist, because it writes into
        // them and toggles their visibility. getDevices then loads the device list in the
        // background.
        readd();//加载重新申请传递参数
        getDevices(); //获取设备信息

    }


    /**********************************
     * 重新加载配置
     * *********************************/
    private void readd(){
        // Prefills the form from a previous application when type is "readd". All parsing shares
        // one try block, so the first missing or malformed field stops the rest of the prefill.
        if("readd".equals(this.type)){
            try {
                this.alldata = new JSONObject(this.alldatastr);
                System.out.println("带过来在数据："+this.alldata.toString());
                JSONObject projectobj = new JSONObject();
                JSONObject roominfo = new JSONObject();
                // The name and code reads are guarded by the "id" check, so an object with an id
                // but no name or code throws and ends the prefill.
                if(this.alldata.has("room")){
                    roominfo = this.alldata.getJSONObject("room");
                    String roomname = "";
                    String roomcode = "";
                    if (roominfo.has("id")) this.room = roominfo.getString("id");
                    if (roominfo.has("id")) roomname = roominfo.getString("name");
                    if (roominfo.has("id")) roomcode = roominfo.getString("code");
                    this.roomTX.setText(roomname+"("+roomcode+")");
                }

                //显示类型
                this.yytypeTX.setText("连续多天");
                this.ptype="0";
                //开始日期
                if(this.alldata.has("startDate")) this.startDateTX.setText(this.startDate = this.alldata.getString("startDate"));
                //结束日期
                if(this.alldata.has("endDate")) this.endDateTX.setText(this.endDate = this.alldata.getString("endDate"));

                //节次信息
                if(this.alldata.has("sections")){
                    // Names are joined with "、" for display, while selectSction keeps the ids for
                    // the room picker and the submission.
                    JSONArray ss = this.alldata.getJSONArray("sections");
                    String stext="";
                    for(int s=0;s<ss.length();s++){
                        JSONObject sobj=ss.getJSONObject(s);
                        if("".equals(stext)){
                            stext=sobj.getString("name");
                        }else{
                            stext+="、"+sobj.getString("name");
                        }
                        // Builds selectSction from each section's "id", as the section sheet does.
                        if("".equals(this.selectSction)){
                            this.selectSction=sobj.getString("id");
                        }else{
                            this.selectSction+=","+sobj.getString("id");
                        }
                    }
                    this.sectionsTX.setText(stext);
                }

                //项目类型
                if(this.alldata.has("projectType")){
                    // Maps codes "1" to "4" to the same labels the project-type sheet shows. An
                    // unknown code leaves the label empty but still stores the code.
                    String ptypestr="";
                    if("1".equals(this.alldata.getString("projectType"))){
                        ptypestr="课程实验项目";
                    }else if("2".equals(this.alldata.getString("projectType"))){
                        ptypestr="课外科技创新项目";
                    }else if("3".equals(this.alldata.getString("projectType"))){
                        ptypestr="毕业论文项目";
                    }else if("4".equals(this.alldata.getString("projectType"))){
                        ptypestr="自选兴趣项目";
                    }
                    this.projectTypeTX.setText(ptypestr);
                    this.projectType = this.alldata.getString("projectType");
                }

                //自定义项目
                if(this.alldata.has("customProjectName")) this.customProjectNameET.setText(this.alldata.getString("customProjectName"));
                //项目
                this.selectpprojectid="";
                this.project="";
                this.projectET.setText("");
                if(this.alldata.has("project")) {
                    // The project id goes into both selectpprojectid and projectET, so validation
                    // finds it whichever project-type branch applies.
                    projectobj = this.alldata.getJSONObject("project");
                    this.selectpprojectid=projectobj.getString("id");
                    this.project=projectobj.getString("id");
                    this.projectET.setText(projectobj.getString("id"));
                    if (projectobj.has("name")) this.projecttx.setText(projectobj.getString("name"));
                }

                // Same visibility rule as the project-type sheet, applied to the prefilled type.
                if ("1".equals(this.projectType)) {
                    this.ProjectRL.setVisibility(View.VISIBLE);
                    this.CProjectNameRL.setVisibility(View.GONE);
                    this.ProjectIDRL.setVisibility(View.GONE);
                } else {
                    this.ProjectRL.setVisibility(View.GONE);
                    this.CProjectNameRL.setVisibility(View.VISIBLE);
                    this.ProjectIDRL.setVisibility(View.VISIBLE);
                }
                //实验方案
                if(this.alldata.has("solution")) this.solutionET.setText(this.alldata.getString("solution"));
                //安全评估
                if(this.alldata.has("assessment")){
                    String astr="";
                    // "0" and "1" get the sheet's labels, and any other value leaves the label
                    // empty.
                    this.assessment = this.alldata.getString("assessment");
                    if("0".equals(this.assessment)){
                        astr="安全，不涉危化试剂";
                    }else if("1".equals(this.assessment)){
                        astr="危险，使用涉危化试剂";
                    }
                    this.assessmentTX.setText(astr);
                }

                //新增人员
                if(this.alldata.has("members")){
                    // getString returns the JSON text of the array, which is parsed into a new
                    // list.
                    this.member_list = new JSONArray(this.alldata.getString("members").toString());
                    String xzcy="";
                    for(int i=0;i<this.member_list.length();i++){
                        JSONObject obj = this.member_list.getJSONObject(i);
                        if("".equals(xzcy)){
                            xzcy=obj.getString("fullName");
                        }else{
                            xzcy +="、"+obj.getString("fullName");
                        }
                    }
                    this.membersTX.setText(xzcy);
                }
                //实验试剂
                if(this.alldata.has("drugs")){
                    this.drugs_list = new JSONArray(this.alldata.getString("drugs").toString());
                    String ypsj="";
                    for(int i=0;i<this.drugs_list.length();i++){
                        JSONObject obj = this.drugs_list.getJSONObject(i);
                        if("".equals(ypsj)){
                            ypsj=obj.getString("name");
                        }else{
                            ypsj +="、"+obj.getString("name");
                        }
                    }
                    this.drugsTX.setText(ypsj);
                }
                //实验设备
                if(this.alldata.has("devices")){
                    // Builds the same name(model)[specification] text as getDevices, with a
                    // missing part left as an empty string.
                    this.select_device = new JSONArray(this.alldata.getString("devices").toString());
                    String dstr="";
                    for(int i=0;i<this.select_device.length();i++){
                        JSONObject obj = this.select_device.getJSONObject(i);
                        String dname="";
                        String dmodel="";
                        String dspecification="";
                        if(obj.has("name"))dname=obj.getString("name");
                        if(obj.has("model"))dmodel=obj.getString("model");
                        if(obj.has("specification"))dspecification=obj.getString("specification");

                        if("".equals(dstr)){
                            dstr=dname+"("+dmodel+")"+"["+dspecification+"]";
                        }else{
                            dstr +="、"+dname+"("+dmodel+")"+"["+dspecification+"]";
                        }
                    }
                    this.devicesTX.setText(dstr);
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**********************************
     * 获取仪器设备信息
     * *********************************/
    private void getDevices() {


        // Requests one page of devices (offset zpn, limit zrn). On an "ok" reply it replaces
        // device_list and both sheet arrays, which the device sheet reads when it next opens.
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String zpns = String.valueOf(zpn);
                String zrns = String.valueOf(zrn);
                String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/devices?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns;
                // Failures here only print a stack trace, with no toast and no handler message, so
                // the device sheet stays empty.
                String rtn=ApiClass.HttpGet(apiurl);

                try {
                    JSONObject json = new JSONObject(rtn);
                    if("ok".equals(json.getString("message"))){
                        // "data" is read as a string and parsed again as an object.
                        JSONObject rtndata=new JSONObject(json.getString("data"));
                        device_list = rtndata.getJSONArray("results");

                        DevicesArrValue=new String[device_list.length()];
                        DevicesArrItem=new String[device_list.length()];

                        for(int i=0;i<device_list.length();i++){
                            JSONObject obj = device_list.getJSONObject(i);
                            DevicesArrValue[i]=obj.getString("id");
                            // getString throws when name, model or specification is missing,
                            // leaving the rest of the new arrays unfilled.
                            DevicesArrItem[i]=obj.getString("name")+"("+obj.getString("model")+")"+"["+obj.getString("specification")+"]";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The result is not used.
                return false;
            }
        });
    }


    /**********************************
     * 获取节次信息
     * *********************************/
    private void getSections(){
        // The progress dialog is shown before the request. Message 1 from a successful reply, or
        // message 0 on a failure, dismisses it.
        dialog = new CustomProgressDialog(this, "",
                R.anim.loading);
        dialog.show();
        // Fetches the sections page and fills the section sheet arrays.
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {


                String zpns = String.valueOf(zpn);
                String zrns = String.valueOf(zrn);
                String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/sections?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns;
                String rtn=ApiClass.HttpGet(apiurl);
                try {
                    JSONObject json = new JSONObject(rtn);
                    if("ok".equals(json.getString("message"))){
                        JSONObject rtndata=new JSONObject(json.getString("data"));
                        JSONArray objList = rtndata.getJSONArray("results");
                        List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();

                        // getString("total") must hold an integer, or Integer.valueOf throws
                        // NumberFormatException, which the catch below handles too.
                        int total = Integer.valueOf(rtndata.getString("total")).intValue();
                        SectionsArrItem=new String[objList.length()];
                        SectionsArrValue=new String[objList.length()];
                        // A page shorter than zrn marks the end. A full page moves the offset on,
                        // so the first reply with 200 items sets zpn to 1*200=200 and page to 2.
                        // No second request is made here.
                        if(objList.length()<zrn){
                            pageend="end";
                        }else{
                            zpn=(page*zrn);
                            page=page+1;
                        }
                        for(int i=0;i<objList.length();i++){
                            JSONObject obj = objList.getJSONObject(i);
                            String id="";
                            String section="";
                            String name="";
                            String startTime="";
                            String endTime="";
                            String createdTime="";

                            if(obj.has("createdTime")) createdTime = obj.getString("createdTime");
                            if(obj.has("id"))id = obj.getString("id");
                            if(obj.has("section")){
                                section=obj.getString("section");
                                SectionsArrValue[i]=obj.getString("id");
                            }
                            if(obj.has("name")){
                                name=obj.getString("name");
                                SectionsArrItem[i]=obj.getString("name");
                            }
                            if(obj.has("startTime")) startTime=obj.getString("startTime");
                            if(obj.has("endTime")) endTime=obj.getString("endTime");

                            // Each section is also copied into a map with empty strings for
                            // missing keys. These maps go into message 1.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("section", section);
                            map.put("name", name);
                            map.put("createdTime", createdTime);
                            map.put("startTime", startTime);
                            map.put("endTime", endTime);

                            tempData.add(map);
                        }
                        Message message = new Message();
                        message.obj = tempData;
                        message.what = 1;
                        mHandler.sendMessage(message);
                        // Returns straight away, so the failure toast and message 0 below are
                        // skipped on success.
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null reply, another message or a field that does not parse ends here.
                showToastInHandler("读取数据失败！");
                mHandler.sendEmptyMessage(0);
                return false;
            }
        });
    }

    /**
     * Every child started here uses GREQUEST_CODE, and the result code selects the field: 0 room,
     * 2 members, 3 reagents, 4 project, 5 solution. Each branch swallows its own exceptions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // Nothing in this activity starts a request with code 1.
                data.getExtras();
                break;
            case GREQUEST_CODE:
                System.out.println("--------------------------------------------"+resultCode);
                // RESULT_CANCELED is also 0, so a child closed without data enters this branch.
                // The exception from the null data is swallowed and nothing changes.
                if (resultCode == 0) {
                    try {
                        Bundle bundle = data.getExtras();
                        // Only a different room id clears the chosen devices and their label.
                        // Picking the same room again keeps them.
                        if (!this.room.equals(bundle.getString("roomid").toString())){
                            this.room = bundle.getString("roomid").toString();
                            String roomname = bundle.getString("roomname").toString();
                            String roomcode = bundle.getString("roomcode").toString();
                            roomTX.setText(roomname + "(" + roomcode + ")");
                            this.devicesTX.setText("");
                            this.select_device = new JSONArray();
                        }

                    } catch (Exception e) {

                    }
                } else if (resultCode == 2) {
                    try {
                        Bundle bundle = data.getExtras();
                        // Replaces the member list with the returned JSON text and shows the full
                        // names joined by "、".
                        this.member_list = new JSONArray(bundle.getString("memberlist").toString());
                        String xzcy="";
                        for(int i=0;i<this.member_list.length();i++){
                            JSONObject obj = this.member_list.getJSONObject(i);
                            if("".equals(xzcy)){
                                xzcy=obj.getString("fullName");
                            }else{
                                xzcy +="、"+obj.getString("fullName");
                            }
                        }
                        this.membersTX.setText(xzcy);
                    } catch (Exception e) {

                    }
                } else if (resultCode == 3) {
                    try {
                        Bundle bundle = data.getExtras();
                        // Replaces the reagent list with the returned JSON text and shows the
                        // names joined by "、".
                        this.drugs_list = new JSONArray(bundle.getString("drugslist").toString());
                        String ypsj="";
                        for(int i=0;i<this.drugs_list.length();i++){
                            JSONObject obj = this.drugs_list.getJSONObject(i);
                            if("".equals(ypsj)){
                                ypsj=obj.getString("name");
                            }else{
                                ypsj +="、"+obj.getString("name");
                            }
                        }
                        this.drugsTX.setText(ypsj);
                    } catch (Exception e) {

                    }
                } else if (resultCode == 4) {
                    try {
                        Bundle bundle = data.getExtras();
                        // This local shadows the projectId field. Only selectpprojectid and
                        // projecttx are updated here, and projectId is set later during submit.
                        String projectId = bundle.getString("id").toString();     //获取项目ID
                        String projectName = bundle.getString("proname").toString();     //获取项目名
                        this.projecttx.setText(projectName);
                        this.selectpprojectid = projectId;
                    } catch (Exception e) {

                    }
                }else if(resultCode == 5){
                    try {
                        Bundle bundle = data.getExtras();
                        // Returns the edited plan text. solutionET is read again at submit.
                        String solutionstr=bundle.getString("solutionstr").toString();     //获取实验方案
                        this.solutionET.setText(solutionstr);
                    } catch (Exception e) {

                    }
                }

                break;
            default:
                break;
        }
    }
}
