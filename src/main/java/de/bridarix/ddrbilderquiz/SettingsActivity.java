package de.bridarix.ddrbilderquiz;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's one setting, sound on or off, kept as SOUND_ON in the "APP_STATE" preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("APP_STATE");
		addPreferencesFromResource(R.xml.settings);
	}
}
