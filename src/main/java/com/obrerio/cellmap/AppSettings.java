/*
 * Holds the app's boolean preferences in plain fields, backed by the private "Settings"
 * SharedPreferences file. The constructor loads the stored values at once. Callers change the
 * fields directly and call save to persist them all together.
 */
package com.obrerio.cellmap;

import android.content.Context;
import android.content.SharedPreferences;

class AppSettings {
	private final Context context;
	boolean firstRun;
	boolean hexDisplay;
	boolean showCached;
	boolean plotPath;
	boolean showCompass;
	boolean metric;
	boolean screenOn;

	AppSettings(Context context) {
		this.context = context;
		load();
	}

	void load() {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		// Every flag except screenOn defaults to true when its key is absent, so a fresh install
		// starts with hex ids, metric units, cached cells, path, compass and first-run all on.
		firstRun = settings.getBoolean("firstRun", true);
		hexDisplay = settings.getBoolean("hexDisplay", true);
		metric = settings.getBoolean("metric", true);
		showCached = settings.getBoolean("showCached", true);
		plotPath = settings.getBoolean("plotPath", true);
		showCompass = settings.getBoolean("showCompass", true);
		screenOn = settings.getBoolean("screenOn", false);
	}

	void save() {
		SharedPreferences settings = context.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Any save writes firstRun as false, whatever the field holds, so once any save has run,
		// later loads see firstRun false.
		edit.putBoolean("firstRun", false);
		edit.putBoolean("hexDisplay", hexDisplay);
		edit.putBoolean("metric", metric);
		edit.putBoolean("showCached", showCached);
		edit.putBoolean("plotPath", plotPath);
		edit.putBoolean("showCompass", showCompass);
		edit.putBoolean("screenOn", screenOn);
		// apply writes the file in the background, while the in-memory preferences change right
		// away.
		edit.apply();
	}
}
