/*
 * Holds library, sorting, setlist-sharing and display options as static fields, loaded from
 * SharedPreferences by load. Besides reading values, load derives some of them: it fills in a
 * localized custom group name and saves it back, turns the ignore-articles list into prefixes, and
 * clamps the text size. It calls AppSettings.onLibraryDisplayChanged when the text size or row
 * color changes. compare and isEqual order strings with the collator when language sorting rules
 * are on and a collator is set, and otherwise ignore case.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.text.Collator;

public class LibrarySettings {
	public static boolean autoLoadNextSong=false;
	public static boolean skipOneSongGroups=false;
	public static boolean associateAudioAutomatically=false;
	public static boolean useAudioForFields=false;
	public static boolean showLibraryFloatingToolbar=true;
	public static boolean importPdfBookmarks=false;
	public static boolean leftHandAlphabetList=false;
	public static boolean normalizeCharacters=true;
	public static boolean useLanguageSortingRules=true;
	public static boolean persistFilters=false;
	public static boolean showLetterListTap=false;
	public static boolean joinImportedImages=true;
	public static boolean calcDurUsingAudio=false;
	public static boolean capitalizeEachWord=true;
	
	/**
	 * There are sortingMethodCount+1 slots (12), and groupAscending is sized to match. load reads
	 * keys sorting_method_0 to sorting_method_11 into them.
	 */
	public static int sortingMethodCount=11;
	public static int[] sortingMethods=new int[sortingMethodCount+1];
	public static boolean[] groupAscending=new boolean[sortingMethods.length];

	public static boolean firstTimeViewingLibrary=true;
	public static boolean createdDatabaseDefaults=false;
	public static boolean showHelp=true;
	public static String initialLoadSection="Recent";
	
	public static float libraryTextSize=18;
	public static boolean largeLetters=false;
	public static int alternateRowColor=2;
	public static int textAlignment;
	
	public static String customGroupName="User Group";
	/**
	 * Filled in only once: load sets it from the localized string when it is still null, and later
	 * loads keep it.
	 */
	public static String unknownLabel=null;
	
	public static String songTitleFormat="%TITLE%";
	public static String songCaptionFormat="%ARTISTS% - %ALBUMS%";
	
	public static boolean setlistShareShowTitle=true;
	public static String setlistShareSongFormat="%TITLE%";
	
	public static boolean enableSortIgnore=true;
	public static String[] ignoreArticles;
	
	public static Collator collator;
	public static boolean useNumberKeyboard=false;
	
	public static boolean aggressivelyCrop=false;
	public static boolean autoReloadLastPage=false;
	public static boolean loadEntireSetlist=true;
	
	public static boolean showSimpleSongTitles=false;
	
	public static boolean showSongCount=false;
	public static boolean showSetlistDuration=false;
	
	public static int sortSongsBy;
	public static boolean sortSongsAscending=true;
	
	public static boolean useFormattedTitlesForSorting=true;
	
	public static boolean clearFiltersAfterLoad=false;
	
	public static void load(Context context, SharedPreferences prefs)
	{
		autoReloadLastPage = prefs.getBoolean("auto_reload_last_page", false);		
		firstTimeViewingLibrary=prefs.getBoolean("first_time_viewing_library", true);
		createdDatabaseDefaults=prefs.getBoolean("created_database_defaults", false);
		showHelp=prefs.getBoolean("show_help", true);
		initialLoadSection=prefs.getString("initial_load_section", "Recent");
		
		largeLetters=prefs.getBoolean("large_letters", false);
		loadEntireSetlist=prefs.getBoolean("load_entire_setlist", true);
		showSimpleSongTitles=prefs.getBoolean("show_simple_song_titles", false);
		enableSortIgnore=prefs.getBoolean("enable_sort_ignore", true);
		
		songTitleFormat=prefs.getString("song_title_format", "%TITLE%");
		songCaptionFormat=prefs.getString("song_caption_format", "%ARTISTS% - %ALBUMS%");
		
		setlistShareShowTitle=prefs.getBoolean("setlist_share_show_title", true);
		setlistShareSongFormat=prefs.getString("setlist_share_song_format", "%TITLE%");
		
		useNumberKeyboard=prefs.getBoolean("use_number_keyboard", false);
		// The empty default is deliberate: it sends load into the branch below, which replaces it
		// with the localized name and saves that name.
		customGroupName=prefs.getString("custom_group_name", "");
		showSongCount=prefs.getBoolean("show_song_count", showSongCount);
		showSetlistDuration=prefs.getBoolean("show_setlist_duration", showSetlistDuration);
		aggressivelyCrop=prefs.getBoolean("aggressively_crop", false);
		
		sortSongsBy=prefs.getInt("sort_songs_by", 0);
		sortSongsAscending=prefs.getBoolean("sort_songs_ascending", true);
		useFormattedTitlesForSorting=prefs.getBoolean("use_formatted_titles_for_sorting", true);
		clearFiltersAfterLoad=prefs.getBoolean("clear_filters_after_load", false);

		autoLoadNextSong=prefs.getBoolean("auto_load_next_song", false);
		skipOneSongGroups=prefs.getBoolean("skip_one_song_groups", false);
		associateAudioAutomatically=prefs.getBoolean("associate_audio_automatically", false);
		useAudioForFields=prefs.getBoolean("use_audio_for_fields", false);
		importPdfBookmarks =prefs.getBoolean("import_pdf_bookmarks", false);
		leftHandAlphabetList=prefs.getBoolean("left_hand_alphabet_list", false);
		normalizeCharacters=prefs.getBoolean("normalize_characters", true);
		useLanguageSortingRules=prefs.getBoolean("use_language_sorting_rules", true);

		persistFilters =prefs.getBoolean("persist_filters", false);
		showLetterListTap=prefs.getBoolean("show_letter_list_tap", false);
		
		joinImportedImages=prefs.getBoolean("join_imported_images", true);
		
		calcDurUsingAudio=prefs.getBoolean("calc_dur_using_audio", false);
		capitalizeEachWord=prefs.getBoolean("capitalize_each_word", true);
		
		for(int i=0; i<sortingMethods.length; i++)
		{
			sortingMethods[i] =prefs.getInt("sorting_method_"+i, 0);
			groupAscending[i] =prefs.getBoolean("group_ascending_"+i, true);
		}
		
		// Shown by default on screens larger than normal
		showLibraryFloatingToolbar=prefs.getBoolean("show_library_floating_toolbar", (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>Configuration.SCREENLAYOUT_SIZE_NORMAL);

		// An empty caption format forces simple song titles on, whatever show_simple_song_titles
		// says.
		if (songCaptionFormat.length() == 0) {
			showSimpleSongTitles = true;
		}

		if(customGroupName.length()==0)
		{
			customGroupName=context.getString(StringResourceIds.custom_group);
			
			SharedPreferences.Editor editor=prefs.edit();
			editor.putString("custom_group_name", customGroupName);
			// Persists the localized name, so the next load finds it stored and skips this branch.
			AppUtils.applyPreferences(editor);
		}

		if(unknownLabel==null)
			unknownLabel=context.getString(StringResourceIds.unknown);
		
		// Each comma-separated article is trimmed and given a trailing space so it matches only as
		// a whole leading word. For example, "The, A" becomes "The " and "A ". An empty list turns
		// sort-ignore off and leaves ignoreArticles as it was.
		String articles=prefs.getString("ignore_articles", context.getString(StringResourceIds.default_ignore_articles));
		if(articles.length()>0)
		{
			String[] split=articles.split(",");
			ignoreArticles=new String[split.length];
			
			int i=0;
			for(String next: split){
				ignoreArticles[i++]=next.trim()+" ";
			}
		}
		else
			enableSortIgnore=false;
		
		// The old size is saved so listeners are notified only on a real change.
		float oldSize=libraryTextSize;
		String temp= prefs.getString("library_text_size", "18");
		try {
			// Non-positive values become 18, and other values are clamped to 8 through 75: "100"
			// gives 75, "5" gives 8. A string that does not parse gives 18.
			float f=Float.parseFloat(temp);
			if(f<=0)
				f=18;
			else
				f=AppUtils.clampFloat(f, 8f, 75f);

			libraryTextSize = f;
		} catch (Exception e) {
			libraryTextSize=18;
		}
		if(oldSize!=libraryTextSize)
			AppSettings.onLibraryDisplayChanged();
		
		int oldColor=alternateRowColor;
		// There is no default case, so an unrecognized label keeps the previous color code. The
		// change check below then sees no change.
		temp=prefs.getString("alternate_row_color", "Gray");
		switch(temp)
		{
		case "None":
			alternateRowColor=0;
			break;
		case "Light Gray":
			alternateRowColor=1;
			break;
		case "Gray":
			alternateRowColor=2;
			break;
		case "Dark Gray":
			alternateRowColor=3;
			break;
		}
		if(oldColor!=alternateRowColor)
			AppSettings.onLibraryDisplayChanged();
		
		temp=prefs.getString("text_alignment", "Left");
		// An unrecognized label also leaves textAlignment unchanged.
		switch(temp)
		{
		case "Left":
			textAlignment=0;
			break;
		case "Center":
			textAlignment=1;
			break;
		case "Right":
			textAlignment=2;
			break;
		}
	}

	public static boolean isEqual(String str1, String str2)
	{
		return compare(str1, str2)==0;
	}

	/**
	 * The collator is used only when language sorting rules are enabled and a collator has been
	 * assigned. Otherwise the comparison is a case-insensitive lexical one, so "abc" and "ABC"
	 * compare equal.
	 */
	public static int compare(String str1, String str2)
	{
		if(useLanguageSortingRules&&collator!=null)
			return collator.compare(str1, str2);
		else
			return str1.compareToIgnoreCase(str2);
	}
}
