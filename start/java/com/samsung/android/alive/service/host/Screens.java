/*
 * Keeps the activity on screen, the pending permission prompt and the per-permission denial counts
 * in static fields shared by every command. Each step ends in show(), which drains UI tasks and
 * prints each window's visible texts. show() then announces a new permission request, prints
 * activities started from the app and closes the activity once it is finishing. click() resolves
 * text to a view in the topmost window, and falls back to answering the pending prompt.
 */
package com.samsung.android.alive.service.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start's `activity CLASS` and `click TEXT`: one activity on screen at a time (a new one
 * closes the last), its windows' texts printed after each step. The device's permission prompt is
 * answered by `click Allow` or `click Deny`; as on the device, its own prompt (the rationale) is
 * offered again after a first denial of a permission and no more after a second.
 */
final class Screens {

    /**
     * The activity's controller, or null when no activity is open.
     */
    private static ActivityController<? extends Activity> sController;
    /**
     * The request already announced; it is compared by identity so that the same request is not
     * announced again after later steps.
     */
    private static PermissionsRequest sSeen;
    /**
     * The request still waiting for Allow or Deny; it is cleared when answered or when the
     * activity closes.
     */
    private static PermissionsRequest sAsked;
    /**
     * Counts denials per permission, and it is kept across activities.
     */
    private static final Map<String, Integer> sDenials = new HashMap<>();

    static void activity(String className) throws Exception {
        close();
        sController = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
        show();
    }

    static void click(String text) {
        View view = find(text);
        if (view != null) {
            // The text is often inside a layout that holds the listener, so the click goes to the
            // nearest ancestor that has one.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (sAsked != null && ("Allow".equals(text) || "Deny".equals(text))) {
            answer("Allow".equals(text));
        } else {
            Start.OUT.println("not on screen: " + text);
            // Returns early, so nothing is printed again when the text matched nothing.
            return;
        }
        show();
    }

    private static void answer(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = sAsked.requestedPermissions;
        // Entries start at 0, which is PERMISSION_GRANTED, so on Allow every result stays granted.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
                // merge returns the new count: 1 after the first denial turns the rationale on,
                // and 2 after the second turns it off.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i],
                        sDenials.merge(permissions[i], 1, Integer::sum) == 1);
            }
        }
        int code = sAsked.requestCode;
        // Cleared before the callback, so a fresh request made from onRequestPermissionsResult is
        // seen as new by show().
        sAsked = null;
        sController.get().onRequestPermissionsResult(code, permissions, results);
    }

    private static void show() {
        // Runs posted and delayed UI work first, so the views read below reflect the step just
        // taken.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        if (sController == null) {
            return;
        }
        Activity activity = sController.get();
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            // Windows with no visible text are skipped, and nothing is printed once the activity
            // is finishing.
            if (!texts.isEmpty() && !activity.isFinishing()) {
                Start.OUT.println((root == activity.getWindow().getDecorView() ? "screen: " : "dialog: ")
                        + String.join(" | ", texts));
            }
        }
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != sSeen) {
            sSeen = sAsked = asked;
            Start.OUT.println("asks: " + String.join(" ", asked.requestedPermissions) + " (click Allow or Deny)");
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) { // the prompt: "asks"
                Start.OUT.println("started: " + started.getAction() + " " + started.getData());
            }
        }
        if (activity.isFinishing()) {
            Start.OUT.println("finished");
            close();
        }
    }

    private static void close() {
        if (sController != null) {
            // Runs the remaining lifecycle in the platform's order before the controller is
            // dropped.
            sController.pause().stop().destroy();
            sController = null;
            sAsked = null;
        }
    }

    private static List<View> roots() {
        // The window manager keeps its root views in a private list; it is copied so the loops
        // here are unaffected by windows opening or closing.
        return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the children are not visited.
        if (!view.isShown()) {
            return;
        }
        // A checked box or switch is marked just before its own label.
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
            texts.add("(checked)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The view showing the text, in the topmost window first. */
    private static View find(String text) {
        List<View> roots = roots();
        // The last root is the most recently added window, so the search runs backwards to prefer
        // dialogs over the screen.
        for (int i = roots.size() - 1; i >= 0; i--) {
            ArrayList<View> views = new ArrayList<>();
            // findViewsWithText matches case-insensitive substrings, so the exact comparison below
            // keeps only whole matches.
            roots.get(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : views) {
                if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                    return view;
                }
            }
        }
        return null;
    }
}
