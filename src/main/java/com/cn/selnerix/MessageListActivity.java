/*
 * Shows the message board as a paged list that the user can pull to refresh or pull up to extend,
 * and opens a detail screen for a tapped row. getData shows a progress dialog and queues a
 * background GET for one page, using the offset zpn and the page size zrn. It turns each result
 * into a row map and posts the batch to mHandler, which appends it to data on the main thread and
 * refreshes MyAdapter. The paging fields zpn, page and pageend are changed by the background task
 * and by onRefresh, and are read by geneItems.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言板<br/>
 *
 */
public class MessageListActivity extends Fragment implements XListView.IXListViewListener{
	/**
	 * Static, so every instance of this fragment shares the count; each pull-to-refresh increments
	 * it and copies the new value into start.
	 */
	private static int refreshCnt = 0;  //下拉刷新计数器
	private String deptid;
	private Handler mHandler,mHandler1;
	private XListView mListView;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	CustomProgressDialog dialog;
	private String lastShareId, lastCommentId, lastShareContent;
	
	/**
	 * zpn is the offset sent with the next request and zrn the page size, with page counting the
	 * full pages received so far; for example, after two full pages of 20, zpn is 40 and page is
	 * 3.
	 */
	private int zpn=0;
	private int zrn=20;
	private int page=1; 
	/**
	 * Set to "end" once a page comes back shorter than zrn. After that, load-more only shows a
	 * toast until a pull-to-refresh resets it.
	 */
	private String pageend = "";
	private String md5pwd;
	
