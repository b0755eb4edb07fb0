package com.miterix.launcherfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the home screen, one for each page; the current page's dot is lit in the
 * colour of the dock style.
 */
public class IndicatorView extends View {
	// Lit dot colour for dock styles 1 to 8
	private static final int[] STYLE_COLORS = { Color.rgb(200, 200, 200), Color.rgb(150, 80, 200),
			Color.rgb(50, 110, 230), Color.rgb(60, 180, 80), Color.rgb(220, 60, 60), Color.rgb(40, 200, 210),
			Color.rgb(230, 140, 30), Color.rgb(255, 200, 0) };

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = STYLE_COLORS[0];
	private int mCurrent;
	private int mCount;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A style outside 1 to 8 keeps the colour the indicator has.
	 */
	public void setIndicatorStyle(int style) {
		if (style >= 1 && style <= STYLE_COLORS.length)
			mColor = STYLE_COLORS[style - 1];
		invalidate();
	}

	public void setPages(int current, int count) {
		mCurrent = current;
		mCount = count;
		setContentDescription("Page " + (current + 1) + " of " + count);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (mCount - 1)) / 2;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrent ? mColor : Color.argb(120, 128, 128, 128));
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
		}
	}
}
