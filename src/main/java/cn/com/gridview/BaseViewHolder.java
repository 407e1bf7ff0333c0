package cn.com.gridview;

import android.util.SparseArray;
import android.view.View;

public class BaseViewHolder {

	/** Finds the child view by id, keeping the lookups in the row view's tag. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> views = (SparseArray<View>) view.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			view.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			views.put(id, child);
		}
		return (T) child;
	}
}
