package com.quabevel.mobilesheetspro.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import java.io.File;

/**
 * Shows the short user guide ("user_guide" true) or the full manual. The copy cached in the app's
 * files is shown when present, else the guide's address.
 */
public class UserGuideActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean userGuide = getIntent().getBooleanExtra("user_guide", true);
        setTitle(getString(userGuide ? StringResourceIds.user_guide_activity_name : StringResourceIds.full_manual));
        setContentView(R.layout.user_guide_activity);
        webView = findViewById(ViewIds.webView1);
        File cached = new File(getFilesDir(), getString(userGuide ? StringResourceIds.user_guide_cached_name
                : StringResourceIds.manual_cached_name));
        webView.loadUrl(cached.exists() ? Uri.fromFile(cached).toString()
                : getString(userGuide ? StringResourceIds.user_guide_url : StringResourceIds.manual_url));
    }
}
