package cn.com.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Ties the n-th RadioButton of the group (hidden ones counted) to fragments.get(n). A fragment is
 * added to the container the first time its tab is checked and is hidden, not removed, when
 * another tab is checked, so it keeps its loaded data.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private final FragmentActivity activity;
	private final List<Fragment> fragments;
	private final int containerId;
	private final RadioGroup rgs;
	private final boolean[] added;
	private int current = -1;

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerId,
			RadioGroup rgs, int startIndex) {
		this.activity = activity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.rgs = rgs;
		this.added = new boolean[fragments.size()];
		RadioButton start = radioButton(startIndex);
		if (start != null) {
			start.setChecked(true);
		}
		showTab(startIndex);
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < fragments.size(); i++) {
			RadioButton button = radioButton(i);
			if (button != null && button.getId() == checkedId) {
				showTab(i);
				return;
			}
		}
	}

	/** The n-th RadioButton among the group's children, or null. */
	private RadioButton radioButton(int n) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			View child = rgs.getChildAt(i);
			if (child instanceof RadioButton && n-- == 0) {
				return (RadioButton) child;
			}
		}
		return null;
	}

	private void showTab(int index) {
		if (index == current || index < 0 || index >= fragments.size()) {
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			ft.hide(fragments.get(current));
		}
		if (added[index]) {
			ft.show(fragments.get(index));
		} else {
			ft.add(containerId, fragments.get(index));
			added[index] = true;
		}
		ft.commit();
		current = index;
	}
}
