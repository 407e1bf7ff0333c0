/*
 * Lists unaudited message-board entries, fetched page by page from the server's
 * /api/messageBoards/unaudited endpoint with the saved tokenId. getData shows a progress dialog
 * and queues a callable that fetches, parses and pages the reply. Results come back to mHandler as
 * what 1 (append rows), 0 (failure toast) or 100 (remove the row last opened). Tapping a row opens
 * MessageMXActivity for a result, and result code 100 removes that row. Pull-to-refresh resets
 * paging and fetches again; load-more fetches the next page until a short page marks the end.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.listview.XListView.IXListViewListener;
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

public class MessageDsListActivity extends Fragment implements IXListViewListener {
    /**
     * Request code used when a row's detail screen is opened; onActivityResult matches on it.
     */
    private static final int GREQUEST_CODE = 0; 
    private static final int SCANNIN_GREQUEST_CODE = 1;
	private XListView mListView;
	private static int refreshCnt = 0;
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;
	CustomProgressDialog dialog;
	/**
	 * Offset of the next page to request. It starts at 0 and grows by zrn after each full page.
	 */
	private int zpn = 0;
	/**
	 * Page size sent as the limit; a reply with fewer rows marks the last page.
	 */
	private int zrn = 20;
	/**
	 * Count of full pages received plus one; used to compute the next offset.
	 */
	private int page=1;
	/**
	 * Set to "end" once a short page arrives. It blocks load-more requests until a refresh clears
	 * it.
	 */
	private String pageend="";
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	MyAdapter adapter = null;
	Map<String, Object> map;
	private String lastCommentId;
	private String lastShareId;
	private String lastShareContent;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	private String userid = "";
	private String mobile;
	private String md5pwd;
	private String deptid;
	private ViewHolder holder = null;
	private String tokenId="";
	/**
	 * Index of the row last opened. It is -1 until a row is tapped, and what 100 removes a row
	 * only when the index is above -1.
	 */
	private int select_position=-1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_message_ds_list, container,false);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		tokenId = sharedPreferences.getString(
				"tokenId", "");
		// Created in onCreateView on the main thread, so its messages run there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 appends the page to data rather than replacing it, so pages build up in
				// the order they arrive.
				if(msg.what==1){
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}else if(msg.what==0){
					dialog.dismiss();
					Toast.makeText(mListView.getContext(), "读取数据失败！", Toast.LENGTH_SHORT).show();
				}else if(msg.what==100){
					if(select_position>-1){
					data.remove(select_position);
					adapter.notifyDataSetChanged();
					}
				}
			}
		};
		
		adapter = new MyAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		// First request: offset 0, limit 20.
		getData(String.valueOf(zpn), String.valueOf(zrn));
		return view;
	}

	/**
	 * The callable reads the zpn and zrn fields when it runs, not these arguments. The offset is
	 * whatever the previous page left there. The dialog of a load still running is closed first.
	 */
	private void getData(String zpns, String zrns) {
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog = new CustomProgressDialog(getActivity(),"",R.anim.loading);
		dialog.show();
		iconMap.clear();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String zpns =String.valueOf(zpn);
			    String zrns =String.valueOf(zrn);
			    String keywordStr="";
				// keywordStr is empty, so the query carries only tokenId, offset and limit.
				String apiurl = Constants.DEFAULT_SERVER_ADDR+"/api/messageBoards/unaudited?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns+keywordStr;
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						String status = json.getString("message");
						// Only a reply whose "message" is "ok" is parsed. "data" is read as text
						// and parsed again to get "results" and "total".
						if ("ok".equals(status)) {
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							int total=Integer.valueOf(rtndata.getString("total"));
							// Paging example with zrn 20. From page 1, a full page of 20 sets zpn
							// to 20 and page to 2. The next full page sets zpn to 40 and page to
							// 3. A page of 7 then sets pageend to "end" and leaves zpn at 40.
							if(objList.length()<zrn){
								pageend="end";
							}else{
								zpn=(page*zrn);
							    page=page+1;
							 }
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));
								map.put("createdTime", obj.optString("createdTime"));
								map.put("topic", obj.optString("topic"));
								// The whole entry object is kept so that a tap can pass it on as
								// JSON text.
								map.put("msginfo",obj);
								String state="";
								// State "1" shows as audited and "0" as pending audit; any other
								// value leaves the label empty.
								if("1".equals(obj.optString("state"))){
								   state="已审核";	
								}else if("0".equals(obj.optString("state"))){
								   state="待审核";	
								}
								map.put("state",state);
								// An entry without createdUser or its "fullName" shows no author.
								JSONObject userobj = obj.optJSONObject("createdUser");
								map.put("createdUser", userobj == null ? "" : userobj.optString("fullName"));
								tempData.add(map);
							}
							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							mHandler.sendMessage(message);
							// The callable returns false on both paths; the result travels in the
							// handler message.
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

	/**
	 * Runs on load-more: once pageend is "end" it shows the all-loaded toast; otherwise it fetches
	 * the next page at the current zpn.
	 */
	private void geneItems() {
		if("end".equals(pageend)){
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}else{
			getData(String.valueOf(zpn), String.valueOf(zrn));
		}
	}

	/**
	 * Stops both XListView indicators and sets the refresh-time label from the ganggang string.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
	@Override
	public void onRefresh() {
		// After 2 s a pull-to-refresh clears the rows and the paging state, fetches the first page
		// again and stops the indicator.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = ++refreshCnt;
				items.clear();
				data.clear();
				adapter.notifyDataSetChanged();
				zpn=0;
				page=1;
				pageend="";
				getData(String.valueOf(zpn), String.valueOf(zrn));
				// onLoad runs right after the fetch is queued, so the indicator stops before the
				// reply arrives; the progress dialog covers the wait.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After 2 s it either fetches the next page or shows the end toast. It then stops the
		// indicator without waiting for the fetch.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			 geneItems();
			 onLoad();
			}
		}, 2000);
	}
	
	/**
	 * Binds data rows to message_list_item views; getItem and getItemId return the position.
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holder.topic = (TextView)convertView.findViewById(R.id.topic);
				holder.createUser = (TextView)convertView.findViewById(R.id.createUser);
				holder.createdTime = (TextView)convertView.findViewById(R.id.createdTime);
				holder.state = (TextView)convertView.findViewById(R.id.state);
				holder.con_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.topic.setText(data.get(position).get("topic").toString().trim());
			holder.createUser.setText(data.get(position).get("createdUser").toString().trim());
			holder.createdTime.setText(data.get(position).get("createdTime").toString().trim());
			holder.state.setText(data.get(position).get("state").toString().trim());
			// The listener is rebuilt on every bind so that it holds this row's position. That
			// position is stored in select_position before the detail screen opens.
			holder.con_loayout_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MessageMXActivity.class);
					intent.putExtra("mid", data.get(position).get("id").toString().trim());	
					intent.putExtra("topic", data.get(position).get("topic").toString().trim());	
					// msginfo is the JSON text of the whole server entry for this row.
					intent.putExtra("msginfo", data.get(position).get("msginfo").toString());
					select_position=position;
					startActivityForResult(intent, GREQUEST_CODE);
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView topic;//留言主题
		public TextView createUser;//留言建立人
		public TextView state;
		public TextView createdTime;//留言建立时间
		public ImageView itemico;
		public RelativeLayout con_loayout_bt;
	}
	
	/**
	 * Result code 100 from the detail screen removes the opened row through a what-100 message.
	 * Codes 0 and 1 only read the extras, and SCANNIN_GREQUEST_CODE reads them when an Intent is
	 * present.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){  
	    switch (requestCode) {  
	       case GREQUEST_CODE:
	    	 System.out.println("--------------------------------------------"+resultCode);
	         if (resultCode==0){
	           try{ 
	              Bundle bundle = data.getExtras();
	           }catch(Exception e){}
	         }else if(resultCode==1){
	        	 try{
	 	            Bundle bundle = data.getExtras();
	 	         }catch(Exception e){}
	         }else if(resultCode==100){
	        	 Message message = new Message();
	 			 message.obj = "";
	 			 message.what = 100;
	 			 mHandler.sendMessage(message);
	         }
	       break;
	     case SCANNIN_GREQUEST_CODE:
	    	if(data!=null){
	           Bundle bundle = data.getExtras();
	     	} 
	       break;
	    
	   }
	}	
	}
