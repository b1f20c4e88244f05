/*
 * Preference listener that writes the new value as a string to TIMELINE_OPTIONS in the private
 * mdm_prefs file, then parses it as an int for setCallHistoryModeN. It returns true, so the
 * preference also keeps the value.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.preference.Preference;

/**
 * Stores the chosen call history mode and hands it to the engine.
 */
final class TimelineOptionListener implements Preference.OnPreferenceChangeListener {
	private SettingsActivity settings;

	TimelineOptionListener(SettingsActivity settings) {
		this.settings = settings;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		String option = newValue.toString();
		settings.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).edit()
				.putString("TIMELINE_OPTIONS", option).commit();
		// A non-numeric value throws NumberFormatException here after the commit, so the stored
		// string has already changed.
		NativeIfImpl.setCallHistoryModeN(Integer.parseInt(option));
		return true;
	}
}
