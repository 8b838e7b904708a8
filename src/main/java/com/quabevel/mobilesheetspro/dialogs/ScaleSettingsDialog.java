/*
 * Edits how pages are scaled in the current orientation: a default scale mode set through the host
 * and an optional per-song mode stored in the song's PageLayout. The song's landscape mode lives
 * in rows, its portrait mode in columns, and showFooter set to true marks the song as following
 * the defaults. Spinner and checkbox changes update the song, save it and refresh the host through
 * onPageSelected. An apply-all action copies the song's layout to other songs inside one database
 * transaction, and registerSubjectWithFlag switches the orientation shown.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PageLayout;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AdapterFactory;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

public class ScaleSettingsDialog extends DialogBase implements SpinnerWrapper.SpinnerListener, LinkListener {
	CheckBox useDefaultBox;
	SpinnerWrapper defaultScaleSpinner, scaleSpinner;
	TextView orientationLabel;
	View songScaleLayout;
	Button applyAllButton;

	Song song;
	SheetViewController host;
	/**
	 * Chooses between rows and columns and between the two defaults for every read and write.
	 */
	boolean landscape;
	/**
	 * Updated when the default spinner changes, and used as the seed values for a newly created
	 * PageLayout.
	 */
	int defaultPortraitMode, defaultLandscapeMode;
	String[] orientationNames;
	SongDatabase database;

	public ScaleSettingsDialog(Context context, SheetViewController host, Song song, int defaultPortraitMode, int defaultLandscapeMode) {
		super(context, LayoutIds.scale_settings_dialog);
		Resources res = context.getResources();
		orientationNames = res.getStringArray(ResourceIds.orientations);
		this.song = song;
		this.host = host;
		this.defaultPortraitMode = defaultPortraitMode;
		this.defaultLandscapeMode = defaultLandscapeMode;
		database = this.host.getHost().database;
		// While the dialog is open it is notified by the context; the dismiss listener
		// set in setupContent removes it again.
		if(context instanceof  LinkSubject) {
			((LinkSubject)context).addObserver(this);
		}
	}

	@Override
	protected boolean hasOkButton() {
		return false;
	}

	@Override
	protected String getTitle() {
		return context.getString(StringResourceIds.scale_modes_title);
	}

	@Override
	protected void onOk() {
	}

	@Override
	protected void setupContent(View contentView, AlertDialog.Builder builder) {
		// The orientation comes from host.isReversed().
		landscape = host.isReversed();

		orientationLabel = (TextView)contentView.findViewById(ViewIds.orientationValue);
		defaultScaleSpinner = new SpinnerWrapper((Spinner)contentView.findViewById(ViewIds.spinnerDefScaleModes));
		populateScaleSpinner(defaultScaleSpinner);
		songScaleLayout = contentView.findViewById(ViewIds.layoutSongScaleModes);
		useDefaultBox = (CheckBox)contentView.findViewById(ViewIds.cbUseDefault);
		scaleSpinner = new SpinnerWrapper((Spinner)contentView.findViewById(ViewIds.spinnerScaleModes));
		applyAllButton = (Button)contentView.findViewById(ViewIds.btnApplyToAll);
		populateScaleSpinner(scaleSpinner);

		// No layout, or showFooter true, means the song follows the defaults, so the per-song
		// controls are hidden.
		if(song.layoutSettings==null || song.layoutSettings.showFooter) {
			useDefaultBox.setChecked(true);
			songScaleLayout.setVisibility(View.GONE);
			applyAllButton.setVisibility(View.GONE);
		}
		else {
			useDefaultBox.setChecked(false);
		}


		// Index 1 of the orientations array labels landscape and index 0 portrait.
		orientationLabel.setText(landscape ? orientationNames[1] : orientationNames[0]);

		// select the current scale modes
		if(landscape) {
			// Spinner positions equal scale mode values, so stored modes are selected directly;
			// without a layout the song spinner shows the default.
			defaultScaleSpinner.setSelection(defaultLandscapeMode, true);
			scaleSpinner.setSelection(song.layoutSettings!=null ? song.layoutSettings.rows : defaultLandscapeMode, true);
		}
		else {
			defaultScaleSpinner.setSelection(defaultPortraitMode, true);
			scaleSpinner.setSelection(song.layoutSettings!=null ? song.layoutSettings.columns : defaultPortraitMode, true);
		}

		// Listeners are attached only after the initial selections, so setting those selections
		// cannot save anything.
		defaultScaleSpinner.setListener(this);
		scaleSpinner.setListener(this);

		useDefaultBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				songScaleLayout.setVisibility(View.GONE);
				applyAllButton.setVisibility(View.GONE);

				// Checking the box writes the defaults into an existing layout and sets showFooter
				// so it follows them; the save runs through host.executeTask.
				if(song.layoutSettings!=null) {
					song.layoutSettings.showFooter = true;
					song.layoutSettings.columns = defaultPortraitMode;
					song.layoutSettings.rows = defaultLandscapeMode;
					host.executeTask(() -> database.saveSongDisplaySettings(song));
				}
			}
			else {
				songScaleLayout.setVisibility(View.VISIBLE);
				applyAllButton.setVisibility(View.VISIBLE);

				// Unchecking creates a layout seeded with the defaults if needed, then shows the
				// song's own mode for the current orientation.
				if(song.layoutSettings==null) {
					song.layoutSettings = new PageLayout();
					//reset to the default settings
					song.layoutSettings.columns = defaultPortraitMode;
					song.layoutSettings.rows = defaultLandscapeMode;
				}
				song.layoutSettings.showFooter = false;
				//save it directly to the database
				host.executeTask(() -> database.saveSongDisplaySettings(song));

				if(landscape) {
					scaleSpinner.setSelection(song.layoutSettings!=null ? song.layoutSettings.rows : defaultLandscapeMode, true);
				}
				else {
					scaleSpinner.setSelection(song.layoutSettings!=null ? song.layoutSettings.columns : defaultPortraitMode, true);
				}
			}
			// Runs in both branches so the host redraws with the current mode.
			host.onPageSelected();
		});

		applyAllButton.setOnClickListener(v -> {
			AlertDialog.Builder applyBuilder = AppUtils.createAlertDialogBuilder(context);

			String[] curResString = context.getResources().getStringArray(ResourceIds.applyToScroll);
			applyBuilder.setAdapter(AdapterFactory.createAdapter(curResString, 1),
					(dialogInterface, which) -> {
						// apply to the current setlist
						if(which==0) {
							final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(StringResourceIds.applying_settings_title), context.getString(StringResourceIds.applying_settings_msg), true, false);
							host.executeTask(() -> {
								SongList setlist = host.getSetlist();
								// With no current setlist the progress dialog is dismissed on the
								// UI thread and nothing is changed.
								if(setlist==null) {
									host.getActivity().runOnUiThread(() -> AppUtils.dismissSafely(progressDialog));
									return;
								}

								// All saves share one transaction committed by
								// endTransaction(true); the edited song itself is skipped by
								// identity.
								database.beginTransaction();
								for(Song cur : setlist.songs) {
									if(cur != song) {
										if(cur.layoutSettings==null) {
											cur.layoutSettings = new PageLayout();
										}
										cur.layoutSettings.copySettings(song.layoutSettings, false, true);
										database.saveSongDisplaySettings(cur);
									}
								}
								database.endTransaction(true);
								host.getActivity().runOnUiThread(() -> {
									AppUtils.dismissSafely(progressDialog);
									AppUtils.showLongToast(context, context.getString(StringResourceIds.settings_applied_to_songs));
								});
							});
						}
						// apply to the whole database
						else if (which==1) {
							final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(StringResourceIds.applying_settings_title), context.getString(StringResourceIds.applying_settings_msg), true, false);
							host.executeTask(() -> {
								database.beginTransaction();
								for(Song cur : database.songs) {
									if(cur != song) {
										// Unlocked songs are loaded with loadSongData before their
										// layout is overwritten and saved.
										if(!cur.locked) {
											database.loadSongData(cur);
										}
										if(cur.layoutSettings==null) {
											cur.layoutSettings = new PageLayout();
										}
										cur.layoutSettings.copySettings(song.layoutSettings, false, true);
										database.saveSongDisplaySettings(cur);
										// drop the layout settings again unless the song is locked
										if(!cur.locked) {
											cur.layoutSettings = null;
										}
									}
								}
								database.endTransaction(true);
								host.getActivity().runOnUiThread(() -> {
									AppUtils.dismissSafely(progressDialog);
									AppUtils.showLongToast(context, context.getString(StringResourceIds.successfully_applied_settings));
								});
							});
						}
					});
			applyBuilder.show();
		});

		// Pairs with the addObserver call in the constructor.
		setOnDismissListener(dialog -> {
			if(context instanceof LinkSubject) {
				((LinkSubject)context).removeObserver(ScaleSettingsDialog.this);
			}
		});
	}

	public void populateScaleSpinner(SpinnerWrapper spinner) {
		int scale_modes = ResourceIds.scale_modes;
		// Four icons in spinner order, so position n pairs the n-th scale_modes entry with the
		// n-th icon.
		int[] images = new int[] { DrawableIds.fit_screen, DrawableIds.fit_width, DrawableIds.fit_height,  DrawableIds.fit_full };
		ViewUtils.setupIconSpinner(context, spinner.getSpinner(), scale_modes,
				images, true, LayoutIds.spinner_image_item,
				LayoutIds.spinner_image_dropdown_item);
	}

	@Override
	public void onSpinnerItemSelected(SpinnerWrapper spinner, Spinner spin, int scale) {
		// A per-song change creates a layout seeded with the defaults if missing, stores the mode
		// in rows or columns, refreshes the host and saves at once on this thread, unlike the
		// checkbox path.
		if(spinner==scaleSpinner) {
			if(song.layoutSettings==null) {
				song.layoutSettings = new PageLayout();
				// reset to the default settings
				song.layoutSettings.columns = defaultPortraitMode;
				song.layoutSettings.rows = defaultLandscapeMode;
			}

			if(landscape) {
				song.layoutSettings.rows = scale;
			}
			else {
				song.layoutSettings.columns = scale;
			}
			host.onPageSelected();

			// save it directly to the database
			database.saveSongDisplaySettings(song);
		}
		else if(spinner==defaultScaleSpinner) {
			// A default change updates only the local default for this orientation and passes it
			// to host.setScaleMode; the song is untouched.
			if(landscape) {
				defaultLandscapeMode = scale;
			}
			else {
				defaultPortraitMode = scale;
			}

			host.setScaleMode(scale, landscape);
		}
	}

	@Override
	public void registerSubjectWithFlag(LinkSubject text, boolean bool) {
		// The flag becomes the new orientation; the label and both spinners are refreshed, and the
		// song spinner shows the song's own mode only while it does not follow the defaults.
		this.landscape = bool;
		orientationLabel.setText(landscape ? orientationNames[1] : orientationNames[0]);

		defaultScaleSpinner.setSelection(landscape ? defaultLandscapeMode : defaultPortraitMode, true);
		if(song.layoutSettings!=null && !song.layoutSettings.showFooter) {
			scaleSpinner.setSelection(landscape ? song.layoutSettings.rows : song.layoutSettings.columns, true);
		}
		else {
			scaleSpinner.setSelection(landscape ? defaultLandscapeMode : defaultPortraitMode, true);
		}
	}

	@Override
	public void registerSubject(LinkSubject gText) {}

}
