/*
 * Shows a guide screen of pager pages built from a fetched ad list, then opens LoadingActivity
 * after five idle seconds. onCreate creates myHandler, queues a background fetch that posts the
 * parsed list to myHandler as a what == 1 message, and starts the countdown on jumpHandler.
 * myHandler inflates three pages per entry, loads each entry's image, wires the click listeners,
 * and builds one indicator dot per page. Touches restart the countdown. Page changes move the
 * disabled dot through the shared views, dots and currentIndex state.
 */
package cn.brivolia.leigo.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.util.AdvertList;
import cn.com.util.Utility;
import cn.brivolia.leigo.splash.adapter.ViewPagerAdapter;

import com.cn.selnerix.BaseActivity;
import com.cn.selnerix.LoadingActivity;
import com.cn.selnerix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	/**
	 * Stays null until the first what == 1 message is handled, and the pager gets no adapter
	 * before then.
	 */
	private List<View> views;
	/**
	 * One dot per entry of views, at the same index; the disabled dot marks the current page.
	 */
	private ImageView[] dots;
	private ImageView imageView;
	private ImageView iv;
	/**
	 * Index in dots of the one dot currently disabled.
	 */
	private int currentIndex;
	private JSONObject adEntry;
	private JSONArray jA;
	Handler myHandler;

	/**
	 * The only message code jumpHandler acts on.
	 */
	private static final int SHOW_ANOTHER_ACTIVITY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		myHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Other message codes, and a what == 1 with no payload, are ignored.
				if (msg.what == 1 && msg.obj != null) {

					try {
						JSONArray adarr = new JSONArray(msg.obj.toString());
						// An empty array builds no pages and no dots.
						if (adarr.length() > 0) {
							LayoutInflater inflater = LayoutInflater
									.from(GuideActivity.this);
							views = new ArrayList<View>();

							// Each entry adds three pages, so 2 entries give 6 pages and 6 dots.
							// Entry i's image goes on the first of its own pages, page 3 * i.
							for (int i = 0; i < adarr.length(); i++) {

								views.add(inflater.inflate(R.layout.what_new_four, null));
								views.add(inflater.inflate(R.layout.what_new_one, null));
								views.add(inflater.inflate(R.layout.what_new_two, null));
								
								adEntry = adarr.getJSONObject(i);
								// Entry 1, for example, puts its image on page 3.
								iv = (ImageView) views.get(3 * i).findViewById(
										R.id.iv_guide);
								// Final so the click listener below can capture it.
								final String url = adEntry.getString("url").trim();

								Log.e("广告", adEntry.getString("url").trim());

								FinalBitmap finalBitmap = FinalBitmap
										.create(getApplicationContext());
								// Each entry creates its own loader with one load thread and a 10
								// MB disk cache in the app's files directory.
								finalBitmap.configBitmapLoadThreadSize(1);
								finalBitmap.configDiskCachePath(getApplicationContext()
										.getFilesDir().toString());
								finalBitmap.configDiskCacheSize(10 * 1024 * 1024);
								finalBitmap.display(iv,adEntry.getString("img"));
								iv.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											// 点击广告后取消自动跳转
											GuideActivity.this.jumpHandler
													.removeMessages(SHOW_ANOTHER_ACTIVITY);

											if (!"http://live.adserver.example"
													.equals(url)
													&& !url.contains("index/live")) {
												url.contains("kit/room");
											}

										} catch (Exception e) {

										}

									}
								});
								
								ImageView mStartWeiboImageButton = (ImageView) views.get(2).findViewById(R.id.iv_start_weibo);
								
								  mStartWeiboImageButton.setOnClickListener(new View.OnClickListener() {  
						                @Override  
						                public void onClick(View v) {  
						                	// Cancels the countdown first, so the timer cannot
						                	// open a second LoadingActivity.
						                	GuideActivity.this.jumpHandler.removeMessages(SHOW_ANOTHER_ACTIVITY); 
						                	 Intent intent = new Intent(GuideActivity.this,  
						                     LoadingActivity.class);                  
						             startActivity(intent);  
						             finish(); 
						             showToastInHandler("aaaaaaaaaaaaaaaaaaa");
						                }  
						  
						            });  
								

							}
							vpAdapter = new ViewPagerAdapter(views,
									GuideActivity.this);

							vp = (ViewPager) findViewById(R.id.viewpager);
							vp.setAdapter(vpAdapter);
							vp.setOnPageChangeListener(GuideActivity.this);

							LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
							// Two entries give six pages, so six dots.
							dots = new ImageView[views.size()];
							// 循环取得小点图片
							for (int i = 0; i < views.size(); i++) {
								LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// Margin and size are in pixels: 25 on the left, 15 by 15.
								margin.setMargins(25, 0, 0, 0);
								imageView = new ImageView(GuideActivity.this);
								imageView.setLayoutParams(new ViewGroup.LayoutParams(15,15));
								dots[i] = imageView;
								dots[i].setBackgroundResource(R.drawable.dot);

								ll.addView(dots[i], margin);
							}
							// Page 0 starts as current, which matches the pager's first page and
							// the state setCurrentDot expects.
							currentIndex = 0;
							dots[currentIndex].setEnabled(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
		};
		// Queued once myHandler is set. Runs off the UI thread; results reach the UI only through
		// myHandler as a message with what == 1.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				Boolean b;

				try {
					AdvertList ad = new AdvertList(
							"http://live.adserver.example/ad/focus");
					JSONArray jA = new JSONArray(ad.getJsonArray());
					// An empty list becomes one entry with an empty image, so at least three pages
					// are built.
					if (jA.length() < 1 || jA == null) {
						jA = new JSONArray(
								"[{\"img\":\"\",\"url\":\"http://live.adserver.example\"}]");
					}

					Message message = new Message();
					message.what = 1;
					message.obj = jA;
					// myHandler was created on the UI thread in onCreate, so handleMessage runs
					// there.
					myHandler.sendMessage(message); // 通知UI线程UI更新

					b = true;
				} catch (Exception e) {
					e.printStackTrace();
					// The task returns true whether or not the fetch failed.
					b = true;
				}
				return b;
			}
		});

		Message msg = jumpHandler.obtainMessage(SHOW_ANOTHER_ACTIVITY);
		// The countdown starts at creation: 5000 ms with no touch opens LoadingActivity.
		jumpHandler.sendMessageDelayed(msg, 5000);

	}

	// 在手势按下事件中时，执行resetTime，重新计时
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every dispatched event, including moves and lifts, restarts the countdown, so the five
		// seconds count from the last one.
		resetTime();
		return super.dispatchTouchEvent(ev);
	}

	private void resetTime() {
		// Removing first keeps at most one pending jump message.
		jumpHandler.removeMessages(SHOW_ANOTHER_ACTIVITY);
		Message msg = jumpHandler.obtainMessage(SHOW_ANOTHER_ACTIVITY);
		jumpHandler.sendMessageDelayed(msg, 5000);
	}

	/**
	 * A field initializer, so jumpHandler exists before onCreate posts to it.
	 */
	public Handler jumpHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_ANOTHER_ACTIVITY:
				// 延时跳转到加载页面
				Intent intent = new Intent(GuideActivity.this,
						LoadingActivity.class);
				startActivity(intent);
				// Finishing keeps Back from returning to this screen.
				finish();
				break;
			default:
				break;
			}
		}
	};

	public void openUrl(String url) {
	}

	@Override
	protected void onDestroy() {
		// A screen left before the countdown ends opens nothing afterwards.
		jumpHandler.removeMessages(SHOW_ANOTHER_ACTIVITY);
		super.onDestroy();
	}

	// 设置当前的小点的位置
	private void setCurrentDot(int position) {
		// Out-of-range positions and the current page change nothing. With six pages, moving from
		// 0 to 4 disables dot 4 and re-enables dot 0.
		if (position < 0 || position > views.size() - 1
				|| currentIndex == position) {
			return;
		}
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	/**
	 * Required by the listener interface; scroll state is not used.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态
		setCurrentDot(position);
	}
}
