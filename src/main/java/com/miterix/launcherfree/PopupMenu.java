/*
 * Builds a titleless dialog that acts as a dropdown menu of text rows placed beside an anchor
 * view. Rows are appended with addAction, each tagged with its id and separated by thin spacers.
 * show(View) sizes the window and positions it from the anchor's screen position, and a tap
 * dismisses the dialog before passing the row's id to the listener. Context, metrics, padding and
 * listener are static, so every PopupMenu shares the values set last.
 */
package com.miterix.launcherfree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupMenu extends Dialog implements OnClickListener {
	
	private static Context mContext;
	private static DisplayMetrics mDisplayMetrics;
	/**
	 * Static, so a listener set on one menu is also called for clicks in every other menu.
	 */
	private static OnMenuItemClickListener mOnMenuItemClickListener;
	private static int mPadding;
	private View mAnchor;
	private LinearLayout layout;
	
	public interface OnMenuItemClickListener {
		public void onMenuItemClick(int id);
	}
	
	public PopupMenu(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		// 25 px padding only at exactly DENSITY_HIGH (240 dpi); every other density, higher ones
		// included, gets 10.
		mPadding = (mDisplayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) ? 25 : 10;
		layout = new LinearLayout(mContext);
		// Width is the screen width minus densityDpi/3 minus 50; e.g. 480 px at 240 dpi gives 480
		// - 80 - 50 = 350. show(View) repeats this formula and must stay in step.
		layout.setLayoutParams(new LinearLayout.LayoutParams((mDisplayMetrics.widthPixels) - (mDisplayMetrics.densityDpi / 3) - 50, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#222222"));
		setContentView(layout);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private class MenuItem {
		public int item_id;
	}
	
	public void addAction(CharSequence title, int id) {
		TextView view = new TextView(mContext);
		view.setText(title);
		view.setTextColor(Color.WHITE);
		view.setTextSize(16);
		view.setClickable(true);
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		view.setPadding(mPadding, mPadding, mPadding, mPadding);
		view.setBackgroundResource(R.drawable.selectable_item);
		view.setOnClickListener(this);
		MenuItem item = new MenuItem();
		item.item_id = id;
		view.setTag(item);
		// A spacer goes before each row except the first, so separators appear only between rows.
		if (layout.getChildCount() > 0)
			addSpacer();
		layout.addView(view);
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}
	
	public void show(View anchor) {
		mAnchor = anchor;
		
		int width = (mDisplayMetrics.widthPixels) - (mDisplayMetrics.densityDpi / 3) - 50;
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// Aligns the menu's right edge with the anchor's right edge; e.g. anchor at screen x 400,
		// 80 wide, menu 350 wide gives x = 130.
		int xpos = ((location[0] + mAnchor.getWidth()) - width);
		// getBottom is measured within the anchor's parent, not on screen, unlike the x value
		// above.
		int ypos = mAnchor.getBottom();
		
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.x = xpos;
		wlp.y = ypos;
		// TOP|LEFT makes wlp.x and wlp.y offsets from the window's top-left corner instead of from
		// the center.
		wlp.gravity = Gravity.TOP | Gravity.LEFT;
		wlp.width = width;
		// Clearing the background drops the default dialog frame so only the dark layout shows.
		window.setBackgroundDrawable(null);
		window.setAttributes(wlp);
		show();
	}
	
	private void addSpacer() {
		View spacer = new View(mContext);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1, 1));
		spacer.setBackgroundColor(Color.DKGRAY);
		layout.addView(spacer);
	}
	
	@Override
	public void onClick(View v) {
		MenuItem item = (MenuItem) v.getTag();
		// Dismissed before the callback, so the menu is already closing even if the listener opens
		// another dialog.
		dismiss();
		if (mOnMenuItemClickListener != null)
			mOnMenuItemClickListener.onMenuItemClick(item.item_id);
	}
}
