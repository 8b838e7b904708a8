// Stand-in for androidx.fragment.app.FragmentManager (androidx is not served): hands on to android.app.FragmentManager.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Package-private here, whereas the library's beginTransaction is public.
     */
    FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment f : manager.getFragments()) {
            if (f instanceof Fragment.Host) {
                fragments.add(((Fragment.Host) f).owner);
            }
        }
        return fragments;
    }
}
