/*
 * Offers buttons that rotate pages of the song shown by a SheetViewController and move through it,
 * with no OK button. Short presses call rotatePages with -90 or 90 degrees and a second argument
 * of 1 or 0, depending on the button. Long presses on the two main rotate buttons ask for
 * confirmation before passing 2, and long presses on the navigation buttons move between songs.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class RotateDialog extends DialogBase implements View.OnClickListener, View.OnLongClickListener {
	ImageButton rotateLeftButton, rotateRightButton, rotateLeftOneButton, rotateRightOneButton;
	ImageButton goPrevButton, goNextButton;
	SheetViewController viewer;

	public RotateDialog(Context context, SheetViewController viewer) {
		super(context, LayoutIds.rotate_dialog);
		this.viewer = viewer;
	}

	@Override
	protected boolean hasOkButton() {
		return false;
	}

	@Override
	protected String getTitle() {
		return context.getString(StringResourceIds.rotate);
	}

	@Override
	protected void setupContent(View contentView, AlertDialog.Builder builder) {
		rotateLeftButton = (ImageButton)contentView.findViewById(ViewIds.btnRotateLeft);
		rotateRightButton = (ImageButton)contentView.findViewById(ViewIds.btnRotateRight);
		rotateLeftOneButton = (ImageButton)contentView.findViewById(ViewIds.btnRotateLeftOne);
		rotateRightOneButton = (ImageButton)contentView.findViewById(ViewIds.btnRotateRightOne);
		goPrevButton = (ImageButton)contentView.findViewById(ViewIds.btnGoPrev);
		goNextButton = (ImageButton)contentView.findViewById(ViewIds.btnGoNext);

		rotateLeftButton.setOnClickListener(this);
		rotateRightButton.setOnClickListener(this);
		rotateLeftOneButton.setOnClickListener(this);
		rotateRightOneButton.setOnClickListener(this);
		goPrevButton.setOnClickListener(this);
		goNextButton.setOnClickListener(this);

		// The two single-step rotate buttons get no long-press action.
		rotateLeftButton.setOnLongClickListener(this);
		rotateRightButton.setOnLongClickListener(this);
		goPrevButton.setOnLongClickListener(this);
		goNextButton.setOnLongClickListener(this);

		// Rotation is enabled only when there is a current song, its current sub-page has a PDF
		// entry, and neither the song nor that entry is locked; navigation stays enabled.
		Song song = viewer.getCurrentSong();
		PdfHandle entry=null;
		if(song!=null) {
			entry=song.getPage(viewer.getCurrentSubPage()).pdf;
		}

		boolean enabled = song!=null && entry!=null && !song.hasLockedSong() && !entry.isLockedFormat();
		rotateLeftButton.setEnabled(enabled);
		rotateRightButton.setEnabled(enabled);
		rotateLeftOneButton.setEnabled(enabled);
		rotateRightOneButton.setEnabled(enabled);
	}

	@Override
	protected void onOk() {
	}

	@Override
	public void onClick(View v) {
		if(v==rotateLeftButton) {
			viewer.rotatePages(-90,1);
		}
		else if(v==rotateRightButton) {
			viewer.rotatePages(90,1);
		}
		else if(v==rotateLeftOneButton) {
			viewer.rotatePages(-90,0);
		}
		else if(v==rotateRightOneButton) {
			viewer.rotatePages(90,0);
		}
		else if(v==goPrevButton) {
			// Short presses on the navigation buttons call canScrollBackward or canScrollForward.
			viewer.canScrollBackward();
		}
		else if(v==goNextButton) {
			viewer.canScrollForward();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press so no click follows; false for other views lets
		// normal handling continue.
		if(v==rotateLeftButton) {
			// Rotation with argument 2 runs only after the user confirms the OK/Cancel dialog.
			AppUtils.showOkCancelDialog(context, context.getString(StringResourceIds.apply_rotation_all), (dialog, which) -> viewer.rotatePages(-90,2), null);
			return true;
		}
		else if(v==rotateRightButton) {
			AppUtils.showOkCancelDialog(context, context.getString(StringResourceIds.apply_rotation_all), (dialog, which) -> viewer.rotatePages(90,2), null);
			return true;
		}
		else if(v==goPrevButton) {
			viewer.goToPreviousSong(false);
			return true;
		}
		else if(v==goNextButton) {
			viewer.goToNextSong(false);
			return true;
		}
		return false;
	}
}
