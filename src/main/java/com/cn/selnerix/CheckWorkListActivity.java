/*
 * Shows attendance check-in records in a pull-to-refresh list that loads one page at a time from
 * /api/attendances, with an optional keyword filter. getData shows the progress dialog and runs
 * the HTTP GET through Utility.queueExecute. Each result becomes a map of five strings, and the
 * batch goes to mHandler as a what-1 message, which appends it to data and notifies MyAdapter.
 * zpn, page and pageend hold the paging state shared by getData, the search button and onLoadMore.
 * The search button, which pull-to-refresh also clicks, clears data and resets that state;
 * failures send what 0 so the dialog still closes.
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
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *考勤打卡
 *
 */
public class CheckWorkListActivity extends BaseActivity implements XListView.IXListViewListener {

	private String mobile;
	private String md5pwd;
	private PopupWindow popupWindow;

	private XListView mListView;
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;

	private String deptid;

	//编辑框输入关键字
	TextView keyword;

	/**
	 * Sent as offset; after each full page it becomes page*zrn.
	 */
	private int zpn = 0;//开始位置
	/**
	 * Sent as limit; a page with fewer rows than this marks the end.
	 */
	private int zrn = 10; //每次请求条数
	/**
	 * One-based number of the page about to be requested, so zpn equals (page-1)*zrn. From 1 with
	 * offset 0, a full page of 10 rows moves to page 2 with offset 10.
	 */
	private int page=1;//多页时的
	/**
	 * Set to "end" by a short page. With exactly 20 records, the third request returns 0 rows and
	 * only then sets it.
	 */
	private String pageend="";//是否是最后一页
	
	CustomProgressDialog dialog;

	
	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	Map<String, Object> map;

	/**
	 * Rows shown by MyAdapter; appended only by what-1 messages and cleared only by the search
	 * button.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	public Map<String, String> iconMap = new HashMap<String, String>();

	private ImageView search_btn;


	    private String lastCommentId;
	    private String lastShareId;
	    private String lastShareContent;
	    private ArrayList<String> items = new ArrayList<String>();
	    MyAdapter adapter = null;
	    private int start = 0;
	    private LayoutInflater inflater;
	    private String userid = "";

	   private String tokenId="";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_work_list);

		final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);

		tokenId = setting.getString("tokenId", "");

		
		initView();

		// what 1 appends a fetched page and what 0 marks a failure; both close the shared dialog.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {

					List<Map<String,Object>> tempData = (List<Map<String,Object>>)msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					dialog.dismiss();
				}
			}
		};

		  // The adapter and mHandler both exist before getData runs, because the what-1 message
		  // uses both.
		  adapter=new MyAdapter(this);

		  mListView =  (XListView) findViewById(R.id.ConListView);

		  mListView.setAdapter(adapter);
	        // 设置列表可以刷新
	        mListView.setPullLoadEnable(true);
	        mListView.setPullRefreshEnable(true);
	        // 设置监听器
	        mListView.setXListViewListener(this);

		
		getData();
	}




	private void initView() {
		
		Bundle bundle = getIntent().getExtras();

		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		mobile   = setting.getString("mobile", "");
		md5pwd   = setting.getString("md5pwd", "");

        ((TextView)findViewById(R.id.pub_header_title)).setText("智慧实验室管理平台");

		
		keyword=(TextView) findViewById(R.id.keyword);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new search starts again at the first page, filtered by the keyword.
				data.clear();
				adapter.notifyDataSetChanged();
				zpn = 0;
				page = 1;
				pageend = "";
				getData();
			}
		});
		
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt=(ImageView)findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
		    	finish();				
			}
		});

	}
	
	/**
	 * Builds the request from the current paging state and keyword, then parses the reply in the
	 * queued Callable.
	 */
	private void getData() {

		// One dialog serves every fetch. A what 1 message, or what 0 on a failure, dismisses it.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.loading);
		}
		dialog.show();
		
