/*
 * Lets the user write a reply to one message-board entry and posts it to the server. The entry id
 * and topic come in as extras; the topic is shown and the reply text is typed in. On confirm,
 * empty text only shows a toast; otherwise a background task POSTs the id and the text. If the
 * reply's message is "ok", it signals mHandler, which closes the screen, and any other outcome
 * shows a failure toast.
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
import android.widget.TextView;

import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复留言
 *
 */
public class MessageReplyActivity extends BaseActivity {

    String mobile = "", md5pwd = "";
    String mid = "", position = "", topic = "", content = "";
    private TextView topicET;
    private EditText contentET;
    private Button ok_btn;
    private String tokenId = "";

    private Handler mHandler;
    CustomProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reply);
        // 初始化
        Bundle bundle = this.getIntent().getExtras();
        // mid and topic are required extras; a missing one makes onCreate throw.
        mid = bundle.getString("mid").toString().trim();
        topic = bundle.getString("topic").toString().trim();
        SharedPreferences setting = PreferenceManager
                .getDefaultSharedPreferences(this);
        mobile = setting.getString("mobile", "");
        md5pwd = setting.getString("md5pwd", "");
        tokenId = setting.getString("tokenId", "");
        dialog = new CustomProgressDialog(this, "", R.anim.loading);

        ((TextView)findViewById(R.id.pub_header_title)).setText("回复留言");

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 2 is sent only after the server answers "ok", so the screen closes only on
                // a confirmed reply.
                if (msg.what == 2) {

                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("position", "");
                    resultIntent.putExtras(bundle);
                    // Closes with RESULT_CANCELED and an empty position, so a caller that waits
                    // for a result gets no position back.
                    MessageReplyActivity.this.setResult(RESULT_CANCELED, resultIntent);
                    MessageReplyActivity.this.finish();
                }

            }

        };

        topicET = (TextView) findViewById(R.id.topicET);
        contentET = (EditText) findViewById(R.id.contentET);
        topicET.setText(topic);

        ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                topic = topicET.getText().toString().trim();
                content = contentET.getText().toString().trim();
                // The trimmed text is checked before anything is queued, so whitespace-only input
                // never reaches the server.
                if (StringUtil.isNullOrEmpty(content)) {
                    showToastInHandler("请输入回复！");
                } else {
                    Utility.queueExecute(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {

                            String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/messageBoards/" + mid + "/reply?tokenId=" + tokenId;
                            // 回复内容按 JSON 字符串转义
                            String jsonstr = "{\"messageBoard\":" + mid + ",\"content\":" + JSONObject.quote(content) + "}";
                            JSONObject rtn = ApiClass.HttpPostData(apiurl, jsonstr);
                            if (rtn != null) {
                                try {
                                    // The server's answer is nested as JSON text under rtndata, so
                                    // it is parsed a second time.
                                    JSONObject json = new JSONObject(rtn.getString("rtndata"));
                                    // Any other reply only toasts, so the screen stays open for
                                    // another try.
                                    if ("ok".equals(json.getString("message"))) {
                                        System.out.println(json.getString("message"));
                                        Message message = new Message();
                                        message.obj = "";
                                        message.what = 2;
                                        mHandler.sendMessage(message);
                                        return null;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A null reply, a parse failure or a message other than "ok" all end
                            // here.
                            showToastInHandler("操作失败！");
                            return null;
                        }
                    });
                }

            }

        });

    }
}
