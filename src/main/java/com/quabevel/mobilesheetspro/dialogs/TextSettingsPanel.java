/*
 * Binds a text-display settings form to a DisplaySettings object. Seek bars, plus/minus buttons,
 * toggles and spinners write straight into the held settings and report each edit through
 * TextSettingsListener. Callers construct the panel and then call bindViews with the inflated
 * layout. bindViews looks up the widgets, restores the advanced-section flag from preferences,
 * fills the widgets through populate and only then attaches listeners. The shared ignoreCallbacks
 * flag is raised while code sets widgets, so the callbacks those calls fire leave settings alone.
 * saveSettings copies the values into ChordSettings statics and preferences, and ApplyToListener
 * receives the choice made in the apply-to dialog.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

import yuku.ambilwarna.AmbilWarnaDialog;

public class TextSettingsPanel implements View.OnClickListener, SpinnerWrapper.SpinnerListener, SeekBar.OnSeekBarChangeListener {
	Context context;

	/**
	 * When true, onProgressChanged and onSpinnerItemSelected return at once, so widget values set
	 * from code are not written back into settings or reported as edits.
	 */
	boolean ignoreCallbacks = false;

	// Events
	public interface TextSettingsListener
	{
		/**
		 * Called after each individual edit (toggle, spinner, plus/minus step, end of a drag,
		 * reset) so the owner can redraw with the changed settings.
		 */
		void onSettingsChanged();
		/**
		 * Called by the auto-size button; the panel re-reads settings afterwards, so the listener
		 * is expected to leave its result in the same DisplaySettings object.
		 */
		void onAutoSize();
	}
	/**
	 * Optional; every notification site checks it for null first.
	 */
	TextSettingsListener textSettingsListener;

	/**
	 * Receives the row chosen in the apply-to dialog, as an index into the applyToTextSettings
	 * string array, plus the state of its single include-RTL checkbox.
	 */
	public interface ApplyToListener {
		void onApply(int position, boolean includeRtl);
	}

	/**
	 * Only consulted when the apply-to button is clicked; if it is null, that click does nothing.
	 */
	ApplyToListener settingListener;

	Button setDefaultButton;
	Button applyToButton;
	Button resetButton;

	Button autoSizeButton;

	/**
	 * The object all widgets edit in place; when one is passed to the constructor, this is the
	 * caller's own instance, so edits reach the caller without a copy step.
	 */
	DisplaySettings settings;
	/**
	 * Holds the clone taken at construction; none of the code here reads it after that.
	 */
	DisplaySettings editedSettings;

	View titleSizeLayout;
	View metaSizeLayout;
	View encodingLayout;
	View chordsSizeLayout;
	View lyricsSizeLayout;
	View tabSizeLayout;
	View chorusSizeLayout;
	View lineSpacingLayout;
	View simpleSizeLayout;

	View buttonsLayout;
	View capoLayout;

	Switch showAdvancedSwitch;
	/**
	 * Mirrors the advanced switch and is what the switch listener persists under
	 * show_advanced_text_settings.
	 */
	boolean advancedVisible = false;

	// Text settings
	Switch rtlSwitch;

	SpinnerWrapper encodingSpinner;
	SpinnerWrapper fontFamilySpinner;
	SpinnerWrapper chordHighlightSpinner;
	SpinnerWrapper chordColorSpinner;

	SeekBar textSizeSeek;
	TextView textSizeValue;
	TintableImageButton textSizeMinus;
	TintableImageButton textSizePlus;

	SeekBar titleSizeSeek;
	TextView titleSizeValue;
	TintableImageButton titleToggle;
	TintableImageButton titleMinus;
	TintableImageButton titlePlus;

	SeekBar metaSizeSeek;
	TextView metaSizeValue;
	TintableImageButton metaToggle;
	TintableImageButton metaMinus;
	TintableImageButton metaPlus;

	SeekBar lyricsSizeSeek;
	TextView lyricsSizeValue;
	TintableImageButton lyricsToggle;
	TintableImageButton lyricsMinus;
	TintableImageButton lyricsPlus;

	SeekBar chordsSeek;
	TextView chordsSizeValue;
	TintableImageButton chordsToggle;
	TintableImageButton chordsMinus;
	TintableImageButton chordsPlus;

	SeekBar tabSeek;
	TextView tabSizeValue;
	TintableImageButton tabMinus;
	TintableImageButton tabPlus;

	SeekBar chorusSeek;
	TextView chorusSizeValue;
	TintableImageButton chorusMinus;
	TintableImageButton chorusPlus;

	SeekBar lineSpacingSeek;
	TextView lineSpacingValue;
	TintableImageButton lineSpacingMinus;
	TintableImageButton lineSpacingPlus;

	ImageView chordHighlightImage;
	ImageView chordColorImage;

	TintableImageButton boldButton;
	TintableImageButton italicButton;

	SeekBar capoSeek;
	TextView capoValue;
	TintableImageButton capoEnableButton;
	TintableImageButton capoMinus;
	TintableImageButton capoPlus;

	/**
	 * Decides in bindListeners whether the apply-to, set-default and auto-size buttons get click
	 * handlers or are hidden along with the capo controls.
	 */
	boolean showApplyButtons = false;

	/**
	 * Only stores state; no view is touched until bindViews runs.
	 */
	public TextSettingsPanel(Context context, DisplaySettings editedSettings, boolean showApplyButtons)
	{
		this.context = context;

		// Given settings are edited directly, and a clone is kept beside them.
		if( editedSettings != null )
		{
			this.editedSettings = editedSettings.clone();
			this.settings = editedSettings;
		}
		else
		{
			// Without input settings, a fresh DisplaySettings built with -1 becomes the edited
			// object.
			settings = new DisplaySettings(-1);
			this.editedSettings = settings.clone();
		}

		this.showApplyButtons = showApplyButtons;
	}

	/**
	 * Must run before any method that touches widgets, since every view field is null until it is
	 * assigned here.
	 */
	public void bindViews(View view)
	{
		showAdvancedSwitch = (Switch) view.findViewById(ViewIds.switchSettings);

		encodingLayout = view.findViewById(ViewIds.encodingLayout);
		encodingSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerEncoding));
		fontFamilySpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerFontFamily));
		rtlSwitch = (Switch) view.findViewById(ViewIds.switchRtl);

		// Spinners are filled before populate runs, so the positions it selects exist.
		ViewUtils.populateSpinner(context, encodingSpinner.getSpinner(), ResourceIds.encodings);
		ViewUtils.populateSpinner(context, fontFamilySpinner.getSpinner(), ResourceIds.fonts);

		simpleSizeLayout = view.findViewById(ViewIds.simpleSizeLayout);

		textSizeSeek = (SeekBar) view.findViewById(ViewIds.seekTextSize);
		textSizeValue = (TextView) view.findViewById(ViewIds.textSizeValue);
		textSizeMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusTextSize);
		textSizePlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusTextSize);

		titleSizeLayout = view.findViewById(ViewIds.titleSizeLayout);
		titleSizeSeek = (SeekBar) view.findViewById(ViewIds.seekTitleSize);
		titleSizeValue = (TextView) view.findViewById(ViewIds.titleSizeValue);
		titleToggle = (TintableImageButton) view.findViewById(ViewIds.btnShowTitle);
		titleMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusTitleSize);
		titlePlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusTitleSize);

		metaSizeLayout = view.findViewById(ViewIds.metaSizeLayout);
		metaSizeSeek = (SeekBar) view.findViewById(ViewIds.seekMetaSize);
		metaSizeValue = (TextView) view.findViewById(ViewIds.metaSizeValue);
		metaToggle = (TintableImageButton) view.findViewById(ViewIds.btnShowMeta);
		metaMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusMetaSize);
		metaPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusMetaSize);

		lyricsSizeLayout = view.findViewById(ViewIds.lyricsSizeLayout);
		lyricsSizeSeek = (SeekBar) view.findViewById(ViewIds.seekLyricsSize);
		lyricsSizeValue = (TextView) view.findViewById(ViewIds.lyricsSizeValue);
		lyricsToggle = (TintableImageButton) view.findViewById(ViewIds.btnShowLyrics);
		lyricsMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusLyricsSize);
		lyricsPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusLyricsSize);

		chordsSizeLayout = view.findViewById(ViewIds.chordsSizeLayout);
		chordsSeek = (SeekBar) view.findViewById(ViewIds.seekChordsSize);
		chordsSizeValue = (TextView) view.findViewById(ViewIds.chordsSizeValue);
		chordsToggle = (TintableImageButton) view.findViewById(ViewIds.btnShowChords);
		chordsMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusChordsSize);
		chordsPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusChordsSize);

		tabSizeLayout = view.findViewById(ViewIds.tabSizeLayout);
		tabSeek = (SeekBar) view.findViewById(ViewIds.seekTabSize);
		tabSizeValue = (TextView) view.findViewById(ViewIds.tabSizeValue);
		tabMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusTabSize);
		tabPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusTabSize);

		chorusSizeLayout = view.findViewById(ViewIds.chorusSizeLayout);
		chorusSeek = (SeekBar) view.findViewById(ViewIds.seekChorusSize);
		chorusSizeValue = (TextView) view.findViewById(ViewIds.chorusSizeValue);
		chorusMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusChorusSize);
		chorusPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusChorusSize);

		lineSpacingLayout = view.findViewById(ViewIds.lineSpacingLayout);
		lineSpacingSeek = (SeekBar) view.findViewById(ViewIds.seekLineSpacing);
		lineSpacingValue = (TextView) view.findViewById(ViewIds.lineSpacingValue);
		lineSpacingMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusLineSpacing);
		lineSpacingPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusLineSpacing);

		chordHighlightSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerChordHighlight));
		chordHighlightImage = (ImageView) view.findViewById(ViewIds.imageViewChordHighlight);

		chordColorSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerChordColor));
		chordColorImage = (ImageView) view.findViewById(ViewIds.imageViewChordColor);

		boldButton = (TintableImageButton) view.findViewById(ViewIds.btnBold);
		italicButton = (TintableImageButton) view.findViewById(ViewIds.btnItalic);

		ViewUtils.populateSpinner(context, chordHighlightSpinner.getSpinner(), ResourceIds.next_text_colors);
		ViewUtils.populateSpinner(context, chordColorSpinner.getSpinner(), ResourceIds.next_text_colors);

		// The encoding row is shown only when ChordSettings enables it; otherwise it keeps the
		// visibility the layout gives it.
		if( ChordSettings.enableEncodingSwitch )
			encodingLayout.setVisibility(View.VISIBLE);

		capoSeek = (SeekBar) view.findViewById(ViewIds.seekCapo);
		capoValue = (TextView) view.findViewById(ViewIds.capoValue);
		capoEnableButton = (TintableImageButton) view.findViewById(ViewIds.btnEnableCapo);
		capoMinus = (TintableImageButton) view.findViewById(ViewIds.btnMinusCapo);
		capoPlus = (TintableImageButton) view.findViewById(ViewIds.btnPlusCapo);

		applyToButton = (Button)view.findViewById(ViewIds.buttonApplyTo);
		setDefaultButton = (Button)view.findViewById(ViewIds.buttonSetDefault);
		resetButton = (Button)view.findViewById(ViewIds.buttonReset);
		autoSizeButton = (Button)view.findViewById(ViewIds.btnAutoSizeFont);
		buttonsLayout = view.findViewById(ViewIds.buttonsLayout);
		capoLayout = view.findViewById(ViewIds.capoLayout);

		// The advanced flag lives in its own private preferences file, separate from the default
		// preferences that saveSettings writes.
		SharedPreferences prefs = context.getSharedPreferences("text_display_settings", Context.MODE_PRIVATE);
		advancedVisible = prefs.getBoolean("show_advanced_text_settings", false);
		// When the stored flag is false, the detailed size rows are hidden at once and the single
		// text-size row is shown.
		if(advancedVisible)
		{
			showAdvancedSwitch.setChecked(true);
		}
		else
		{
			setAdvancedVisible( false );
		}

		// Attached after the initial setChecked, so restoring the stored state does not re-save
		// it; later toggles switch sections and persist the new flag.
		showAdvancedSwitch.setOnCheckedChangeListener(
				(buttonView, isChecked) -> {
					// Update the UI
					setAdvancedVisible(isChecked);

					// Save the result
					SharedPreferences prefs1 = context.getSharedPreferences("text_display_settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs1.edit();
					editor.putBoolean("show_advanced_text_settings", advancedVisible );
					AppUtils.applyPreferences(editor);
				});

		// Widgets are filled before bindListeners so the initial values cannot trigger edit
		// callbacks or notifications.
		populate(settings);

		bindListeners();
	}

	public void setChordColorIndex( int color )
	{
		// Suppresses onSpinnerItemSelected so selecting from code does not overwrite the stored color.
		ignoreCallbacks = true;
		selectColorIndex(chordColorSpinner, color);
		ignoreCallbacks = false;
	}

	/**
	 * Same guard as setChordColorIndex, for the highlight spinner.
	 */
	public void setChordHighlightIndex( int color )
	{
		ignoreCallbacks = true;
		selectColorIndex(chordHighlightSpinner, color);
		ignoreCallbacks = false;
	}


	/**
	 * Dispatches by identity comparison against the bound widgets; a view that matches none of
	 * them is ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v == chordHighlightImage)
		{
			// The colour picker opens with the current highlight colour (pageIndex); the
			// chord-colour picker below starts from backgroundColor.
			AmbilWarnaDialog picker = new AmbilWarnaDialog(context,
					settings.pageIndex, new BackgroundColorListener(this));
			picker.show();
		}
		else if(v == chordColorImage)
		{
			AmbilWarnaDialog picker = new AmbilWarnaDialog(context,
					settings.backgroundColor, new ForegroundColorListener(this));
			picker.show();
		}
		else if(v == titleToggle)
		{
			// Each toggle flips one boolean, syncs the button's checked state to it and notifies;
			// saveSettings later stores keepAwake as showTitle, nightMode as showMeta, twoPage as
			// showLyrics and smoothScroll as showChords.
			settings.keepAwake = !settings.keepAwake;
			titleToggle.setChecked(settings.keepAwake);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == metaToggle)
		{
			settings.nightMode = !settings.nightMode;
			metaToggle.setChecked(settings.nightMode);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == lyricsToggle)
		{
			settings.twoPage = !settings.twoPage;
			lyricsToggle.setChecked(settings.twoPage);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == chordsToggle)
		{
			settings.smoothScroll = !settings.smoothScroll;
			chordsToggle.setChecked(settings.smoothScroll);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == boldButton)
		{
			// Bold is bit 0x01 and italic bit 0x02 of rotation; for example, rotation 3 with bold
			// clicked becomes 2, and clicking italic then gives 0.
			if((settings.rotation & 0x01) == 0x01)
			{
				settings.rotation &= (~0x01);
				boldButton.setChecked(false);
			}
			else
			{
				settings.rotation |= 0x01;
				boldButton.setChecked(true);
			}

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == italicButton)
		{
			if((settings.rotation & 0x02) == 0x02)
			{
				settings.rotation &= (~0x02);
				italicButton.setChecked(false);
			}
			else
			{
				settings.rotation |= 0x02;
				italicButton.setChecked(true);
			}

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == capoEnableButton)
		{
			// Flips locked, which saveSettings stores as enableCapo; the capo seek bar also
			// changes this flag when it crosses zero.
			settings.locked = !settings.locked;
			capoEnableButton.setChecked(settings.locked);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == applyToButton)
		{
			// The button gets a click handler only when showApplyButtons is set, and without a
			// registered listener the click is a no-op.
			if(settingListener != null)
			{
				ArrayList<String> checkedOptions = new ArrayList<>();
				checkedOptions.add(context.getString(StringResourceIds.include_rtl));

				// One option row, include RTL, is passed as a checkbox; the callback forwards the
				// chosen row index and that checkbox's state (checked[0]).
				ListOptionsDialog dlg = new ListOptionsDialog(context,
						Arrays.asList(context.getResources()
								.getStringArray(ResourceIds.applyToTextSettings)),
						checkedOptions,
						(which, checked) -> settingListener.onApply(which, checked[0]),
						context.getString(StringResourceIds.apply_text_settings_title));

				dlg.show();
			}
		}
		else if(v == setDefaultButton)
		{
			// A null editor makes saveSettings write to the default shared preferences.
			this.saveSettings(null);

			// Inform the user
			AppUtils.showToastFromResource(this.context, StringResourceIds.text_settings_applied, Toast.LENGTH_SHORT);
		}
		else if(v == resetButton)
		{
			// After the reset, populate refreshes every widget from the reset values before the
			// owner is told.
			settings.reset();
			populate(settings);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
		else if(v == autoSizeButton)
		{
			// The listener runs first and populate follows, so whatever the listener changed in
			// settings appears in the widgets.
			if(textSettingsListener != null)
			{
				textSettingsListener.onAutoSize();
				populate(settings);
			}
		}
		else if(v == textSizeMinus)
			adjustSeekBar(textSizeSeek, -1);
		else if(v == textSizePlus)
			adjustSeekBar(textSizeSeek, 1);
		else if(v == titleMinus )
			adjustSeekBar(titleSizeSeek, -1);
		else if(v == titlePlus ) {
			adjustSeekBar(titleSizeSeek, 1);
		}else if(v == metaMinus )
			adjustSeekBar(metaSizeSeek, -1);
		else if(v == metaPlus ) {
			adjustSeekBar(metaSizeSeek, 1);
		}
		else if(v == lyricsMinus )
			adjustSeekBar(lyricsSizeSeek, -1);
		else if(v == lyricsPlus ) {
			adjustSeekBar(lyricsSizeSeek, 1);
		}
		else if(v == chordsMinus )
			adjustSeekBar(chordsSeek, -1);
		else if(v == chordsPlus ) {
			adjustSeekBar(chordsSeek, 1);
		}
		else if(v == tabMinus )
			adjustSeekBar(tabSeek, -1);
		else if(v == tabPlus ) {
			adjustSeekBar(tabSeek, 1);
		}
		else if(v == chorusMinus )
			adjustSeekBar(chorusSeek, -1);
		else if(v == chorusPlus ) {
			adjustSeekBar(chorusSeek, 1);
		}
		else if(v == lineSpacingMinus )
			adjustSeekBar(lineSpacingSeek, -1);
		else if(v == lineSpacingPlus ) {
			adjustSeekBar(lineSpacingSeek, 1);
		}
		else if(v == capoMinus )
			adjustSeekBar(capoSeek, -1);
		else if(v == capoPlus ) {
			adjustSeekBar(capoSeek, 1);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Set while populate or the colour setters move widgets, so those moves are not treated as
		// edits.
		if(ignoreCallbacks) return;

		// The main size bar only drives the others: each setProgress fires this method again for
		// that bar, which then stores its own field. Example: text size shown 12 (progress 11)
		// sets title progress 18, so bottomMargin becomes 19; a bar whose progress does not change
		// fires nothing.
		if(seekBar == textSizeSeek)
		{
			// Adjusting the main text size updates all the other sizes
			titleSizeSeek.setProgress(progress+7);
			metaSizeSeek.setProgress(progress);
			lyricsSizeSeek.setProgress(progress);
			chordsSeek.setProgress(progress);
			tabSeek.setProgress(progress);
			chorusSeek.setProgress(progress);

			// The main size value is not stored itself; populate later shows it from pageSpacing,
			// which the lyrics bar sets.
			textSizeValue.setText(String.valueOf(progress+1));
		}
		else if(seekBar == titleSizeSeek)
		{
			// Stored sizes are progress plus one, so progress 0 means size 1; populate subtracts
			// one to invert this.
			settings.bottomMargin = progress + 1;
			titleSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == metaSizeSeek)
		{
			settings.rightMargin = progress + 1;
			metaSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == lyricsSizeSeek)
		{
			settings.pageSpacing = progress + 1;
			lyricsSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == chordsSeek)
		{
			settings.zoomMode = progress + 1;
			chordsSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == tabSeek)
		{
			settings.zoomLevel = progress + 1;
			tabSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == chorusSeek)
		{
			settings.fitMode = progress + 1;
			chorusSizeValue.setText(String.valueOf(progress + 1));
		}
		else if(seekBar == lineSpacingSeek)
		{
			// Line spacing moves in tenths: progress 9 gives 1.0 and progress 14 gives 1.5, shown
			// with one decimal in the app locale.
			settings.scale = (progress + 1)/10.f;
			lineSpacingValue.setText(String.format(AppSettings.appLocale, "%01.1f", settings.scale));
		}
		else if(seekBar == capoSeek)
		{
			// Crossing zero toggles the enable flag: moving from an offset of 0 to 2 sets locked,
			// and dragging back to 0 clears it; moves between two non-zero values leave it alone.
			if(settings.scrollOffset>0 && progress == 0)
			{
				settings.locked=false;
				capoEnableButton.setChecked(false);
			}
			else if(settings.scrollOffset==0 && progress >0)
			{
				settings.locked=true;
				capoEnableButton.setChecked(true);
			}

			// Unlike the size bars, the capo offset is stored as the raw progress with no plus
			// one.
			settings.scrollOffset = progress;
			capoValue.setText(String.valueOf(settings.scrollOffset));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Drags notify once when the finger lifts rather than on every progress step; the plus/minus
	 * path notifies from adjustSeekBar instead.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(textSettingsListener != null)
			textSettingsListener.onSettingsChanged();
	}

	/**
	 * Positions 0 to 6 map to fixed colours in the same order as colorToIndex; any other position
	 * returns false and leaves pageIndex unchanged so the caller can handle the custom entry.
	 */
	protected boolean applyChordHighlight(int position) {
		switch(position)
		{
			case 0:
				settings.pageIndex = Color.WHITE;
				break;
			case 1:
				settings.pageIndex = Color.BLACK;
				break;
			case 2:
				settings.pageIndex = Color.GREEN;
				break;
			case 3:
				settings.pageIndex = Color.RED;
				break;
			case 4:
				settings.pageIndex = Color.BLUE;
				break;
			case 5:
				settings.pageIndex = Color.rgb(255, 204, 0);
				break;
			case 6:
				settings.pageIndex = Color.YELLOW;
				break;
			default:
				return false;
		}

		// Refreshes the preview swatch so it matches the newly stored colour.
		ViewUtils.setSwatchColor( chordHighlightImage, settings.pageIndex );
		return true;
	}

	/**
	 * Besides the capo bar, buttons and value, this hides the apply-to, set-default and auto-size
	 * buttons; capoEnableButton and capoLayout stay as they are.
	 */
	public void hideCapoControls() {
		capoSeek.setVisibility(View.GONE);
		capoMinus.setVisibility(View.GONE);
		capoPlus.setVisibility(View.GONE);
		capoValue.setVisibility(View.GONE);
		applyToButton.setVisibility(View.GONE);
		setDefaultButton.setVisibility(View.GONE);
		autoSizeButton.setVisibility(View.GONE);
	}

	/**
	 * The single text-size row and the detailed rows are mutually exclusive: advanced mode shows
	 * the detailed rows and hides the simple one.
	 */
	protected void setAdvancedVisible( boolean visible )
	{
		advancedVisible = visible;

		simpleSizeLayout.setVisibility( visible ? View.GONE : View.VISIBLE );

		int visible_int = visible ? View.VISIBLE : View.GONE;
		titleSizeLayout.setVisibility(visible_int);
		metaSizeLayout.setVisibility(visible_int);
		lyricsSizeLayout.setVisibility(visible_int);
		chordsSizeLayout.setVisibility(visible_int);
		tabSizeLayout.setVisibility(visible_int);
		chorusSizeLayout.setVisibility(visible_int);
		lineSpacingLayout.setVisibility(visible_int);
	}

	/**
	 * Every seek bar, spinner and button reports to this panel, which tells them apart by identity
	 * in its callbacks.
	 */
	protected void bindListeners()
	{
		textSizeSeek.setOnSeekBarChangeListener(this);
		titleSizeSeek.setOnSeekBarChangeListener(this);
		metaSizeSeek.setOnSeekBarChangeListener(this);
		lyricsSizeSeek.setOnSeekBarChangeListener(this);
		chordsSeek.setOnSeekBarChangeListener(this);
		tabSeek.setOnSeekBarChangeListener(this);
		chorusSeek.setOnSeekBarChangeListener(this);
		lineSpacingSeek.setOnSeekBarChangeListener(this);
		capoSeek.setOnSeekBarChangeListener(this);

		encodingSpinner.setListener( this );
		fontFamilySpinner.setListener( this );
		chordHighlightSpinner.setListener( this );
		chordColorSpinner.setListener( this );

		titleToggle.setOnClickListener(this);
		metaToggle.setOnClickListener(this);
		lyricsToggle.setOnClickListener(this);
		chordsToggle.setOnClickListener(this);
		chordHighlightImage.setOnClickListener(this);
		chordColorImage.setOnClickListener(this);

		boldButton.setOnClickListener(this);
		italicButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);

		textSizeMinus.setOnClickListener(this);
		textSizePlus.setOnClickListener(this);
		titleMinus.setOnClickListener(this);
		titlePlus.setOnClickListener(this);
		metaMinus.setOnClickListener(this);
		metaPlus.setOnClickListener(this);
		lyricsMinus.setOnClickListener(this);
		lyricsPlus.setOnClickListener(this);
		chordsMinus.setOnClickListener(this);
		chordsPlus.setOnClickListener(this);
		tabMinus.setOnClickListener(this);
		tabPlus.setOnClickListener(this);
		chorusMinus.setOnClickListener(this);
		chorusPlus.setOnClickListener(this);
		lineSpacingMinus.setOnClickListener(this);
		lineSpacingPlus.setOnClickListener(this);
		capoMinus.setOnClickListener(this);
		capoPlus.setOnClickListener(this);
		capoEnableButton.setOnClickListener( this );

		// The RTL switch writes straight into autoScroll and notifies; it is not covered by
		// ignoreCallbacks.
		rtlSwitch.setOnCheckedChangeListener(
				(buttonView, isChecked) -> {
					settings.autoScroll = isChecked;

					if(textSettingsListener != null)
						textSettingsListener.onSettingsChanged();
				});

		// Without apply buttons, those three buttons get no handler and are hidden along with the
		// capo controls.
		if(showApplyButtons)
		{
			applyToButton.setOnClickListener(this);
			setDefaultButton.setOnClickListener(this);
			autoSizeButton.setOnClickListener(this);
		}
		else
		{
			hideCapoControls();
		}
	}

	/**
	 * Callers pass the held settings; the colour, style and capo steps read the field
	 * this.settings rather than the argument, so they agree only when both are the same object, as
	 * in every call shown.
	 */
	public void populate(DisplaySettings settings)
	{
		// Raised so each setSelection and setProgress below does not write back into settings or
		// notify.
		ignoreCallbacks = true;

		rtlSwitch.setChecked(settings.autoScroll);
		encodingSpinner.setSelection(settings.leftMargin, true);
		fontFamilySpinner.setSelection(settings.topMargin, true);

		// The main size bar and the lyrics bar both start from pageSpacing.
		textSizeSeek.setProgress(settings.pageSpacing - 1);
		textSizeValue.setText(String.valueOf(settings.pageSpacing));

		titleSizeSeek.setProgress(settings.bottomMargin - 1);
		titleSizeValue.setText(String.valueOf(settings.bottomMargin));
		titleToggle.setChecked(settings.keepAwake);

		metaSizeSeek.setProgress(settings.rightMargin - 1);
		metaSizeValue.setText(String.valueOf(settings.rightMargin));
		metaToggle.setChecked(settings.nightMode);

		lyricsSizeSeek.setProgress(settings.pageSpacing - 1);
		lyricsSizeValue.setText(String.valueOf(settings.pageSpacing));
		lyricsToggle.setChecked(settings.twoPage);

		chordsSeek.setProgress(settings.zoomMode - 1);
		chordsSizeValue.setText(String.valueOf(settings.zoomMode));
		chordsToggle.setChecked(settings.smoothScroll);

		tabSeek.setProgress(settings.zoomLevel - 1);
		tabSizeValue.setText(String.valueOf(settings.zoomLevel));

		chorusSeek.setProgress(settings.fitMode - 1);
		chorusSizeValue.setText(String.valueOf(settings.fitMode));

		// Inverse of the tenths mapping: a scale of 1.5 gives progress 14.
		lineSpacingSeek.setProgress((int)( settings.scale*10.f - 1 ));
		lineSpacingValue.setText(String.format(AppSettings.appLocale, "%01.1f", settings.scale));

		// The stored colours are turned into spinner positions; a colour outside the fixed list
		// selects position 7.
		setChordHighlightIndex(this.settings.pageIndex);
		setChordColorIndex(this.settings.backgroundColor);
		boldButton.setChecked((this.settings.rotation&0x01) == 0x01);
		italicButton.setChecked((this.settings.rotation&0x02) == 0x02);

		ViewUtils.setSwatchColor( chordHighlightImage, this.settings.pageIndex );
		ViewUtils.setSwatchColor( chordColorImage, this.settings.backgroundColor );

		// Capo progress is the raw offset, matching onProgressChanged.
		capoSeek.setProgress(this.settings.scrollOffset);
		capoValue.setText( String.valueOf( this.settings.scrollOffset ) );
		capoEnableButton.setChecked( settings.locked );

		ignoreCallbacks = false;
	}

	/**
	 * The argument is a colour value, not a position; colorToIndex converts it before selection.
	 */
	public void selectColorIndex(SpinnerWrapper spinner, int index)
	{
		spinner.setSelection(TextSettingsPanel.colorToIndex(index), true);
	}

	/**
	 * Same mapping as applyChordHighlight, written to backgroundColor and its swatch instead of
	 * pageIndex.
	 */
	protected boolean applyChordColor( int position )
	{
		switch(position)
		{
			case 0:
				settings.backgroundColor = Color.WHITE;
				break;
			case 1:
				settings.backgroundColor = Color.BLACK;
				break;
			case 2:
				settings.backgroundColor = Color.GREEN;
				break;
			case 3:
				settings.backgroundColor = Color.RED;
				break;
			case 4:
				settings.backgroundColor = Color.BLUE;
				break;
			case 5:
				settings.backgroundColor = Color.rgb(255, 204, 0);
				break;
			case 6:
				settings.backgroundColor = Color.YELLOW;
				break;
			default:
				return false;
		}

		ViewUtils.setSwatchColor( chordColorImage, this.settings.backgroundColor );
		return true;
	}

	public void setSettingListener(ApplyToListener settingListener)
	{
		this.settingListener =  settingListener;
	}

	/**
	 * Steps a bar by the delta only when the result stays within 0 to getMax; setProgress then
	 * fires onProgressChanged, which stores the value. Example: progress 0 with delta -1 gives -1,
	 * so nothing changes and nothing is reported.
	 */
	protected void adjustSeekBar(SeekBar seekBar, int progressDelta)
	{
		int newProgress = seekBar.getProgress() + progressDelta;
		if(newProgress >= 0 && newProgress <= seekBar.getMax())
		{
			seekBar.setProgress(newProgress);

			if(textSettingsListener != null)
				textSettingsListener.onSettingsChanged();
		}
	}

	/**
	 * Copies the edited fields into ChordSettings statics first, then writes the same values to
	 * preferences, so the statics change even before the write is applied.
	 */
	public void saveSettings(SharedPreferences.Editor editor)
	{
		ChordSettings.textEncoding = settings.leftMargin;
		ChordSettings.fontFamily = settings.topMargin;
		ChordSettings.titleSize = settings.bottomMargin;
		ChordSettings.metaSize = settings.rightMargin;
		ChordSettings.lyricsSize = settings.pageSpacing;
		ChordSettings.chordsSize = settings.zoomMode;
		ChordSettings.tabSize = settings.zoomLevel;
		ChordSettings.chorusSize = settings.fitMode;
		ChordSettings.chordHighlight = settings.pageIndex;
		ChordSettings.chordColor = settings.backgroundColor;
		ChordSettings.chordStyle = settings.rotation;
		ChordSettings.showTitle = settings.keepAwake;
		ChordSettings.showMeta = settings.nightMode;
		ChordSettings.showChords = settings.smoothScroll;
		ChordSettings.showLyrics = settings.twoPage;
		ChordSettings.lineSpacing = settings.scale;
		ChordSettings.enableCapo = settings.locked;

		// A caller may pass its own editor to include these keys in its batch; the editor is
		// applied at the end in either case.
		if(editor == null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			editor = prefs.edit();
		}
		editor.putInt("text_encoding", ChordSettings.textEncoding);
		editor.putInt("font_family", ChordSettings.fontFamily);
		editor.putInt("title_size", ChordSettings.titleSize);
		editor.putInt("meta_size", ChordSettings.metaSize);
		editor.putInt("lyrics_size", ChordSettings.lyricsSize);
		editor.putInt("chords_size", ChordSettings.chordsSize);
		editor.putInt("tab_size", ChordSettings.tabSize);
		editor.putInt("chorus_size", ChordSettings.chorusSize);
		editor.putInt("chord_highlight", ChordSettings.chordHighlight);
		editor.putInt("chord_color", ChordSettings.chordColor);
		editor.putInt("chord_style", ChordSettings.chordStyle);
		editor.putBoolean("show_title", ChordSettings.showTitle);
		editor.putBoolean("show_meta", ChordSettings.showMeta);
		editor.putBoolean("show_chords", ChordSettings.showChords);
		editor.putBoolean("show_lyrics", ChordSettings.showLyrics);
		editor.putFloat("line_spacing", ChordSettings.lineSpacing);
		editor.putBoolean("enable_capo", ChordSettings.enableCapo);


		AppUtils.applyPreferences(editor);
	}

	/**
	 * Handles all four spinners: encoding and font store the raw position, and the two colour
	 * spinners map the position to a colour or open a picker.
	 */
	@Override
	public void onSpinnerItemSelected(SpinnerWrapper parent, final Spinner spinner, final int position)
	{
		// Negative positions are dropped first, then programmatic selections made under
		// ignoreCallbacks.
		if(position<0) return;
		if(ignoreCallbacks) return;

		if(parent == encodingSpinner)
		{
			settings.leftMargin = position;
		}
		else if(parent == fontFamilySpinner)
		{
			settings.topMargin = position;
		}
		else if(parent == chordHighlightSpinner)
		{
			// Fixed entries 0 to 6 are applied directly; position 7 is the custom entry and opens
			// a picker seeded with the current colour.
			if(!applyChordHighlight(position))
			{
				if(position == 7)
				{
					// Open the color picker
					ColorPreviewListener colorListener = new ColorPreviewListener(this);
					AmbilWarnaDialog picker = new AmbilWarnaDialog( context, settings.pageIndex, colorListener );
					picker.show();
				}
			}
			else applyChordHighlight(position);
		}
		else if(parent == chordColorSpinner)
		{
			if(!applyChordColor(position))
			{
				if(position == 7)
				{
					ColorSelectListener colorListener = new ColorSelectListener( this );
					AmbilWarnaDialog dialog = new AmbilWarnaDialog( context, settings.backgroundColor, colorListener );
					dialog.show();
				}
			}
			else applyChordColor(position);
		}

		// Notifies after every handled selection, including the one that only opens a picker,
		// before any colour is chosen in it.
		if(textSettingsListener != null)
			textSettingsListener.onSettingsChanged();
	}

	/**
	 * Maps a colour to its spinner position, for example Color.YELLOW to 6; the order matches
	 * applyChordHighlight and applyChordColor.
	 */
	public static int colorToIndex( int color )
	{
		switch(color)
		{
			case Color.WHITE:
				return 0;
			case Color.BLACK:
				return 1;
			case Color.GREEN:
				return 2;
			case Color.RED:
				return 3;
			case Color.BLUE:
				return 4;
			case 0xFFFFCC00: // Color.rgb(255, 204, 0)
				return 5;
			case Color.YELLOW:
				return 6;
			default:
				// Any colour outside the fixed seven, such as one picked in the colour dialog,
				// selects the custom entry at 7.
				return 7;
		}
	}
}
