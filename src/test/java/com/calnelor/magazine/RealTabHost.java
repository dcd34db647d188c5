/*
 * Shadows that make tab hosting work as it does on a device. TabHost, TabActivity and
 * TabHost.TabSpec run their real framework code. TabActivities takes over LocalActivityManager and
 * drives one ActivityController per tab id: startActivity builds and creates a tab once, and the
 * frame's dispatchResume, dispatchPause, dispatchStop and dispatchDestroy pass on to the tabs
 * through the shared current, resumed, started and stopped state. Each tab activity gets its tab
 * id in mEmbeddedID, and TabInstrumentation reads it there, so that activities a tab starts are
 * started under its id.
 */
package com.calnelor.magazine;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * TabHost as on a device: Robolectric's own shadows keep tabs in a list and start no tab content,
 * so MainActivity's tabs would never host their activities. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * The TabHost being built; invokeConstructor runs the real constructor on this instance.
     */
    @RealObject
    private TabHost tabHost;

    /**
     * A TabHost made in code (a test's stand-in frame) gets its tab indicator as one from a layout
     * does; Android's own would have none and fail on the first label.
     */
    @Implementation
    protected void __constructor__(Context context) {
        // Null attrs, so the theme's tabWidgetStyle supplies every attribute and no style resource
        // is added.
        __constructor__(context, null, android.R.attr.tabWidgetStyle, 0);
    }

    /** The layout's constructor: its this(...) call has already run the one below. */
    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
    }

    /** TabHost's own constructor (the inherited view shadow would run only View's). */
    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Each argument goes with its declared type so that reflection picks TabHost's
        // four-argument constructor and no other overload.
        Shadow.invokeConstructor(TabHost.class, tabHost, from(Context.class, context),
                from(AttributeSet.class, attrs), from(int.class, defStyleAttr), from(int.class, defStyleRes));
    }

    /** TabActivity's own code: Robolectric's makes a TabHost of its own instead of the layout's. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    /**
     * The tabs' activities, started as Android does for a TabActivity (the window's content goes into
     * the tab): the front tab is resumed and paused with the frame, the one left behind is paused,
     * all are stopped and destroyed with the frame.
     */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        /**
         * The real manager; its mParent field is read as the frame that owns the tabs.
         */
        @RealObject
        private LocalActivityManager manager;
        /**
         * One controller per tab id, so a second startActivity for an id reuses its activity
         * instead of building another; it is cleared only on destroy.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        /**
         * Tabs stopped by dispatchStop; resume removes a tab from this set and restarts it, so
         * each stop is matched by exactly one restart.
         */
        private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
        /**
         * The front tab, the one last passed to startActivity; null before any tab is started and
         * after destroy.
         */
        private ActivityController<? extends Activity> current;
        /**
         * True between dispatchResume and dispatchPause; a tab switch pauses and resumes tabs only
         * while this is set.
         */
        private boolean resumed;

        /**
         * The intent must name a component, whose class is loaded by name and built with the same
         * intent.
         */
        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = started.get(id);
            if (c == null) {
                try {
                    c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                            intent.getComponent().getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    // The checked exception is wrapped, because the overridden method declares
                    // none.
                    throw new IllegalStateException(e);
                }
                // the tab's activity is the frame's child under its id: it starts activities through the
                // frame, whose results the frame hands back to it
                Activity frame = ReflectionHelpers.getField(manager, "mParent");
                // The shadow gets the parent before create, so the shadow's own code sees the
                // frame while the tab is being created.
                Shadows.shadowOf(c.get()).setParent(frame);
                c.create();
                // Set after create, so the field holds the frame whatever create assigned to it.
                ReflectionHelpers.setField(c.get(), "mParent", frame);
                // TabInstrumentation reads this field to start activities under the tab's id.
                ReflectionHelpers.setField(c.get(), "mEmbeddedID", id);
                // A new tab ends up started with no saved state; it is resumed below only if the
                // frame is resumed.
                c.start().postCreate(null);
                started.put(id, c);
            }
            // Example: the frame is resumed and tab A is in front; startActivity for B pauses A
            // and resumes B. Calling it for A again pauses B and resumes A without a restart,
            // since A was never stopped.
            if (c != current) {
                if (resumed && current != null) {
                    current.pause();
                }
                current = c;
                if (resumed) {
                    resume(c);
                }
            }
            // TabHost puts this window into the tab's content.
            return c.get().getWindow();
        }

        /**
         * A tab left in the stopped set is restarted first, so it goes through stop, restart and
         * resume in that order.
         */
        private void resume(ActivityController<? extends Activity> c) {
            if (stopped.remove(c)) {
                c.restart();
            }
            c.resume();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null until a tab has been started, and again after destroy.
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Null for an id that was never started, or for any id after destroy has cleared the
            // map.
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected void dispatchResume() {
            // A second dispatchResume does nothing to the tabs. With no tab yet, only the flag is
            // set, so the first startActivity resumes its tab.
            if (!resumed && current != null) {
                resume(current);
            }
            resumed = true;
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The finishing flag is ignored, and only the front tab can be resumed, so it is the
            // only one paused.
            if (resumed && current != null) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            // The front tab is paused before any tab is stopped. Tabs left behind are stopped too,
            // and stopped.add returning false keeps a tab from being stopped twice.
            dispatchPause(false);
            for (ActivityController<? extends Activity> c : started.values()) {
                if (stopped.add(c)) {
                    c.stop();
                }
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Every tab is stopped before it is destroyed, and the map is emptied so later lookups
            // return null.
            dispatchStop();
            for (ActivityController<? extends Activity> c : started.values()) {
                c.destroy();
            }
            started.clear();
            current = null;
        }
    }

    /**
     * An activity started for a tab's activity (the frame's child) is started under the tab's id, as
     * Android's Instrumentation does, so that the frame can hand the result back to that tab.
     */
    @Implements(Instrumentation.class)
    public static class TabInstrumentation extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            // Only tabs built by TabActivities have this field set; for any other target it is
            // null, and the start goes through the plain overload.
            String tab = target == null ? null : ReflectionHelpers.<String>getField(target, "mEmbeddedID");
            return tab == null ? super.execStartActivity(who, contextThread, token, target, intent, requestCode, options)
                    : super.execStartActivity(who, contextThread, token, tab, intent, requestCode, options);
        }
    }

    /** TabHost.TabSpec's own code, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
