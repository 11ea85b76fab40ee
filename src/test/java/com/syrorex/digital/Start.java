/*
 * Reads the launcher activity from the manifest, runs it through setup, then reports either the
 * message and button labels of a showing dialog or the URL the WebView last loaded.
 */
package com.syrorex.digital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Starts the app on Robolectric as a launcher would and prints what the screen shows; -Doffline=true
// starts it with no network.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property, so the flag must reach the test JVM
        // itself.
        if (Boolean.getBoolean("offline")) {
            // With a null active network, NetworkChecker.isOnline returns false for the whole run.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component names the screen class, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        // The latest dialog may already be dismissed, hence the isShowing check before reading it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Expects the dialog layout to hold message, retryButton and noButton text views.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.message)).getText()
                    + " [" + ((TextView) dialog.findViewById(R.id.retryButton)).getText()
                    + "] [" + ((TextView) dialog.findViewById(R.id.noButton)).getText() + "]");
        } else {
            System.out.println("WebView loads: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }
}
