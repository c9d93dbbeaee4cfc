/*
 * Finds the activity the manifest marks as launcher for this package and builds it under
 * Robolectric. It then keeps following whatever each screen starts, until 20 rounds in a row start
 * nothing, and prints the last screen's class, title and the texts of its visible views. print()
 * walks the view tree depth first and prunes any subtree whose root is not VISIBLE.
 */
package com.mellazo.starteam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric (README): launches the manifest's launcher activity with
 * the stand-in server up, follows the screens it opens until it settles, and prints that screen's
 * visible texts. Not one of the tests; run it by name.
 */
public class Launch extends ServerTest {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that resolves for MAIN and LAUNCHER is taken.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // The counter restarts on each new screen, so the loop ends only after 20 quiet rounds of
        // 500 ms of looper time on the current screen.
        for (int settled = 0; settled < 20; settled++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The real sleep gives background threads, such as network replies, time to post their
            // results before the next idle.
            Thread.sleep(50);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // Robolectric only records the start, so the next screen is built from the
                // recorded intent's class name and replaces the current one.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settled = 0;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // A view that is not VISIBLE hides its whole subtree, so none of its children are
            // printed.
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in brackets; a null hint gives the string
            // "[null]", which the next line drops.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
