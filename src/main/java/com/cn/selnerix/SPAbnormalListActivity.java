/*
 * Fragment that fills an XListView with blank placeholder rows, 20 per load, without contacting a
 * server. onCreateView builds the handler, adapter and list, then calls getData, which posts a new
 * list of empty rows to mHandler; the handler appends them to data and refreshes the adapter on
 * the main thread. Load-more goes through geneItems after a 2-second delay and, since pageend is
 * never set to "end" here, always adds another 20 rows; refresh only stops the animations.
 * onDestroyView clears pending handler work so delayed callbacks do not run after the view is
 * gone.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

public class SPAbnormalListActivity extends Fragment
		implements XListView.IXListViewListener {
	private XListView mListView;
	private Handler mHandler;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private String lastCommentId;
	private String lastShareId;
	private String lastShareContent;
	/**
	 * zpn and zrn are passed to getData as strings but never changed here.
	 */
	private int zpn = 0;
	private int zrn = 20;
	private int page = 1;
	/**
	 * Stays empty in this class, so geneItems never reaches its toast branch.
	 */
	private String pageend = "";
	private String deptid;
	private String mobile;
	private String md5pwd;
	private TextView movebm;
	private TextView deleteself;
	private View splitv;
	protected static Context mContext = null;
	private static int refreshCnt = 0;
	CustomProgressDialog dialog;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by MyAdapter; only the handler appends to it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();

	MyAdapter adapter = null;
	Map<String, Object> map;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private Handler mHandler1;
	private Handler zHandler;
	private int start = 0;

	private String userid = "";
	private ViewHolder holder = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_spabnormal_list,
				container, false);

		/** 初始化界面上各个控件 */
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only message 1 is ever sent; each one appends a batch and closes the dialog
				// opened by the matching getData call.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};

		adapter = new MyAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		// Initial load: data starts with 20 rows once this message is handled.
		this.getData(String.valueOf(zpn), String.valueOf(zrn));

		return view;
	}

	/**
	 * The offset and limit arguments are not used. Each call posts a new batch of 20 empty rows,
	 * so data grows by 20 with each load.
	 */
	private void getData(String zpns, String zrns) {
		// Each call opens a new progress dialog that the handler dismisses when the batch is
		// appended.
		dialog = new CustomProgressDialog(getActivity(), "", R.anim.loading);
		dialog.show();
		iconMap.clear();
		// A new list each call means the posted message owns its rows and a later call cannot
		// change rows already appended.
		list = new ArrayList<Map<String, Object>>();
		// Each placeholder row has id, ssid, name and note keys, all empty strings.
		for (int i = 0; i < 20; i++) {
			map = new HashMap<String, Object>();
			map.put("id", "");
			map.put("ssid", "");
			map.put("name", "");
			map.put("note", "");
			list.add(map);
		}

		Message message = new Message();
		message.obj = list;
		message.what = 1;
		mHandler.sendMessage(message);
	}

	/**
	 * Called from onLoadMore; with pageend always empty it always adds 20 more rows, so data grows
	 * 20, 40, 60 on successive loads.
	 */
	private void geneItems() {
		if (!"end".equals(pageend))
			getData(String.valueOf(zpn), String.valueOf(zrn));
		else
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	/**
	 * After 2 seconds this bumps the shared refresh counter, clears items and stops the
	 * animations; data is not reloaded.
	 */
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				start = ++refreshCnt;
				items.clear();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * The delayed task needs the activity for the dialog and toast, which is why onDestroyView
	 * removes it.
	 */
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	/** Drops the pending refresh and load-more work, which needs the activity and this view. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler.removeCallbacksAndMessages(null);
	}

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

		// Get a View that displays the data at the specified position in the
		// data set.
		// 获取一个在数据集中指定索引的视图来显示数据
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Only dmbutton and OrderRL are looked up, and no text is set, so rows show the
			// layout's own content.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sp_list_item, null);
				holder.dmbutton = (RelativeLayout) convertView
						.findViewById(R.id.dmbutton);
				holder.OrderRL = (RelativeLayout) convertView
						.findViewById(R.id.OrderRL);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.OrderRL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();

					intent.setClass(getActivity(), RoomApplyMXActivity.class);
				}
			});
			return convertView;
		}

	}

	/**
	 * Views cached per inflated row and kept in the view tag; getView fills only dmbutton and
	 * OrderRL.
	 */
	static class ViewHolder {
		public ImageView itemico;
		public TextView conname;
		public TextView connote;
		public RelativeLayout dmbutton;
		public RelativeLayout OrderRL;
	}

}
