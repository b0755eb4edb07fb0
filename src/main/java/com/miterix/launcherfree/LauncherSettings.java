package com.miterix.launcherfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The launcher's settings; the Launcher reads them from the default shared preferences when this
 * activity returns.
 */
public class LauncherSettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
