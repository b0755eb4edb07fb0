/*
 * ImageView subclass with only the inflation constructor, so it behaves as a plain ImageView.
 */
package com.miterix.launcherfree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HotseatButton extends ImageView {

    public HotseatButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
