/*
 * Lets the user edit a list of members, each a full name and a student ID. The list starts from a
 * JSON array passed in the "memberlist" extra and goes back as JSON text in the same extra, with
 * result code 2. member_list holds the JSON form and data holds the row maps the adapter shows;
 * each change passes through getData or mHandler, so both keep the same order. An add appends to
 * member_list and rebuilds data from it; a delete removes from data and rebuilds member_list from
 * it.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.listview.XListView.IXListViewListener;
import cn.com.util.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberSelectAddActivity extends BaseActivity implements IXListViewListener {
    private Button okbtn;
    private Button add_btn;
    private EditText xuehaotx;
    private EditText nametx;
	private XListView mListView;
	private static int refreshCnt = 0;
	private Handler mHandler;
	CustomProgressDialog dialog;
	private int zpn = 0;
	private int zrn = 20;
	private int page=1;
	private String pageend="";
	private long exitTime = 0;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by MyAdapter, each a map with "fullName" and "studentId". It is changed only
	 * inside mHandler, on the main thread.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	MyAdapter adapter = null;
	Map<String, Object> map;
	private String lastCommentId;
	private String lastShareId;
	private String lastShareContent;
	private int start = 0;
	private String userid = "";
	private String mobile;
	private String md5pwd;
	private String deptid;
	private ViewHolder holder = null;
	private String tokenId="";
	/**
	 * JSON form of the member list and the value returned to the caller. getData("new") and every
	 * delete replace it with a new array.
	 */
	private JSONArray member_list=new JSONArray();
	private long numbers=0;
	private String memberlist="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_select_add);
        SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
        tokenId = sharedPreferences.getString(
				"tokenId", "");
        // The caller must supply a "memberlist" string extra holding a JSON array of objects that
        // have "fullName" and "studentId". getData("new") at the end of onCreate parses it.
        memberlist=this.getIntent().getExtras().getString("memberlist").toString().trim();
        this.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
        ImageView back_bt = (ImageView)findViewById(R.id.title_back);
        back_bt.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Returns the current member_list, with its adds and deletes, under result code 2.
    			// The back key in onKeyDown returns the same thing.
    			Intent resultIntent = new Intent();  
    	        Bundle bundle = new Bundle();  
    	        bundle.putString("memberlist", member_list.toString());
    	        resultIntent.putExtras(bundle);  
                MemberSelectAddActivity.this.setResult(2, resultIntent); 
    			finish();
    		}
         });
        
        
        okbtn = (Button)findViewById(R.id.ok_btn);
        add_btn = (Button)findViewById(R.id.add_btn);
        xuehaotx = (EditText)findViewById(R.id.xuehaotx);
        nametx = (EditText)findViewById(R.id.nametx);
        okbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
			}
		});
        
        add_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			   try {
					String name = nametx.getText().toString().trim();
					String xuehao = xuehaotx.getText().toString().trim();
					if("".equals(name)){
						showToastInHandler("请输入姓名！");
					}else{
					  if("".equals(xuehao)){
						showToastInHandler("请输入学号！");
					   }else{
					     numbers=numbers+1;
					     JSONObject sobj = new JSONObject();
	                    sobj.put("fullName", name);
	                    sobj.put("studentId", xuehao);
	                    // The new entry goes to the end of member_list. getData("ss") then
	                    // rebuilds every row from it, because any type other than "new" keeps
	                    // member_list instead of reading the extra again.
	                    member_list.put(sobj);
	                    getData("ss");
	                    nametx.setText("");
	                    xuehaotx.setText("");
					   }
					}
               } catch (JSONException e) {
				e.printStackTrace();
			  }
			}
		});
        
        // Built with no looper argument while on the main thread, so both message kinds run there.
        // It must exist before getData runs at the end of onCreate.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 carries a full row list from getData and replaces data rather than adding
				// to it.
				if(msg.what==1){
					data.clear();
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
				}else if(msg.what==2){
					int location = (Integer) msg.obj;
					data.remove(location);
					adapter.notifyDataSetChanged(); 
					member_list=new JSONArray();
					try {
					  for(int i=0;i<data.size();i++){
						JSONObject sobj = new JSONObject();
	                    sobj.put("studentId", data.get(i).get("studentId").toString());
	                    sobj.put("fullName", data.get(i).get("fullName").toString());
	                    member_list.put(sobj);
		               }
		            } catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
        // The "new" type makes getData replace member_list with the parsed extra before it builds
        // the rows.
        getData("new");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key returns the member list the same way the title back button does, instead of
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent resultIntent = new Intent();  
	        Bundle bundle = new Bundle();  
	        bundle.putString("memberlist", member_list.toString());
	        resultIntent.putExtras(bundle);  
            this.setResult(2, resultIntent); 
			finish();
			return false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
	/**
	 * Builds one row map for each member_list entry and posts the list as a what-1 message, so the
	 * rows redraw after the current callback returns. An entry missing either key throws
	 * JSONException, which is only printed; no message is sent and the rows stay as they were.
	 */
	private void getData(String type) {
		try {
			if("new".equals(type)){
			 member_list=new JSONArray(memberlist);
			}
			List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
			for(int i=0;i<member_list.length();i++){
				JSONObject obj = member_list.getJSONObject(i);
				map = new HashMap<String, Object>();
				map.put("fullName", obj.getString("fullName"));
				map.put("studentId",obj.getString("studentId"));
				tempData.add(map);
				numbers=numbers+1;
			}
			Message message = new Message();
			message.obj = tempData;
			message.what = 1;
			mHandler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void geneItems() {
		 if("end".equals(pageend)){
			Toast.makeText(MemberSelectAddActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		 }
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
	@Override
	public void onRefresh() {
		// After a 2 s delay it bumps the static refresh counter, which every instance shares,
		// clears items and stops the indicator. The rows themselves are not reloaded.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			 geneItems();
			 onLoad();
			}
		}, 2000);
	}
	/**
	 * getItem and getItemId both return the position, so row data is read from data by index.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row view reuses the ViewHolder kept in its tag, which skips the
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.member_list_item, null);
				holder.xmtx = (TextView)convertView.findViewById(R.id.xmtx);
				holder.xhtx = (TextView)convertView.findViewById(R.id.xhtx);
				holder.delbtn = (ImageView)convertView.findViewById(R.id.delbtn);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.xmtx.setText("姓名："+data.get(position).get("fullName").toString());
			holder.xhtx.setText("学号："+data.get(position).get("studentId").toString());
			// A new listener is attached on every bind so that it holds this row's current
			// position, which is the index the what-2 message removes.
			holder.delbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Message message = new Message();
					message.obj = position;
					message.what = 2;
					mHandler.sendMessage(message);
				}
			});
			return convertView;
		}

	}

	static class ViewHolder {
		public TextView xmtx;
		public TextView xhtx;
		public RelativeLayout con_loayout_bt;
		public ImageView delbtn;
	}
}
