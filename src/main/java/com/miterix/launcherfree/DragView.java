package com.miterix.launcherfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A half transparent picture of the dragged view that follows the finger inside the drag layer.
 */
public class DragView extends ImageView {
	private final int mTouchOffsetX;
	private final int mTouchOffsetY;

	/**
	 * @param v The dragged view
	 * @param touchX The finger's x position inside the dragged view
	 * @param touchY The finger's y position inside the dragged view
	 */
	public DragView(Context context, View v, int touchX, int touchY) {
		super(context);
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		setImageBitmap(b);
		setAlpha(0.7f);
		mTouchOffsetX = touchX;
		mTouchOffsetY = touchY;
	}

	public void show(FrameLayout layer, int x, int y) {
		layer.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		move(x, y);
	}

	/**
	 * Places the picture so that the finger stays where it touched the dragged view.
	 */
	public void move(int x, int y) {
		setTranslationX(x - mTouchOffsetX);
		setTranslationY(y - mTouchOffsetY);
	}

	public void remove() {
		if (getParent() != null)
			((FrameLayout) getParent()).removeView(this);
	}
}
