/*
 * Shows a list of drug and reagent entries passed in as a JSON array string under the "drugs"
 * intent extra. onCreate builds mHandler, the adapter and the XListView, then calls getData.
 * getData parses each object's id, name, amount and unit into a map, using "" for missing keys,
 * and sends the list to mHandler as what=1. The handler appends the rows to data, refreshes the
 * adapter and dismisses the progress dialog. Pull refresh and load-more are both switched off
 * here, so onRefresh and onLoadMore run only if the list view calls them.
 */
package com.cn.selnerix;

import android.app.Activity;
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

public class DRListActivity extends Activity implements
XListView.IXListViewListener {

	/**
	 * zpn and zrn are passed to getData as strings, but getData does not read its arguments, so
	 * each call parses the whole extra.
	 */
	private int zpn = 0; // 起始下标
	private int zrn = 20; // 返回数量
	private int page = 1; // 翻页
	/**
	 * geneItems compares this with "end". It starts as "" and this class assigns it nowhere else,
	 * so that check passes and getData runs.
	 */
	private String pageend = "";
	private XListView mListView;
	private LayoutInflater inflater;
	CustomProgressDialog dialog;
	Map<String, Object> map;
	private String mobile, md5pwd;	
	private String drugs;

	/**
	 * list collects parsed rows inside getData and is handed to the handler. data holds the rows
	 * the adapter shows and is filled only by the handler's addAll.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();
	@SuppressWarnings("unused")
	private Handler zHandler;
	private Handler mHandler = null, mHandler1;
	private int start = 0;
	/**
	 * This count is static, so it carries across instances of the activity; onRefresh increments
	 * it and copies it into start.
	 */
	private static int refreshCnt = 0;
	private String deptid, userid = "";
	private PopupWindow popupWindow;
	private ImageView search_btn;
	private String lastCommentId;
	private String lastShareId;
	private String lastShareContent;

	/**
	 * One shared holder field, reassigned on every getView call.
	 */
	private ViewHolder holder = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drlist);
		dialog = new CustomProgressDialog(DRListActivity.this, "", R.anim.loading);
		// Needs both the extras bundle and the "drugs" value to be present; otherwise this line
		// throws. The string is trimmed before it is parsed.
		drugs = getIntent().getExtras().getString("drugs").toString().trim();
		initView();
		// The handler must exist before getData runs, because getData sends to it. The message is
		// processed on this thread's looper after onCreate returns, by which time the adapter is
		// set.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;					
					data.addAll(tempData);				
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};
		adapter = new MyAdapter(DRListActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// 是否显示加载
		mListView.setPullLoadEnable(false);
		// 是否下拉刷新
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		getData(String.valueOf(zpn), String.valueOf(zrn));
	}

	private void initView() { 
		getIntent().getExtras();

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(DRListActivity.this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");

		((TextView) findViewById(R.id.pub_header_title)).setText("药品试剂列表");

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DRListActivity.this.finish();
			}
		});		
	}
	
	// 解析传入的药品试剂 JSON 数组并交给主线程刷新列表
	private void getData(String zpns, String zrns) { 
			// Each call creates and shows a fresh dialog in the field; the handler dismisses
			// whichever dialog the field holds at that time.
			dialog = new CustomProgressDialog(DRListActivity.this, "", R.anim.loading);
			dialog.show();
			iconMap.clear();	
	
			if (drugs != null) {
			try {
				// For example, [{"name":"A","amount":"5","unit":"ml"}] yields one map with id "",
				// name "A", amount "5" and unit "ml", which the adapter shows as "A" and "5ml".
				JSONArray jsonarr = new JSONArray(drugs);
				for (int i = 0; i < jsonarr.length(); ++i) {
					JSONObject obj = jsonarr.getJSONObject(i);
					String id = "",name="",amount="",unit="";
					if (obj.has("id")) {
						id = obj.getString("id");
					}
					if (obj.has("name")) {
						name = obj.getString("name");
					}
					if (obj.has("amount")) {
						amount = obj.getString("amount");
					}
					if (obj.has("unit")) {
						unit = obj.getString("unit");
					}
					map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("name", name);
					map.put("amount", amount);
					map.put("unit", unit);
					list.add(map);
				}
				
				Message message = new Message();
				message.obj=list;
				message.what = 1;
				mHandler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
	
	private void geneItems() {
		if (!"end".equals(pageend)) {
			getData(String.valueOf(zpn), String.valueOf(zrn));
		} else {
			Toast.makeText(DRListActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// The work runs on mHandler 2000 ms later, on the same thread that handles the data
		// message.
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
				// geneItems may start another getData parse before onLoad resets the list header
				// and footer.
				geneItems();
				onLoad();
			}
		}, 2000);
	}
	/**
	 * 
	 * 药品试剂信息
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.dr_list_item, null);
				
				holder.nametx = (TextView) convertView.findViewById(R.id.nametx);
				holder.amountunit = (TextView) convertView.findViewById(R.id.amountunit);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);				
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			

			// Every map value comes from getData as a non-null String, so toString and trim here
			// do not meet null.
			holder.nametx.setText(data.get(position).get("name").toString().trim());
			holder.amountunit.setText(data.get(position).get("amount").toString().trim()+data.get(position).get("unit").toString().trim());
			
			// The row click listener has an empty body, so tapping a row does nothing.
			holder.con_loayout_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					
				}
			});

			return convertView;
		}
	}
	
	static class ViewHolder {
		public RelativeLayout con_loayout_bt;
		public ImageView itemico;
		public TextView nametx;
		public TextView amountunit;
	}
	
}
