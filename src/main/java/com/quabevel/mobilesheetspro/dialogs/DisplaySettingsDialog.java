/*
 * Lets the user set the viewer's default display mode for the current orientation, an optional
 * per-song mode, and several global viewing toggles. Each control writes through on change, either
 * into the static ScoreSettings and default SharedPreferences or into the song's PageLayout saved
 * by SongDatabase. It then asks the SheetViewController to relayout or redraw, so onOk does
 * nothing. In PageLayout, headerMargin holds the song's portrait mode, footerMargin its landscape
 * mode, and showHeader true means the song follows the defaults. When the context is a
 * LinkSubject, the dialog observes it until dismissal, and registerSubjectWithFlag rebuilds the
 * mode controls for a new orientation.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.core.PageManager;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PageLayout;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AdapterFactory;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

public class DisplaySettingsDialog extends DialogBase implements SpinnerWrapper.SpinnerListener, CompoundButton.OnCheckedChangeListener, LinkListener
{
	/**
	 * Two entries: index 0 labels portrait and index 1 labels landscape.
	 */
	String[] orientations;
	SheetViewController viewerHost;
	TextView orientationLabel;
	SpinnerWrapper defaultModeSpinner;
	SpinnerWrapper songModeSpinner;
	View songModesLayout;
	CheckBox halfPageLandscapeCheck, useHalfPageTurnsCheck, allowZoomOutCheck, separateSongsCheck, repeatModeCheck, alignFirstToTopCheck;
	SpinnerWrapper colorToneSpinner, alignmentSpinner;
	CheckBox useDefaultCheck;
	Button applyAllButton;
	/**
	 * Orientation the mode controls currently edit; true selects the landscape default and
	 * footerMargin. It is seeded from viewerHost.isReversed() and replaced by
	 * registerSubjectWithFlag.
	 */
	boolean landscape;
	/**
	 * Default display modes as spinner positions. The default spinner updates the one for the
	 * current orientation, and both seed any new per-song PageLayout.
	 */
	int portraitMode;
	int landscapeMode;
	Song song;
	SongDatabase songStore;

	/**
	 * The matching removeObserver call is in the dismiss listener installed by setupContent.
	 */
	public DisplaySettingsDialog(final Context context, SheetViewController viewerHost, Song currentSong, int currentPortraitMode, int currentLandscapeMode)
	{
		super(context, LayoutIds.display_settings_dialog);
		orientations = context.getResources().getStringArray(ResourceIds.orientations);
		song = currentSong;
		this.viewerHost = viewerHost;
		portraitMode = currentPortraitMode;
		landscapeMode = currentLandscapeMode;
		songStore = this.viewerHost.getHost().database;
		if(context instanceof LinkSubject)
			((LinkSubject)context).addObserver(this);
	}

	/**
	 * The align-first-to-top box only applies when alignment is position 2 ("Bottom", see
	 * onSpinnerItemSelected) and the view mode is 3.
	 */
	protected void updateAlignVisibility()
	{
		if(ScoreSettings.pageAlignment == 2 && viewerHost.getViewMode() == 3)
			alignFirstToTopCheck.setVisibility(View.VISIBLE);
		else
			alignFirstToTopCheck.setVisibility(View.GONE);

	}

	/**
	 * Shows only the toggles that matter for the viewer's current mode. Mode 0 gets both half-page
	 * boxes, modes 0 and 3 get the zoom-out box, and mode 1 gets the separate-songs box; other
	 * modes hide all four. It is called after anything that can change the view mode.
	 */
	protected void updateVisibility()
	{
		int mode = viewerHost.getViewMode();
		boolean newMode = mode == 0;
		halfPageLandscapeCheck.setVisibility(newMode ? View.VISIBLE : View.GONE);
		useHalfPageTurnsCheck.setVisibility(newMode ? View.VISIBLE : View.GONE);
		allowZoomOutCheck.setVisibility(newMode || mode == 3 ? View.VISIBLE : View.GONE);
		separateSongsCheck.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setupContent(final View v, final AlertDialog.Builder alert)
	{
		// Read first, because the orientation decides which default and which per-song field the
		// spinners below show.
		landscape = viewerHost.isReversed();
		orientationLabel = (TextView)v.findViewById(ViewIds.orientationValue);
		defaultModeSpinner = new SpinnerWrapper(v.findViewById(ViewIds.spinnerDefDisplayModes));
		setupSpinner(defaultModeSpinner);

		//song view
		songModesLayout = v.findViewById(ViewIds.layoutSongDisplayModes);
		useDefaultCheck = (CheckBox)v.findViewById(ViewIds.cbUseDefault);
		songModeSpinner = new SpinnerWrapper(v.findViewById(ViewIds.spinnerDisplayModes));
		applyAllButton = (Button)v.findViewById(ViewIds.btnApplyToAll);
		setupSpinner(songModeSpinner);

		halfPageLandscapeCheck = (CheckBox)v.findViewById(ViewIds.cbDisplayHalfPageLandscape);
		useHalfPageTurnsCheck = (CheckBox)v.findViewById(ViewIds.cbUseHalfPageTurns);
		allowZoomOutCheck = (CheckBox)v.findViewById(ViewIds.cbAllowZoomOutPast);
		separateSongsCheck = (CheckBox)v.findViewById(ViewIds.cbSeparateSongsTwoPageMode);
		repeatModeCheck = (CheckBox)v.findViewById(ViewIds.cbRepeatMode);
		alignFirstToTopCheck = (CheckBox)v.findViewById(ViewIds.cbAlignFirstToTop);
		colorToneSpinner = new SpinnerWrapper(v.findViewById(ViewIds.spinnerColorTone));
		alignmentSpinner = new SpinnerWrapper(v.findViewById(ViewIds.spinnerAlignment));

		// The box starts unchecked only for a song with its own layout whose showHeader is false.
		// A song with no layout, or with showHeader true, follows the defaults, and the per-song
		// row and apply-all button are hidden.
		if(song.layoutSettings != null && !song.layoutSettings.showHeader)
		{
			useDefaultCheck.setChecked(false);
		}
		else
		{
			useDefaultCheck.setChecked(true);
			songModesLayout.setVisibility(View.GONE);
			applyAllButton.setVisibility(View.GONE);
		}

		orientationLabel.setText(landscape ? orientations[1] : orientations[0]);

		// Example: in landscape with landscapeMode 2 and a song layout whose footerMargin is 1,
		// the default spinner shows position 2 and the song spinner shows position 1; without a
		// layout, both show 2.
		if(landscape)
		{
			defaultModeSpinner.setSelection(landscapeMode, true);
			songModeSpinner.setSelection(song.layoutSettings != null ? song.layoutSettings.footerMargin : landscapeMode, true);
		}
		else
		{
			defaultModeSpinner.setSelection(portraitMode, true);
			songModeSpinner.setSelection(song.layoutSettings != null ? song.layoutSettings.headerMargin : portraitMode, true);
		}

		// The boxes are filled before their listeners are attached below, so seeding them does not
		// run onCheckedChanged and rewrite preferences.
		halfPageLandscapeCheck.setChecked(ScoreSettings.showHalfLandscape);
		useHalfPageTurnsCheck.setChecked(ScoreSettings.useHalfPageTurn);
		allowZoomOutCheck.setChecked(ScoreSettings.allowZoomLess100);
		separateSongsCheck.setChecked(ScoreSettings.separateSongsInTwoPage);
		repeatModeCheck.setChecked(ScoreSettings.repeatMode);
		alignFirstToTopCheck.setChecked(ScoreSettings.alignFirstToTop);

		colorToneSpinner.setSelection(ScoreSettings.pageColorTone, true);

		alignmentSpinner.setSelection(ScoreSettings.pageAlignment, true);
		updateAlignVisibility();

		defaultModeSpinner.setListener(this);
		songModeSpinner.setListener(this);
		colorToneSpinner.setListener(this);
		alignmentSpinner.setListener(this);

		// Checking follow-defaults resets an existing layout to the current defaults and marks it
		// showHeader true. Unchecking creates a layout seeded from the defaults if needed and
		// marks it false. Either way, the save runs through executeTask and the viewer re-applies
		// the layout.
		useDefaultCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
			{
				songModesLayout.setVisibility(View.GONE);
				applyAllButton.setVisibility(View.GONE);

				if(song.layoutSettings != null)
				{
					song.layoutSettings.showHeader = true;
					song.layoutSettings.headerMargin = portraitMode;
					song.layoutSettings.footerMargin = landscapeMode;

					viewerHost.executeTask(() -> songStore.saveSongDisplaySettings(song));
				}
			}
			else
			{
				songModesLayout.setVisibility(View.VISIBLE);
				applyAllButton.setVisibility(View.VISIBLE);
				if(song.layoutSettings == null)
				{
					song.layoutSettings = new PageLayout();
					song.layoutSettings.headerMargin = portraitMode;
					song.layoutSettings.footerMargin = landscapeMode;
				}
				song.layoutSettings.showHeader = false;

				viewerHost.executeTask(() -> songStore.saveSongDisplaySettings(song));

				// Re-syncs the song spinner to the per-song value for the current orientation.
				if(landscape)
					songModeSpinner.setSelection(song.layoutSettings != null ? song.layoutSettings.footerMargin : landscapeMode, true);
				else
					songModeSpinner.setSelection(song.layoutSettings != null ? song.layoutSettings.headerMargin : portraitMode, true);
			}

			viewerHost.applyPageLayout();
			updateVisibility();
		});

		halfPageLandscapeCheck.setOnCheckedChangeListener(this);
		useHalfPageTurnsCheck.setOnCheckedChangeListener(this);
		allowZoomOutCheck.setOnCheckedChangeListener(this);
		separateSongsCheck.setOnCheckedChangeListener(this);
		repeatModeCheck.setOnCheckedChangeListener(this);
		alignFirstToTopCheck.setOnCheckedChangeListener(this);

		updateVisibility();

		// The button is visible only while the follow-defaults box is unchecked, and reaching that
		// state always leaves song.layoutSettings non-null, so both apply paths below can copy
		// from it.
		applyAllButton.setOnClickListener(inView -> {
			AlertDialog.Builder applyAllBuilder = AppUtils.createAlertDialogBuilder(context);
			applyAllBuilder.setAdapter(AdapterFactory
					.createAdapter(context.getResources().getStringArray(ResourceIds.applyToScroll), 1),
					(dialogInterface, which) ->
					{
						// Choice 0 copies the song's layout to the other songs of the current
						// setlist; choice 1 copies it to every other song in the database. Both
						// run in one transaction through executeTask under a non-cancelable
						// progress dialog, and return to the UI thread to close it.
						if(which == 0)
						{
							final ProgressDialog progress = ProgressDialog.show(context, context.getString(StringResourceIds.applying_settings_title), context.getString(StringResourceIds.applying_settings_msg), true, false);
							viewerHost.executeTask(() -> {
								SongList list = viewerHost.getSetlist();
								// With no setlist, nothing is written and only the progress dialog
								// is closed.
								if(list == null)
								{
									viewerHost.getActivity().runOnUiThread(() -> AppUtils.dismissSafely(progress));
									return;
								}

								songStore.beginTransaction();

								for(Song curSong : list.songs)
								{
									// The identity check skips the source song, which already has
									// these settings.
									if(curSong != song)
									{
										if(curSong.layoutSettings == null)
											curSong.layoutSettings = new PageLayout();

										// A song without a layout gets a fresh PageLayout first,
										// so copySettings has a target.
										curSong.layoutSettings.copySettings(song.layoutSettings, true, false);
										songStore.saveSongDisplaySettings(curSong);
									}
								}

								songStore.endTransaction(true);
								viewerHost.getActivity().runOnUiThread(() -> {
									AppUtils.dismissSafely(progress);
									AppUtils.showLongToast(context, context.getString(StringResourceIds.settings_applied_to_songs));
								});
							});
						}
						else if(which == 1)
						{
							final ProgressDialog progress = ProgressDialog.show(context, context.getString(StringResourceIds.applying_settings_title), context.getString(StringResourceIds.applying_settings_msg), true, false);
							viewerHost.executeTask(() -> {
								songStore.beginTransaction();

								for(Song curSong : songStore.songs)
								{
									if(curSong != song)
									{
										// Unlocked songs get their data loaded for the copy and
										// have their layoutSettings dropped again after saving;
										// locked songs keep the updated layout in memory.
										if(!curSong.locked)
											songStore.loadSongData(curSong);

										if(curSong.layoutSettings == null)
											curSong.layoutSettings = new PageLayout();

										curSong.layoutSettings.copySettings(song.layoutSettings, true, false);
										songStore.saveSongDisplaySettings(curSong);

										if(!curSong.locked)
											curSong.layoutSettings = null;
									}
								}

								songStore.endTransaction(true);
								viewerHost.getActivity().runOnUiThread(() -> {
									AppUtils.dismissSafely(progress);
									AppUtils.showLongToast(context, context.getString(StringResourceIds.successfully_applied_settings));
								});
							});
						}
					});

			applyAllBuilder.show();
		});

		// Undoes the observer registration made in the constructor.
		setOnDismissListener(dialog -> {
			if(context instanceof LinkSubject)
				((LinkSubject)context).removeObserver(DisplaySettingsDialog.this);
		});
	}

	/**
	 * One listener serves all six boxes and dispatches by identity. Each box mirrors its state
	 * into the matching ScoreSettings field and a boolean preference, then refreshes only what
	 * that setting affects; allow-zoom-out and repeat-mode trigger no refresh here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(buttonView == halfPageLandscapeCheck)
		{
			ScoreSettings.showHalfLandscape = isChecked;
			saveBooleanPref("show_half_landscape", isChecked);
			// Redraws pages when the current song already has pages loaded; otherwise it falls
			// back to refreshView(false).
			if(PageManager.hasLoadedPages(viewerHost.getCurrentSong()))
				viewerHost.refreshPageView(true);
			else
				viewerHost.refreshView(false);
		}
		else if(buttonView == useHalfPageTurnsCheck)
		{
			ScoreSettings.useHalfPageTurn = isChecked;
			saveBooleanPref("use_half_page_turn", isChecked);
			viewerHost.getOverlayController().refresh();
		}
		else if(buttonView == allowZoomOutCheck)
		{
			ScoreSettings.allowZoomLess100 = isChecked;
			saveBooleanPref("allow_zoom_less_100", isChecked);
		}
		else if(buttonView == separateSongsCheck)
		{
			ScoreSettings.separateSongsInTwoPage = isChecked;
			saveBooleanPref("separate_songs_in_two_page_mode", isChecked);
			viewerHost.refreshView(false);
		}
		else if(buttonView == repeatModeCheck)
		{
			ScoreSettings.repeatMode = isChecked;
			saveBooleanPref("repeat_mode", isChecked);
		}
		else if(buttonView == alignFirstToTopCheck)
		{
			ScoreSettings.alignFirstToTop = isChecked;
			saveBooleanPref("align_first_to_top", isChecked);

			viewerHost.getPageView().requestLayout();
		}
	}

	@Override
	protected String getTitle()
	{
		return context.getString(StringResourceIds.display_modes_title);
	}

	/**
	 * Writes one boolean into the default SharedPreferences and leaves committing to
	 * AppUtils.applyPreferences.
	 */
	protected void saveBooleanPref(String key, boolean value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		AppUtils.applyPreferences(editor);
	}

	/**
	 * Both mode spinners use the same entries and four icons, with position i showing icon i, so a
	 * selected position is used directly as the mode number. registerSubjectWithFlag runs this
	 * again after an orientation change.
	 */
	public void setupSpinner(SpinnerWrapper spinner)
	{
		int[] displayIcons = new int[]{DrawableIds.single_page, DrawableIds.two_page, DrawableIds.half_page, DrawableIds.vertical_scroll};

		ViewUtils.setupIconSpinner(context, spinner.getSpinner(), ResourceIds.landscape_display_modes,
				displayIcons, true,
				LayoutIds.spinner_image_item,
				LayoutIds.spinner_image_dropdown_item);
	}

	/**
	 * Routes each selection by wrapper identity. The song spinner stores the position in
	 * headerMargin or footerMargin by orientation, creating a defaults-seeded layout first, and
	 * saves on the calling thread. The default spinner updates that orientation's default and
	 * re-applies the layout only when the song follows the defaults.
	 */
	@Override
	public void onSpinnerItemSelected(SpinnerWrapper spinnerWrapper, Spinner spinner, int id)
	{
		if(spinnerWrapper == songModeSpinner)
		{
			if(song.layoutSettings == null)
			{
				song.layoutSettings = new PageLayout();
				song.layoutSettings.headerMargin = portraitMode;
				song.layoutSettings.footerMargin = landscapeMode;
			}

			if(landscape)
				song.layoutSettings.footerMargin = id;
			else
				song.layoutSettings.headerMargin = id;

			viewerHost.applyPageLayout();

			songStore.saveSongDisplaySettings(song);
			updateAlignVisibility();
		}
		else if(spinnerWrapper == defaultModeSpinner)
		{
			if(landscape)
			{
				landscapeMode = id;
				viewerHost.setAdapterType(landscapeMode, true);
			}
			else
			{
				portraitMode = id;
				viewerHost.setAdapterType(portraitMode, false);
			}

			if(song.layoutSettings == null || song.layoutSettings.showHeader)
			{
				viewerHost.applyPageLayout();
			}
			updateAlignVisibility();
		}
		else if(spinnerWrapper == colorToneSpinner)
		{
			ScoreSettings.pageColorTone = id;
			// The id indexes this values array, so the spinner entries and page_color_tone_values
			// must stay in the same order.
			String[] values = context.getResources().getStringArray(ResourceIds.page_color_tone_values);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("page_color_tone", values[id]);
			AppUtils.applyPreferences(editor);
			// The page background is refreshed only when ScoreSettings.bkColor is 1; the view is
			// refreshed in every case.
			if(ScoreSettings.bkColor == 1)
			{
				viewerHost.getPageView().updateBackground();
			}
			viewerHost.refreshView(false);
		}
		else if(spinnerWrapper == alignmentSpinner)
		{
			ScoreSettings.pageAlignment = id;
			// Positions 1 and 2 store "Center" and "Bottom"; position 0 and any other id store
			// "Top".
			String value = "Top";
			if(id == 1)
				value = "Center";
			else if(id == 2)
				value = "Bottom";
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("page_alignment", value);
			AppUtils.applyPreferences(editor);
			updateAlignVisibility();
			viewerHost.getPageView().requestLayout();
		}

		// Alignment does not touch the view mode, so only the other spinners refresh the toggle
		// visibility.
		if(spinnerWrapper != alignmentSpinner)
			updateVisibility();
	}

	@Override
	public void registerSubject(LinkSubject linkSubject)
	{

	}

	/**
	 * This needs the views from setupContent. Example: switching to landscape with landscapeMode 3
	 * and a custom layout whose footerMargin is 0 shows 3 in the default spinner and 0 in the song
	 * spinner; a song that follows the defaults shows 3 in both.
	 */
	@Override
	public void registerSubjectWithFlag(LinkSubject linkSubject, boolean isLandscape)
	{
		landscape = isLandscape;
		orientationLabel.setText(landscape ? orientations[1] : orientations[0]);

		setupSpinner(defaultModeSpinner);
		defaultModeSpinner.setSelection(landscape ? landscapeMode : portraitMode, true);
		setupSpinner(songModeSpinner);

		if(song.layoutSettings == null || song.layoutSettings.showHeader)
			songModeSpinner.setSelection(landscape ? landscapeMode : portraitMode, true);
		else
			songModeSpinner.setSelection(landscape ? song.layoutSettings.footerMargin : song.layoutSettings.headerMargin, true);

		updateAlignVisibility();
	}

	@Override
	protected boolean hasCancelButton()
	{
		return false;
	}

	@Override
	protected void onOk()
	{

	}
}
