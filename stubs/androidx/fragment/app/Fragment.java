// Stand-in for androidx.fragment.app.Fragment (androidx is not served): each fragment rides on an android.app.Fragment
// (its host) that the framework's FragmentManager runs, and that hands each lifecycle call on to it.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's Fragment, the host forwards only the lifecycle calls it overrides, so no
 * onStop, onDestroy, onDetach or onSaveInstanceState reaches this class.
 */
public class Fragment {
    /** The framework fragment that carries this one through its lifecycle. */
    public static class Host extends android.app.Fragment {
        Fragment owner;

        public Host() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            owner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner.onDestroyView();
        }
    }

    final Host host = new Host();

    public Fragment() {
        host.owner = this;
    }

    public static Fragment instantiate(Context context, String fname) {
        try {
            return (Fragment) context.getClassLoader().loadClass(fname).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // The library throws Fragment.InstantiationException here, whereas this stub throws a
            // plain RuntimeException.
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public View getView() {
        return host.getView();
    }

    /** Told by the pager adapter whether this is the page in view. */
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void onAttach(Context context) {
        Activity activity = host.getActivity();
        if (activity != null) {
            onAttach(activity);
        }
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }
}
