/*
 * Builds a home-screen fragment. onCreateView reads the stored userType, fills a twelve-cell grid
 * whose taps open other screens, initialises the network SDK and opens its log file, then starts
 * an AdLoader thread. That thread passes a Callable to Utility.queueExecute; when the callable
 * runs, it sends what=1 to mHandler. The handler builds a two-image ad gallery inside the
 * home_gallery container and starts it switching. userType is shared between onCreateView and the
 * grid's click listeners, which refuse three of the cells when it equals "2".
 */
package com.cn.selnerix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.gridview.BaseViewHolder;
import cn.com.util.Utility;

import com.cn.ad.AdGalleryHelper;
import com.cn.ad.Advertising;
import com.cn.talberel.netsdk.common.NetSDKLib;

import java.util.concurrent.Callable;

public class CommonActivity extends Fragment{

	private GridView gridview;
	/**
	 * Both this field and the preference lookup default to "", so when no user type is stored it
	 * never matches "2" and no cell is refused.
	 */
	private String userType="";

	/**
	 * Passes no arguments to the fragment, so all of its state comes from preferences read in
	 * onCreateView.
	 */
	public static CommonActivity newInstance() {
		return new CommonActivity();
	}

	// 图片
	int img1 = R.drawable.ico_1;
	int img2 = R.drawable.ico_2;
	int img3 = R.drawable.ico_3;
	int img4 = R.drawable.ico_4;
	int img5 = R.drawable.ico_5;
	int img6 = R.drawable.ico_6;
	int img7 = R.drawable.ico_7;
	int img8 = R.drawable.ico_8;
	int img9 = R.drawable.ico_9;
	int img10 = R.drawable.ico_10;
	int img11 = R.drawable.ico_11;
	int img12 = R.drawable.app_m;
	/**
	 * app_a, not img12, fills index 10 of MyGridAdapter.imgs, next to the "设备借用" label.
	 */
	int app_a=R.drawable.app_a;
	
