package cn.com.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.selnerix.R;

/**
 * A ListView with pull-down refresh and a load-more footer. Pulling the header down past its
 * height and letting go calls onRefresh(); tapping the footer, or pulling up past the end of the
 * list, calls onLoadMore(). Each stays in its loading state until stopRefresh() or
 * stopLoadMore(). With both switched off it works as a plain ListView.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Finger distance per pixel of stretch. */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private final View headerContent;
	private final TextView headerHint;
	private final TextView headerTime;
	private final ProgressBar headerProgress;
	private final TextView footerHint;
	/** The pull, in pixels, past which a release refreshes or loads more. */
	private final int threshold;
	private boolean pullRefresh;
	private boolean pullLoad;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;
	private float pulledUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progress);
		addHeaderView(header, null, false);
		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		footerHint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerHint.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText("最近更新：" + time);
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	/** Stretches the header and shows the state that a release at this height would bring. */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		params.height = Math.max(height, 0);
		headerContent.setLayoutParams(params);
		headerProgress.setVisibility(refreshing ? VISIBLE : GONE);
		headerHint.setText(refreshing ? "正在刷新..." : height > threshold ? "松开刷新数据" : "下拉刷新");
	}

	private void startLoadMore() {
		if (!loading) {
			loading = true;
			footerHint.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulledUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
				setSelection(0);
			} else if (pullLoad && !loading && getLastVisiblePosition() == getCount() - 1
					&& (pulledUp > 0 || deltaY < 0)) {
				pulledUp -= deltaY / PULL_RATIO;
				footerHint.setText(pulledUp > threshold ? "松开载入更多" : "查看更多");
			}
			break;
		default:
			lastY = -1;
			if (pullRefresh && getHeaderHeight() > 0) {
				boolean start = !refreshing && getHeaderHeight() > threshold;
				refreshing |= start;
				setHeaderHeight(refreshing ? threshold : 0);
				if (start) {
					listener.onRefresh();
				}
			}
			if (pullLoad && pulledUp > threshold) {
				startLoadMore();
			}
			pulledUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
