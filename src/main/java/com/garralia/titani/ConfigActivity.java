/*
 * Settings screen built entirely from the R.xml.config preference resource. It has no logic of its
 * own, and the main screen applies the changes only once this screen returns.
 */
package com.garralia.titani;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The preferences are stored in the default shared preferences, which
 * MainActivity.configChanged reads when this screen returns.
 */
public class ConfigActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.config);
	}
}
