/*
 * Main home-screen activity of a launcher. It builds the workspace pager, a five-button hotseat,
 * an all-apps drawer with an apps tab and a widgets tab, and a popup menu, and it wires one shared
 * DragController through them. A PackageModel broadcast receiver reports package and widget
 * changes through the listener callbacks. Those callbacks fill and re-page the static lists of
 * drawer pages that the two AppsPagerAdapter instances show. Widget placement makes a round trip
 * through activity results, with the chosen provider kept in a field between the calls. Nearly all
 * view references are static and are re-bound by both onCreate and onConfigurationChanged.
 */
package com.miterix.launcherfree;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is both the screen and the PackageModel listener, so drawer paging, widget hosting
 * and panel visibility all live on this one class.
 */
public class Launcher extends Activity implements PackageModel.OnPackagesChangedListener {
	
	// Hotseat
	private final static String ACTION_PHONE = "phone";
	private final static String ACTION_CONTACTS = "contacts";
	private final static String ACTION_APPS = "allapps";
	private final static String ACTION_SMSMMS = "smsmms";
	private final static String ACTION_BROWSER = "browser";
	
	/**
	 * Item ids for the popup menu built in onCreate and onConfigurationChanged, matched in its
	 * click switch.
	 */
	private final static int ACTION_WALLPAPER = 1;
	private final static int ACTION_MARKET = 2;
	private final static int ACTION_SYSTEM_SETTINGS = 3;
	private final static int ACTION_LAUNCHER_SETTINGS = 4;
	private final static int ACTION_MANAGE_APPS = 5;
	
	/**
	 * Allowed values of the "home_action" preference; they decide what a home press does when the
	 * launcher is already in front.
	 */
	private final static String HOME_ACTION_DEFAULT = "show_default";
	private final static String HOME_ACTION_OVERVIEW = "show_overview";
	/**
	 * Request codes passed to startActivityForResult and routed by onActivityResult.
	 */
	private final static int REQUEST_SETTINGS_CHANGED = 1;
	private final static int REQUEST_CREATE_APPWIDGET = 2;
	private final static int REQUEST_PICK_APPWIDGET = 3;	
	/**
	 * Static state outlives this activity instance and is re-bound to the new views on each
	 * inflate, so any new view field must be reassigned in both onCreate and
	 * onConfigurationChanged.
	 */
	private static DisplayMetrics mDisplayMetrics;
	private static Resources mResources;
	private static int mDisplayDensity;
	private static boolean applicationsVisible;
	private static LinearLayout mApplicationsLayout;
	private static AppsPagerAdapter mAppsPagerAdapter;
	private static AppsPagerAdapter mWidgetsPagerAdapter;
	private static ViewPager mAppsPager;
	private static ViewPager mWidgetsPager;
	/**
	 * Replaced by a new instance each time onAttachedToWindow runs, and registered as a broadcast
	 * receiver only between that call and onDetachedFromWindow.
	 */
	private static PackageModel mPackageModel = null;
	/**
	 * Drawer pages for apps; it stays null until onPackagesRebuilt swaps in built pages, which is
	 * why the adapter checks for null. After a repack, every page but the last holds a full page
	 * of numCells items.
	 */
	private static ArrayList<GridItemView> mAppGridItemViewList;
	private static ArrayList<GridItemView> mWidgetGridItemViewList;
	private static DragController mDragController;
	private static LauncherAppWidgetHost mAppWidgetHost;
	private static AppWidgetManager mAppWidgetManager;
	/**
	 * Holds the provider of the widget being added between the start of the configure or pick
	 * round trip and completeAddApplicationWidget, which reads it.
	 */
	private AppWidgetProviderInfo mAppWidgetProviderInfo;
	/**
	 * True only when this app is installed with FLAG_SYSTEM; it switches the widgets tab between a
	 * full provider list and a single picker-button page.
	 */
	private static boolean mSystemApplication;
	private static ScreenOffReceiver mScreenOffReceiver;
	private static WorkspaceOverview mWorkspaceOverview;
	private static WorkspaceViewPager mWorkspaceViewPager;
	private static String mHomeAction;
	private static LinearLayout mHotseatBar;
	private static LinearLayout mHotseatPanel;
	/**
	 * Fixed order: phone, contacts, all apps, sms, browser; updateDockbarStyle relies on these
	 * indices.
	 */
	private static HotseatButton[] hotseats;
	private static int mDockbarStyle;
	private static IndicatorView mIndicatorView;
	private static FolderView mFolderView;
	/**
	 * Shared by every NameComparator; Collator.getInstance uses the default locale, so labels sort
	 * by that locale's rules rather than by raw char codes.
	 */
	public static final Collator sCollator = Collator.getInstance();
	