	private String mobile;
	Map<String, Object> map;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private Handler zHandler;
	/**
	 * Backing list of MyAdapter: only mHandler appends to it, and only onRefresh clears it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	
	private String userid = "";
	private ViewHolder holder = null;
	private String tokenId = "";

	public MessageListActivity() {

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_message_list, container, false);
		
		// Read once when the view is created; every list request appends it to the URL, and a
		// missing preference yields "".
		tokenId = PreferenceManager.getDefaultSharedPreferences(MessageListActivity.this.getActivity()).getString("tokenId", "");
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 carries the row maps of one page; they are appended, not swapped in, so
				// pages pile up until onRefresh clears data.
				if (msg.what == 1) {
					List<Map<String, Object>> tempData = (List<Map<String, Object>>)msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					dialog.dismiss();
					Toast.makeText(mListView.getContext(), "读取数据失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The adapter must exist before getData runs, since the handler calls notifyDataSetChanged
		// on it when the first page arrives.
		adapter=new MyAdapter(getActivity());
		
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);

		// The first page is requested at once, with offset 0 and limit 20.
		getData(String.valueOf(zpn),String.valueOf(zrn));
		
		return view;
	}

	/**
	 * Shows a new progress dialog, closing the one of a load still running, and fetches one page
	 * in the background.
	 */
	private void getData(final String zpns,final String zrns){
		
		if(dialog != null){
			dialog.dismiss();
		}
		dialog = new CustomProgressDialog(getActivity(), "",
				R.anim.loading);
		dialog.show();
		iconMap.clear();
		
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Offset and limit are read from the fields when the task runs, so zpn must
				// already hold the next offset when getData is called.
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String keywordStr = "";
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/messageBoards?tokenId=" + tokenId  + "&offset=" + zpns + "&limit=" + zrns + keywordStr;
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println(rtn);
				if(rtn != null){
					try {
						JSONObject json = new JSONObject(rtn);
						if("ok".equals(json.getString("message"))){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							int totalRecord = Integer.valueOf(rtndata.getString("total")).intValue();
							// A short page marks the end and leaves zpn as it was; a full page
							// moves to the next offset, e.g. page 1 of 20 sets zpn to 20 and page
							// to 2.
							if(objList.length()<zrn){
								pageend = "end";
							}else{
								zpn = page*zrn;
								page++;
							}
							
							for (int i = 0; i < objList.length(); i++) {
								
								JSONObject obj = objList.getJSONObject(i);
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));//编号
								map.put("createdTime", obj.optString("createdTime"));//创建时间
								map.put("topic", obj.optString("topic")); //主题
								// The whole JSON object is kept so the detail screen can rebuild
								// the message from its text without a second request.
								map.put("msginfo", obj);
								String state = "";
								// "1" shows as reviewed and "0" as pending; any other state shows
								// an empty label.
								if("1".equals(obj.optString("state"))) {
									state = "已审核";
								} else if("0".equals(obj.optString("state"))){
									state = "待审核";
								}
								map.put("state", state); 
								//createdUser; an entry without it or its fullName shows no author
								JSONObject userobj = obj.optJSONObject("createdUser");
								map.put("createdUser", userobj == null ? "" : userobj.optString("fullName"));
								tempData.add(map);
							}
							
							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							// UI work is handed to the main thread.
							mHandler.sendMessage(message);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A null reply, a message other than "ok" or a reply that fails to parse closes
				// the dialog with a toast.
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});

	}

	private void geneItems() {
		//页面加载完全部数据
		if(!"end".equals(pageend)){
			//页面加数据
			getData(String.valueOf(zpn),String.valueOf(zrn));
		}else{
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops both the refresh and load-more animations and stamps the header time; it runs right
	 * after getData is queued, so the header hides while the request may still be running.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After a 2 s delay this bumps the refresh counter, clears the rows and the paging state,
		// fetches the first page again and hides the pull header.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Because this runs on mHandler's main thread, data is cleared and the list
				// redrawn before the new first page can be appended.
				start = ++refreshCnt;
				items.clear();
				data.clear();
				adapter.notifyDataSetChanged();
				zpn = 0;
				page = 1;
				pageend = "";
				getData(String.valueOf(zpn),String.valueOf(zrn));
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// When pageend is "end", geneItems only shows a toast, so the footer just stops
				// without a request.
				geneItems();
				onLoad();
			}
		}, 2000);
	}
	
	public class MyAdapter extends BaseAdapter {
		/** 从名字可以看出，这是一个填充器 */
		private LayoutInflater mInflater = null;

		/** 构造函数，通过它得到填充器 */
		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/** 得到总个数的方法，不能少 */
		public int getCount() {
			// The row count follows data, so appends made by mHandler show up once
			// notifyDataSetChanged is called.
			return data.size();
		}

		/** 得到id的方法，不能少 */
		public Object getItem(int position) {
			// Returns the position itself, not the row map; getView and the click handler read
			// rows straight from data.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/** 呵呵，得到试图的方法就是这里了 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// A new row view gets its own holder stored as its tag, so a recycled view reuses
				// its looked-up children instead of searching again.
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holder.topic = (TextView) convertView.findViewById(R.id.topic);
				holder.createUser = (TextView) convertView.findViewById(R.id.createUser);
				holder.createdTime = (TextView) convertView.findViewById(R.id.createdTime);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Each value is converted with toString, so every key filled in getData must be
			// non-null; state and createdUser default to "" for that reason.
			holder.topic.setText(data.get(position).get("topic").toString().trim());
			holder.createUser.setText(data.get(position).get("createdUser").toString().trim());
			holder.createdTime.setText(data.get(position).get("createdTime").toString().trim());
			holder.state.setText(data.get(position).get("state").toString().trim());
			
			// The listener is set again on every bind, so a recycled view opens the row it now
			// shows rather than an earlier position.
			holder.con_loayout_bt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(MessageListActivity.this.getActivity(), MessageMXActivity.class);
					intent.putExtra("mid", data.get(position).get("id").toString().trim());
					intent.putExtra("topic", data.get(position).get("topic").toString().trim());
					// The stored JSONObject is sent as its JSON text, which MessageMXActivity
					// parses back into the message.
					intent.putExtra("msginfo", data.get(position).get("msginfo").toString());
					MessageListActivity.this.startActivityForResult(intent, 0);
				}
			});

			return convertView;
		}
	}

	/** 存放控件 */
	static class ViewHolder {
		public TextView topic;
		public TextView createUser;
		public TextView createdTime;
		public TextView state;
		public ImageView itemico;
		public RelativeLayout con_loayout_bt;
	}
}
