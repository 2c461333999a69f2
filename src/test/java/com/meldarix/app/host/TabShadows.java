/*
 * Replaces Robolectric's shadows for the tab classes. The four empty shadows bring none of the
 * recording shadows' behaviour, so the framework's own code does the work, and TabActivityManager
 * builds, shows and hides each tab's activity. A tab activity is built once per id and kept, only
 * the current tab is resumed, and only while the host activity is resumed. dispatchResume and
 * dispatchPause track that state, and startActivity switches tabs within it.
 */
package com.meldarix.app.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part for HomeSIP's tabs: Robolectric's own TabHost, TabSpec, ActivityGroup and TabActivity shadows only
 * record tabs, so these empty shadows let the framework's code run, and the LocalActivityManager
 * shadow builds each tab's activity the way the phone would, as a child of the tab host's activity.
 */
public class TabShadows {

    /**
     * Empty, so the TabHost's own code runs on top of the ViewGroup shadow.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        /**
         * The framework's manager this shadow serves; its mParent is the activity that owns the
         * tabs.
         */
        @RealObject
        LocalActivityManager real;
        /**
         * Tab activities by tab id, kept across tab switches so each tab's state survives.
         */
        private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
        /**
         * Resuming or pausing happens only when membership changes, so repeated calls never resume
         * or pause a tab twice.
         */
        private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();
        private ActivityController<? extends Activity> current;
        /** Whether the tab host's activity is resumed: a tab is resumed only then, as on the phone. */
        private boolean shown;

        private void show(ActivityController<? extends Activity> tab, boolean on) {
            // show(tab, true) twice resumes once; show(tab, false) on a tab that is not resumed
            // does nothing.
            if (on && resumed.add(tab)) tab.resume();
            else if (!on && resumed.remove(tab)) tab.pause();
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> tab = tabs.get(id);
            // The tab being left is paused before the new one is built or shown.
            if (current != null && current != tab) show(current, false);
            if (tab == null) {
                // Read from the real manager, so the tab becomes a child of the activity that owns
                // the TabHost.
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).create();
                // Both the framework field and the shadow get the parent, so calls that go through
                // either see the same one.
                ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", parent);
                shadowOf(tab.get()).setParent(parent);
                // Started but not resumed: resuming waits until the host activity is resumed.
                tab.start().postCreate(null);
                tabs.put(id, tab);
            }
            current = tab;
            if (shown) show(tab, true);
            // The tab's window is returned so the TabHost can show that window's content.
            return tab.get().getWindow();
        }

        @Implementation
        protected void dispatchResume() {
            // Recorded first, so that a tab started later while the host is resumed is resumed at
            // once.
            shown = true;
            if (current != null) show(current, true);
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // Cleared so that tab switches made while the host is paused leave the new tab paused.
            shown = false;
            if (current != null) show(current, false);
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> tab = tabs.get(id);
            return tab == null ? null : tab.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }
    }
}
