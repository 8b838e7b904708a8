/*
 * Keeps a bookmark dialog's page field and seek bar in step. In afterTextChanged, a typed 0
 * becomes 1 and a number above the song's page count becomes that count at once, and the pending
 * delayed callback is cancelled. Other input waits for the delay, then moves the seek bar to the
 * one-based page.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.text.Editable;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class BookmarkPageWatcher extends DelayedTextWatcher
{
    final BookmarkDialog owner;

    BookmarkPageWatcher(BookmarkDialog dialog, long delay)
    {
        super(delay);
        owner = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text)
    {
        if(text.equals("0"))
        {
            owner.pageEdit.setText("1");
            owner.pageSeek.setProgress(0);
        }
        else
        {
            // Text that cannot be parsed counts as page 1, the default given here; with 10 pages,
            // "12" becomes "10" with progress 9, while "4" sets progress 3.
            int index = AppUtils.parseIntOrDefault(text, 1);
            if(index > owner.song.totalPages)
            {
                owner.pageEdit.setText(String.valueOf(owner.song.totalPages));
                owner.pageSeek.setProgress(owner.song.totalPages-1);
            }
            else
            {
                owner.pageSeek.setProgress(index - 1);
                // The field is rewritten only when its text differs from the plain form of the
                // parsed number, so text already in that form is left alone.
                if(!owner.pageEdit.getText().toString().equals(String.valueOf(index)))
                    owner.pageEdit.setText(String.valueOf(index));

            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        int index = AppUtils.parseIntOrDefault(editable.toString(), 1);
        if(index == 0)
        {
            editable.clear();
            editable.append("1");
            owner.pageSeek.setProgress(0);
            // Removing the pending runnable and setting text directly keeps the delayed handler
            // from acting on the value just replaced.
            handler.removeCallbacks(runnable);
            text = "1";
        }
        else if(index > owner.song.totalPages)
        {
            editable.clear();
            editable.append(String.valueOf(owner.song.totalPages));
            owner.pageSeek.setProgress(owner.song.totalPages - 1);
            handler.removeCallbacks(runnable);
            text = editable.toString();
        }
        else
            super.afterTextChanged(editable);
    }
}
