/*
 * Shows a settings screen built from R.xml.preferences, which stores its values in the default
 * shared preferences.
 */
package com.daltano.fire;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
