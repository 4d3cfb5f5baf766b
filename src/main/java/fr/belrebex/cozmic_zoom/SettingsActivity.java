/*
 * Shows the settings screen built from the preferences XML, keeps the swipe-direction entry's
 * summary equal to its stored value, and offers static getters and setters that other code uses to
 * read and write the default shared preferences by string resource id. The change listener is
 * registered in onResume and removed in onPause, so the summary only follows edits while the
 * screen is visible. Every static accessor goes through getPreferences. If loading fails,
 * getPreferences deletes the stored file, restores defaults from the same XML and loads again.
 */
package fr.belrebex.cozmic_zoom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.CrashReporter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// The action bar only exists from API 11. The TargetApi annotation covers these calls, and
		// the runtime guard keeps older devices from making them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true); 
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// The summary is filled in here at creation, because the change listener only fires on
		// later edits.
		Preference swipeDirection = findPreference(getResources().getString(R.string.pref_swipe_direction));
		swipeDirection.setSummary(getStringPref(this, R.string.pref_swipe_direction));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the swipe-direction key changes a summary; every other key is ignored. A missing
		// value shows as an empty summary.
		if (key.equals(getResources().getString(R.string.pref_swipe_direction))) {
			Preference swipeDirection = findPreference(key);
			swipeDirection.setSummary(prefs.getString(key, ""));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home/up button simply closes this screen instead of navigating to a parent activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * If reading the default preferences throws, the exception is reported and the file's contents
	 * are echoed to stderr. The file is then deleted, every default from R.xml.preferences is
	 * rewritten (readAgain true), and the preferences are loaded a second time. That second load
	 * is not guarded, so a repeated failure propagates to the caller.
	 */
	private static SharedPreferences getPreferences(Context context) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(context);
		} catch (Exception e) {
			CrashReporter.reportException(e);
		
			// clear corrupt XML
			try {
				// The path is the shared_prefs directory next to the files directory, holding
				// "<package>_preferences.xml", which is the file default shared preferences use.
				File prefsFile = new File(context.getFilesDir().getPath() + "/../shared_prefs/" + context.getPackageName() + "_preferences.xml");
				FileReader reader = new FileReader(prefsFile);
				while (true) {
					int data = reader.read();
					if (data < 0) {
						break;
					}
					System.err.print((char)data);
				}
				reader.close();
				// The delete is only reached when opening and reading succeed; an IOException
				// skips it, but defaults are still reapplied below.
				prefsFile.delete();
			} catch (IOException ioe) {
				CrashReporter.reportException(ioe);
			}
			
			PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
			return PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	
	/**
	 * Missing keys read as false here, 0 in getFloatPref and an empty string in getStringPref.
	 */
	public static boolean getBooleanPref(Context context, int resId) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean(context.getResources().getString(resId), false);
	}
	
	public static float getFloatPref(Context context, int resId) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getFloat(context.getResources().getString(resId), 0);
	}
	
	public static String getStringPref(Context context, int resId) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getString(context.getResources().getString(resId), "");
	}

	/**
	 * commit writes synchronously and its boolean result is ignored; setFloatPref works the same
	 * way.
	 */
	public static void setBooleanPref(Context context, int resId, boolean value) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getResources().getString(resId), value);
		editor.commit();
	}
	
	public static void setFloatPref(Context context, int resId, float value) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(context.getResources().getString(resId), value);
		editor.commit();
	}
}