    /**
     * Inflates the layout, caches density and preferences, binds hotseat buttons, drawer pagers,
     * drag wiring, the widget host and the popup menu, and applies the dock style last, after
     * hotseats and the indicator exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        
        mResources = getResources();
        // FLAG_SYSTEM is a bit in the flags mask, so a non-zero AND means a system install.
        int app_flags = this.getApplicationContext().getApplicationInfo().flags;

		if ((app_flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			mSystemApplication = false;
		} else {
			mSystemApplication = true;
		}
		mDisplayMetrics = mResources.getDisplayMetrics();
		mDisplayDensity = mDisplayMetrics.densityDpi;
        
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Both preferences are stored as strings; "dockbar_style" must parse as an integer, or
		// Integer.valueOf throws NumberFormatException.
		mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
		mDockbarStyle = Integer.valueOf(myPref.getString("dockbar_style", "1"));
		
		mHotseatPanel = (LinearLayout) findViewById(R.id.hotseatpanel);
        mIndicatorView = (IndicatorView) findViewById(R.id.page_indicator);
        mFolderView = (FolderView) findViewById(R.id.folderview);
        mFolderView.setLauncher(this);
        mHotseatBar = (LinearLayout) findViewById(R.id.hotseatbar);
        
        HotseatButton btnPhone;
        btnPhone = (HotseatButton) findViewById(R.id.btn_phone);
        btnPhone.setTag(ACTION_PHONE);
        btnPhone.setOnClickListener(mHotseatClickListener);
        
        HotseatButton btnContacts;
        btnContacts = (HotseatButton) findViewById(R.id.btn_contacts);
        btnContacts.setTag(ACTION_CONTACTS);
        btnContacts.setOnClickListener(mHotseatClickListener);
        
        HotseatButton btnAllApps;
        btnAllApps = (HotseatButton) findViewById(R.id.btn_allapps);
        btnAllApps.setTag(ACTION_APPS);
        btnAllApps.setOnClickListener(mHotseatClickListener);
        
        HotseatButton btnSmsmms;
        btnSmsmms = (HotseatButton) findViewById(R.id.btn_smsmms);
        btnSmsmms.setTag(ACTION_SMSMMS);
        btnSmsmms.setOnClickListener(mHotseatClickListener);
        
        HotseatButton btnBrowser;
        btnBrowser = (HotseatButton) findViewById(R.id.btn_browser);
        btnBrowser.setOnClickListener(mHotseatClickListener);
        btnBrowser.setTag(ACTION_BROWSER);
        
        // Must be filled before updateDockbarStyle runs, since that method indexes this array.
        hotseats = new HotseatButton[5];
        hotseats[0] = btnPhone;
        hotseats[1] = btnContacts;
        hotseats[2] = btnAllApps;
        hotseats[3] = btnSmsmms;
        hotseats[4] = btnBrowser;
        
        // The drawer starts hidden, and applicationsVisible mirrors that so closeAppsPanel returns
        // at once.
        mApplicationsLayout = (LinearLayout) findViewById(R.id.allapps);
        mApplicationsLayout.setVisibility(View.GONE);
        applicationsVisible = false;
        
        closeAllPanels();
        
        mWorkspaceViewPager = (WorkspaceViewPager) findViewById(R.id.workspace);
        
        // The adapters are created only here; onConfigurationChanged reattaches these same
        // instances so the drawer pages survive a re-inflate.
        mAppsPagerAdapter = new AppsPagerAdapter(AppsPagerAdapter.ADAPTER_MODE_APPLICATIONS);
        
        mAppsPager = (ViewPager) findViewById(R.id.apps_pager);
        mAppsPager.setAdapter(mAppsPagerAdapter);
        
        mWidgetsPagerAdapter = new AppsPagerAdapter(AppsPagerAdapter.ADAPTER_MODE_WIDGETS);
        
        mWidgetsPager = (ViewPager) findViewById(R.id.widgets_pager);
        mWidgetsPager.setAdapter(mWidgetsPagerAdapter);
        
        TabView tv = (TabView) findViewById(R.id.apps_tabview);
        
        tv.addTab(mAppsPager, "APPS");
        tv.addTab(mWidgetsPager, "WIDGETS");
        tv.setCurrent(0);
        
        DragLayer dl = (DragLayer) findViewById(R.id.draglayer);
        // One controller serves the drag layer, the folder grid, the workspace and every drawer
        // page created later, so drags can cross between them.
        mDragController = new DragController(this);
        mDragController.setScrollView(dl);
        mDragController.setDragScroller(mWorkspaceViewPager);
        mDragController.setMoveTarget(mWorkspaceViewPager);
        dl.setDragController(mDragController);
        ((GridItemView) findViewById(R.id.foldergrid)).setDragController(mDragController);
        mWorkspaceViewPager.setDragController(mDragController);
        
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // The host is created and set listening before the workspace receives it, so widget views
        // it builds get updates.
        mAppWidgetHost = new LauncherAppWidgetHost(this, 2048);
        mAppWidgetHost.startListening();
        
        mWorkspaceViewPager.setAppWidgetHost(mAppWidgetHost);
        
        // Attached to the drawer's tab view rather than the options menu.
        PopupMenu menu = new PopupMenu(this);
        menu.addAction("Wallpaper", ACTION_WALLPAPER);
        menu.addAction("Android market", ACTION_MARKET);
        menu.addAction("Manage apps", ACTION_MANAGE_APPS);
        menu.addAction("System settings", ACTION_SYSTEM_SETTINGS);
        menu.addAction("Launcher settings", ACTION_LAUNCHER_SETTINGS);
        
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(int itemid) {
				switch(itemid) {
				case ACTION_WALLPAPER:
					setWallpaper();
					break;
				case ACTION_MARKET:
					Intent market = new Intent(Intent.ACTION_VIEW);
	 	    		market.setData(Uri.parse("market://search?q="));
	 	    		startActivity(market);
	 	    		break;
				case ACTION_SYSTEM_SETTINGS:
					Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
					startActivity(settings);
					break;
				case ACTION_LAUNCHER_SETTINGS:
					showSettings();
					break;
				case ACTION_MANAGE_APPS:
					Intent appSettings = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
					startActivity(appSettings);
					
				}
			}
		});
        tv.setPopupMenu(menu);
        // Runs after mIndicatorView and hotseats are bound, because it writes to both.
        updateDockbarStyle();
        
        mWorkspaceOverview = (WorkspaceOverview) findViewById(R.id.workspaceoverview);
        mWorkspaceOverview.setLauncher(this);
    }
    
    /**
     * Routes through onBackPressed, so besides closing folders it also hides the overview and
     * closes the drawer if either is showing.
     */
    public void closeFolders() {
    	onBackPressed();
    }
    
    /**
     * Rebuilds everything bound in onCreate against the new layout, keeping the adapters, drag
     * controller and package lists. The widget host and the receivers are replaced, and the new
     * orientation is forwarded to the workspace.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    
		Log.e(getClass().toString(), "OC");
        // Inflating again leaves every static view reference pointing at the old hierarchy until
        // it is reassigned below.
        setContentView(R.layout.launcher);
	    
        /*
	     * setContentView replaces the whole view hierarchy, so we have to redo
	     * all the same work that we did in onCreate.
	     */
	        
	        mResources = getResources();
	
	        mDisplayMetrics = mResources.getDisplayMetrics();
			mDisplayDensity = mDisplayMetrics.densityDpi;
	        
	        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(this);
			
			mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
			mDockbarStyle = Integer.valueOf(myPref.getString("dockbar_style", "1"));
			
