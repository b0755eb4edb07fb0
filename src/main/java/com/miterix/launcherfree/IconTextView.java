/*
 * Stacks a square icon above a white single-line label, both centred in a vertical layout. The
 * label's dark background follows the enable_text_background preference, read once when the view
 * is built and changed later through onTextBackgroundChanged.
 */
package com.miterix.launcherfree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with its label under it, as it stands on a home screen page.
 */
public class IconTextView extends LinearLayout {
	private ImageView mIcon;
	private TextView mText;

	public IconTextView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 48 dp in pixels, used for both width and height; at density 2.0 the icon is 96 by 96.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		mIcon = new ImageView(context);
		addView(mIcon, new LayoutParams(size, size));
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(12);
		mText.setSingleLine(true);
		mText.setPadding(4, 0, 4, 0);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// An unset preference counts as true, so a new view starts with the dark label background.
		onTextBackgroundChanged(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_text_background", true));
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon);
	}

	/**
	 * @param enabled Whether the label gets a dark background
	 */
	public void onTextBackgroundChanged(boolean enabled) {
		mText.setBackgroundColor(enabled ? Color.argb(160, 0, 0, 0) : Color.TRANSPARENT);
	}
}
