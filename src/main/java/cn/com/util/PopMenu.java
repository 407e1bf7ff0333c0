/*
 * The items sit in a list that backs an ArrayAdapter, which feeds a ListView inside a focusable
 * PopupWindow. addItems appends to that list and refreshes the view. The listener must be set
 * before any tap is handled.
 */
package cn.com.util;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cn.selnerix.R;

/**
 * A drop-down menu under an anchor view. The items show in addItems order; a tap hands the
 * item's index (0 for the first) to the listener and closes the menu, as does a touch outside.
 */
public class PopMenu {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	/**
	 * This is the adapter's own list. Nothing clears it, so calling addItems twice with the same
	 * labels shows them twice.
	 */
	private final ArrayList<String> items = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private final PopupWindow popupWindow;
	private OnItemClickListener listener;

	public PopMenu(Context context) {
		adapter = new ArrayAdapter<String>(context, R.layout.pop_menu_item, items);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The window closes before the callback, so the listener may open another window
				// at once.
				popupWindow.dismiss();
				listener.onItemClick(position);
			}
		});
		// 160 dp in pixels: at density 2 this is 320 px. The height wraps the rows.
		int width = (int) (160 * context.getResources().getDisplayMetrics().density);
		popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.row_bg)));
		// Together with the background set above, a touch outside the window closes it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
	}

	public void addItems(String[] items) {
		this.items.addAll(Arrays.asList(items));
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
