/*
 * Drives WebViewActivity under Robolectric while switching the shadowed ConnectivityManager
 * between its default connected network and a built disconnected one. The tests check WebView
 * setup, page-state visibility, the network error dialog with its retry and quit buttons,
 * JavaScript alerts, back navigation, connectivity broadcasts and touch handling. Each test begins
 * with start, which sets the network before the activity is built so startup sees it. Dialogs are
 * found through ShadowDialog, and idle drains the main looper so queued dismissals and receiver
 * callbacks run before asserting.
 */
package com.syrorex.digital.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syrorex.digital.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The URL loaded at startup; sub-page URLs are built by appending to it.
     */
    private static final String START = "https://learning.example";

    private ConnectivityManager connectivity;
    /**
     * Captured in setUp as Robolectric's default connected network, so setOnline(true) can restore
     * it after a test goes offline.
     */
    private NetworkInfo online;
    /**
     * Kept so a test can drive later lifecycle steps such as pause and resume.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;

    @Before
    public void setUp() {
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = connectivity.getActiveNetworkInfo();
    }

    private void setOnline(boolean isOnline) {
        // Offline is a DISCONNECTED wifi NetworkInfo rather than null, so isOnline returns false
        // through isConnected instead of the null check.
        shadowOf(connectivity).setActiveNetworkInfo(isOnline ? online : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private void start(boolean isOnline) {
        setOnline(isOnline);
        // setup runs create, start, resume and visible, so any dialog opened during startup
        // already exists when this returns.
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for a dismissed latest dialog, so tests can assert that nothing is left
        // open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private long showingDialogs() {
        // A Dialog wraps its context in a theme wrapper, so the activity is matched as the base
        // context, which keeps dialogs from other activities out of the count.
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity)
                .count();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectivityChanged() {
        // Idling afterwards lets any registered receivers, and the local broadcasts they send, be
        // delivered before the test asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private void click(Dialog dialog, int id) {
        // performClick runs the button's listener synchronously.
        dialog.findViewById(id).performClick();
    }

    @Test
    public void startOnlineSetsUpTheWebViewAndLoadsTheSite() {
        start(true);
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getLoadsImagesAutomatically());
        assertTrue(shadowWebView().getWebViewClient() instanceof WebViewActivity.PageClient);
        assertTrue(shadowWebView().getWebChromeClient() instanceof WebViewActivity.ChromeClient);
        // Checks the exact JavaScript interface name the activity registers.
        assertTrue(shadowWebView().getJavascriptInterface("Your_Handler_NAME") instanceof WebViewActivity.JsBridge);
        assertEquals(START, shadowWebView().getLastLoadedUrl());
        assertNull(showingDialog());
    }

    @Test
    public void pageStatesFollowTheNetwork() {
        start(true);
        WebViewClient client = shadowWebView().getWebViewClient();
        // Calling the client directly simulates page events with no real loading.
        client.onPageStarted(webView(), START, null);
        assertEquals(View.GONE, visibility(R.id.imageSplash));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        client.onPageFinished(webView(), START);
        assertEquals(View.GONE, visibility(R.id.loadingLayout));

        setOnline(false);
        // Going offline before the next page start hides the WebView, shows the splash and loading
        // views, and opens the error dialog for that URL.
        client.onPageStarted(webView(), "https://learning.example/page", null);
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(View.VISIBLE, visibility(R.id.imageSplash));
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        setOnline(true);
        // Retry after reconnecting reloads the page that failed to start, not START.
        click(showingDialog(), R.id.retryButton);
        assertEquals("https://learning.example/page", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void failedPageShowsTheBundledErrorImage() throws Exception {
        start(true);
        // A load error swaps the page for the bundled image, and opening the asset proves it is
        // packaged.
        shadowWebView().getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", START + "/page");
        assertEquals("file:///android_asset/neterror.png", shadowWebView().getLastLoadedUrl());
        activity.getAssets().open("neterror.png").close();

        setOnline(false);
        // Even when the error image itself starts loading offline, retry returns to the failed
        // page, so the activity remembers that URL rather than the asset URL.
        shadowWebView().getWebViewClient().onPageStarted(webView(), "file:///android_asset/neterror.png", null);
        setOnline(true);
        click(showingDialog(), R.id.retryButton);
        assertEquals(START + "/page", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void jsAlertExitClosesAndOtherTextShowsAToast() {
        start(true);
        boolean[] confirmed = new boolean[1];
        // The JsResult callback records the confirm, proving the alert is confirmed without a
        // native dialog.
        JsResult result = new JsResult(done -> confirmed[0] = true);
        assertTrue(shadowWebView().getWebChromeClient().onJsAlert(webView(), START, "Saved", result));
        assertTrue(confirmed[0]);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        confirmed[0] = false;
        // The exact text EXIT finishes the activity instead of showing a toast.
        shadowWebView().getWebChromeClient().onJsAlert(webView(), START, "EXIT", new JsResult(done -> confirmed[0] = true));
        assertTrue(confirmed[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryThenAsksToQuit() {
        start(true);
        shadowWebView().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        // With history, back only navigates and no quit dialog is created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowWebView().setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(quit).getTitle());
        assertEquals("Are you sure you want to quit?", shadowOf(quit).getMessage());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the queued dismissal before isShowing is checked.
        idle();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming quit clears the WebView cache before the activity finishes.
        assertTrue(shadowWebView().wasClearCacheCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startOfflineShowsTheNetworkErrorDialog() {
        // Offline start loads nothing and opens a dialog that neither back nor an outside tap can
        // cancel, so its buttons are the only way out.
        start(false);
        assertEquals(View.GONE, visibility(R.id.imageSplash));
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        Dialog dialog = showingDialog();
        assertEquals(activity.getString(R.string.noInternetConnection), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Quit", ((TextView) dialog.findViewById(R.id.noButton)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void retryWaitsForTheNetworkThenLoadsTheUrl() {
        start(false);
        Dialog first = showingDialog();
        // Retry while still offline dismisses this dialog and opens a new one; the WebView stays
        // unloaded.
        click(first, R.id.retryButton);
        Dialog second = showingDialog();
        assertNotSame(first, second);
        assertNull(shadowWebView().getLastLoadedUrl());

        setOnline(true);
        click(second, R.id.retryButton);
        assertNull(showingDialog());
        assertEquals(START, shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void retryLoadsNothingForABlankUrl() {
        start(false);
        setOnline(true);
        // Null, whitespace and the text Null padded with spaces all count as blank, so retry
        // neither loads nor sets up the WebView and its client stays null.
        for (String blank : new String[] {null, " \t", " Null "}) {
            activity.showNetworkErrorDialog("Quit", blank);
            click(showingDialog(), R.id.retryButton);
            assertNull(shadowWebView().getWebViewClient());
        }
    }

    @Test
    public void quitClosesTheScreen() {
        start(false);
        // Quit dismisses the dialog and finishes the screen.
        click(showingDialog(), R.id.noButton);
        assertNull(showingDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostConnectionOpensTheDialogForTheCurrentUrl() {
        start(false);
        Dialog first = showingDialog();
        // A connectivity change while offline replaces the startup dialog, and its retry loads
        // START once the network is back.
        connectivityChanged();
        setOnline(true);
        click(showingDialog(), R.id.retryButton);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(START, shadowWebView().getLastLoadedUrl());

        // The pushed entry becomes the WebView's current URL, which the next offline broadcast
        // hands to the dialog.
        shadowWebView().pushEntryToHistory("https://learning.example/current");
        setOnline(false);
        connectivityChanged();
        setOnline(true);
        click(showingDialog(), R.id.retryButton);
        assertEquals("https://learning.example/current", shadowWebView().getLastLoadedUrl());

        // An online change opens no dialog, and neither does a status intent that lacks the
        // isConnected extra.
        connectivityChanged();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.keySendInternetStatus)));
        idle();
        assertNull(showingDialog());

        long showing = showingDialogs();
        // After a pause, stop, restart and resume cycle, one loss of network must add exactly one
        // dialog.
        controller.pause().stop().restart().resume();
        setOnline(false);
        connectivityChanged();
        assertEquals(showing + 1, showingDialogs());
    }

    @Test
    public void touchWhileOfflineOpensTheDialog() {
        start(true);
        // Arguments are downTime, eventTime, action, x, y and metaState.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        View.OnTouchListener listener = shadowOf(webView()).getOnTouchListener();
        // The listener returns false so the WebView still handles the touch, and while online it
        // opens no dialog.
        assertFalse(listener.onTouch(webView(), touch));
        assertNull(showingDialog());

        setOnline(false);
        // Down, move and up while offline together leave a single showing dialog, so repeated
        // touches do not stack dialogs.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            assertFalse(listener.onTouch(webView(), MotionEvent.obtain(0, 0, action, 1, 1, 0)));
        }
        assertEquals(1, showingDialogs());
        setOnline(true);
        click(showingDialog(), R.id.retryButton);
        assertEquals(START, shadowWebView().getLastLoadedUrl());
    }
}
