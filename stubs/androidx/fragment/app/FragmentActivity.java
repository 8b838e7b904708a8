// Stand-in for androidx.fragment.app.FragmentActivity (androidx is not served): an android.app.Activity whose fragments live in its framework FragmentManager.
// Its fragments are not kept in the saved state: an activity recreated (a turn of the device that it doesn't handle itself)
// makes its pages anew, as its pager adapters hold no saved pages to hand back.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.remove("android:fragments");
    }
}
