package com.miterix.launcherfree;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The remove area at the top of the home screen, shown while a drag runs. It turns red while the
 * finger is over it.
 */
public class DropZone extends TextView {

	public DropZone(Context context, AttributeSet attrs) {
		super(context, attrs);
		setActive(false);
	}

	public void setActive(boolean active) {
		setBackgroundColor(active ? Color.rgb(200, 40, 40) : Color.argb(200, 60, 60, 60));
	}

	public void hide() {
		setActive(false);
		setVisibility(View.GONE);
	}
}
