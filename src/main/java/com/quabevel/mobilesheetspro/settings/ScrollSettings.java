/*
 * Copies stored auto-scroll preferences into one shared AutoScrollSettings instance, scrollConfig.
 * Each key falls back to the value the instance already holds, so missing keys leave that value
 * unchanged.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.database.AutoScrollSettings;

public class ScrollSettings {


	public static AutoScrollSettings scrollConfig=new AutoScrollSettings();

	public static void load(SharedPreferences prefs)
	{
		// Writes go into the shared instance itself, so any holder of scrollConfig sees the loaded
		// values.
		AutoScrollSettings settings=scrollConfig;

		settings.scrollMode=prefs.getInt("scroll_behavior", settings.scrollMode);
		settings.minInterval=prefs.getInt("fixed_duration", settings.minInterval);
		settings.startDelay=prefs.getInt("page_percent", settings.startDelay);
		settings.maxSpeed=prefs.getInt("pause_duration", settings.maxSpeed);
		settings.loop=prefs.getBoolean("scroll_on_load", settings.loop);
		settings.stepSize=prefs.getInt("scroll_speed", settings.stepSize);
		settings.maxInterval=prefs.getInt("time_before_scroll", settings.maxInterval);
	}
}
