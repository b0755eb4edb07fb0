package com.miterix.launcherfree;

import android.view.View;

/**
 * A view that items can be dragged out of. It is told when the drag it started has ended.
 */
public interface DragSource {
	public void setDragController(DragController dragger);

	public void onDropCompleted(View target, boolean success);
}
