/*
 * The drag controller calls these as the finger moves: onDragEnter when the finger first reaches
 * this target, onDragOver on every move over it, and onDragExit when it moves off. On release,
 * onDrop follows only if acceptDrop returned true.
 */
package com.miterix.launcherfree;

import android.graphics.Rect;

/**
 * A view that takes drops. Coordinates are in the target's own coordinates.
 */
public interface DropTarget {
	/**
	 * xOffset and yOffset are where the finger touched the dragged view, so x - xOffset, y -
	 * yOffset is the drag picture's top left corner.
	 */
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction);

	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle);

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction);

	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction);

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction);

	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction);
}
