/*
 * Plays the system's role for the app under Robolectric. Activities live in a stack that has
 * parallel lists of request codes and intents; start pushes, and finishDone pops finished entries
 * and hands results down. run advances in 100 ms ticks. Each tick runs main-looper frames and
 * prints a new front screen once. It then sleeps for real, starts the services and in-app
 * activities the app requested, and clears out finished activities. frames paces the looper one
 * vsync at a time, so animations advance frame by frame.
 */
package com.calnelor.magazine;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part under Robolectric: starts the activities and services the app asks for, delivers
 * activity results, fires alarms and runs the main looper as time passes (in real time, so that the
 * app's background threads and the stub server keep pace). Used by the start command and the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries in stack, requestCodes and intents share an index, and each list is changed together
     * with the other two.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Where each front screen is saved as PNG; null saves none. */
    public File screens;
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private int shots;
    /**
     * False after the front activity changes, so the next run tick prints and saves it once.
     */
    private boolean shown = true;

    public Host() {
        // Alarms the app schedules then fire as the clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        // Frames come as the clock passes each vsync (see frames()), so view animations take their time.
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        // The first activity matching the launcher intent in this package is taken. A request code
        // of -1 means no result is expected.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        android.content.pm.ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0)
                .get(0).activityInfo;
        return start(main.setClassName(info.packageName, info.name), -1);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, int requestCode) {
        // Android hands the started activity a copy of the intent (its extras parcelled), not the caller's objects
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Activity front = front();
        if (front != null) {
            // The covered activity is paused and stopped before the new one is created, matching
            // the order of an ordinary activity switch.
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            // The intent must name an explicit component; its class is loaded by name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            // One frame so the new activity draws before anything looks at it.
            frames(ShadowChoreographer.getFrameDelay().toMillis());
            stack.add(c);
            requestCodes.add(requestCode);
            intents.add(intent);
            shown = false;
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets {@code millis} of time pass, handing on what the app starts and finishes meanwhile. */
    public void run(long millis) {
        // Each tick lets frames and the real clock advance before it collects what the app asked
        // for during that time.
        ShadowApplication shadowApp = shadowOf(app);
        for (long t = 0; t < millis; t += 100) {
            frames(100);
            if (!shown && !stack.isEmpty()) {
                shown = true;
                show(front());
            }
            sleep(100);
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
            }
            ShadowActivity.IntentForResult next;
            while ((next = shadowApp.getNextStartedActivityForResult()) != null) {
                ComponentName c = next.intent.getComponent();
                // Only activities of this app are started; others are printed and dropped.
                if (c != null && c.getPackageName().equals(app.getPackageName())) {
                    start(next.intent, next.requestCode);
                } else {
                    System.out.println("[host] outside the app: " + next.intent);
                }
            }
            // Runs after starts, so an activity that finishes and starts another in the same tick
            // is handled in that order.
            finishDone();
        }
    }

    /** Runs the main looper for {@code millis}, one vsync at a time: each frame moves animations one frame on. */
    private static void frames(long millis) {
        // Example with a 16 ms frame delay: 100 ms gives six slices of 16 ms and one of 4 ms.
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long t = 0; t < millis; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(frame, millis - t), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Goes from the top of the stack down, so removing an entry does not shift those not yet
     * visited. Only the front still needs pause and stop; those below were stopped when they were
     * covered.
     */
    private void finishDone() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasFront = i == stack.size() - 1;
            ActivityController<? extends Activity> c = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            Intent started = intents.remove(i);
            if (wasFront) {
                c.pause().stop();
            }
            c.destroy();
            // After the removal, index i - 1 is the activity just below the finished one.
            Activity caller = i > 0 ? stack.get(i - 1).get() : null;
            if (caller != null && requestCode >= 0) {
                // as Android hands a result on: to the activity that asked, a tab's activity through its frame
                ShadowActivity s = shadowOf(a);
                // The instrumentation shadow finds the target recorded when the intent was
                // started, so the result reaches the activity that asked even when it sits inside
                // a tab's frame.
                Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(((ActivityThread) RuntimeEnvironment
                        .getActivityThread()).getInstrumentation()), "getTargetAndRequestCodeForIntent", from(Intent.class, started));
                ReflectionHelpers.callInstanceMethod(caller, "dispatchActivityResult",
                        from(String.class, ReflectionHelpers.getField(asked, "target")), from(int.class, requestCode),
                        from(int.class, s.getResultCode()), from(Intent.class, s.getResultIntent()),
                        from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
            }
            if (wasFront && !stack.isEmpty()) {
                // The uncovered activity comes back through restart and resume and is marked for
                // showing on the next tick.
                stack.get(stack.size() - 1).restart().resume();
                shown = false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // An existing instance of the same class gets another onStartCommand, with the current
            // number of services as start id. Otherwise the service is built, created and started
            // with start id 1, then kept.
            for (Service s : services) {
                if (s.getClass() == cls) {
                    s.onStartCommand(intent, 0, services.size());
                    return s;
                }
            }
            Service s = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            services.add(s);
            return s;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's visible texts (and a showing dialog's) and saves it as PNG. */
    public void show(Activity a) {
        // Texts are gathered depth first from visible views only. The latest dialog is added when
        // it is showing.
        StringBuilder texts = new StringBuilder();
        collect(a.getWindow().getDecorView(), texts);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            texts.append(" | dialog:");
            collect(d.getWindow().getDecorView(), texts);
        }
        System.out.println("[host] front: " + a.getClass().getSimpleName() + " -" + texts);
        if (screens != null) {
            screens.mkdirs();
            View v = a.getWindow().getDecorView();
            // The window is laid out at a fixed 480 by 800 pixels for the image, whatever the
            // Robolectric display size.
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
            Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            // Files are numbered in the order shown, across the Host's lifetime, for example
            // 01-<activity name>.png.
            File f = new File(screens, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("[host] saved " + f);
        }
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view skips its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
