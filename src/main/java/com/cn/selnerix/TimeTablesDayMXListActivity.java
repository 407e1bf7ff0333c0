/*
 * Shows one day's timetable sections for a single room as a list. The activity takes a JSON array
 * of timetable entries, the date and the room from its intent extras. getData turns each entry
 * into one row per section and sends the rows to mHandler, which appends them to data, refreshes
 * MyAdapter and closes the loading dialog. Pull-to-refresh and load-more are switched off when the
 * list is created. The refresh and load-more callbacks still run their work on mHandler after a
 * two-second delay.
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

public class TimeTablesDayMXListActivity extends BaseActivity  implements XListView.IXListViewListener
{
	/**
	 * Static, so every instance of this activity shares it; onRefresh increments it and copies the
	 * new value into start.
	 */
	private static int refreshCnt = 0;	
	
	private int zpn = 0, zrn = 10;
	private int page = 1;
	private String pageend = "";
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Backs MyAdapter: getCount and getView read it directly, and only mHandler's what==1 branch
	 * adds to it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();

	private Handler mHandler;
	private int start = 0;
	private XListView mListView;
	private ImageView search_btn;
	private String lastShareContent;
	private String lastShareId;
	private String lastCommentId;
	private LayoutInflater inflater;
	private String userid = "";

	private PopupWindow popupWindow;
	Map<String, Object> map;
	/**
	 * One holder field is shared by all rows: getView overwrites it on every call before it fills
	 * that row.
	 */
	private ViewHolder holder = null;
	
	private String mobile,md5pwd;

	CustomProgressDialog dialog;
	
	private String tokenId = "";

	private String startDate = "";
	private String endDate = "";
	private String sections = "";
	private String type = "";
	private JSONArray tb_list = new JSONArray();
	private String tblist = "";
	private String dates = "";
	
	private String roomid = "";
	private String roomname = "";

	
	TextView datetx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_tables_day_mxlist);

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		tokenId = setting.getString("tokenId", "");

		// Built in onCreate on the main thread, so handleMessage runs there, and it may touch the
		// adapter and the dialog.
		mHandler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				super.handleMessage(msg);
				if (msg.what == 1)
				{
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					// getData creates and shows this dialog before it sends the message, so the
					// dialog is never null at this point.
					dialog.dismiss();
				}
			}
		};
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		// Must come after mHandler and the adapter exist, because initView calls getData, which
		// sends to mHandler, and the rows it produces are drawn through adapter.
		initView();
		
	}

	@SuppressWarnings("deprecation")
	private void initView()
	{
		// The extras must hold timeTables, dates, roomid and roomname; a missing key makes
		// getString return null, and the toString call then throws.
		Bundle bundle = this.getIntent().getExtras();
		tblist = bundle.getString("timeTables").toString().trim();
		dates = bundle.getString("dates").toString().trim();
		

		roomid = bundle.getString("roomid").toString().trim();
		roomname = bundle.getString("roomname").toString().trim();
		
		System.out.println(tblist);

		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");// 移动电话
		md5pwd = setting.getString("md5pwd", "");// MD5加密字符串
		TextView headertitle = (TextView) findViewById(R.id.pub_header_title);
		headertitle.setText(roomname);
		
		datetx = (TextView) findViewById(R.id.datetx);
		datetx.setText(dates);

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);

		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		getData();
	}
	
	/**
	 * Parses tblist and builds one row map per section of each entry. A row copies the entry's id,
	 * course name, teacher fullName and classification name, and a nested key that is absent
	 * leaves "". For example, an entry with two sections gives two rows that share the same
	 * course, teacher and class. A JSONException, such as one from a missing "id", skips the
	 * message, and no rows are added.
	 */
	private void getData(){
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		try {
			tb_list = new JSONArray(tblist);
			List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < tb_list.length(); i++) {
				String coursename = "";
				String tfullName = "";
				String classificationname = "";
				JSONObject courseobj = new JSONObject();
				JSONObject teacherobj = new JSONObject();
				JSONObject classificationobj = new JSONObject();
				JSONArray sectionsList = new JSONArray();
				
				JSONObject obj = tb_list.getJSONObject(i);
				if(obj.has("course"))
				{
					courseobj = obj.getJSONObject("course");
					if(courseobj.has("name"))
					{
						coursename = courseobj.getString("name");
					}
				}
				if(obj.has("teacher"))
				{
					teacherobj = obj.getJSONObject("teacher");
					if(teacherobj.has("fullName"))
					{
						tfullName = teacherobj.getString("fullName");
					}
				}
				if(obj.has("classification"))
				{
					classificationobj = obj.getJSONObject("classification");
					if(classificationobj.has("name"))
					{
						classificationname = classificationobj.getString("name");
					}
				}
				if(obj.has("sections"))
				{
					sectionsList = obj.getJSONArray("sections");
				}
				// sectionsList starts as an empty array, so an entry without "sections" adds no
				// rows.
				for(int x=0;x<sectionsList.length();x++){
					

					JSONObject sectionobj = sectionsList.getJSONObject(x);
					String sectionsname = "";
					String sectionid = "";
					String section = "";
					String sectionstart = "";
					String sectionend = "";
					if(sectionobj.has("name"))
					{
						sectionsname = sectionobj.getString("name");
					}
					if(sectionobj.has("id"))
					{
						sectionid = sectionobj.getString("id");
					}
					if(sectionobj.has("section"))
					{
						section = sectionobj.getString("section");
					}
					if(sectionobj.has("startTime"))
					{
						sectionstart = sectionobj.getString("startTime");
					}
					if(sectionobj.has("endTime"))
					{
						sectionend = sectionobj.getString("endTime");
					}
					map = new HashMap<String, Object>();
					map.put("id", obj.getString("id"));
					map.put("roomname", roomname);
					map.put("coursename", coursename);
					map.put("tfullName", tfullName);
					map.put("classificationname", classificationname);
					map.put("roomname", roomname);

					map.put("sectionsname", sectionsname);
					map.put("section", section);
					map.put("sectionid", sectionid);

					map.put("sectionstart", sectionstart);
					map.put("sectionend", sectionend);

					tempData.add(map);
				}
				
			}
			
			// The handler picks up the rows later on the main loop, after getData returns.
			Message message = new Message();
			message.obj = tempData;
			message.what = 1;
			mHandler.sendMessage(message);
		
		} catch (JSONException e1) {
				e1.printStackTrace();
	    }
	}
	
	/**
	 * Runs getData again unless pageend equals "end"; in that case it shows a toast saying all
	 * data is loaded.
	 */
	private void geneItems()
	{
			if (!"end".equals(pageend))
			{
				getData();
			} else
			{
				Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
			}		
	}

	/**
	 * Stops both XListView indicators and sets the refresh-time label from the string resource.
	 */
	private void onLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh()
	{
		// After two seconds, takes the next shared counter value and clears items, but leaves data
		// and the adapter as they are.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore()
	{
		// After two seconds, calls geneItems, then stops the indicators.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Reads the outer activity's data list; getItem and getItemId both return the position, not
	 * the row map.
	 */
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;

		MyAdapter(Context context)
		{
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled row reuses the holder stored in its tag, so the findViewById lookups run
			// only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.timetable_section_list_item, null);
				holder.SectionNameTX = (TextView) convertView.findViewById(R.id.SectionNameTX);
				holder.setime = (TextView) convertView.findViewById(R.id.setime);
				holder.coursetx = (TextView) convertView.findViewById(R.id.coursetx);
				holder.teachertx = (TextView) convertView.findViewById(R.id.teachertx);
				holder.classificationtx = (TextView) convertView.findViewById(R.id.classificationtx);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder =(ViewHolder) convertView.getTag();
			}
			// Each row map must hold every key read here, or toString throws; getData sets all of
			// them, using "" for any absent value.
			holder.SectionNameTX.setText(data.get(position).get("sectionsname").toString());
			holder.setime.setText(data.get(position).get("sectionstart").toString()+"~"+data.get(position).get("sectionend").toString());
			holder.coursetx.setText("课程："+data.get(position).get("coursename").toString());
			holder.teachertx.setText("教师："+data.get(position).get("tfullName").toString());
			holder.classificationtx.setText("班级："+data.get(position).get("classificationname").toString());
			return convertView;
		}

	}
	static class ViewHolder {
		public TextView SectionNameTX;
		public ImageView itemico;
		public TextView setime;
		public TextView coursetx;
		public TextView teachertx;
		public TextView classificationtx;
		public RelativeLayout room_loayout_bt;
		
	}

}
