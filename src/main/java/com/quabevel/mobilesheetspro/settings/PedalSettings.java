/*
 * Loads foot-pedal behavior from SharedPreferences into static fields: scroll speed, amount and
 * duration, song-change blocking, and AirTurn connection options. It also turns the stored
 * debounce label into a numeric mode.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.SharedPreferences;

public class PedalSettings {
	public static int pedalScrollSpeed=3;
	public static int pedalScrollAmount=20;
	public static int pedalFixedDuration=1000;
	
	public static boolean preventPedalChangeSong=false;
	public static int pedalScrollBy=0;
	
	public static int debounceMode=2;
	public static boolean autoConnectAirturn=true;
	public static String lastSelectedAirturnDevice=null;

	public static void load(SharedPreferences prefs)
	{
		String mode=prefs.getString("debounce_mode", "Half Second");
		// Labels map to 1 through 4 in order of increasing interval, and any other label gives 0.
		switch(mode)
		{
		case "Quarter Second":
			debounceMode=1;
			break;
		case "Half Second":
			debounceMode=2;
			break;
		case "One Second":
			debounceMode=3;
			break;
		case "Two Seconds":
			debounceMode=4;
			break;
		default:
			debounceMode=0;
			break;
		}

		pedalScrollSpeed =prefs.getInt("pedal_scroll_speed", 3);
		pedalScrollAmount =prefs.getInt("pedal_scroll_amount", 20);
		pedalFixedDuration =prefs.getInt("pedal_fixed_duration", 1000);
		
		preventPedalChangeSong =prefs.getBoolean("prevent_pedal_change_song", false);
		pedalScrollBy =prefs.getInt("pedal_scroll_by", 0);

		autoConnectAirturn=prefs.getBoolean("auto_connect_airturn", false);
		// After a load this is "" when nothing is stored, never the initial null.
		lastSelectedAirturnDevice=prefs.getString("last_selected_airturn_device", "");
	}
}