			mHotseatPanel = (LinearLayout) findViewById(R.id.hotseatpanel);
	        mIndicatorView = (IndicatorView) findViewById(R.id.page_indicator);
	        mFolderView = (FolderView) findViewById(R.id.folderview);
	        mFolderView.setLauncher(this);
	        
	        mHotseatBar = (LinearLayout) findViewById(R.id.hotseatbar);
	            
	        HotseatButton btnPhone;
	        btnPhone = (HotseatButton) findViewById(R.id.btn_phone);
	        btnPhone.setTag(ACTION_PHONE);
	        btnPhone.setOnClickListener(mHotseatClickListener);
	        
	        HotseatButton btnContacts;
	        btnContacts = (HotseatButton) findViewById(R.id.btn_contacts);
	        btnContacts.setTag(ACTION_CONTACTS);
	        btnContacts.setOnClickListener(mHotseatClickListener);
	        
	        HotseatButton btnAllApps;
	        btnAllApps = (HotseatButton) findViewById(R.id.btn_allapps);
	        btnAllApps.setTag(ACTION_APPS);
	        btnAllApps.setOnClickListener(mHotseatClickListener);
	        
	        HotseatButton btnSmsmms;
	        btnSmsmms = (HotseatButton) findViewById(R.id.btn_smsmms);
	        btnSmsmms.setTag(ACTION_SMSMMS);
	        btnSmsmms.setOnClickListener(mHotseatClickListener);
	        
	        HotseatButton btnBrowser;
	        btnBrowser = (HotseatButton) findViewById(R.id.btn_browser);
	        btnBrowser.setOnClickListener(mHotseatClickListener);
	        btnBrowser.setTag(ACTION_BROWSER);
	        
	        hotseats = new HotseatButton[5];
	        hotseats[0] = btnPhone;
	        hotseats[1] = btnContacts;
	        hotseats[2] = btnAllApps;
	        hotseats[3] = btnSmsmms;
	        hotseats[4] = btnBrowser;
	        
	        mApplicationsLayout = (LinearLayout) findViewById(R.id.allapps);
	        mApplicationsLayout.setVisibility(View.GONE);
	        applicationsVisible = false;
	        
	        closeAllPanels();
	        
	        mWorkspaceViewPager = (WorkspaceViewPager) findViewById(R.id.workspace);
	        // Existing adapters are reused rather than recreated, so the built GridItemView pages
	        // stay the same objects.
	        mAppsPager = (ViewPager) findViewById(R.id.apps_pager);
	        mAppsPager.setAdapter(mAppsPagerAdapter);
	        mWidgetsPager = (ViewPager) findViewById(R.id.widgets_pager);
	        mWidgetsPager.setAdapter(mWidgetsPagerAdapter);
	        TabView tv = (TabView) findViewById(R.id.apps_tabview);
	        tv.addTab(mAppsPager, "APPS");
	        tv.addTab(mWidgetsPager, "WIDGETS");
	        tv.setCurrent(0);
	        DragLayer dl = (DragLayer) findViewById(R.id.draglayer);
	        // The controller is only recreated when absent; otherwise the same instance is
	        // re-pointed at the new drag layer and workspace.
	        if (mDragController == null) {
	        	Log.e(getClass().toString(), "DC is null, create new one");
	        	mDragController = new DragController(this);
	        }
	        mDragController.setScrollView(dl);
	        mDragController.setDragScroller(mWorkspaceViewPager);
	        mDragController.setMoveTarget(mWorkspaceViewPager);
	        dl.setDragController(mDragController);
	        ((GridItemView) findViewById(R.id.foldergrid)).setDragController(mDragController);
	        mWorkspaceViewPager.setDragController(mDragController);
	        
	        mAppWidgetManager = AppWidgetManager.getInstance(this);
	        // The old host stops listening before a new one with the same host id 2048 starts, so
	        // only one listener is active for that id.
	        mAppWidgetHost.stopListening();
	        mAppWidgetHost = new LauncherAppWidgetHost(this, 2048);
	        mAppWidgetHost.startListening();
	        
	        mWorkspaceViewPager.setAppWidgetHost(mAppWidgetHost);
	        
