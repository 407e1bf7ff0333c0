/*
 * Parses the "devices" JSON array into one map per device, with every field kept as a string. A
 * BaseAdapter then shows those maps as rows in an XListView. getData fills the list before the
 * adapter is set, so the first layout already sees every row without a notify call.
 */
package com.cn.selnerix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the device list parsed from the JSON array passed in the "devices" intent extra (the
 * devices of an appointment, split by room in RoomApplyMXActivity). Paging and refresh are
 * turned off.
 */
public class IEListActivity extends Activity {

	private XListView mListView;
	/**
	 * Holds the map currently being filled; getData replaces it for each array element before
	 * adding it to data.
	 */
	Map<String, Object> map;
	private String devices;

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	MyAdapter adapter = null;

	/**
	 * Shared by every getView call, but each call reassigns it before use, so it only ever refers
	 * to the row being bound.
	 */
	private ViewHolder holder = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ielist);
		// The extras and the "devices" key must be present, or this throws NullPointerException.
		devices = getIntent().getExtras().getString("devices").toString().trim();
		initView();
		// Must run before setAdapter so that getCount returns the full size on the first layout,
		// since nothing calls notifyDataSetChanged later.
		getData();
		adapter = new MyAdapter(IEListActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// 是否显示加载
		mListView.setPullLoadEnable(false);
		// 是否下拉刷新
		mListView.setPullRefreshEnable(false);
	}

	private void initView() {
		((TextView) findViewById(R.id.pub_header_title)).setText("仪器设备列表");

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IEListActivity.this.finish();
			}
		});
	}

	// 解析传入的仪器设备 JSON 数组
	private void getData() {
		try {
			// A malformed string stops the loop at the first bad element. Rows parsed before that
			// stay, the rest are dropped, and only a stack trace is printed.
			JSONArray jsonarr = new JSONArray(devices);
			for (int i = 0; i < jsonarr.length(); ++i) {
				JSONObject obj = jsonarr.getJSONObject(i);
				// Missing keys become "", so the adapter's toString() calls never see null.
				map = new HashMap<String, Object>();
				for (String key : new String[] { "name", "model", "specification", "department", "equipmentNumber", "category" }) {
					// For example, the element {"name":"A","model":"M1"} gives a row titled
					// "A(M1)" with empty 使用部门, 仪器编号, 仪器分类 and 规格 values.
					map.put(key, obj.optString(key));
				}
				data.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * 仪器设备信息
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
			// Returns the position rather than the device map; code that needs the data reads data
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are reused: a fresh row is inflated and its views are looked up only once, and
			// a recycled row brings its holder back through the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.equipments_list_item, null);

				holder.ename = (TextView) convertView.findViewById(R.id.ename);
				holder.department = (TextView) convertView.findViewById(R.id.department);
				holder.equipmentNumber = (TextView) convertView.findViewById(R.id.equipmentNumber);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.model = (TextView) convertView.findViewById(R.id.model);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// Same row text as the large-instrument list: "name(model)" and labelled details.
			holder.ename.setText(data.get(position).get("name").toString().trim()+"("+data.get(position).get("model").toString().trim()+")");
			holder.department.setText("使用部门："+data.get(position).get("department").toString().trim());
			holder.equipmentNumber.setText("仪器编号："+data.get(position).get("equipmentNumber").toString().trim());
			holder.category.setText("仪器分类："+data.get(position).get("category").toString().trim());
			// The view with id model shows the specification line, while the model itself goes in
			// brackets in the title.
			holder.model.setText("规格："+data.get(position).get("specification").toString().trim());

			return convertView;
		}
	}

	static class ViewHolder {
		public TextView ename, department, equipmentNumber, category, model;
	}

}
