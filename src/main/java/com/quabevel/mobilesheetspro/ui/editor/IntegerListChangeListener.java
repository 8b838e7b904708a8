/*
 * After the delay, parses comma-separated text into the song's tempo list and enables the owner's
 * comma button only when the text ends in a digit.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class IntegerListChangeListener extends DelayedTextWatcher {
    final private SongEditorFieldsFragment owner;

    IntegerListChangeListener(SongEditorFieldsFragment owner, long delayMillis)
    {
        super(delayMillis);
        this.owner = owner; 
    }

    @Override
    public void onDelayedTextChanged(String text) {
        // The list is rebuilt from scratch each time, so deleted numbers disappear. Pieces that
        // fail to parse are skipped silently: "120, 9x, 96" gives [120, 96].
        owner.editorManager.song.tempos.clear();

        String[] values=text.split(",");

        for(String itemStr:values) {
            itemStr=itemStr.trim();
            try{
                int val = Integer.parseInt(itemStr);
                owner.editorManager.song.tempos.add(val);
            } catch(Exception e) {}
        }

        boolean enabled = false;

        // Only allow adding another comma once the text ends with a digit
        if(values.length>0&&values[values.length-1].length()>0)
        {
            // The length checks keep charAt off empty text. split drops trailing empty pieces, so
            // "120," yields ["120"] but its last character ',' keeps the button disabled, while
            // "120, 96" enables it.
            char c = text.charAt(text.length()-1);
            if(Character.isDigit(c))
                enabled=true;
        }

        owner.commaButton.setEnabled(enabled);
        owner.editorManager.modified = true;
    }
}
