/*
 * Shows a paged list of users fetched from the server and opens a row action menu. getData builds
 * a GET request from the stored token and the current offset and limit, and hands it to
 * Utility.queueExecute. The callable parses the JSON reply into one map per user and posts the
 * list to mHandler. The handler appends the maps to data, refreshes MyAdapter and closes the
 * progress dialog. zpn, page and pageend are shared between the callable and geneItems and decide
 * which page loads next and when loading stops. Each row's button opens the single shared popup,
 * whose two entries only show a toast.
 */
package com.cn.selnerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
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
 * XListView calls back into onRefresh and onLoadMore through the listener set in onCreate.
 */
public class UserListActivity extends Activity implements XListView.IXListViewListener{

	private XListView mListView;
	private Handler mHandler,mHandler1,zHandler;
	private View splitv;
	private PopupWindow popupWindow;
	/**
	 * zpn is the offset sent to the server, zrn the page size, and page the number of the next
	 * page. After a full first page of 20, zpn becomes 1*20=20 and page becomes 2; after the next
	 * full page, zpn is 40 and page is 3.
	 */
	private int  zpn=0, zrn =20,page=1;
	/**
	 * Holds "end" once a page comes back shorter than zrn; geneItems then stops asking for more.
	 */
	private String pageend="";
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by MyAdapter. The handler only appends to it; nothing here clears it.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<String> items = new ArrayList<String>();
	MyAdapter adapter =null;
	protected static Context mContext;
	private String mobile,md5pwd;
	public Map<String,String> iconMap = new HashMap<String,String>();
	private LayoutInflater inflater;
	private TextView movebm,deleteself ;
	private static int refreshCnt = 0;
	private  String deptid;
	private int start = 0;
	private String lastShareContent,lastShareId,lastCommentId,userid="";
	private ViewHolder holder = null;
	private String tokenId = "";
	CustomProgressDialog dialog;
	Map<String,Object> map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);

		// If no token is saved, an empty tokenId is still sent in the query string.
		tokenId = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenId", "");

		// what==1 carries a parsed page in msg.obj, and what==0 signals a failed read. Both cases
		// close the dialog created by the latest getData call.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				if (msg.what == 1) {
					List<Map<String, Object>> tempData=(List<Map<String, Object>>) msg.obj;
					data.addAll(tempData);

					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 0) {
					// The page could not be read.
					dialog.dismiss();
					Toast.makeText(UserListActivity.this, "读取数据失败！", Toast.LENGTH_LONG).show();
				}
			}
		};


		adapter = new MyAdapter(this);

		mListView = (XListView) findViewById(R.id.XListView);

		mListView.setAdapter(adapter);

		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		// The first page is requested before the popup is built; the popup is only needed once a
		// row's button is clicked.
		getData();
		initPopWindow();
	}

	/**
	 * Each call shows a new progress dialog and overwrites the dialog field, so the handler always
	 * closes the most recent one.
	 */
	private void getData() {


		dialog = new CustomProgressDialog(this, "",
				R.anim.loading);
		dialog.show();

		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() throws Exception {

				String zpns=String.valueOf(zpn);
				String zrns=String.valueOf(zrn);


				String keywordStr="";
				String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/users?tokenId="
						+tokenId+"&offset="+ zpns+"&limit=" + zrns + keywordStr;
				String rtn = ApiClass.HttpGet(apiurl);
				if (rtn != null) {
					try {
						JSONObject json = new JSONObject(rtn);
						String msg = json.getString("message");
						JSONObject rtndata;
						if ("ok".equals(msg)) {
							rtndata = new JSONObject(
									json.getString("data"));

							JSONArray objList = rtndata.getJSONArray("results");


							List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();

							int total=Integer.valueOf(rtndata.getString("total"));
							// A short page marks the end and leaves zpn unchanged. A full page
							// moves the offset forward by one page, so a page holding exactly zrn
							// rows is followed by one more request.
							if(objList.length()<zrn)
							{
								pageend="end";
							}else
							{
								zpn=page*zrn;
								page++;
							}

							for (int i = 0; i < objList.length(); i++) {
								JSONObject obj = objList.getJSONObject(i);

								String createdTime="",userName="",fullName="",gender="",birthday="",phone="",loginTimes="",state="",userType="",cardNumber="",email="";
								if(obj.has("createdTime"))   { createdTime = obj.getString("createdTime"); }
								if(obj.has("userName"))   { userName = obj.getString("userName"); }
								if(obj.has("fullName"))   { fullName = obj.getString("fullName"); }
								if(obj.has("gender"))   { gender = obj.getString("gender"); }
								if(obj.has("birthday"))   { birthday = obj.getString("birthday"); }
								if(obj.has("phone"))   { phone = obj.getString("phone"); }
								if(obj.has("loginTimes"))   { loginTimes = obj.getString("loginTimes"); }
								if(obj.has("state"))   { state = obj.getString("state"); }
								if(obj.has("userType"))   { userType = obj.getString("userType"); }
								if(obj.has("email"))   { email = obj.getString("email"); }
								if(obj.has("cardNumber"))   { cardNumber = obj.getString("cardNumber"); }
								map = new HashMap<String, Object>();


								// Unlike the other fields, "id" is read without has(). A result
								// lacking it throws JSONException, and the whole page is dropped
								// as a failed read.
								map.put("id", obj.getString("id"));
								map.put("createdTime", createdTime);
								map.put("userName", userName);
								map.put("fullName", fullName);
								map.put("gender", gender);
								map.put("birthday", birthday);
								map.put("phone", phone);
								map.put("loginTimes", loginTimes);
								map.put("state",state);
								map.put("userType", userType);
								map.put("email", email);
								map.put("cardNumber", cardNumber);

								tempData.add(map);

							}


							Message message=new Message();
							message.obj=tempData;
							message.what=1;
							mHandler.sendMessage(message);//通过handler对象发送消息。
							return true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached when the reply is null, when message is not "ok", or after a
				// JSONException.
				mHandler.sendEmptyMessage(0);
				return false;
			}


		});
	}
	/**
	 * Called on load-more: shows a toast once pageend is "end", otherwise fetches the next page at
	 * the current zpn.
	 */
	private void geneItems() {

		if("end".equals(pageend))
		{
			Toast.makeText(this,"数据已全部加载完",Toast.LENGTH_LONG).show();
		}else {
			getData();
		}
	}

	/**
	 * Stops both the refresh and load-more indicators and sets the refresh time label from a
	 * string resource.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView
				.setRefreshTime(getString(R.string.ganggang));
	}

	@Override
	public void onRefresh() {
		// After a 2-second delay this bumps the static counter, clears items and stops the
		// indicators; it does not call getData, and data and the paging fields stay as they are.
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
		// onLoad runs as soon as geneItems returns, so the load-more indicator stops while the
		// queued request may still be running.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}


	/**
	 * 初始化操作弹出菜单
	 */
	private void initPopWindow(){
		LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.item_operation_pop_menu, null, true);
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		// Giving the popup a transparent background lets it be dismissed by touching outside it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		movebm = (TextView)menuView.findViewById(R.id.move_bm);
		deleteself  = (TextView)menuView.findViewById(R.id.deleteself);
		popupWindow.setAnimationStyle(R.style.PopMenuAnimation);


	}
	/**
	 * 在点击位置下方弹出操作菜单
	 */
	public void showPop(ViewGroup parent,int x,int y,final int position){
		// The menu opens 30 pixels below the screen point passed in by popAction.
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,x,y+30);
		popupWindow.setFocusable(true);  
		popupWindow.setOutsideTouchable(true);  

		// Both listeners are set again on every show, so they always act on the row that opened
		// the menu.
		movebm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}

				Toast.makeText(UserListActivity.this, "选中了行" + position+"审核通过", Toast.LENGTH_SHORT).show();

			}
		});
		deleteself.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}

				Toast.makeText(UserListActivity.this, "选中了行" + position+"不通过", Toast.LENGTH_SHORT).show();

			}
		});

		popupWindow.update();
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

			// Returns the position itself, not the row's map; rows are read from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.user_list_item1, null);
				holder.dmbutton = (RelativeLayout) convertView
						.findViewById(R.id.dmbutton);
				holder.OrderRL = (RelativeLayout) convertView
						.findViewById(R.id.OrderRL);

				holder.userNameTX = (TextView) convertView
						.findViewById(R.id.userNameTX);
				holder.statetx = (TextView) convertView
						.findViewById(R.id.statetx);
				holder.userTypetx = (TextView) convertView
						.findViewById(R.id.userTypetx);
				holder.phonetx = (TextView) convertView
						.findViewById(R.id.phonetx);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String usertype="";
			String state="";
			// A missing userType was stored as "", which matches no case, so the label stays
			// empty. The same holds for state below.
			switch ((data.get(position).get("userType").toString().trim())) {

				case "0":
					usertype="注册用户";
					break;
				case "1":
					usertype="教职工";
					break;
				case "2":
					usertype="学生";
					break;
			}

			switch ((data.get(position).get("state").toString().trim())) {

				case "0":
					state="未审核";
					break;
				case "1":
					state="正常";
					break;
				case "2":
					state="禁用";
					break;
				case "3":
					state="已删除";
					break;
			}
			holder.userNameTX.setText("用户名："+data.get(position).get("userName").toString().trim()+"("+data.get(position).get("fullName").toString().trim()+")");
			holder.statetx.setText("状态："+state);
			holder.userTypetx.setText("用户类型："+usertype);
			holder.phonetx.setText("电话："+data.get(position).get("phone").toString().trim());
			holder.OrderRL.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();


				}
			});
			// A new popAction is made on every bind, so a recycled row view always carries its
			// current position.
			holder.dmbutton.setOnClickListener(new popAction(parent,position));


			return convertView;
		}


	}
	static class ViewHolder {
		public ImageView itemico;
		public RelativeLayout dmbutton,OrderRL;
		public TextView userNameTX,statetx,userTypetx,phonetx,emailtx;

	}
	public class popAction implements OnClickListener
	{
		int position;
		ViewGroup view ;
		public popAction(View view,int position)
		{
			this.position = position;
			this.view=(ViewGroup) view;
		}
		@Override
		public void onClick(View v) {
			int[] location = new int[2];
			// The clicked button's on-screen top-left corner becomes the anchor that showPop
			// offsets downward.
			v.getLocationOnScreen(location);
			int x = location[0];
			int y = location[1];

			showPop(view,x,y,position);
		}
	}

}
