/*
 * Shows a read-only list of approval records that arrive as a JSON array string in the intent
 * extra "opinions"; nothing is fetched from the network. onCreate reads the extra and preferences
 * through initView, then getData parses each record into a map of id, createdTime, state, opinion
 * and fullName and posts the batch to mHandler. The handler appends the batch to data, which
 * MyAdapter renders into opinions_list_item rows, turning the state code into a label. Both pull
 * gestures are turned off on the list.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.util.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpinionsListActivity extends BaseActivity  implements XListView.IXListViewListener{
	private LayoutInflater inflater;
	private Handler mHandler;
	private int zpn = 0;
	private int zrn = 20;
	private int page = 1;
	private String pageend = "";
	/**
	 * Collects every row getData parses and is the object sent in the message; the handler copies
	 * its contents into data with addAll.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	Map<String, Object> map;
	private PopupWindow popupWindow;
	private String deptid; 
	CustomProgressDialog dialog;
	private ImageView search_btn;
	
	private String lastShareId;
	private String lastCommentId;
	private String lastShareContent;
	private String mobile="";
	private String md5pwd="";
	private Handler zHandler;
	private Handler mHandler1;
	private XListView mListView;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	private static int refreshCnt = 0;
	private String opinions="";
	private String userid="";
	private ViewHolder holder = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinions_list);
		initView();
		// getData only queues its message with sendMessage, so this handler runs after onCreate
		// returns, by which time adapter and the list view below exist.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if(msg.what==1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>)msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};
		
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// The whole record set comes in one intent extra, so there is no paging to drive from the
		// list gestures.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		getData(String.valueOf(zpn),String.valueOf(zrn));
	}
	private void initView(){
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		// getExtras() and the "opinions" string must both be present, or this call throws before
		// the screen is built.
		opinions = this.getIntent().getExtras().getString("opinions").toString().trim();
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(OpinionsListActivity.this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		TextView pub_header_title = (TextView) this
				.findViewById(R.id.pub_header_title);
		pub_header_title.setText("审批记录列表");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpinionsListActivity.this.finish();
			}
		});
	}
	private void getData(final String zpns,final String zrns) {
		// Each call creates and shows a fresh dialog; the handler dismisses whichever one is
		// current when the batch arrives.
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		iconMap.clear();
			if(opinions!=null) {
				JSONArray jsonarr;
				// If the JSON cannot be parsed, only the stack trace is printed: no message is
				// sent, so the list stays empty and this dialog is not dismissed.
				try {
					jsonarr = new JSONArray(opinions);
					for(int i=0;i<jsonarr.length();i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					String id = "";
					String createdTime = "";
					String state  = "";
					String opinion = "";
					String fullName = "";
					// Starts as an empty object, so fullName stays "" when a record has no
					// createdUser.
					JSONObject userinfo = new JSONObject();
					if(obj.has("id"))
						id = obj.getString("id");
					if(obj.has("createdTime"))
						createdTime = obj.getString("createdTime");
					if(obj.has("state"))
						state = obj.getString("state");
					if(obj.has("opinion"))
						opinion = obj.getString("opinion");
					if(obj.has("createdUser"))
						userinfo = obj.getJSONObject("createdUser");
					if(userinfo.has("fullName"))
						fullName = userinfo.getString("fullName");

					// The map field is replaced for each record, so every row in list is a
					// separate map.
					map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("createdTime", createdTime);
					map.put("state", state);
					map.put("opinion", opinion);
					map.put("fullName", fullName);
					list.add(map);
				}
			    // One message carries all parsed records, which gives a single adapter refresh per
			    // call.
			    Message message = new Message();
				message.obj = list;
				message.what = 1;
				mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				showToastInHandler("没有数据");
			}
	}
	/**
	 * Requests more rows unless pageend is "end", in which case a long toast says everything is
	 * loaded.
	 */
	private void geneItems() {
		if(!"end".equals(pageend)){
			 getData(String.valueOf(zpn),String.valueOf(zrn));
		}else{
			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
        
    }
	/**
	 * Ends both the header and footer animations and stamps the refresh time from a string
	 * resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
	@Override
	public void onRefresh() {
		// After a 2000 ms delay on the main-thread handler, this bumps the static refreshCnt,
		// which all instances share, clears items and ends the animation; data is left as it is.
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
			// Returns the position index, not the row map; rows are read from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row keeps its ViewHolder in the tag, so views are looked up only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.opinions_list_item, null);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.createdTime = (TextView) convertView.findViewById(R.id.createdTime);
				holder.opinion =(TextView) convertView.findViewById(R.id.opinion);
				holder.userName =(TextView) convertView.findViewById(R.id.userName);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String states = "" ;
			// A state of "0" shows as approved and "1" as not approved; any other value leaves the
			// label blank.
			if("0".equals(data.get(position).get("state").toString().trim())) {
				states = "审批通过";
			}else if("1".equals(data.get(position).get("state").toString().trim())){
				states = "审批不通过";
			}
			holder.state.setText(states);
			// Every value was stored as a String by getData, so these toString calls have non-null
			// values to work on.
			holder.createdTime.setText(data.get(position).get("createdTime").toString().trim());
			holder.opinion.setText(data.get(position).get("opinion").toString().trim());
			holder.userName.setText(data.get(position).get("fullName").toString().trim());
			holder.con_loayout_bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
	}
static class ViewHolder {
	public TextView createdTime;
	public TextView state;
	public TextView opinion;
	public TextView userName;
	public RelativeLayout con_loayout_bt;
	public ImageView itemico;
	}
}
