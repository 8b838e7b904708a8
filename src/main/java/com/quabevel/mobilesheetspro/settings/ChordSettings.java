/*
 * Holds chord-sheet parsing and layout options as public static fields. The fields start at
 * built-in defaults, and load overwrites all of them from SharedPreferences. load turns stored
 * display strings, such as the key-detection choice and chord locales, into small integer codes.
 * getEncodingIndex turns a charset name into one of the ENCODING_ constants, which are the values
 * textEncoding holds.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;

import com.quabevel.mobilesheetspro.storage.AppUtils;

public class ChordSettings {
	/**
	 * Index codes for text encodings; getEncodingIndex returns these for charset names, and
	 * textEncoding stores one of them.
	 */
	public static final int ENCODING_UTF8=0;
	public static final int ENCODING_ASCII=1;
	public static final int ENCODING_IS88591=2;
	public static final int ENCODING_UTF16BE=3;
	public static final int ENCODING_UTF16LE=4;
	public static final int ENCODING_WINDOWS1251=5;
	public static final int ENCODING_WINDOWS1252=6;
	public static final int ENCODING_WINDOWS1256=7;
	
	public static int numberOfChords=6;
	public static boolean showChordCharts=true;
	public static boolean enableCapo=true;
	public static boolean hideChordBrackets=false;
	
	/**
	 * Locale codes 0 to 3, set by load from the locale names Default, Cestina, Deutsch and
	 * Scandinavian in that order.
	 */
	public static int sourceChordLocale=0;
	public static int displayChordLocale=0;
	
	public static int scaleBehavior=1;

	public static float leftMargin=35f;
	public static float topMargin=25f;
	public static float rightMargin=35f;
	public static float bottomMargin=50f;
	public static float columnMargin=40f;
	public static boolean enableEncodingSwitch=false;
	public static boolean wrapText=true;
	public static boolean useTwoColumns=true;
	public static boolean placeChordsAbove=true;
	public static boolean useFieldsSongs=true;
	public static boolean modulateCapoDown=true;
	public static boolean useOutputDirectives=false;
	public static int keyDetectionMode=0;
	public static boolean autoSizeFont=false;
	public static int maxAutoFontSize=30;
	
	public static int textEncoding=ENCODING_UTF8;
	public static boolean rtl=false;
	public static int fontFamily=0;

	public static int titleSize=20;
	public static int metaSize=13;
	public static int lyricsSize=13;
	public static int chordsSize=13;
	public static int tabSize=13;
	public static int chorusSize=13;
	public static int chordHighlight=Color.WHITE;
	public static int chordColor=Color.BLACK;
	public static int chordStyle=Typeface.NORMAL;
	
	public static boolean showTitle=true;
	public static boolean showMeta=true;
	public static boolean showChords=true;
	public static boolean showLyrics=true;
	
	public static float lineSpacing=1.2f;

	/**
	 * Missing keys mostly fall back to literal defaults, so a value set earlier is reset. The
	 * margins and scaleBehavior instead fall back to their current field values and so keep
	 * whatever they already hold.
	 */
	public static void load(SharedPreferences prefs)
	{
		wrapText=prefs.getBoolean("wrap_text", true);
		useTwoColumns=prefs.getBoolean("use_two_columns", true);
		placeChordsAbove=prefs.getBoolean("place_chords_above", true);
		useFieldsSongs=prefs.getBoolean("use_fields_songs", true);
		modulateCapoDown=prefs.getBoolean("modulate_capo_down", true);
		useOutputDirectives=prefs.getBoolean("use_output_directives", false);

		autoSizeFont=prefs.getBoolean("auto_size_font", false);
		// The size is stored as a string. A negative result is replaced by 30, but 0 is kept as it
		// is.
		maxAutoFontSize=AppUtils.parseIntOrDefault(prefs.getString("max_auto_font_size", "30"), 30);
		if(maxAutoFontSize<0)
			maxAutoFontSize=30;
		
		// The default is the field's own current value, so a missing key leaves the margin
		// unchanged rather than restoring 35, 25 and so on.
		leftMargin =prefs.getFloat("left_margin", leftMargin);
		topMargin =prefs.getFloat("top_margin", topMargin);
		rightMargin =prefs.getFloat("right_margin", rightMargin);
		bottomMargin =prefs.getFloat("bottom_margin", bottomMargin);
		columnMargin =prefs.getFloat("column_margin", columnMargin);
		hideChordBrackets=prefs.getBoolean("hide_chord_brackets", false);
		
		scaleBehavior=prefs.getInt("scale_behavior", scaleBehavior);
		
		// Maps the stored label to a mode code: "Last Chord" gives 1, "Chord Progression" gives 2,
		// and any other string, including "First Chord", gives 0.
		String temp=prefs.getString("detect_key_by_str", "First Chord");
		switch(temp)
		{
		default:
			keyDetectionMode=0;
			break;
		case "Last Chord":
			keyDetectionMode=1;
			break;
		case "Chord Progression":
			keyDetectionMode=2;
			break;
		}
		
		temp=prefs.getString("source_chord_locale_str", "Default");
		// Any name not listed falls through to 0, the same code as "Default".
		switch(temp)
		{
		case "Default":
		default:
			sourceChordLocale=0;
			break;
		case "Cestina":
			sourceChordLocale=1;
			break;
		case "Deutsch":
			sourceChordLocale=2;
			break;
		case "Scandinavian":
			sourceChordLocale=3;
			break;
		}
		
		temp=prefs.getString("display_chord_locale_str", "Default");
		switch(temp)
		{
		case "Default":
		default:
			displayChordLocale=0;
			break;
		case "Cestina":
			displayChordLocale=1;
			break;
		case "Deutsch":
			displayChordLocale=2;
			break;
		case "Scandinavian":
			displayChordLocale=3;
			break;
		}
		
		enableEncodingSwitch=prefs.getBoolean("enable_encoding_switch", false);
		textEncoding=prefs.getInt("text_encoding", ENCODING_UTF8);
		rtl=prefs.getBoolean("rtl", false);
		fontFamily=prefs.getInt("font_family", 0);

		titleSize=prefs.getInt("title_size", 20);
		metaSize=prefs.getInt("meta_size", 13);
		lyricsSize=prefs.getInt("lyrics_size", 13);
		chordsSize=prefs.getInt("chords_size", 13);
		// The tab and chorus sizes default to the lyrics size just loaded rather than to 13. For
		// example, lyrics_size 16 with no tab_size stored gives tabSize 16.
		tabSize=prefs.getInt("tab_size", lyricsSize);
		chorusSize=prefs.getInt("chorus_size", lyricsSize);

		chordHighlight=prefs.getInt("chord_highlight", Color.WHITE);
		chordColor=prefs.getInt("chord_color", Color.BLACK);
		chordStyle=prefs.getInt("chord_style", Typeface.NORMAL);

		showTitle=prefs.getBoolean("show_title", true);
		showMeta=prefs.getBoolean("show_meta", true);
		showChords=prefs.getBoolean("show_chords", true);
		showLyrics=prefs.getBoolean("show_lyrics", true);	

		lineSpacing=prefs.getFloat("line_spacing", 1.2f);
		numberOfChords=prefs.getInt("number_of_chords", 6);
		showChordCharts=prefs.getBoolean("show_chord_charts", true);
		
		enableCapo=prefs.getBoolean("enable_capo", true);
	}

	/**
	 * Matching is exact and case-sensitive, and any unlisted name returns ENCODING_UTF8. For
	 * example, "windows-1252" gives 6, while "Windows-1252" gives 0.
	 */
	public static int getEncodingIndex(String encoding)
	{
		switch(encoding)
		{
		case "UTF-8":
		default:
			return ENCODING_UTF8;
		case "ASCII":
			return ENCODING_ASCII;
		case "ISO-8859-1":
			return ENCODING_IS88591;
		case "UTF-16BE":
			return ENCODING_UTF16BE;
		case "UTF-16LE":
			return ENCODING_UTF16LE;
		case "windows-1251":
			return ENCODING_WINDOWS1251;
		case "windows-1252":
			return ENCODING_WINDOWS1252;
		case "windows-1256":
			return ENCODING_WINDOWS1256;
		}
	}

}