	/**
	 * mGalleryHelper and galleryContainer are assigned only inside handleMessage, so they stay
	 * null until the AdLoader message has been handled.
	 */
	AdGalleryHelper mGalleryHelper;
	Handler mHandler;
	RelativeLayout galleryContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.activity_common, container, false);
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userType = setting.getString("userType", "");
		gridview = (GridView) view.findViewById(R.id.gridview);
		// The adapter reads userType only when a cell is tapped, so the value read just above is
		// the one it sees.
		gridview.setAdapter(new MyGridAdapter(getActivity()));
		// 初始化资源
		NetSDKLib.getInstance().init();
		// 打开日志文件
		String logPath = Environment.getExternalStorageDirectory().getPath() + "/sdk_log.log";
		// The path is built from the external storage root; for a root of /storage/emulated/0 the
		// log goes to /storage/emulated/0/sdk_log.log.
		NetSDKLib.getInstance().openLog(logPath); 
		// Built with no Looper argument, so it binds to the calling thread's looper. Here that is
		// the UI thread, so the gallery work in handleMessage runs on the UI thread. It must be
		// assigned before the AdLoader thread starts below.
		mHandler = new Handler() {
			@Override
			@SuppressLint("NewApi")
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The AdLoader thread sends what=1 with obj set to "", which is non-null, so this
				// branch runs.
				if (msg.what == 1) {						
					if (msg.obj != null) {
						try {
							// AdGalleryHelper receives the two drawable resource ids as strings,
							// and both other fields are empty.
							final Advertising[] ads = {
								new Advertising(String.valueOf(R.drawable.ad1), "", ""),
								new Advertising(String.valueOf(R.drawable.ad2), "", "")
							};
							galleryContainer = (RelativeLayout) view.findViewById(R.id.home_gallery);
							mGalleryHelper = new AdGalleryHelper(getActivity(), ads, 5000);
							// The gallery layout is added to the container each time a what=1
							// message is handled, and each onCreateView call starts one AdLoader.
							galleryContainer.addView(mGalleryHelper.getLayout());
							mGalleryHelper.startAutoSwitch();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
				}
			}
		};
		new AdLoader().start();
		return view;
	}
	
	// gridview 适配器
	public class MyGridAdapter extends BaseAdapter {
		/**
		 * img_text and imgs are parallel arrays indexed by grid position, with 12 entries each,
		 * and getCount uses img_text.length. Adding a cell means extending both arrays and the
		 * position chain in getView.
		 */
		public String[] img_text = { 
				"实验预约", "实验课表","安全巡查", "智能控制",
				"听课","数据中心",
				"交流园地","考勤登记",
				"大仪管理", "我要报修","设备借用", "个人中心"
		};// 定义图片的描述数组
		public int[] imgs = { 
				img1, img2,img3,img4,
				img5, img6,
				img7, img8,
				img9,img10,  
				app_a,img11
		};

		private Context mContext;

		public MyGridAdapter(Context context) {
			// 上下文
			this.mContext = context;
		}

		/* 图片个数 */
		@Override
		public int getCount() {
			return img_text.length;
		}

		/* 返回当前位置 */
		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not row data; the click handling works from positions
			// alone.
			return position;
		}

		/* 返回当前位置作为id */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* 向GridView中要显示的一个view */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates only when no recycled view is given; BaseViewHolder.get then finds the
			// child views on either kind of view.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.grid_item, parent, false);
			} 
			TextView tv = (TextView) BaseViewHolder.get(convertView, R.id.tv_item);
			ImageView iv = (ImageView) BaseViewHolder.get(convertView, R.id.iv_item);	
			iv.setBackgroundResource(imgs[position]);

			RelativeLayout rl = (RelativeLayout) BaseViewHolder.get(convertView, R.id.itemrl);
			// A new listener is set on every bind and replaces the old one on a recycled view, so
			// the captured position always matches the cell being shown.
			rl.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (position == 0) {
						startActivity(new Intent(getActivity(), RoomApplyFragment.class));// 预约
					} else if (position == 1) {
						startActivity(new Intent(getActivity(), TimeTablesFragmentActivity.class));// 课表
					} else if (position == 2) {
						// Positions 2, 3 and 9 show a permission toast when userType is "2"; all
						// other positions open their screens whatever the user type.
						if ("2".equals(userType)) {
							Toast.makeText(getActivity(), "对不起！无此权限！",Toast.LENGTH_SHORT).show();
						}else{
							startActivity(new Intent(getActivity(), SPNewListActivity.class));// 检查
						}
					} else if (position == 3) {
						if ("2".equals(userType)) {
							Toast.makeText(getActivity(), "对不起！无此权限！",Toast.LENGTH_SHORT).show();
						}else{
							startActivity(new Intent(getActivity(), RoomListActivity.class));
						}
					} else if (position == 4) {
						startActivity(new Intent(getActivity(), InClassListActivity.class));
					}  else if (position == 5) {					
						// 数据中心：无操作
					} else if (position == 6) {
						startActivity(new Intent(getActivity(), MessageBoardFragmentActivity.class));// 交流
					}else if (position == 7) {
						startActivity(new Intent(getActivity(), CheckWorkListActivity.class));
					} else if (position == 8) {
						startActivity(new Intent(getActivity(), BigInstrumentListActivity.class));// 大仪管理
					} else if (position == 9) {
						if ("2".equals(userType)) {
							Toast.makeText(getActivity(), "对不起！无此权限！",Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent();
							// The target page address travels to BaseWebActivity in the "url"
							// extra, and the activity is started with request code 0.
							intent.setClass(getActivity(), BaseWebActivity.class);
							intent.putExtra("url", "https://app.shb.ltd/p/102703");
							 startActivityForResult(intent, 0);
						}
						
					}  else if (position == 10) {
						startActivity(new Intent(getActivity(), BorrowListActivity.class));
					} else if (position == 11) {
						startActivity(new Intent(getActivity(), MyInfoActivity.class));// 信息中心
					}
				}
			});
			tv.setText(img_text[position]);
			return convertView;
		}

	}

	static class ViewHolder {
		public ImageView iv_item;
		public TextView tv_item;
		public RelativeLayout itmrl;
	}
	
	 private class AdLoader extends Thread {
			public void run() {
				// A looper is prepared so this thread can run Looper.loop(). Nothing is posted to
				// it, so it is quit first: loop() returns at once and the thread ends.
				Looper.prepare();
				// 用此机制，在新的进度上操作， 完成后可通知 主界面刷新。
				Utility.queueExecute(new Callable<Boolean>() {

					public Boolean
							call()throws Exception {
						// what=1 with a non-null obj satisfies both checks in handleMessage.
						Message message = new Message();
						message.obj = "";
						message.what = 1;
						mHandler.sendMessage(message);
						return false;
					}

				});
				Looper.myLooper().quit();
				Looper.loop();
			}	
	 }
	
}
