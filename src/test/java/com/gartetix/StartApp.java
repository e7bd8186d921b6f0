/*
 * Finds the app's launcher activity from the package manager's launch intent, builds it through
 * setup, and writes the text on its screen to standard output. When the launch shows a dialog,
 * that latest dialog's window is printed instead of the activity's, so a startup dialog is what
 * appears.
 */
package com.gartetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, Android's stand-in host here (see README): launches the
 * launcher activity and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launch intent's component, so whichever activity the
        // manifest marks as launcher is started. A package without one gives a null intent and a
        // NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + launcher.getSimpleName());
        print(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
        // Clears any process-wide handler the launched activity installed, as the launch-gate
        // tests also do after each test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void print(View view) {
        // Button is checked before TextView because Button extends TextView; a button prints in
        // brackets, e.g. [OK]. A view that is none of these three prints nothing.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
