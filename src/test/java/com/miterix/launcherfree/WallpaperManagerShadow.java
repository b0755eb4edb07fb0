package com.miterix.launcherfree;

import android.app.WallpaperManager;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Robolectric's own WallpaperManager shadow, which on SDK 35 names a class that
 * SDK 35 lacks; it keeps the offsets that the launcher sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
	static float sOffsetX = -1;

	@Implementation
	protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
		sOffsetX = xOffset;
	}
}
