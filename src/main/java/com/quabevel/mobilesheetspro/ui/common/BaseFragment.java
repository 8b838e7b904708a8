package com.quabevel.mobilesheetspro.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the editor's tab fragments: inflates the layout that getLayoutId names into rootView,
 * then tells the subclass the activity is there (onAttachEditor), and hands the lifecycle on
 * through the hooks the subclasses override.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean active;
    boolean visibleToUser;

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onAttachEditor();
    }

    /** Called once the views exist and the activity is there. */
    protected void onAttachEditor() {
    }

    /** The host activity. */
    public final FragmentActivity getHostActivity() {
        return getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        onFragmentStarted();
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResumed();
        if (visibleToUser) {
            onUserVisibleChanged(true);
        }
        afterResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        afterPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onViewsDestroyed();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        // Before the views exist the change waits for onResume.
        if (rootView != null) {
            onUserVisibleChanged(isVisibleToUser);
        }
    }

    /** The views are going away. */
    public void onViewsDestroyed() {
    }

    /** The fragment is started again: reload what it shows. */
    public void onFragmentStarted() {
    }

    /** The layout is to be built again (the screen changed). */
    public void onRebuildLayout() {
    }

    /** The fragment is resumed. */
    public void onFragmentResumed() {
    }

    public void afterPause() {
    }

    public void afterResume() {
    }

    public void onUserVisibleChanged(boolean visible) {
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasExtraOptions() {
        return false;
    }

    /** Returns true when the fragment used the back key. */
    public boolean onBackPressed() {
        return false;
    }
}
