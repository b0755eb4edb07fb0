/*
 * Keeps sorted lists of launchable activities and installed widget providers and tells one
 * listener when they change. Setting the listener starts two background threads that build and
 * sort both lists, then report onPackagesRebuilt and onWidgetsRebuilt. Later package-added and
 * package-removed broadcasts arrive at onReceive, which patches the existing lists in place for
 * just the affected package and reports each added or removed entry. All state is static, so every
 * instance shares the managers, lists and listener, and the last constructor call decides which
 * managers are used. Sorting goes through the two comparators, which compare display labels with
 * the default-locale collator.
 */
package com.miterix.launcherfree;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PackageModel extends BroadcastReceiver {
	
	private static final Collator sCollator = Collator.getInstance();
	
	public static final String PACKAGES_REBUILT = "packages_finished";

	/**
	 * Null until the threads started by buildLists have assigned them; the getters can return null
	 * before then.
	 */
	private static List<ResolveInfo> mApplicationList;
	private static List<AppWidgetProviderInfo> mWidgetList;
	private static PackageManager mPackageManager;
	private static AppWidgetManager mAppWidgetManager;
	private static OnPackagesChangedListener onPackagesChangedListener = null;
	private static HashMap<Object, CharSequence> mLabelCache;
	
	/**
	 * Starting the build only here ensures that the rebuilt callbacks have a listener to reach;
	 * the callbacks then run on the worker threads, not the caller's thread.
	 */
	public void setOnPackagesChangedListener(OnPackagesChangedListener listener) {
		onPackagesChangedListener = listener;
		// now the listener is set we start to build our lists
		buildLists();
 	}
	
	public interface OnPackagesChangedListener {
		public void onPackagesRebuilt();
		public void onWidgetsRebuilt();
		public void onPackageAdded(ResolveInfo info);
		public void onPackageRemoved(ResolveInfo info);
		public void onWidgetAdded(AppWidgetProviderInfo info);
		public void onWidgetRemoved(AppWidgetProviderInfo info);
	}
	
	public PackageModel(Context context) {
		mPackageManager = context.getPackageManager();
		mAppWidgetManager = AppWidgetManager.getInstance(context);
	}
	
	public List<ResolveInfo> getApplications() {
		return mApplicationList;
	}
	
	public List<AppWidgetProviderInfo> getWidgets() {
		return mWidgetList;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)
				|| action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			// Other actions are ignored; the filter registered for this receiver is not shown
			// here.
			updateLists(intent);
		}
	}
	
	/**
	 * Edits the lists built by buildLists, so that build must have finished before a broadcast is
	 * handled.
	 */
	private void updateLists(Intent intent) {
		String action = intent.getAction();
		// Package broadcasts carry a "package:" URI, so the scheme-specific part is the package
		// name, e.g. "package:com.example.app" gives "com.example.app".
		String packageName = intent.getData().getEncodedSchemeSpecificPart();

		// App section
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
			// Re-queries every launcher activity and keeps only those of the new package, since
			// the system gives no per-package result here.
			List<ResolveInfo> allApplicationList = mPackageManager.queryIntentActivities(mainIntent, 0);
			int appSize = allApplicationList.size();
			List<ResolveInfo> addList = new ArrayList<ResolveInfo>();

			for(int i = 0; i < appSize; i++) {
				ResolveInfo ri = allApplicationList.get(i);
				if (ri.activityInfo.packageName.equals(packageName))
					addList.add(ri);
			}
			mApplicationList.addAll(addList);

			// cache the names and sort the list again
			HashMap<Object, CharSequence> labelCache = new HashMap<Object, CharSequence>();
			mLabelCache = labelCache;
			// The list holds old and new entries, so it is fully re-sorted; a fresh cache means
			// labels are reloaded for all apps.
			Collections.sort(mApplicationList, new ShortcutAppNameComparator(mPackageManager, labelCache));
			
			for (ResolveInfo info : addList) {
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onPackageAdded(info);
					// simply call the garbage collector
					System.gc();
				}
			}

			// Widget Section
			List<AppWidgetProviderInfo> allWidgetList = mAppWidgetManager.getInstalledProviders();
			int widgetSize = allWidgetList.size();
			List<AppWidgetProviderInfo> widgetAddList = new ArrayList<AppWidgetProviderInfo>();
			for (int i = 0; i < widgetSize; i++) {
				AppWidgetProviderInfo ri = allWidgetList.get(i);
				if (ri.provider.getPackageName().equals(packageName))
					widgetAddList.add(ri);
			}
			
			// Appends only the new package's providers, then re-sorts as for the apps.
			mWidgetList.addAll(widgetAddList);

			// cache names and sort list again
			labelCache = new HashMap<Object, CharSequence>();
			mLabelCache = labelCache;
			Collections.sort(mWidgetList, new ShortcutWidgetNameComparator(labelCache));

			for (AppWidgetProviderInfo info : widgetAddList) {
				if (onPackagesChangedListener != null) {
					onPackagesChangedListener.onWidgetAdded(info);
					// simply call the garbage collector
					System.gc();
				}
			}
		}

		else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			// App section
			List<ResolveInfo> removeAppList = new ArrayList<ResolveInfo>();
			// Matches are gathered first and removed in a second loop, so the list is not changed
			// while being indexed.
			for (int i = 0; i < mApplicationList.size(); i++) {
				ResolveInfo info = mApplicationList.get(i);
				if (info.activityInfo.packageName.equals(packageName))
					removeAppList.add(info);
			}
			
			for (ResolveInfo info : removeAppList) {
				// remove(Object) drops the first element equal to info, which is the instance
				// collected from this same list.
				mApplicationList.remove(info);
				if (onPackagesChangedListener != null)
					onPackagesChangedListener.onPackageRemoved(info);
			}
			
			// Widget section
			List<AppWidgetProviderInfo> removeWidgetList = new ArrayList<AppWidgetProviderInfo>();
			for (int i = 0; i < mWidgetList.size(); i++) {
				AppWidgetProviderInfo info = mWidgetList.get(i);
				if (info.provider.getPackageName().equals(packageName))
					removeWidgetList.add(info);
			}
			
			for (AppWidgetProviderInfo info : removeWidgetList) {
				mWidgetList.remove(info);
				if (onPackagesChangedListener != null)
					onPackagesChangedListener.onWidgetRemoved(info);
			}
		}
			
		// simply call the garbage collector
		System.gc();
	}
	
	/**
	 * The two threads run independently, so apps and widgets can finish in either order, and each
	 * writes its static list without a lock.
	 */
	private void buildLists() {
		// load applications list in background
		new Thread(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> allApplicationList = mPackageManager.queryIntentActivities(mainIntent, 0);

				// cache the labels in a map of this sort's own
				HashMap<Object, CharSequence> labelCache = new HashMap<Object, CharSequence>();
				mLabelCache = labelCache;
				
				// sort the application list by name using a custom name comparator
				Collections.sort(allApplicationList, new ShortcutAppNameComparator(mPackageManager, labelCache));
				mApplicationList = allApplicationList;

				if (onPackagesChangedListener != null)
					onPackagesChangedListener.onPackagesRebuilt();
			}
		}).start();
		
		// load widget list in background
		new Thread(new Runnable() {
			public void run() {
				HashMap<Object, CharSequence> labelCache = new HashMap<Object, CharSequence>();
				mLabelCache = labelCache;
				mWidgetList = mAppWidgetManager.getInstalledProviders();
				Collections.sort(mWidgetList, new ShortcutWidgetNameComparator(labelCache));
				if (onPackagesChangedListener != null)
					onPackagesChangedListener.onWidgetsRebuilt();
			}
		}).start();
	}

	/**
	 * Launcher queries fill activityInfo; the serviceInfo branch covers ResolveInfo objects
	 * resolved for services.
	 */
	static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
		if (info.activityInfo != null)
			return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		else
			return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/**
	 * Compares apps by display label with the locale collator. Each comparator keeps the label
	 * cache it is given, so sorts running at once do not share one map.
	 */
	public static class ShortcutAppNameComparator implements Comparator<ResolveInfo> {
		private PackageManager mPackageManager;
		private HashMap<Object, CharSequence> mLabelCache;

		ShortcutAppNameComparator(PackageManager pm) {
			mPackageManager = pm;
			mLabelCache = new HashMap<Object, CharSequence>();
		}

		ShortcutAppNameComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
			mPackageManager = pm;
			mLabelCache = labelCache;
		}

		/**
		 * Keyed by ComponentName, so loadLabel runs at most once per component for each cache,
		 * even though a sort compares each item many times.
		 */
		public final int compare(ResolveInfo a, ResolveInfo b) {
			ComponentName da = getComponentNameFromResolveInfo(a);
			ComponentName db = getComponentNameFromResolveInfo(b);
			CharSequence sa;
			CharSequence sb;
			
			if (mLabelCache.containsKey(da))
				sa = mLabelCache.get(da);
			else {
				sa = a.loadLabel(mPackageManager).toString();
				mLabelCache.put(da, sa);
			}
			
			if (mLabelCache.containsKey(db))
				sb = mLabelCache.get(db);
			else {
				sb = b.loadLabel(mPackageManager).toString();
				mLabelCache.put(db, sb);
			}
			// The collator orders labels by locale rules rather than raw char values, so case and
			// accents do not split the order.
			return sCollator.compare(sa, sb);
		}
	};

	/**
	 * Same label-cache pattern as the app comparator, but keyed by the widget's label string, so
	 * the cached value equals its key.
	 */
	public static class ShortcutWidgetNameComparator implements Comparator<AppWidgetProviderInfo> {
		private HashMap<Object, CharSequence> mLabelCache;
		
		ShortcutWidgetNameComparator() {
			mLabelCache = new HashMap<Object, CharSequence>();
		}

		ShortcutWidgetNameComparator(HashMap<Object, CharSequence> labelCache) {
			mLabelCache = labelCache;
		}

		public final int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
			String da = a.label;
			String db = b.label;
			CharSequence sa;
			CharSequence sb;
			
			if (mLabelCache.containsKey(da))
				sa = mLabelCache.get(da);
			else {
				sa = a.label;
				mLabelCache.put(da, sa);
			}
			
			if (mLabelCache.containsKey(db))
				sb = mLabelCache.get(db);
			else {
				sb = b.label;
				mLabelCache.put(db, sb);
			}
			return sCollator.compare(sa, sb);
		}
	};
}
