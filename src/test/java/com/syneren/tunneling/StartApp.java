/*
 * Starts the package's launcher activity, found through the package manager's launch intent, and
 * brings it to resumed and visible with Robolectric. It then prints the window's view tree. print
 * walks the decor view depth-first and indents two spaces per level. For each visible view it
 * writes the class, the id's entry name, and either the text or the entry name of the resource its
 * image came from.
 */
package com.syneren.tunneling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does (README: the start command; not part of the test run):
 * Robolectric launches the manifest's launcher activity and this prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is null when the manifest declares no launcher activity, and then this
        // line throws a NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view holds the
        // laid-out first screen when it is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getName() + ", first screen:");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with all its children, so the print shows
        // only what could be on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids get a name; View.NO_ID is -1 and has no resource entry.
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        String line = view.getClass().getSimpleName() + id;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The shadow reports the resource id the drawable was loaded from. A drawable built in
            // code gives no positive id and adds nothing to the line.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            line += res > 0 ? " [" + view.getResources().getResourceEntryName(res) + "]" : "";
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
