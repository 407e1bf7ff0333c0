/*
 * Lets the user post a topic and a message to the server's message board. The submit button trims
 * both fields and rejects an empty one with a toast. Otherwise it queues a JSON POST to
 * /api/messageBoards, with the tokenId that onCreate read from the default preferences added to
 * the query. An "ok" reply sends message 2 to mHandler, which finishes the screen.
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
import android.widget.TextView;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendActivity extends BaseActivity {
	private Handler mHandler;
	CustomProgressDialog  dialog;
	private String content="";
	private String topic="";
	private String tokenId="";
	private Button ok_btn;
	private EditText topicET;
	private EditText contentET;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_send);
		dialog=new CustomProgressDialog(this,"",R.anim.loading);
		SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(this);
		// Read once per creation. A missing key gives "", which still goes into the URL as
		// "tokenId=".
		tokenId=setting.getString("tokenId", "");
		// Built in onCreate on the main thread, so handleMessage runs there even though message 2
		// is sent from the queued Callable.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2:
					// message posted: close this screen
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("position","");
					resultIntent.putExtras(bundle);
					// The caller gets RESULT_CANCELED and an empty "position" extra, even after a
					// successful post.
					MessageSendActivity.this.setResult(RESULT_CANCELED, resultIntent);
					finish();
					break;
				default:
					break;
				}
			}
		};
		initView();
	}
	private void initView(){
		TextView pub_header_title=(TextView) findViewById(R.id.pub_header_title);
		pub_header_title.setText("发表留言");
		ok_btn=(Button) findViewById(R.id.ok_btn);
		topicET=(EditText) findViewById(R.id.topicET);
		contentET=(EditText) findViewById(R.id.contentET);
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt=(ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These are stored in fields because the Callable reads them later on another
				// thread. They are set before the task is queued.
				topic=topicET.getText().toString().trim();
				content=contentET.getText().toString().trim();
				if (StringUtil.isNullOrEmpty(topic)){
					showToastInHandler("请输入主题！");
				}else if (StringUtil.isNullOrEmpty(content)){
					showToastInHandler("请输入留言！");
				}else{
					Utility.queueExecute(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							// The request runs in Utility.queueExecute and reports success to the
							// screen through mHandler message 2, anything else with a toast.
							String apiurl=Constants.DEFAULT_SERVER_ADDR+"/api/messageBoards"+"?tokenId="+tokenId;
							// JSONObject escapes the values, so a topic of Hi and a content of x
							// give {"topic":"Hi","content":"x"}.
							String jsonstr=new JSONObject().put("topic",topic).put("content",content).toString();
						
							JSONObject jsonobj=ApiClass.HttpPostData(apiurl,jsonstr);
							System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/messageBoards"+"====="+jsonstr);
							if (jsonobj!=null){
								try {
									 // "rtndata" holds JSON as a string, so it is parsed a second
									 // time. A missing key lands in the catch and the screen stays
									 // open with a toast.
									 jsonobj=new JSONObject(jsonobj.getString("rtndata"));
									
									// Any other message leaves the screen open with a toast.
									if ("ok".equals(jsonobj.getString("message"))){
											System.out.println(jsonobj.getString("message"));
											Message message = new Message();
											message.obj = "";
											message.what = 2;
											mHandler.sendMessage(message);
											// Returning here keeps the failure toast below from
											// also showing after a success.
											return null;
							        }
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Reached on a null reply, a JSONException, or a message other than
							// "ok".
							showToastInHandler("操作失败！");
							return null;
						}
					});
				}
			}
		});
	}
	
}