	        PopupMenu menu = new PopupMenu(this);
	        menu.addAction("Wallpaper", ACTION_WALLPAPER);
	        menu.addAction("Android market", ACTION_MARKET);
	        menu.addAction("Manage apps", ACTION_MANAGE_APPS);
	        menu.addAction("System settings", ACTION_SYSTEM_SETTINGS);
	        menu.addAction("Launcher settings", ACTION_LAUNCHER_SETTINGS);
	        
	        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public void onMenuItemClick(int itemid) {
					switch(itemid) {
					case ACTION_WALLPAPER:
						setWallpaper();
						break;
					case ACTION_MARKET:
						Intent market = new Intent(Intent.ACTION_VIEW);
		 	    		market.setData(Uri.parse("market://search?q="));
		 	    		startActivity(market);
		 	    		break;
					case ACTION_SYSTEM_SETTINGS:
						Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(settings);
						break;
					case ACTION_LAUNCHER_SETTINGS:
						showSettings();
						break;
					case ACTION_MANAGE_APPS:
						Intent appSettings = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
						startActivity(appSettings);
						
					}
				}
			});
	        tv.setPopupMenu(menu);
	        updateDockbarStyle();
	        
	        mWorkspaceOverview = (WorkspaceOverview) findViewById(R.id.workspaceoverview);
	        mWorkspaceOverview.setLauncher(this);
	    
	        // Other orientation values, such as square or undefined, are not forwarded.
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	mWorkspaceViewPager.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
	        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	mWorkspaceViewPager.onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
	        }
	        
	        // Called directly to register a screen-off receiver and a new PackageModel for this
	        // configuration, once the old ones are unregistered.
	        onDetachedFromWindow();
	        onAttachedToWindow();
    }	
    
    /**
     * Runs on attach and again from onConfigurationChanged; each call makes a fresh receiver and
     * PackageModel, and onDetachedFromWindow must have unregistered the previous pair first.
     */
    @Override
	public void onAttachedToWindow() {
		mScreenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, filter);
    	
    	// The new model replaces the static reference that the background loaders read through
    	// getApplications and getWidgets.
    	mPackageModel = new PackageModel(this);
		
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package added and removed broadcasts carry a package: data URI, so without this scheme
		// the filter would match none of them.
		filter1.addDataScheme("package");
		registerReceiver(mPackageModel, filter1);
		
		mPackageModel.setOnPackagesChangedListener(this);
	}

	/**
	 * Unregisters both receivers that onAttachedToWindow registered; it is also called directly
	 * before re-registering on a configuration change.
	 */
	@Override
	public void onDetachedFromWindow() {
		unregisterReceiver(mScreenOffReceiver);
		// set to NULL so that we have to re-register this in case there is a config change (orientation etc)
		// and onAttachedToWindow/onDetachedFromWindow is called more than once
		mScreenOffReceiver = null;
		unregisterReceiver(mPackageModel);
	}	

	/**
	 * Stops the widget host from receiving updates once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAppWidgetHost.stopListening();
	}
	/**
	 * An ACTION_MAIN intent reaching the running launcher is a home press: it closes panels and
	 * the keyboard, then, if the launcher was already in front and the drawer is hidden, toggles
	 * the overview or returns to the default page.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (Intent.ACTION_MAIN.equals(intent.getAction()))
        {
            /* Close the apps panel and any open window panels */
        	closeAllPanels();
        	
			// The decor view or its token can be absent before the window is attached; the
			// keyboard is hidden only when both exist.
			View v = getWindow().peekDecorView();
			if (v != null && v.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);			
			}
			
			// BROUGHT_TO_FRONT is set when home brings the launcher back from another task; its
			// absence means the launcher was already showing.
			boolean alreadyOnHome =
	                ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
	                                != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			
			// closeAllPanels hides the drawer only when its closing animation ends, so it is still
			// VISIBLE here and a press that closes the drawer does not also toggle the overview.
			if (alreadyOnHome && mApplicationsLayout.getVisibility() == View.GONE) {
				// Overview mode toggles: a second home press hides the overview and restores the
				// hotseat and workspace.
				if (mHomeAction.equals(HOME_ACTION_OVERVIEW)) {
					if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
						mWorkspaceOverview.hide();
						mHotseatBar.setVisibility(View.VISIBLE);
						mWorkspaceViewPager.setVisibility(View.VISIBLE);
					} else {
						mWorkspaceOverview.setCurrentScreen(mWorkspaceViewPager.getCurrentScreen());
						mWorkspaceOverview.acquireScreens();
						mWorkspaceViewPager.setVisibility(View.GONE);
						mHotseatBar.setVisibility(View.GONE);
						mWorkspaceOverview.show();
					}		
				} else {
					// Any value other than HOME_ACTION_OVERVIEW falls back to this default-page
					// behaviour.
					mWorkspaceViewPager.setDefaultPage();
				}
			}
        }
	}
	
	/**
	 * Lets the overview and other views jump the workspace pager to a page index.
	 */
	public void setCurrentWorkspace(int page) {
		mWorkspaceViewPager.snapToPage(page);
	}

	/**
	 * Unwinds, in this order, the overview, any open workspace folder and the drawer; each step is
	 * skipped when its panel is not open.
	 */
	@Override
	public void onBackPressed() {
		if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
			mWorkspaceOverview.hide();
			mHotseatBar.setVisibility(View.VISIBLE);
			mWorkspaceViewPager.setVisibility(View.VISIBLE);
		}
		mWorkspaceViewPager.closeFolders();
		if (applicationsVisible) {
			closeAppsPanel();
		}
	}
	
	/**
	 * Shows the workspace at once and plays the closing animation. The drawer is hidden, the flag
	 * cleared and the apps pager reset to page 0 only when the animation ends.
	 */
	public void closeAppsPanel() {
		if (!applicationsVisible)
			return;
		
		// The workspace becomes visible before the animation, so it is behind the drawer while the
		// drawer slides out.
		mWorkspaceViewPager.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.allapps_stop);
        anim.setAnimationListener(new Animation.AnimationListener() {
    		@Override
    		public void onAnimationEnd(Animation anim) {
    			// Until this runs, applicationsVisible stays true, so calls made during the
    			// animation see the drawer as open.
    			mApplicationsLayout.setVisibility(View.GONE);
				applicationsVisible = false;
				mAppsPager.setCurrentItem(0);
    		}

    		@Override
    		public void onAnimationRepeat(Animation animation) {
    		}

    		@Override
    		public void onAnimationStart(Animation animation) {
    		}
    	});

		mApplicationsLayout.startAnimation(anim);
	}
	
	
	/**
	 * Closes the drawer and then any of the window's own panels, such as the options menu.
	 */
	private void closeAllPanels() {
		closeAppsPanel();
		getWindow().closeAllPanels();
	}
	
	/**
	 * Sorts grid items by label with the shared collator, caching each label under the label value
	 * itself.
	 */
	public static class NameComparator implements Comparator<GridItem> {
		private HashMap<Object, CharSequence> mLabelCache;

        NameComparator() {
            mLabelCache = new HashMap<Object, CharSequence>();
        }

        public final int compare(GridItem a, GridItem b) {
            CharSequence al = a.getLabel();
            CharSequence bl = b.getLabel();
            
            CharSequence labela;
            CharSequence labelb;
            
            // A cache hit returns the label stored under an equal key.
            if (mLabelCache.containsKey(al)) {
            	labela = mLabelCache.get(al);
            } else {
            	labela = a.getLabel();
            	mLabelCache.put(al, labela);
            }
            
            if (mLabelCache.containsKey(bl)) {
            	labelb = mLabelCache.get(bl);
            } else {
            	labelb = b.getLabel();
            	mLabelCache.put(bl, labelb);
            }
            
            // Collator ordering means case and accents sort by locale rules.
            return sCollator.compare(labela, labelb);
        }
    }
	
	/**
	 * Gathers every app item from all pages, empties them, sorts by label and refills the existing
	 * pages in order. For example, 37 apps at 16 cells fill pages 0, 1 and 2 with 16, 16 and 5.
	 * The page count is not changed here, so callers must already have enough pages.
	 */
	private void updateAppPager() {
		List<GridItem> apps = new ArrayList<GridItem>();
		// Page capacity is 16 cells, or 20 when the screen density is exactly DENSITY_HIGH; other
		// densities keep 16.
		int numCells = 16;
		if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			// hdpi
			numCells = 20;
		}
		
		// Items are taken out of the views before sorting, so each item is added back to exactly
		// one page.
		Iterator<GridItemView> i = mAppGridItemViewList.iterator();
	    while (i.hasNext()) {
	    	GridItemView view = i.next();
	    	apps.addAll(view.getItems());
	    	view.removeItems();
	    }
				
		// A new comparator per call, so its label cache starts empty each time.
		Collections.sort(apps, new NameComparator());
		ArrayList<GridItem> items = null;
		
		int k = 0;
		// A page is flushed when it reaches numCells or at the last item, so only the final page
		// can be short; an empty list adds nothing.
		for (int j = 0; j < apps.size(); j++) {
			if (items == null) {
				items = new ArrayList<GridItem>();
			}
			GridItem item = apps.get(j);
			items.add(item);
			if (items.size() == numCells || j == apps.size()-1) {
				GridItemView view = mAppGridItemViewList.get(k);
				view.addItems(items);
				items = null;
				k++;
			}
		}
	
	}
	/**
	 * Same gather, sort and refill as updateAppPager, applied to widget pages; it does nothing
	 * unless the app is a system install.
	 */
	private void updateWidgetPager() {
		if (mSystemApplication) {
			List<GridItem> widgets = new ArrayList<GridItem>();
			int numCells = 16;
			if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
				// hdpi
				numCells = 20;
			}
			Iterator<GridItemView> i = mWidgetGridItemViewList.iterator();
		    while (i.hasNext()) {
		    	GridItemView view = i.next();
		    	widgets.addAll(view.getItems());
		    	view.removeItems();
		    }
					
			Collections.sort(widgets, new NameComparator());
			ArrayList<GridItem> items = null;
			
			int k = 0;
			for (int j = 0; j < widgets.size(); j++) {
				if (items == null) {
					items = new ArrayList<GridItem>();
				}
				GridItem item = widgets.get(j);
				items.add(item);
				if (items.size() == numCells || j == widgets.size()-1) {
					GridItemView view = mWidgetGridItemViewList.get(k);
					view.addItems(items);
					items = null;
					k++;
				}
			}	
		}
	}
	
	/**
	 * Appends the new app to the last page, or to a new page when the last is full or none exist,
	 * then repacks so the item lands in sorted order. With 20 cells and a full last page of 20, a
	 * new page holds the 21st item, and the repack moves items so the pages stay sorted.
	 */
	@Override
	public void onPackageAdded(ResolveInfo info) {
		int numCells = 16;
		if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			// hdpi
			numCells = 20;
		}
		
		GridItemView view;
		// The repack invariant leaves only the last page possibly short, so checking just the last
		// page for room is enough.
		if (mAppGridItemViewList.size() > 0) {
			view = mAppGridItemViewList.get(mAppGridItemViewList.size()-1);
			if (view.getItems().size() == numCells) {
				view = new GridItemView(this, null);
				mAppGridItemViewList.add(view);
				view.setDragController(mDragController);
				view.setLauncher(this);
			}
		} else {
			view = new GridItemView(this, null);
			view.setDragController(mDragController);
			view.setLauncher(this);
			mAppGridItemViewList.add(view);
		}
		
		// Built on the UI thread here, unlike the batch loaders.
		GridItem item = new GridItem(this, info);
		
		view.addItem(item);
	
		// The repack sorts the new item into place across all pages.
		updateAppPager();

		mAppsPagerAdapter.notifyDataSetChanged();
	}
	/**
	 * On each page, every item from the removed package is taken out. A page left empty is
	 * dropped from the list before the remaining items are repacked.
	 */
	@Override
	public void onPackageRemoved(ResolveInfo info) {
			
		// Matches by package name, so every activity of the removed package leaves the drawer, not
		// only the one in info.
		for (int i = 0; i < mAppGridItemViewList.size(); i++) {
			GridItemView view = mAppGridItemViewList.get(i);
			ArrayList<GridItem> toRemove = new ArrayList<GridItem>();
			Iterator<GridItem> itr;
			itr = view.getItems().iterator();
			while (itr.hasNext()) {
				GridItem item = itr.next();
				if (item.getResolveInfo().activityInfo.packageName.equals(info.activityInfo.packageName)) {
					 toRemove.add(item);
				}
			}
			// Removal runs over a separate list so the page's item list is not changed while it is
			// being iterated.
			itr = toRemove.iterator();
			while (itr.hasNext()) {
				view.removeItem(itr.next());
			}
			if (view.getItems().size() == 0) {
				mAppGridItemViewList.remove(view);
				// The following page shifts into index i after the removal; stepping back keeps it
				// from being skipped.
				i--;
			}
			toRemove.clear();
		}
		
		updateAppPager();
		
		mAppsPagerAdapter.notifyDataSetChanged();

		mWorkspaceViewPager.notifyPackageRemoved(info);
	}

	/**
	 * Loads the app items on a background thread in the order getApplications returns, without
	 * sorting. Once the loop ends, the UI thread builds a page of each group in a new list, which
	 * replaces the list field. For example, 40 apps at 20 cells give 2 pages.
	 */
	@Override
	public void onPackagesRebuilt() {
		// Built off the UI thread; only the list swap and adapter refresh run on the UI thread.
		Thread appsLoader = new Thread() {
			public void run() {
				final ArrayList<ArrayList<GridItem>> pages = new ArrayList<ArrayList<GridItem>>();
				int numCells = 16;
				// Same capacity rule as elsewhere, read from the static density captured in
				// onCreate.
				if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
					numCells = 20;
				}
				
				List<ResolveInfo> apps;
				apps = mPackageModel.getApplications();
				
				ArrayList<GridItem> items = null;
				for (int i = 0; i < apps.size(); i++) {
					
					if (items == null) {
						items = new ArrayList<GridItem>();
					}
					
					GridItem item = new GridItem(Launcher.this, apps.get(i));
					items.add(item);
					
					// Chunks in the order getApplications returns; 0 apps yields no pages and an
					// empty drawer.
					if (items.size() == numCells || i == apps.size()-1) {
						pages.add(items);
						items = null;
					}
				}
			
				// Views are created and the shared list is replaced on the UI thread, which the
				// adapter reads from.
				runOnUiThread(new Runnable() {
					public void run() {
						mAppGridItemViewList = buildPages(pages);
						mAppsPagerAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		
		appsLoader.start();
	}

	/**
	 * Same last-page-or-new-page placement and repack as onPackageAdded, for widget providers, and
	 * only when the app is a system install.
	 */
	@Override
	public void onWidgetAdded(AppWidgetProviderInfo info) {
		if (mSystemApplication) {
			int numCells = 16;
			if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
				// hdpi
				numCells = 20;
			}
			
			GridItemView view;
			if (mWidgetGridItemViewList.size() > 0) {
				view = mWidgetGridItemViewList.get(mWidgetGridItemViewList.size()-1);
				if (view.getItems().size() == numCells) {
					view = new GridItemView(this, null);
					view.setDragController(mDragController);
					view.setLauncher(this);
					mWidgetGridItemViewList.add(view);
				}
			} else {
				view = new GridItemView(this, null);
				view.setDragController(mDragController);
				view.setLauncher(this);
				mWidgetGridItemViewList.add(view);
			}
			
			GridItem item = new GridItem(this, info);
			
			view.addItem(item);
		
			updateWidgetPager();
			
			mWidgetsPagerAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Removes every widget provider from the given provider's package, drops pages left empty and
	 * repacks; system installs only.
	 */
	@Override
	public void onWidgetRemoved(AppWidgetProviderInfo info) {
		if (mSystemApplication) {
			for (int i = 0; i < mWidgetGridItemViewList.size(); i++) {
				GridItemView view = mWidgetGridItemViewList.get(i);
				ArrayList<GridItem> toRemove = new ArrayList<GridItem>();
				Iterator<GridItem> itr;
				itr = view.getItems().iterator();
				while (itr.hasNext()) {
					GridItem item = itr.next();
					// Compares only the provider package name, so all providers from that package
					// are removed together.
					if (item.getAppWidgetProviderInfo().provider.getPackageName().equals(info.provider.getPackageName())) {
						toRemove.add(item);
					}
				}
				itr = toRemove.iterator();
				while (itr.hasNext()) {
					view.removeItem(itr.next());
				}
				if (view.getItems().size() == 0) {
					// Stepping back keeps the page that shifts into index i from being skipped.
					mWidgetGridItemViewList.remove(view);
					i--;
				}
				toRemove.clear();
			}
			
			updateWidgetPager();
			
			mWidgetsPagerAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onWidgetsRebuilt() {
		if (mSystemApplication) {
			// Like onPackagesRebuilt, this keeps the order given by getWidgets and builds and swaps
			// in the pages on the UI thread.
			Thread widgetsLoader = new Thread() {
				// Chunks providers in the order getWidgets returns, numCells per page, with a
				// short last page.
				public void run() {
					final ArrayList<ArrayList<GridItem>> pages = new ArrayList<ArrayList<GridItem>>();
					int numCells = 16;
					if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
						numCells = 20;
					}
					
					List<AppWidgetProviderInfo> widgets;
					widgets = mPackageModel.getWidgets();
					
					ArrayList<GridItem> items = null;
					for (int i = 0; i < widgets.size(); i++) {
						
						if (items == null) {
							items = new ArrayList<GridItem>();
						}
						
						GridItem item = new GridItem(Launcher.this, widgets.get(i));
						items.add(item);
						
						if (items.size() == numCells || i == widgets.size()-1) {
							pages.add(items);
							items = null;
						}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							mWidgetGridItemViewList = buildPages(pages);
							mWidgetsPagerAdapter.notifyDataSetChanged();
						}
					});
				}
			};
			
			widgetsLoader.start();
		}
	}
	
	/**
	 * Makes a drawer page of each group of items; called on the UI thread by the two loaders.
	 */
	private ArrayList<GridItemView> buildPages(ArrayList<ArrayList<GridItem>> groups) {
		ArrayList<GridItemView> views = new ArrayList<GridItemView>();
		for (ArrayList<GridItem> items : groups) {
			GridItemView view = new GridItemView(this, null);
			view.addItems(items);
			// Each page gets the shared drag controller so items can be dragged from the drawer to
			// the workspace.
			view.setDragController(mDragController);
			view.setLauncher(this);
			views.add(view);
		}
		return views;
	}

	/**
	 * Gives other views the workspace page currently shown by the pager.
	 */
	public WorkspaceView getCurrentWorkspace() {
		return mWorkspaceViewPager.getCurrentWorkspace();
	}

	/**
	 * Returning false stops the options menu from opening while the overview or the drawer is
	 * showing.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean retval;
		
		if (mWorkspaceOverview.getVisibility() == View.VISIBLE || applicationsVisible) {
			retval = false;
		} else {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Only the wallpaper item is handled; other ids go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.set_wallpaper:
	    	setWallpaper();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
    
    /**
     * Returning true lets the inflated menu be shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    
	    return true;
	}
	
	/**
	 * Wraps the set-wallpaper intent in a chooser so the user picks the wallpaper app.
	 */
	private void setWallpaper() {
		Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent chooser = Intent.createChooser(pickWallpaper, getString(R.string.set_wallpaper));
		startActivity(chooser);
	}
	
	/**
	 * The settings screen returns through onActivityResult with REQUEST_SETTINGS_CHANGED, which
	 * then re-reads every preference.
	 */
	private void showSettings() {
		startActivityForResult(new Intent(this, LauncherSettings.class), REQUEST_SETTINGS_CHANGED);
	}
	
	/**
	 * A widget configuration is completed only when its activity returns RESULT_OK.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings are re-read whatever the result code, since preferences may have changed even
        // if the screen was backed out of.
        switch (requestCode) {
        case REQUEST_SETTINGS_CHANGED:
        	handleSettingsChange(data);
        	break;
        
        case REQUEST_CREATE_APPWIDGET:
        	if (resultCode == RESULT_OK)
        		completeAddApplicationWidget(data);
        	break;
        // The picked result is passed on regardless of resultCode; on cancel the data or id is
        // missing and pickApplicationWidget adds nothing.
        case REQUEST_PICK_APPWIDGET:
        	pickApplicationWidget(data);
        }
    }
	
	/**
	 * Looks up the provider for the id the system picker returned. If it has a configure activity,
	 * that runs first and returns as REQUEST_CREATE_APPWIDGET; otherwise the widget is placed at
	 * once from the same data.
	 */
	private void pickApplicationWidget(Intent data) {
		if (data != null) {
	        // The -1 default acts as "no id given", so an intent without the extra adds nothing.
	        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	        if (appWidgetId != -1) {
	        	mAppWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		        if (mAppWidgetProviderInfo != null) {
	
					// A null configure component means the provider needs no setup activity.
					if (mAppWidgetProviderInfo.configure != null) {
						Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
							configIntent.setComponent(mAppWidgetProviderInfo.configure);
	
							configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							startActivityForResult(configIntent, REQUEST_CREATE_APPWIDGET);
					} else {
						// The picker's data already carries EXTRA_APPWIDGET_ID, which
						// completeAddApplicationWidget reads.
						completeAddApplicationWidget(data);
					}
				
		        } else {
		        	Log.e(getClass().toString(), "No widget found for #" + appWidgetId);
		        }
	        }
		}
	}
	
	/**
	 * Used by the system-install path: it allocates an id from this host, binds it to the provider
	 * directly and then follows the same configure-or-complete branch as the picker path.
	 */
	public void addApplicationWidget(AppWidgetProviderInfo apwi) {
		// The id comes from mAppWidgetHost, which must be the host instance the workspace uses so
		// the widget view can later be created from it.
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		mAppWidgetProviderInfo = apwi;
		// Binding the id without the system picker is what limits this path to system installs.
		mAppWidgetManager.bindAppWidgetId(appWidgetId, apwi.provider);
		if (mAppWidgetProviderInfo.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(mAppWidgetProviderInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} else {
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Without a configure activity the result handler is called directly with a
			// synthesized RESULT_OK intent, so both cases end in completeAddApplicationWidget.
			onActivityResult(REQUEST_CREATE_APPWIDGET, RESULT_OK, intent);
		}
	}
	
	private void completeAddApplicationWidget(Intent data) {	
		// a cancelled configuration activity returns no data
		if (data == null) {
			return;
		}
		// Uses the provider kept in mAppWidgetProviderInfo, so this must follow the add or pick
		// call that set it.
		final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		WorkspaceView wsv = mWorkspaceViewPager.getCurrentWorkspace();
		wsv.addApplicationWidget(mAppWidgetProviderInfo, null, appWidgetId, true, 0, 0, null);
	}
	
	/**
	 * Re-reads all launcher preferences after the settings screen returns and pushes them into the
	 * workspace pager and the dock.
	 */
	private void handleSettingsChange(Intent data) {
    	SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(this);
			
		boolean displayTextBackground = myPref.getBoolean("enable_text_background", true);
		boolean scrollWallpaper = myPref.getBoolean("enable_wallpaper_scroll", true);
		boolean showIndicators = myPref.getBoolean("enable_workspace_indicator", true);
		// Counts and indices are stored as strings; each must parse as an integer, or
		// Integer.valueOf throws NumberFormatException.
		int numWorkspaces = Integer.valueOf(myPref.getString("num_workspaces", "3"));
		int defaultWorkspace = Integer.valueOf(myPref.getString("default_workspace", "1"));
		mHomeAction = myPref.getString("home_action", HOME_ACTION_OVERVIEW);
		mDockbarStyle = Integer.valueOf(myPref.getString("dockbar_style", "1"));

		mWorkspaceViewPager.updateWorkspaceIcons(displayTextBackground);
		mWorkspaceViewPager.setScrollWallpaper(scrollWallpaper);
		mWorkspaceViewPager.setShowIndicator(showIndicators);
		mWorkspaceViewPager.updateNumWorkspaces(numWorkspaces);
		mWorkspaceViewPager.setDefaultWorkspace(defaultWorkspace);
		updateDockbarStyle();
	}
	
	/**
	 * Sets the page indicator style and picks the hotseat icons and panel background for dock
	 * styles 1 to 8; any other value changes only the indicator style and leaves the icons as they
	 * were.
	 */
	private void updateDockbarStyle() {
		mIndicatorView.setIndicatorStyle(mDockbarStyle);
		switch (mDockbarStyle) {
        case 1:
		    hotseats[0].setImageResource(R.drawable.ic_launcher_phone);
	        hotseats[1].setImageResource(R.drawable.ic_launcher_contacts);
	        hotseats[2].setImageResource(R.drawable.ic_allapps);
	        hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms);
	        hotseats[4].setImageResource(R.drawable.ic_launcher_browser);
	        mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
		    break;
        case 2:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_purple);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_purple);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_purple);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_purple);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
            break;
        case 3:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_blue);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_blue);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_blue);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_blue);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
		    break;
        case 4:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_green);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_green);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_green);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_green);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
		    break;
        case 5:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_red);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_red);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_red);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_red);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
            break;
        case 6:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_cyan);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_cyan);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_cyan);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_cyan);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
		    break;
        // Style 7 is the only one with a different panel background.
        case 7:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_sense);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_sense);
            hotseats[2].setImageResource(R.drawable.ic_allapps);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_sense);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_sense);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel_sense);
		    break;
        // Style 8 is the only one that replaces the all-apps icon in slot 2.
        case 8:
            hotseats[0].setImageResource(R.drawable.ic_launcher_phone_miui);
            hotseats[1].setImageResource(R.drawable.ic_launcher_contacts_miui);
            hotseats[2].setImageResource(R.drawable.ic_allapps_miui);
            hotseats[3].setImageResource(R.drawable.ic_launcher_smsmms_miui);
            hotseats[4].setImageResource(R.drawable.ic_launcher_browser_miui);
            mHotseatPanel.setBackgroundResource(R.drawable.hotseat_bg_panel);
            break;
		}
	}
	
	/**
	 * Shared by all five hotseat buttons; the String tag set in onCreate decides the action.
	 */
	private final View.OnClickListener mHotseatClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Every hotseat button must carry one of the ACTION_ tag strings; a button without a
        	// tag would make equals throw.
        	String action = (String) v.getTag();
        	if (action.equals(ACTION_PHONE)) {
        		Intent intent = new Intent(Intent.ACTION_DIAL);
        		// NEW_TASK and RESET_TASK_IF_NEEDED open the dialer in its own task, brought back
        		// to its root state.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		startActivity(intent);
        	} else if (action.equals(ACTION_CONTACTS)) {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people"));
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    		startActivity(intent);
        	} else if (action.equals(ACTION_APPS)) {
        		// Opening is ignored while the drawer is already marked visible, including during
        		// its closing animation.
        		if (!applicationsVisible) {
        			mWorkspaceViewPager.closeFolders();
        			mWorkspaceViewPager.setVisibility(View.GONE);
        			View view = findViewById(R.id.apps_tabview);
        			if (view instanceof TabView) {
        				TabView tv = (TabView) view;
        				tv.setCurrent(0);
	        			mApplicationsLayout.setVisibility(View.VISIBLE);
	        			applicationsVisible = true;
	        			Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.allapps_start);
	            		mApplicationsLayout.startAnimation(anim);
        			}
        		}
        	} else if (action.equals(ACTION_SMSMMS)) {
        		// Targets a fixed component by package and class name, so it works only where that
        		// component is installed.
        		Intent intent = new Intent(Intent.ACTION_MAIN);
    	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	        intent.setClassName("com.android.mms", "com.android.mms.ui.ConversationList");
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	        startActivity(intent);
        	} else if (action.equals(ACTION_BROWSER)) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
    	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	        startActivity(intent);
        	}
        }
	};
	
	/**
	 * Serves drawer pages for one tab, chosen by the mode. Apps mode and system widget mode read
	 * the static page lists; in non-system widget mode it shows one inflated page with a button
	 * that opens the system widget picker.
	 */
	private class AppsPagerAdapter extends PagerAdapter {
		public static final int ADAPTER_MODE_APPLICATIONS = 1;
		public static final int ADAPTER_MODE_WIDGETS = 2;
		
		private int mAdapterMode;
		
		public AppsPagerAdapter (int adaptermode)  {
			mAdapterMode = adaptermode;
		}
		@Override
		public int getCount() {
			// A null list, before the first rebuild, counts as zero pages.
			int count = 0;
			if (mAdapterMode == ADAPTER_MODE_APPLICATIONS) {
				if (mAppGridItemViewList != null)	count = mAppGridItemViewList.size();
			} else if (mSystemApplication && mAdapterMode == ADAPTER_MODE_WIDGETS){
				if (mWidgetGridItemViewList != null) count = mWidgetGridItemViewList.size();
			} else if (!mSystemApplication && mAdapterMode == ADAPTER_MODE_WIDGETS) {
				// Non-system installs always show exactly one widgets page, the picker button.
				count = 1;
			}
			
			return count;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;
			
			if (mAdapterMode == ADAPTER_MODE_APPLICATIONS) {
				if (mAppGridItemViewList != null && mAppGridItemViewList.size() > 0) {
					view = mAppGridItemViewList.get(position);
					// A page that still has a parent is already inside a pager and is not added
					// again.
					if (view.getParent() == null) {
						((ViewPager) collection).addView(view, 0);
					}
				}
			} else if (mSystemApplication){
				if (mWidgetGridItemViewList != null && mWidgetGridItemViewList.size() > 0) {
					view = mWidgetGridItemViewList.get(position);
					if (view.getParent() == null) {
						((ViewPager) collection).addView(view, 0);
					}
				}
			} else {
				// without system rights, offer the system widget picker instead
				LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				// Inflated afresh on each instantiate, since POSITION_NONE drops and recreates
				// every shown page on refresh.
				view = inflater.inflate(R.layout.widgets_replace, null);
				
				((ViewPager) collection).addView(view, 0);
				
				Button btn = (Button) view.findViewById(R.id.widgetbutton);
				btn.setClickable(true);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
				        // The id is allocated before the pick; the picker returns it in its
				        // result, which pickApplicationWidget reads under REQUEST_PICK_APPWIDGET.
				        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
				       
				        Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
				        pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				        
				        closeAppsPanel();
				        startActivityForResult(pick, REQUEST_PICK_APPWIDGET);
					}
				});
			}
			
			return view;
		}

		/**
		 * Takes the page view out of the pager; it is cast to GridItemView, the type of the apps
		 * and system widget pages.
		 */
		@Override
		public void destroyItem(View collection, int position, Object object) {
			GridItemView view = (GridItemView) object;
		    ((ViewPager) collection).removeView(view);
		}
		
		// Pages are rebuilt into new lists, so every shown page is taken off and instantiated again
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Pages are the views themselves, so identity decides the match.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			boolean retVal;
			if (mSystemApplication) {
				retVal = view == ((GridItemView) object);
			} else {
				retVal = view == object;
			}
			return retVal;
		}
		@Override public void finishUpdate(View container) {}
		@Override public void restoreState(Parcelable state, ClassLoader loader) {}
		/**
		 * No state is saved; pages are rebuilt from the static lists.
		 */
		@Override
		public Parcelable saveState () {
			return null;
		}
		@Override public void startUpdate(View container) {}
	}
	
    /**
     * On screen off, closes folders, the drawer and the overview so the plain workspace shows when
     * the screen comes back on.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mWorkspaceViewPager.closeFolders();
				closeAllPanels();
				if (mWorkspaceOverview.getVisibility() == View.VISIBLE) {
					mWorkspaceOverview.hide();
					mHotseatBar.setVisibility(View.VISIBLE);
					mWorkspaceViewPager.setVisibility(View.VISIBLE);
				}
			}
		}	
    }
}
