/*
 * Lists large equipment from the server page by page and finds single items by a typed or scanned
 * barcode. getData runs on Utility.queueExecute and requests offset zpn and limit zrn, with the
 * search box text as an optional name and code filter. It turns each result into a map and sends
 * the list to mHandler, which appends it to data for MyAdapter on the main thread. A full page
 * moves the offset on, while a short one sets pageend so load-more stops until the search button
 * resets zpn, page and pageend. Both barcode menu paths end in ScanCodeGetInfo, which opens
 * BigInstrumentInfoActivity with the found record; tapping a row opens it with the row's id.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.DialogInterface;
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
import cn.com.util.CustomDialogCode;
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

public class BigInstrumentListActivity extends BaseActivity implements XListView.IXListViewListener,PopMenu.OnItemClickListener{

	private XListView mListView;
	CustomProgressDialog dialog;
	private Handler mHandler;
	private Handler mHandler1;
	private Handler zHandler;
	private static int refreshCnt = 0;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private String mobile;
	private String md5pwd;
	private ImageView search_btn;
	/**
	 * Paging state: zpn is the offset sent, zrn the page size, and page the number of full pages
	 * read plus one; only getData advances them and only the search button resets them.
	 */
	private int zpn=0;
	private int zrn=10;
	private int page=1;
	private String lastShareId;
	private String lastShareContent;
	private String lastCommentId;
	/**
	 * This becomes "end" after the first short page, so load-more is then refused until a new
	 * search resets it.
	 */
	private String pageend = "";
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter = null;
	TextView keyword;
	public Map<String, String> iconMap = new HashMap<String, String>();
	private int start = 0;
	Map<String, Object>  map;
	private String userid="";
	private ViewHolder holder = null;
	private PopMenu popMenu;
	/**
	 * Request codes: detail screens opened from here return with GREQUEST_CODE, which is only
	 * logged, and the scanner returns with SCANNIN_GREQUEST_CODE.
	 */
	private static final int GREQUEST_CODE = 0;  
    private static final int SCANNIN_GREQUEST_CODE = 1; 	
	private String deptid;
	 private String tokenId="";
	 private String bigcode="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_instrument_list);
		
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		// Sent with every request; empty when no token is saved.
		tokenId = setting.getString("tokenId", "");
		initView();
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 carries one parsed page, which is appended to the rows already shown,
				// never replacing them.
				if(msg.what==1){
					List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}else if(msg.what==0){
					// A failed load: only the dialog is closed.
					dialog.dismiss();
				}
			}
        };
        
        popMenu=new PopMenu(BigInstrumentListActivity.this);
        // Item order matters: onItemClick treats index 0 as manual entry and 1 as scanning.
        popMenu.addItems(new String[] { "手动输入条码","手机扫码" });
        popMenu.setOnItemClickListener(this);
        adapter = new MyAdapter(this);
 		mListView = (XListView) findViewById(R.id.ConListView);
 		mListView.setAdapter(adapter);
 		mListView.setPullLoadEnable(true);
 		mListView.setPullRefreshEnable(true);
 		mListView.setXListViewListener(this);
		// Called last because it shows the dialog made in initView and its result reaches mHandler
		// and adapter, both set above.
		getData();
	}
	
	@Override
	public void onItemClick(int i) {
		if(i==0){
			CustomDialogCode.Builder builder = new CustomDialogCode.Builder(BigInstrumentListActivity.this,true,false,"","");
			builder.setMessage("提示");
			builder.setTitle("请输入大仪编码");
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final EditText codeText=builder.getEditText();
							// A blank code only raises a toast; the dialog is dismissed only in
							// the valid branch, after the code is kept in bigcode and looked up.
							if(codeText.getText().toString().trim().length()<1){
								Toast.makeText(BigInstrumentListActivity.this, "请输入条码!", Toast.LENGTH_SHORT).show();
							}else{
								bigcode = codeText.getText().toString().trim();
								ScanCodeGetInfo(bigcode);
								dialog.dismiss();
							}
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}else if(i==1){
			Intent intent = new Intent();
			intent.setClass(BigInstrumentListActivity.this, CaptureActivity.class);
			intent.putExtra("eid","");
			intent.putExtra("type","add");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The scanner's answer comes back in onActivityResult under SCANNIN_GREQUEST_CODE,
			// read from the codedContent extra.
			this.startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
		}
	}
	
	private void initView() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		mobile = setting.getString("mobile", "");
		md5pwd = setting.getString("md5pwd", "");
		TextView tv_pub_header_title = (TextView) findViewById(R.id.pub_header_title);
		tv_pub_header_title.setText("智慧实验室管理平台");
		keyword = (TextView) findViewById(R.id.keyword);
		dialog = new CustomProgressDialog(this, "", R.anim.loading);
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BigInstrumentListActivity.this.finish();
			}
		});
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
		findViewById(R.id.addbtn).setVisibility(View.VISIBLE);
		ImageView addbtn = (ImageView) findViewById(R.id.addbtn);
		addbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popMenu.showAsDropDown(v);
			}
		});
	}  
   

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent rdata) {  
        switch (requestCode) {  
        case GREQUEST_CODE:  
        	System.out.println("--------------------------------------------"+resultCode);
            break;
        case SCANNIN_GREQUEST_CODE:  
        	if(rdata!=null){
        		Bundle extras = rdata.getExtras();  
                try{
                	// A null extras bundle ends in the empty catch.
                	ScanCodeGetInfo(extras.getString("codedContent"));
                }catch(Exception e){
                	
                }
            }
            break;
        }  
    }  
	
	private void ScanCodeGetInfo(String equipmentNumber){
		Utility.queueExecute(new Callable<Boolean>(){
			
			@Override
			public Boolean call() throws Exception {  
	    		// The number is URL-encoded as UTF-8 so spaces or symbols in a code survive the
	    		// query string.
	    		String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments/number?tokenId=" + tokenId + "&equipmentNumber=" + URLEncoder.encode(equipmentNumber, "utf-8");
	    		System.out.println(apiurl);
	    		String rtn = ApiClass.HttpGet(apiurl);
	    		System.out.println("条码查询大仪："+rtn);
		        if(rtn!=null){
		        	try {
			        	JSONObject json = new JSONObject(rtn);    
			        	// A hit needs message "ok" and a data field; data is re-read from its
			        	// string form and handed to the detail screen as JSON text with type
			        	// showdata and an empty eid. Other replies toast a not-found message,
			        	// while a null reply or bad JSON shows nothing.
			        	if("ok".equals(json.getString("message"))){
			        		if(json.has("data")){
				        		JSONObject rtndata = new JSONObject(json.getString("data"));
				        		Intent intent = new Intent();
								intent.setClass(BigInstrumentListActivity.this, BigInstrumentInfoActivity.class);
								intent.putExtra("eid","");
								intent.putExtra("type","showdata");
								intent.putExtra("showdata",rtndata.toString());
								BigInstrumentListActivity.this.startActivityForResult(intent, GREQUEST_CODE);
			        		}else{
			        			showToastInHandler("没有查到相关信息");
			        		}
			        	}else{
			        		showToastInHandler("没有查到相关信息");
			        	}
	        		} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
		        return false;  
			}
		});
	}
	
	 /**
	  * A success sends what 1, and a null, non-ok or unparsable reply sends what 0; both dismiss
	  * the dialog shown here.
	  */
	 private void getData() {
		dialog.show();
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String zpns = String.valueOf(zpn);
				String zrns = String.valueOf(zrn);
				String keywordStr = "";
				// The trimmed search text goes into both filters, so "A1" adds &name=A1&code=A1;
				// an empty box sends no filter.
				if(!StringUtil.isNullOrEmpty(keyword.getText().toString().trim())){
					keywordStr = "&name="+URLEncoder.encode(keyword.getText().toString().trim(),"utf-8") + "&code="+URLEncoder.encode(keyword.getText().toString().trim(),"utf-8");
				}
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/largeEquipments?tokenId=" + tokenId + "&offset=" + zpns + "&limit=" + zrns + keywordStr; 
				System.out.println(apiurl);
				String rtn = ApiClass.HttpGet(apiurl);
				System.out.println("大仪返回："+rtn);
				if(rtn!=null){
					try {
						JSONObject json = new JSONObject(rtn);
						if("ok".equals(json.getString("message"))){
							JSONObject rtndata = new JSONObject(json.getString("data"));
							JSONArray objList = rtndata.getJSONArray("results");
				        	List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
				        	Integer totalPage =Integer.valueOf(rtndata.getString("total"));
				        	// a short page means there is nothing more to load
				        	if(objList.length() < zrn){
				        		pageend = "end";
				        	}else{
				        		// With zrn 10 the first full page sets zpn 10 and page 2, the next
				        		// sets zpn 20 and page 3. A short page leaves both unchanged, so
				        		// with exactly 20 records the end is found only by a third, empty
				        		// page.
				        		zpn = page*zrn;
				        		page = page + 1;
				        	}
							// Missing fields become empty strings, but id is read without a has
							// check: a result without it throws JSONException, and the whole page
							// goes to the failure path below.
							for(int i=0;i<objList.length();i++){
								JSONObject obj = objList.getJSONObject(i);
								String createdTime = ""; //时间
								String ename = ""; //名称
								String department = ""; //部门
								String equipmentNumber = ""; //仪器编号
								String category = ""; //仪器分类
								String model = "";
								String specification = "";
								String price = ""; //设备金额
								if (obj.has("createdTime"))
									createdTime = obj.getString("createdTime");
								
								if (obj.has("name"))
									ename = obj.getString("name");
								
								if (obj.has("department"))
									department = obj.getString("department");
								
								if (obj.has("equipmentNumber"))
									equipmentNumber = obj.getString("equipmentNumber");
								
								if (obj.has("category"))
									category = obj.getString("category");
								
								if (obj.has("model"))
									model = obj.getString("model");
								
								if (obj.has("specification"))
									specification = obj.getString("specification");
								
								if (obj.has("price"))
									price = obj.getString("price");
														
									map = new HashMap<String, Object>();
									map.put("id", obj.getString("id"));
									map.put("createdTime",createdTime);  
									map.put("ename", ename);  
									map.put("department", department);  											
									map.put("equipmentNumber",equipmentNumber);
									map.put("category", category); 
									map.put("model", model); 
									map.put("specification", specification);
									map.put("price",price);
								tempData.add(map);
							}
							
							// The list crosses to the main thread in the message; data itself is
							// only changed there.
							final Message message = new Message();
		                	message.obj = tempData;
		                	message.what = 1;
		                	mHandler.sendMessage(message);
		                	return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A null reply, another message or an unreadable one: what 0 closes the dialog.
				showToastInHandler("读取数据失败！");
				mHandler.sendEmptyMessage(0);
				return false;
			}
		});
	}  
	
	private void geneItems() {
		// Once pageend is "end" no request is sent and only a toast reports that everything is
		// loaded.
		if(!("end".equals(pageend))){
			getData();
		}else{
			Toast.makeText(this, "数据已全部加载完", Toast.LENGTH_LONG).show();
		}
	}

	static class ViewHolder {
		public TextView ename;//项目名称
		public TextView department;//部门
		public TextView equipmentNumber;//仪器编码
		public TextView category;//仪器分类
		public TextView model;//规格型号	
		public ImageView itemico;
		public RelativeLayout room_loayout_bt;				
	}
	
	/**
	 * Rows come straight from data; getItem returns the position rather than the row.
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
			// New rows inflate the layout and keep their views in a ViewHolder tag; recycled rows
			// reuse that holder instead of looking the views up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.equipments_list_item, null);
				holder.ename = (TextView) convertView.findViewById(R.id.ename);
				holder.department = (TextView) convertView.findViewById(R.id.department);
				holder.equipmentNumber = (TextView) convertView.findViewById(R.id.equipmentNumber);				
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.model = (TextView) convertView.findViewById(R.id.model);
				holder.room_loayout_bt = (RelativeLayout) convertView.findViewById(R.id.room_loayout_bt);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// The model value shows in brackets after the name, while the view called model shows
			// the specification. Every key read here is set by getData, so toString never meets
			// null.
			holder.ename.setText(data.get(position).get("ename").toString().trim()+"("+data.get(position).get("model").toString().trim()+")");
			holder.department.setText("使用部门："+data.get(position).get("department").toString().trim());
			holder.equipmentNumber.setText("仪器编号："+data.get(position).get("equipmentNumber").toString().trim());
			holder.category.setText("仪器分类："+data.get(position).get("category").toString().trim());
			holder.model.setText("规格："+data.get(position).get("specification").toString().trim());
			// Set on every bind so a recycled row opens the record now at its position, passing
			// its id as eid with type xg.
			holder.room_loayout_bt.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BigInstrumentListActivity.this, BigInstrumentInfoActivity.class);
					intent.putExtra("eid",data.get(position).get("id").toString().trim());
					intent.putExtra("type","xg");
					intent.putExtra("showdata","");
					BigInstrumentListActivity.this.startActivityForResult(intent, GREQUEST_CODE);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Stops both the pull and the load-more indicators and sets the refresh-time label.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After 2 seconds it updates start and items and stops the indicators; data, the paging
		// state and the list shown stay as they are.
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
				// geneItems only queues the request, so the indicator stops at once and the rows
				// arrive later through mHandler.
				geneItems();
				onLoad();
			}
		}, 2000);
	}

}
