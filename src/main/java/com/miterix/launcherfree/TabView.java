package com.miterix.launcherfree;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The all-apps panel's tab bar: one labelled tab for each pager, of which only the current one is
 * shown, and a menu button at the end once a popup menu is given.
 */
public class TabView extends LinearLayout {
	private ArrayList<ViewPager> mPagers = new ArrayList<ViewPager>();
	private ArrayList<TextView> mTabs = new ArrayList<TextView>();

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addTab(ViewPager pager, String label) {
		final int index = mPagers.size();
		TextView tab = newButton(label);
		tab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setCurrent(index);
			}
		});
		addView(tab, index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		mPagers.add(pager);
		mTabs.add(tab);
	}

	/**
	 * Shows the pager of tab i and hides the others.
	 */
	public void setCurrent(int i) {
		for (int j = 0; j < mPagers.size(); j++) {
			mPagers.get(j).setVisibility(j == i ? View.VISIBLE : View.GONE);
			mTabs.get(j).setTextColor(getResources().getColor(j == i ? R.color.holo_light_blue : R.color.holo_light_gray));
		}
	}

	public void setPopupMenu(final PopupMenu menu) {
		TextView button = newButton("MENU");
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menu.show(v);
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private TextView newButton(String label) {
		TextView button = new TextView(getContext());
		button.setText(label);
		button.setGravity(Gravity.CENTER);
		button.setPadding(16, 0, 16, 0);
		button.setTextColor(getResources().getColor(R.color.holo_light_gray));
		button.setBackgroundResource(R.drawable.selectable_item);
		return button;
	}
}
