/*
 * Lists the current user's own message-board posts in an XListView, one page at a time. getData
 * queues a GET to /api/messageBoards/mine with offset zpn and limit zrn. It turns each result into
 * a row map and sends the list as message 1 to mHandler, which appends it to data. The paging
 * fields zpn, page and pageend are advanced on the queue's thread. Pull-to-refresh resets them,
 * and load-more stops once pageend is "end". Tapping a row opens MessageMXActivity with the post's
 * id and raw JSON.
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

public class MyMessageListActivity extends Fragment implements XListView.IXListViewListener{
	/**
	 * zpn is the offset and zrn the page size. The first call uses offset 0. A full page of 20
	 * sets zpn=1*20=20 and page=2, and the next full page sets zpn=40 and page=3.
	 */
	private int zpn =0;
	private int zrn = 20;
	private int page=1;
	private String pageend="";
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;
	List<Map<String, Object>> list =new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> data=new ArrayList<Map<String, Object>>();    
	private XListView mListView;
	private ArrayList<String> items=new ArrayList<String>();
	/**
	 * Being static, the counter is shared by every instance of this fragment in the process.
	 */
	private static int refreshCnt = 0;
	MyAdapter adapter=null;	
	Map<String, Object> map;
	private PopupWindow popupWindow;
	public Map<String,String> iconMap=new HashMap<String,String>();
    private String lastShareId;
    private String lastCommentId;
    private String lastShareContent;
    private int start=0;
    private String mobile;
    private String md5pwd;
    private String userid="";
    private  ViewHolder holder = null;
    CustomProgressDialog  dialog;
    private String deptid;
    private LayoutInflater inflater;
    private String tokenId="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_my_message_list, container, false);
		SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(MyMessageListActivity.this.getActivity());
		tokenId=setting.getString("tokenId", "");

		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what==1){
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> tempData=(List<Map<String, Object>>)msg.obj;
					// Pages are appended, so rows accumulate in fetch order until a refresh clears them.
					data.addAll(tempData);
					
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}else if (msg.what==0){
					dialog.dismiss();
					Toast.makeText(mListView.getContext(), "读取数据失败！", Toast.LENGTH_SHORT).show();
				}
			}			
		};
		adapter =new MyAdapter(getActivity());
		mListView = (XListView) view.findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);		
		// getData ignores its arguments: call() reads zpn and zrn again when it runs.
		getData(String.valueOf(zpn),String.valueOf(zrn));
		return view;   	      
	}
	private void getData(String zpns,String zrns){
		// A new dialog is created per call, after the one of a load still running is closed.
		// Message 1 dismisses it, and message 0 on a null reply, a non-"ok" message or a
		// JSONException.
		if (dialog!=null){
			dialog.dismiss();
		}
		dialog=new CustomProgressDialog(getActivity(),"",R.anim.loading);
		dialog.show();
		// iconMap is emptied on every load, including load-more.
		iconMap.clear();	
		Utility.queueExecute(new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				String zpns=String.valueOf(zpn);
				String zrns=String.valueOf(zrn);
				String keywordStr="";
				// keywordStr is empty, so the URL is just tokenId, offset and limit, e.g.
				// ?tokenId=T&offset=20&limit=20.
				String apiurl=Constants.DEFAULT_SERVER_ADDR+"/api/messageBoards/mine"+"?tokenId="+tokenId+"&offset="+zpns+"&limit="+zrns+keywordStr;
				System.out.println(Constants.DEFAULT_SERVER_ADDR+"/api/messageBoards/mine"+"?offset="+zpns+"&limit="+zrns+keywordStr);
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						if ("ok".equals(json.getString("message"))) {
							JSONObject rtndata;
							rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							//判断分页
							Integer.valueOf(rtndata.getString("total")).intValue();
							// Seven results (fewer than 20) mark the end. Exactly 20 results
							// advance the offset even if nothing follows, so the next load-more
							// gets an empty page, which then marks the end.
							if (objList.length() < zrn) {
								pageend = "end";
							} else {
								zpn = page * zrn;
								page++;
							}
							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);
								// Each row gets a new HashMap, so rows already added are not
								// overwritten.
								map = new HashMap<String, Object>();
								map.put("id", obj.getString("id"));
								map.put("createdTime", obj.optString("createdTime"));
								map.put("topic", obj.optString("topic"));
								// The whole post object is kept so a tap can pass its toString to
								// the detail screen.
								map.put("msginfo", obj);
								// A state other than "1" or "0" shows as an empty label.
								String state="";
								if ("1".equals(obj.optString("state"))){
									state="已审核";
								}else if ("0".equals(obj.optString("state"))){
									state="待审核";
								}
								map.put("state", state);
								map.put("createdUser", "自己");
								tempData.add(map);
	
							}
							Message message = new Message();
							message.obj = tempData;
							message.what = 1;
							mHandler.sendMessage(message);
							return false;
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				// Reached on a null reply, a JSONException, or a message other than "ok".
				mHandler.sendEmptyMessage(0);
				return false;
			}
			});

	}
	
	private void geneItems(){
		// Once pageend is "end", no more requests go out and a toast shows instead, until a
		// pull-to-refresh resets it.
		if (!"end".equals(pageend)) {
			getData(String.valueOf(zpn), String.valueOf(zrn));
		} else {
			Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}
	
	private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(getString(R.string.ganggang));
    }

	 @Override
	 public void onRefresh() {
        // After 2 s this clears the rows and the paging fields, fetches the first page again and
        // stops the indicator.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCnt=refreshCnt+1;
                start = refreshCnt;
                items.clear();
                data.clear();
                adapter.notifyDataSetChanged();
                // data is cleared before getData runs, so the first page replaces the old rows
                // instead of being appended. onLoad runs right after queueing, so the indicator
                // stops before the new rows arrive.
                zpn=0;
                page=1;
                pageend="";
                getData(String.valueOf(zpn), String.valueOf(zrn));
                // call back after refresh
                onLoad();
            }
        }, 2000);
	 }
	 
	 @Override
	 public void onLoadMore() {
        // After a 2 s delay, geneItems either loads the next page or shows the all-loaded toast,
        // and onLoad then stops the indicator.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            		geneItems();
                onLoad();
            }
        }, 2000);
	 }
	
	 public class MyAdapter extends BaseAdapter {
			private LayoutInflater mInflater=null;
			MyAdapter(Context context){
				mInflater=LayoutInflater.from(context);
			}
			
			@Override
			public int getCount() {
				// data changes only on the main thread, in mHandler and in the refresh runnable,
				// so the count matches what is bound.
				return 	data.size();    
			}
			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the row map.
				return position;
			}
			@Override
			public long getItemId(int position) {
				//获取指定行对应的ID
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
					// Recycled rows reuse the ViewHolder stored in their tag. The shared holder
					// field is reassigned on each call.
					if(convertView==null){
						holder=new ViewHolder();
						convertView=mInflater.inflate(R.layout.message_list_item, null);
						holder.topic=(TextView) convertView.findViewById(R.id.topic);
						holder.createUser=(TextView) convertView.findViewById(R.id.createUser);
						holder.createdTime=(TextView) convertView.findViewById(R.id.createdTime);
						holder.state=(TextView) convertView.findViewById(R.id.state);
						
						holder.con_loayout_bt =(RelativeLayout) convertView.findViewById(R.id.con_loayout_bt);
						convertView.setTag(holder);
					}else{
						holder=(ViewHolder) convertView.getTag();
					}
					holder.topic.setText(data.get(position).get("topic").toString().trim());
					holder.createUser.setText(data.get(position).get("createdUser").toString().trim());
					holder.createdTime.setText(data.get(position).get("createdTime").toString().trim());
					holder.state.setText(data.get(position).get("state").toString().trim());
			
					// The listener is replaced on every bind, so a recycled row opens the post for
					// its current position.
					holder.con_loayout_bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(MyMessageListActivity.this.getActivity(),MessageMXActivity.class);
							// The detail screen gets "mid" as the post id and "msginfo" as the
							// post's JSON text, with request code 0.
							intent.putExtra("mid", data.get(position).get("id").toString().trim());	
							intent.putExtra("msginfo", data.get(position).get("msginfo").toString());
							startActivityForResult(intent, 0);
						}
					});
				return convertView;
			}
		}
	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		public TextView topic,createUser,createdTime,state;
		public ImageView itemico;
		public RelativeLayout con_loayout_bt;
	}
}
