/*
 * Shows one equipment record as a read-only form and hands a selection or save result back to the
 * activity that started it. onCreate reads the "eid", "type" and "showdata" extras. When type is
 * "showdata" it parses showdata and posts it to mHandler as a what-1 message, which fills the
 * fields and stores eid, devicename and the room values. The title OK button returns those stored
 * values with result code 1. ok_btn instead sends the name to the server through
 * Utility.queueExecute. An "ok" reply comes back as a what-2 message that returns position, type
 * and eid with result code 0 and finishes.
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

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowDeviceSelectNewActivity extends BaseActivity
{

    String mobile = "";
    String md5pwd = "";
    /**
     * Besides "xg", the value "showdata" makes onCreate fill the form from the showdata extra;
     * ok_btn sends a PUT only for "xg" and a POST for every other value.
     */
    String type = "";  // 操作类型     xg  修改
    /**
     * Starts as the "eid" extra and is replaced by the "id" of any record shown; it names the
     * record in the PUT URL and is returned as "deviceid" and "eid".
     */
    String eid="";      //仪器编号
    String position="";

    /**
     * JSON text of one record, parsed only when type is "showdata".
     */
    String showdata="";

    /**
     * These four stay empty unless a shown record carries a name or a room with a name, so
     * title_ok may return empty strings.
     */
    String devicename="";
    String roomid="";
    String roomname="";
    String roomcode="";

    private EditText createdTime;

    private EditText createdUser;
    private EditText name;
    private EditText code;
    private EditText model;
    private EditText specification;

    private EditText price;
    private EditText room;//位置
    private EditText purchaseDate;
    private EditText depositary;
    private EditText vender;
    private EditText description;
    private Button ok_btn;

    CustomProgressDialog dialog;

    private Handler mHandler;


    /**
     * Passed to setResult as the result code after a successful save.
     */
    private static final int GREQUEST_CODE = 0;
    /**
     * Passed to setResult as the result code when the title OK button returns the selection.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;

    /**
     * Appended as the tokenId query parameter on both API URLs.
     */
    private String tokenId="";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_device_select_new);


        Bundle bundle = getIntent().getExtras();
        // Bundle.getString returns null for a missing key, so the toString call throws; the
        // starter must supply all three extras.
        this.eid = bundle.getString("eid").toString().trim();
        this.type=bundle.getString("type").toString().trim();

        this.showdata=bundle.getString("showdata").toString().trim();

        final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        mobile = setting.getString("mobile", "");
        md5pwd = setting.getString("md5pwd", "");
        tokenId = setting.getString("tokenId", "");



        dialog = new CustomProgressDialog(this, "", R.anim.loading);

        // Created in onCreate, so it handles messages on the main thread; the queued Callable
        // touches the views only by posting here.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.what == 1)
                {
                    try{
	                   JSONObject obj = (JSONObject) msg.obj;
	                   // A missing "id" throws here, which skips every field below and the dialog
	                   // dismissal.
	                   String id = obj.getString("id");

	                   eid=id;

	                   if(obj.has("room")) {
                           // The room value is read back as text and parsed again as its own
                           // object. For a room {"name":"Lab A","code":"101","id":"7"} the field
                           // shows "Lab A(101)". A room that has a name but no code or id throws,
                           // and one with no name shows the previous values.
                           JSONObject roomobj=new JSONObject(obj.getString("room").toString());
                           if(roomobj.has("name")) {
                               roomname=roomobj.getString("name");
                               roomcode=roomobj.getString("code");
                               roomid=roomobj.getString("id");
                           }
                           room.setText(roomname +"("+roomcode+")");
                       }
                        if(obj.has("name")){
                            name.setText(obj.getString("name"));
                            devicename=obj.getString("name");
                        }
                        if(obj.has("code")){
                            code.setText(obj.getString("code"));
                        }

                        if(obj.has("model")){
                            model.setText(obj.getString("model"));
                        }
                        if(obj.has("specification")) {
                            specification.setText(obj.getString("specification"));
                        }
                        if(obj.has("price")) {
                            price.setText(obj.getString("price"));
                        }
                        if(obj.has("purchaseDate")) {
                            purchaseDate.setText(obj.getString("purchaseDate"));
                        }
                        if(obj.has("depositary")) {
                            depositary.setText(obj.getString("depositary").toString());
                        }
                        if(obj.has("vender")) {
                            vender.setText(obj.getString("vender").toString());
                        }
                        if(obj.has("description")) {
                            description.setText(obj.getString("description").toString());
                        }

                        if(obj.has("createdUser")) {

                            // Parsed the same way as room; only its fullName is shown.
                            JSONObject userobj=new JSONObject(obj.getString("createdUser").toString());
                            if(userobj.has("fullName")) {
                                createdUser.setText(userobj.getString("fullName"));
                            }
                        }

                        if(obj.has("createdTime")) {
                            createdTime.setText(obj.getString("createdTime"));
                        }
	                   // Reached only when no JSONException was thrown above.
	                   dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(msg.what==2)
                {
                    // The save succeeded: hand position, type and eid back to the caller and
                    // close.
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("position", position);
                    bundle.putString("type",type);
                    bundle.putString("eid",eid);

                    resultIntent.putExtras(bundle);

                    BorrowDeviceSelectNewActivity.this.setResult(GREQUEST_CODE, resultIntent);
                    finish();

                    showToastInHandler("登记成功！");

                }
            }
        };

        initView();

        // Only "showdata" fills the form, so "xg" or any other type opens with empty fields.
        if(!"xg".equals(type)){
            if("showdata".equals(type))
            {
                try {
                    JSONObject rtndata=new JSONObject(showdata.toString());
                    // Sent through the same what-1 path as any record, and initView has already
                    // bound the fields the handler writes to.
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
	
	
	/**
	 * Binds the twelve form fields, makes them read-only, and wires the back, title OK and ok_btn
	 * buttons.
	 */
	private void initView() {
		
		ImageView title_back=(ImageView)findViewById(R.id.title_back);
		title_back.setVisibility(View.VISIBLE);
		//绑定事件
		title_back.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
		    	finish();				
			}
		});
        name = (EditText)this.findViewById(R.id.name);
        code= (EditText) this.findViewById(R.id.code);
        model= (EditText) this.findViewById(R.id.model);
        specification= (EditText) this.findViewById(R.id.specification);
        price= (EditText) this.findViewById(R.id.price);
        room= (EditText) this.findViewById(R.id.room);
        purchaseDate= (EditText) this.findViewById(R.id.purchaseDate);
        depositary= (EditText) this.findViewById(R.id.depositary);
        vender= (EditText) this.findViewById(R.id.vender);
        description= (EditText) this.findViewById(R.id.description);
        createdUser= (EditText) this.findViewById(R.id.createdUser);
        createdTime= (EditText) this.findViewById(R.id.createdTime);

        // Every field starts read-only. setEditable(true) is the only way to make them editable.
        setEditable(false);





        // Returns the current selection without any server call; the values are whatever the last
        // what-1 message stored.
        Button title_ok=(Button)findViewById(R.id.title_ok);
        title_ok.setVisibility(View.VISIBLE);

        title_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("deviceid", eid);
                bundle.putString("devicename", devicename);
                bundle.putString("roomname", roomname);
                bundle.putString("roomcode", roomcode);
                bundle.putString("roomid", roomid);

                resultIntent.putExtras(bundle);

                BorrowDeviceSelectNewActivity.this.setResult(SCANNIN_GREQUEST_CODE, resultIntent);

                finish();
            }
        });

        ok_btn=(Button)this.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network request runs inside the Callable given to Utility.queueExecute and
                // reports back only through mHandler.
                Utility.queueExecute(new Callable<Boolean>()
                {
                    public Boolean call() throws Exception
                    {

                        JSONObject rtn = null;

                        String nametx = name.getText().toString().trim();
                        String modeltx = model.getText().toString().trim();
                        String specificationtx = specification.getText().toString().trim();
                        String pricetx = price.getText().toString().trim();

                        // The body is built by hand from the name alone, quoted and escaped by
                        // JSONObject.quote. A name of Scope 1 gives {"name":"Scope 1"}, and an
                        // empty name gives {}.
                        String jsonstr="";
                        if(!"".equals(nametx)) {
                            jsonstr = "\"name\":" + JSONObject.quote(nametx);
                        }

                        jsonstr="{"+jsonstr+"}";
                        System.out.println(jsonstr);

                        String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments?tokenId="+tokenId;


                        // "xg" updates the existing record at /api/largeEquipments/{eid}; other
                        // types post a new one to the collection.
                        if("xg".equals(type)){
                            rtn = ApiClass.HttpPutData(Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments/"+eid+"?tokenId="+tokenId, jsonstr);

                        }else {
                            rtn = ApiClass.HttpPostData(apiurl, jsonstr);
                        }
                        if (rtn != null)
                        {
                            try
                            {
                                // The reply holds the server's JSON as text under "rtndata". Only
                                // a message of "ok" sends what 2; any other message or a parse
                                // error leaves the screen open with no notice.
                                JSONObject json = new JSONObject(rtn.getString("rtndata"));
                                if ("ok".equals(json.getString("message")))
                                {
                                    System.out.println(json.getString("message"));

                                    Message message = new Message();
                                    message.obj = "";
                                    message.what = 2;
                                    mHandler.sendMessage(message);

                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // The return value is false on every path.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Sets focusable and focusable-in-touch-mode together on all twelve fields, since an EditText
     * must have both to take input by touch. The Boolean is unboxed, so null throws.
     */
    private void setEditable(Boolean ed){
        if(ed){
            name.setFocusable(true);
            name.setFocusableInTouchMode(true);

            model.setFocusable(true);
            model.setFocusableInTouchMode(true);

            specification.setFocusable(true);
            specification.setFocusableInTouchMode(true);


            price.setFocusable(true);
            price.setFocusableInTouchMode(true);


            room.setFocusable(true);
            room.setFocusableInTouchMode(true);

            createdUser.setFocusable(true);
            createdUser.setFocusableInTouchMode(true);


            createdTime.setFocusable(true);
            createdTime.setFocusableInTouchMode(true);

            code.setFocusable(true);
            code.setFocusableInTouchMode(true);

            purchaseDate.setFocusable(true);
            purchaseDate.setFocusableInTouchMode(true);


            depositary.setFocusable(true);
            depositary.setFocusableInTouchMode(true);

            vender.setFocusable(true);
            vender.setFocusableInTouchMode(true);

            description.setFocusable(true);
            description.setFocusableInTouchMode(true);


        }else{
            name.setFocusable(false);
            name.setFocusableInTouchMode(false);

            model.setFocusable(false);
            model.setFocusableInTouchMode(false);

            specification.setFocusable(false);
            specification.setFocusableInTouchMode(false);


            price.setFocusable(false);
            price.setFocusableInTouchMode(false);


            room.setFocusable(false);
            room.setFocusableInTouchMode(false);

            createdUser.setFocusable(false);
            createdUser.setFocusableInTouchMode(false);


            createdTime.setFocusable(false);
            createdTime.setFocusableInTouchMode(false);

            code.setFocusable(false);
            code.setFocusableInTouchMode(false);

            purchaseDate.setFocusable(false);
            purchaseDate.setFocusableInTouchMode(false);


            depositary.setFocusable(false);
            depositary.setFocusableInTouchMode(false);

            vender.setFocusable(false);
            vender.setFocusableInTouchMode(false);

            description.setFocusable(false);
            description.setFocusableInTouchMode(false);
        }
    }
}
