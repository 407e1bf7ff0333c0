/*
 * Lists lab projects that are fetched page by page from the server's projects API, filtered by the
 * keyword box when it has text, and returns the one the user taps to the calling activity. getData
 * runs the HTTP GET on a background queue through Utility.queueExecute, parses the "results" array
 * into maps and posts them to mHandler, which appends them to data on the main thread. The paging
 * fields zpn, zrn, page and pageend are advanced inside getData and checked by geneItems on
 * load-more. The search button resets them and clears data before fetching again.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomProgressDialog;
import cn.com.util.PopMenu;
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

/*
 * 实验项目选择列表
 */
public class ProjectSelectListActivity extends BaseActivity implements XListView.IXListViewListener{
	private LayoutInflater inflater;
	private Handler mHandler;
	/**
	 * Offset sent to the server; it moves forward by one page after each full page.
	 */
	private int zpn = 0;
	/**
	 * Page size sent as limit; a reply shorter than this marks the last page.
	 */
	private int zrn = 10;
	/**
	 * Number of the next page, used to compute the following offset.
	 */
	private int page = 1;
	/**
	 * Set to "end" after a short page, which stops geneItems from requesting more.
	 */
	private String pageend = "";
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
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	private static int refreshCnt = 0;
	private String userid="";
	private ViewHolder holder = null;
	
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private static final int GREQUEST_CODE = 0;
	private String tokenId="";
	private String barcode="";
	EditText keyword;
	private PopMenu popMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_select_list);
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(ProjectSelectListActivity.this);
		// Read before any request, because every request URL carries it.
		tokenId = setting.getString("tokenId", "");
		initView();
		// Only what==1 carries data: the batch is appended, never replacing earlier rows. what==0,
		// a failed request, only dismisses the dialog.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				 if(msg.what==1) {
					List<Map<String, Object>> r = (List<Map<String, Object>>)msg.obj;
					data.addAll(r);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if(msg.what==0) {
					dialog.dismiss();
				} else if(msg.what==3) {
					
				} else if(msg.what==4) {
					
				}
			}
		};
		
		// The adapter must exist before getData, since the handler that receives the reply calls
		// notifyDataSetChanged on it.
		adapter = new MyAdapter(this);
		mListView = (XListView) findViewById(R.id.ConListView);
		mListView.setAdapter(adapter);
		// Load-more drives paging through geneItems; refresh only ends its animation.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		getData();
	}
	private void initView(){
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(ProjectSelectListActivity.this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		TextView pub_header_title = (TextView) this
				.findViewById(R.id.pub_header_title);
		pub_header_title.setText("实验项目");
		keyword = (EditText) this.findViewById(R.id.keyword);
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProjectSelectListActivity.this.finish();
			}
		});
		search_btn = (ImageView)this.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing data and resetting paging to offset 0, limit 10, page 1 makes the
				// search results replace the old list instead of being appended after it.
				data.clear();
				zpn = 0;
				zrn = 10;
				page = 1;
				pageend = "";
				getData();
			}
		});
	}
	private void getData() {
		// A new dialog per request; the handler dismisses it on both success (what 1) and failure
		// (what 0).
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		dialog.show();
		
		// The network call and JSON parsing run off the main thread; rows reach data only through
		// mHandler, so data is changed only on the main thread.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override 
			public Boolean call() throws Exception {
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String keywords = "";
				// The trimmed keyword is URL-encoded as UTF-8 and added as codeOrName only when it
				// is non-empty.
				if (!StringUtil.isNullOrEmpty(keyword.getText().toString().trim())) {
					keywords += "&codeOrName=" + URLEncoder.encode(keyword.getText().toString().trim(),"utf-8");
				}
				
				// On the first page this asks for offset=0&limit=10, plus the codeOrName filter
				// when a keyword is set.
				String apiurl = Constants.DEFAULT_SERVER_ADDR +"/api/projects?tokenId=" + tokenId + "&offset=" + zpns + "&limit=" + zrns   + keywords;
				String rtn = ApiClass.HttpGet(apiurl);
				// On a null reply, a message other than "ok" or a JSON error, the list stays as it
				// was and the failure is shown.
				if(rtn!=null){
					JSONObject json;
					try {
						json = new JSONObject(rtn);
						//从返回结果中取出参数
						String message = json.getString("message");
						if("ok".equals(message)){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
							// 返回条数不足一页时视为已到末页
							if (objList.length() < zrn) {
								pageend = "end";
							} else {
								// With zrn 10, the first full page sets zpn to 1*10 = 10 and page
								// to 2, and the second sets zpn to 20 and page to 3. A short page
								// leaves both unchanged. If the last page is exactly full, one
								// more request returns fewer than 10 rows, often none, and that
								// reply sets pageend.
								zpn = page * zrn;
								page++;
							}
							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < objList.length(); i++) {
							    JSONObject obj = objList.getJSONObject(i);
							    JSONObject subObj;
								String proname = "";
								String period = "";
								String grade = "";
								String term = "";
								String code = "";
								if(obj.has("name"))
									proname = obj.getString("name");
								if(obj.has("code"))
									code = obj.getString("code");
								if(obj.has("period"))
									period = obj.getString("period");
								if(obj.has("grade"))
									grade = obj.getString("grade");
								if(obj.has("term"))
									term = obj.getString("term");
								// If courseobj is present but its text is not a JSON object, this
								// throws and sends the whole batch to the failure path.
								if(obj.has("courseobj"))
								    subObj = new JSONObject(obj.getString("courseobj").toString());
								// id is read without a has check, so a project with no id throws
								// and fails the entire batch.
								final String id = obj.getString("id");
								map = new HashMap<String, Object>();
								map.put("id", id);
								map.put("proname", proname);//实验项目名称
								map.put("code", code);//实验项目编码
								map.put("period", period);//课时
								map.put("grade", grade);//年级
								map.put("term", term);//学期
								tempData.add(map);
							}
						    // Only a successful batch leaves through here; every other outcome
						    // falls through to the toast and the what 0 message below.
						    Message message1 = new Message();
							message1.obj = tempData;
							message1.what = 1;
							mHandler.sendMessage(message1);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
	}
	/**
	 * The toast is safe to show here because this runs inside a runnable posted to the main-thread
	 * handler.
	 */
	private void geneItems() {
		if(!"end".equals(pageend)){
			 getData();
		}else{
			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
        
    }
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}
	@Override                            
	public void onRefresh() {
		// After 2000 ms this bumps the static refreshCnt, clears items and stops the animation;
		// data and paging are not touched.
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
		// geneItems only queues the request, so onLoad stops the footer animation before the next
		// page arrives.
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
			// Returns the position index rather than the row map; the click handler reads data by
			// position instead.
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
				convertView = mInflater.inflate(R.layout.room_list1_item, null);
				holder.roomname = (TextView) convertView.findViewById(R.id.roomname);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every map holds proname as a String, empty when the server omitted name, so toString
			// has a value to work on.
			holder.roomname.setText(data.get(position).get("proname").toString());
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The caller receives the tapped project's id, proname and code as extras.
					Intent resultIntent = new Intent();
		            Bundle bundle = new Bundle();
		            bundle.putString("id", data.get(position).get("id").toString());
		            bundle.putString("proname", data.get(position).get("proname").toString());
		            bundle.putString("code",data.get(position).get("code").toString());
		            resultIntent.putExtras(bundle);
		            // RESULT_FIRST_USER + 3 evaluates to 4, and the caller uses this code to
		            // recognise a project pick.
		            setResult(RESULT_FIRST_USER+3, resultIntent);
		      	    finish();
				}
			});
			return convertView;
		}
	}
static class ViewHolder {
	public TextView roomname;
	public RelativeLayout room_loayout_bt;
	}
}
