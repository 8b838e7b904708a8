/*
 * Loads the file named by the FilePath extra into one EditText, decoding it as UTF-8, and writes
 * the text back in UTF-8 on save. A missing extra closes the activity at once. A
 * FileNotFoundException leaves the editor empty, so saving writes a new file at that path. Any
 * other read error sets loadFailed, and save then refuses to write, so the unread file is never
 * replaced with empty text. The save item finishes with RESULT_OK only after a successful write,
 * and cancel finishes with RESULT_CANCELED.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Edits the text or ChordPro file named by the FilePath extra; saving writes it back in UTF-8 and
 * returns RESULT_OK, so that the song editor lays its pages out again.
 */
public class TextEditorActivity extends AppCompatActivity {
    String filePath;
    EditText textEdit;
    /**
     * Set only by a read error other than a missing file; save checks it before opening the output
     * stream.
     */
    boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.text_editor_activity);
        setTitle(getString(StringResourceIds.text_editor_activity_name));
        textEdit = findViewById(ViewIds.fileText);
        filePath = getIntent().getStringExtra("com.quabevel.mobilesheetspro.FilePath");
        if (filePath == null) {
            // Returning here keeps the read below from running with a null path.
            finish();
            return;
        }
        try (InputStream in = SafFileUtils.openInputStreamByPath(this, filePath)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 8192-byte reads still decodes whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            textEdit.setText(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            // A new, empty file
        } catch (Exception e) {
            loadFailed = true;
            // The activity stays open after this message, but with loadFailed set any later save
            // fails.
            AppUtils.showMessageDialog(this, getString(StringResourceIds.unable_to_fhand, filePath));
        }
    }

    /** Writes the text to the file; false when it can't be written. */
    boolean save() {
        if (loadFailed) {
            AppUtils.showMessageDialog(this, getString(StringResourceIds.unable_to_fhand, filePath));
            return false;
        }
        // A failure while closing the stream is caught too and reported like a failed write.
        try (OutputStream out = SafFileUtils.openOutputStreamByPath(this, filePath)) {
            out.write(textEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            AppUtils.showMessageDialog(this, getString(StringResourceIds.unable_to_fhand, filePath));
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.ab_text_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.ab_save) {
            // When the write fails, the activity stays open with the text intact, so the user can
            // try again or cancel.
            if (save()) {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        } else if (item.getItemId() == ViewIds.ab_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
