/*
 * Lets the user build a list of drugs, each with a name, an amount and a unit, and hands that list
 * back to the calling screen as JSON text. The list arrives as the "drugslist" extra and is parsed
 * into drugs_list; getData turns each drugs_list entry into a row map and posts the rows to
 * mHandler, which replaces the adapter's data and redraws. Adding appends to drugs_list and
 * re-runs getData, while deleting goes the other way: the handler removes the row from data and
 * rebuilds drugs_list from what is left. The back arrow and the hardware back key both return
 * drugs_list under "drugslist" with result code 3 before finishing.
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
import cn.com.util.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugsSelectAddActivity extends BaseActivity implements XListView.IXListViewListener {
	private Button add_btn;
	private EditText nameET, amountET, unitET;
	private XListView mListView;
	private int zpn = 0; // 当前页数
	private int zrn = 20;
	private int page = 1;// 当前加载页数
	private String pageend = "";
	private long exitTime = 0;

	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LayoutInflater inflater;// 加载layout下的布局
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private ArrayList<String> items = new ArrayList<String>();

	private Handler mHandler;

	MyAdapter adapter = null;

	/**
	 * Static, so the count is shared by every instance of this activity and survives between them.
	 */
	private static int refreshCnt = 0;
	private int start = 0;

	private PopupWindow popupWindow;

	Map<String, Object> map;
	private String lastShareId;
	private String lastCommentId;
	private String lastShareContent;
	private String deptid;
	private String md5pwd;
	private String mobile;
	private String userid = "";
	CustomProgressDialog dialog;

	private ViewHolder holder = null;
	private String tokenId = "";
	/**
	 * Working copy of the list that is handed back; each element holds name, amount and unit, and
	 * the array object is replaced on the first load and after every delete.
	 */
	private JSONArray drugs_list = new JSONArray();
	private long numbers = 0;
	/**
	 * Raw JSON text from the intent, parsed only when getData is called with "new".
	 */
	private String drugslist = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drugs_select_add);

		SharedPreferences setpreporfence = PreferenceManager.getDefaultSharedPreferences(DrugsSelectAddActivity.this);
		// A missing key yields an empty token rather than null.
		tokenId = setpreporfence.getString("tokenId", "");

		Bundle extras = getIntent().getExtras();

		// The extra must be present; if its text is not a JSON array, the parse in getData fails,
		// drugs_list keeps its empty initial array and no rows are shown.
		drugslist = extras.getString("drugslist").toString().trim();

		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("drugslist", drugs_list.toString()); // 添加回传数据
				resultIntent.putExtras(bundle);
				// The caller gets code 3 with the current drugs_list text, so every add and delete
				// made here is returned on exit.
				setResult(3, resultIntent);// 回传

				finish();

			}
		});

		add_btn = (Button) findViewById(R.id.add_btn);
		nameET = (EditText) findViewById(R.id.nameET);
		amountET = (EditText) findViewById(R.id.amountET);
		unitET = (EditText) findViewById(R.id.unitET);
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					String name = nameET.getText().toString().trim();
					String amount = amountET.getText().toString().trim();
					String unit = unitET.getText().toString().trim();

					// The fields are checked in order name, amount, unit; only the first empty one
					// is reported and nothing is added.
					if ("".equals(name)) {
						showToastInHandler("请输入名称！");

					} else if ("".equals(amount)) {
						showToastInHandler("请输入数量！");

					} else if ("".equals(unit)) {
						showToastInHandler("请输入单位！");
					} else {
						numbers++;// 处方药序号

						JSONObject sobj = new JSONObject();
						sobj.put("name", name);
						// "12" becomes the int 12; "1.5" or "abc" throws before sobj is put into
						// drugs_list, so a bad amount adds no entry.
						sobj.put("amount", Integer.parseInt(amount));
						sobj.put("unit", unit);
						drugs_list.put(sobj);

						// Any type other than "new" skips re-parsing the intent text, so the rows
						// are rebuilt from drugs_list including the entry just added.
						getData("ss");

						// The inputs are cleared only after a successful add.
						nameET.setText("");
						amountET.setText("");
						unitET.setText("");

					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					// An amount that is no whole number an int holds is refused; the fields keep
					// their text to be corrected.
					showToastInHandler("请输入正确的数量！");
				}

			}
		});

		// Created on the main thread, so both cases run there: what 1 replaces every row, what 2
		// deletes the row at the index in obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取更新后的消息，刷新药品列表的内容
				if (msg.what == 1) {
					// Clearing first makes each what-1 message a full replacement rather than an
					// append.
					data.clear();

					@SuppressWarnings("unchecked")
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
				} else if (msg.what == 2) {

					// obj is the position captured when that row's delete button was bound.
					int location = (Integer) msg.obj;
					data.remove(location);
					adapter.notifyDataSetChanged();

					// Rebuilt from the remaining rows so the returned JSON matches what is shown;
					// amounts are written here as the row's text value.
					drugs_list = new JSONArray();
					try {

						for (int i = 0; i < data.size(); i++) {
							JSONObject sobj = new JSONObject();
							sobj.put("name", data.get(i).get("name").toString());
							sobj.put("amount", data.get(i).get("amount").toString());
							sobj.put("unit", data.get(i).get("unit"));
							drugs_list.put(sobj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		};
		adapter = new MyAdapter(DrugsSelectAddActivity.this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// 设置刷新
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		getData("new");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the key-down of back is handled, giving the same result as the back arrow; consumed
		// stays false in this branch.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("drugslist", drugs_list.toString()); // 添加回传数据
			resultIntent.putExtras(bundle);
			setResult(3, resultIntent);// 回传
			finish();

		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@SuppressWarnings({ "unchecked" })
	private void getData(String type) {
		try {
			if ("new".equals(type)) {
				drugs_list = new JSONArray(drugslist);
			}
			List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < drugs_list.length(); i++) {
				JSONObject obj = drugs_list.getJSONObject(i);

				map = new HashMap<String, Object>();

				map.put("name", obj.getString("name"));
				map.put("amount", obj.getString("amount"));
				map.put("unit", obj.getString("unit"));

				tempData.add(map);
				numbers++;// 处方药序号
			}

			// Rows go through the handler instead of into data directly, so data changes only
			// inside the main-thread message loop.
			Message message = new Message();
			message.obj = tempData;
			message.what = 1;
			mHandler.sendMessage(message);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void geneItems() {

		// The "all loaded" toast is shown only when pageend equals "end"; otherwise this does
		// nothing.
		if ("end".equals(pageend)) {

			Toast.makeText(DrugsSelectAddActivity.this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	private void onLoad() {
		// Ends both the header and footer animations and sets the refresh label from a string
		// resource.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// Runs after 2 s; bumps the shared refreshCnt and clears items before resetting the list
		// header.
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

	/*
	 * 药品列表适配器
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
			// Returns the position itself, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.drugs_list_item, null);

				holder.nametx = (TextView) convertView.findViewById(R.id.nametx);
				holder.amounttx = (TextView) convertView.findViewById(R.id.amounttx);
				holder.unittx = (TextView) convertView.findViewById(R.id.unittx);
				holder.delbtn = (ImageView) convertView.findViewById(R.id.delbtn);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nametx.setText("名称：" + data.get(position).get("name").toString());
			holder.unittx.setText("数量：" + data.get(position).get("amount").toString());
			holder.amounttx.setText("单位：" + data.get(position).get("unit").toString());
			// The listener is set on every bind, so a recycled view deletes the position it shows
			// now, not the one it was created for.
			holder.delbtn.setOnClickListener(new View.OnClickListener() {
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

	/**
	 * Holds one row's child views so getView skips repeated findViewById calls.
	 */
	static class ViewHolder {
		public TextView nametx;
		public TextView amounttx;
		public TextView unittx;
		public RelativeLayout con_loayout_bt;
		public ImageView delbtn;
	}

}