		Utility.queueExecute(new Callable<Boolean>()
        {

            public Boolean call() throws Exception
            {

            	String zpns = String.valueOf(zpn);
            	String zrns = String.valueOf(zrn);
            	String keywordStr="";
                String rtn = null;
            	if (!StringUtil.isNullOrEmpty(keyword.getText().toString().trim()))
            	{
            		// The keyword is sent as both name and code, URL-encoded as UTF-8, so "A 1"
            		// becomes "&name=A+1&code=A+1".
            		keywordStr="&name="+URLEncoder.encode(keyword.getText().toString().trim(), "utf-8")+"&code="+URLEncoder.encode(keyword.getText().toString().trim(), "utf-8") ;
            	}
				// On the second page this gives "...&offset=10&limit=10" followed by any keyword
				// parameters.
				String apiurl=Constants.DEFAULT_SERVER_ADDR +"/api/attendances?tokenId="+tokenId+"&offset="+ zpns + "&limit=" + zrns+keywordStr;
                System.out.println(apiurl);


                rtn = ApiClass.HttpGet(apiurl);
                System.out.println("考勤返回：" + rtn);

                if (rtn != null)
                {
					System.out.println("-------------------"+rtn);
                    try
                    {
                        // The reply must have message "ok" and data holding a "results" array and
                        // a "total".
                        JSONObject json = new JSONObject(rtn);
                        if ("ok".equals(json.getString("message")))
                        {


	                       JSONObject rtndata=new JSONObject(json.getString("data"));
                          JSONArray objList = rtndata.getJSONArray("results");
                          List<Map<String,Object>> tempData = new ArrayList<Map<String,Object>>();

                           //总数
                          int total = Integer.valueOf(rtndata.getString("total")).intValue();


	                       // Ten rows advance the offset for the next call, while fewer rows stop
	                       // further paging.
	                       if(objList.length()<zrn){
                                pageend="end";
	                       }else{

                                zpn=page*zrn;//下一页
                                page++;
	                       }

	                        for (int i = 0; i < objList.length(); i++)
                            {
                              JSONObject obj = objList.getJSONObject(i);
                              map = new HashMap<String, Object>();
                              // optString gives "" for a missing key, so getView never calls
                              // toString on null.
                              map.put("name", obj.optString("name"));
                              map.put("department", obj.optString("department"));
                              map.put("code", obj.optString("code"));
                              map.put("room", obj.optString("room"));
                              map.put("checkTime", obj.optString("checkTime"));
                              tempData.add(map);
                            }
                            Message message = new Message();
                            message.obj = tempData;
                            message.what = 1;
                            mHandler.sendMessage(message);
                            // Returning here skips the failure toast and the what-0 message below.
                            return false;
                            
                        }
                        
                       
                        
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }else{
                	System.out.println("3333333333333");
                }
                // Reached when the GET returns null, the message is not "ok", or the reply fails
                // to parse.
                showToastInHandler("读取数据失败！");
                mHandler.sendEmptyMessage(0);
                return false;
            }
        });
		
		
	}


	 /**
	  * Requests the next page unless the last reply was short, and otherwise tells the user that
	  * all data has loaded.
	  */
	 private void geneItems()
	    {
		 if(!"end".equals(pageend))
		 {
			 getData();
		 }else{
			 Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		 }
	    }
	 /**
	  * Stops both the refresh and the load-more indicators and sets the refresh-time label.
	  */
	 private void onLoad()
	    {
	        mListView.stopRefresh();
	        mListView.stopLoadMore();
	        mListView.setRefreshTime(getString(R.string.ganggang));
	    }
	 /**
	  * Static, so the count is shared by every instance of this activity.
	  */
	 private static int refreshCnt = 0;
	    @Override
	    public void onRefresh()
	    {
	        // After 2000 ms this searches again from the first page, as search_btn does, and stops
	        // the indicators.
	        mHandler.postDelayed(new Runnable() {
	            @Override
	            public void run()
	            {
	                start = ++refreshCnt;
	                items.clear();
	                search_btn.performClick();
	                onLoad();
	            }
	        }, 2000);
	    }

	    @Override
	    public void onLoadMore()
	    {
	    	// After 2000 ms this fetches the next page or shows the end notice, then stops the
	    	// indicators.
	    	mHandler.postDelayed(new Runnable() {
	            @Override
	            public void run()
	            {

	               geneItems();
	                onLoad();
	            }
	        }, 2000);
	    }



	/**
	 * One row per entry in data; getItem and getItemId both return the position.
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
			public View getView(int position, View convertView, ViewGroup parent) {


				// 缓存的convertView为空时才创建View
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.equipments_list_item, null);
					holder.ename = (TextView) convertView.findViewById(R.id.ename);
					holder.department = (TextView) convertView
							.findViewById(R.id.department);

					holder.equipmentNumber = (TextView) convertView.findViewById(R.id.equipmentNumber);
					holder.category = (TextView)convertView.findViewById(R.id.category);
					holder.model = (TextView) convertView.findViewById(R.id.model);

					holder.room_loayout_bt=(RelativeLayout)convertView.findViewById(R.id.room_loayout_bt);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Each value is a non-null String from optString, so these toString calls are
				// plain reads.
				holder.ename.setText(data.get(position).get("name").toString());
				holder.department.setText("部门："+data.get(position).get("department").toString());
				holder.equipmentNumber.setText("编号："+data.get(position).get("code").toString());
				holder.category.setText("实验室："+data.get(position).get("room").toString());
				holder.model.setText("打卡时间："+data.get(position).get("checkTime").toString());

				return convertView;
			}
		}

	     /**
	      * Shared by every getView call and assigned at the top of each one before it is used.
	      */
	     private ViewHolder holder = null;
		 static class ViewHolder {
			 public TextView ename,category,equipmentNumber, department, model;
		     public ImageView itemico;
		     public RelativeLayout room_loayout_bt;

	    }


}
