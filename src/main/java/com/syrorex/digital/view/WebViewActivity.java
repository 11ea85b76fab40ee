/*
 * Hosts one WebView that loads a start page and routes every offline condition to a blocking
 * network-error dialog. On creation it checks connectivity: when online it configures and loads
 * the WebView through setupWebView, otherwise it shows the dialog, whose retry button calls
 * setupWebView later. Connectivity changes arrive as broadcasts registered in onStart and
 * unregistered in onStop; offline finger-downs and offline page starts also open the same dialog.
 * When a load fails, PageClient swaps in a bundled error image and records the failing address in
 * failedUrl so that a retry can go back to it. Views are fetched through findCachedView, which
 * memoizes lookups by resource id.
 */
package com.syrorex.digital.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ui.BaseActivity;
import ui.CustomDialog;

import com.syrorex.digital.R;
import com.syrorex.digital.utilities.NetworkChangeReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import network.NetworkChecker;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity {

    /**
     * Filled lazily by findCachedView and never cleared, so each view found stays cached for the
     * activity's lifetime.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    private final NetworkChecker networkChecker = new NetworkChecker();
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    private final ConnectivityReceiver connectionReceiver = new ConnectivityReceiver();
    /**
     * Null until the first load error. It is set by PageClient.onReceivedError and read by the
     * retry button when the dialog's URL is the error image.
     */
    private String failedUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When offline here, the WebView is not configured at all until a successful retry calls
        // setupWebView.
        if (networkChecker.isOnline(this)) {
            setupWebView("https://learning.example");
        } else {
            // showNetworkErrorDialog hides the WebView again straight after this, so only the
            // loading layout remains visible behind the dialog.
            findCachedView(R.id.imageSplash).setVisibility(View.GONE);
            findCachedView(R.id.webView).setVisibility(View.VISIBLE);
            findCachedView(R.id.loadingLayout).setVisibility(View.VISIBLE);

            showNetworkErrorDialog("Quit", "https://learning.example");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findCachedView(R.id.webView);
        // Back steps through the WebView history first and asks to quit only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showQuitDialog(getString(R.string.app_name), "Are you sure you want to quit?");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connectionReceiver, new IntentFilter(getString(R.string.keySendInternetStatus)));
        // The system connectivity receiver is registered only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Local unregistering runs first so that it still happens if unregisterReceiver throws,
        // for example IllegalArgumentException on a receiver that was never registered; the catch
        // absorbs it and super.onStop still runs.
        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(connectionReceiver);

            // Registered on the context in onStart, so it is unregistered there too
            unregisterReceiver(networkChangeReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onStop();
    }

    //<editor-fold desc="Check Connection..">
    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on a broadcast with a non-empty extras bundle. A missing isConnected key
            // defaults to false, so any such bundle without it is treated as offline.
            if (intent != null) {
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    if (!extras.isEmpty()) {
                        boolean isConnected = intent.getBooleanExtra("isConnected", false);
                        if (!isConnected) {
                            // Falls back to the start page when the WebView has no URL yet, for
                            // example before anything has loaded.
                            String url = ((WebView) findCachedView(R.id.webView)).getUrl() == null
                                    ? "https://learning.example"
                                    : ((WebView) findCachedView(R.id.webView)).getUrl();
                            if (url != null) {
                                showNetworkErrorDialog("Quit", url);
                            }
                        }
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Setup WebView..">
    // Trims surrounding whitespace and treats an empty result or the text "null" as blank
    private boolean isBlankOrNull(String string) {
        if (string == null) {
            return true;
        }

        // Example: "  Null \n" trims to "Null", which matches "null" ignoring case, so the method
        // returns true; "" gives start 0 and end -1, skips the loop and returns true as empty.
        try {
            int strLen = string.length();
            int start = 0;
            int end = strLen - 1;

            boolean leadingWhitespaceDone = false;
            // The loop first advances start past leading characters at or below the space
            // character; once it finds a non-whitespace character, it moves end back past trailing
            // ones.
            while (start <= end) {

                int index = leadingWhitespaceDone ? end : start;
                boolean isWhitespace = string.charAt(index) <= ' ';

                if (leadingWhitespaceDone) {
                    if (!isWhitespace)
                        break;
                    end--;
                } else {
                    if (!isWhitespace) {
                        leadingWhitespaceDone = true;
                    } else {
                        start++;
                    }
                }
            }
            String trim = string.subSequence(start, end + 1).toString();
            return trim.length() == 0 || StringsKt.equals(trim, "null", true);
        } catch (Exception ex) {
        }

        // Reached only when the trimming throws; such input counts as not blank.
        return false;
    }

    /**
     * Called from onCreate and from every successful retry; each call reinstalls the clients, the
     * bridge and the touch listener on the same WebView.
     */
    private void setupWebView(String pageUrl) {
        WebView webView = (WebView) findCachedView(R.id.webView);
        WebSettings webViewSettings = webView.getSettings();

        // JavaScript must be on for the ChromeClient alert hook and the JsBridge calls to have any
        // effect.
        webViewSettings.setJavaScriptEnabled(true);

        webViewSettings.setBuiltInZoomControls(false);


        webViewSettings.setJavaScriptEnabled(true);
        // File access lets the WebView load the bundled asset image that PageClient shows on load
        // errors.
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLoadsImagesAutomatically(true);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());

        // Page scripts reach JsBridge.setResult through this name as it stands.
        webView.addJavascriptInterface(new JsBridge(), "Your_Handler_NAME");

        try {
            webView.loadData("", "text/html", null);
            webView.loadUrl(pageUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returning false leaves the touch to the WebView. Each finger-down while offline opens
        // the dialog for the current URL; a null URL opens nothing.
        findCachedView(R.id.webView).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !networkChecker.isOnline(this)) {
                String url = ((WebView) findCachedView(R.id.webView)).getUrl();
                if (url != null) {
                    showNetworkErrorDialog("Quit", url);
                }
            }
            return false;
        });
    }

    public final class PageClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stored before the asset loads, because the asset then becomes the WebView's URL
                // and the retry button maps it back to this value.
                failedUrl = failingUrl;
                view.loadUrl("file:///android_asset/neterror.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Online: splash off, page and loading layout on. Offline: page off, splash and
            // loading layout on, and the dialog carries the URL being started, so a retry reloads
            // it.
            if (networkChecker.isOnline(WebViewActivity.this)) {
                findCachedView(R.id.imageSplash).setVisibility(View.GONE);
                findCachedView(R.id.webView).setVisibility(View.VISIBLE);
                findCachedView(R.id.loadingLayout).setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            } else {
                findCachedView(R.id.webView).setVisibility(View.GONE);

                findCachedView(R.id.imageSplash).setVisibility(View.VISIBLE);
                findCachedView(R.id.loadingLayout).setVisibility(View.VISIBLE);

                showNetworkErrorDialog("Quit", url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading layout is hidden only while online; an offline finish leaves it showing.
            if (networkChecker.isOnline(WebViewActivity.this)) {
                findCachedView(R.id.webView).setVisibility(View.VISIBLE);
                findCachedView(R.id.loadingLayout).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

        }
    }

    public final class ChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Confirming at once lets the page's alert call return without a native dialog. The
            // message "exit" in any letter case closes the activity; any other message is shown as
            // a long toast, and returning true marks the alert as handled.
            result.confirm();
            if (StringsKt.equals(message, "exit", true)) {
                finish();
            } else {
                showMessage(WebViewActivity.this, message);
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Confirm and prompt dialogs keep the default WebChromeClient handling.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Static helper that lets ChromeClient show a toast through the activity instance.
     */
    private static void showMessage(WebViewActivity activity, String message) {
        activity.showToast(message);
    }

    // Interface exposed to page scripts; the reported result is ignored
    public static final class JsBridge {
        @JavascriptInterface
        public final void setResult(String data, String msg, String status) {
        }
    }
    //</editor-fold>

    private void showQuitDialog(String title, String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so the user has to choose a button. YES clears the WebView cache,
            // disk files included, before finishing; No only dismisses the dialog.
            builder.setCancelable(false);

            builder.setPositiveButton("YES", (dialogInterface, i) -> {
                try {
                    ((WebView) findCachedView(R.id.webView)).clearCache(true);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            });

            builder.setNegativeButton("No", (dialogInterface, i) -> dialogInterface.cancel());

            builder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Misses are not cached, so an id that finds no view is searched again on every call.
     */
    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    //<editor-fold desc="Network Error Dialog">
    protected final void showNetworkErrorDialog(String noButtonText, String url) {
        // The WebView stays hidden while the dialog is up. Back and outside touches are disabled,
        // so only retry or the no button dismiss it.
        try {
            findCachedView(R.id.webView).setVisibility(View.GONE);

            CustomDialog customDialog = new CustomDialog(this);
            customDialog.setContentView(R.layout.general_custom_dialog_network_error);

            customDialog.setCanceledOnTouchOutside(false);
            customDialog.setCancelable(false);

            ((TextView) customDialog.findViewById(R.id.message)).setText(getString(R.string.noInternetConnection));

            // Still offline: a fresh dialog opens with the same arguments. Online: the error-image
            // URL maps to failedUrl. Example: page X fails, failedUrl becomes X, the asset loads,
            // and onPageStarted opens the dialog with the asset URL if offline; once back online,
            // retry calls setupWebView(X).
            customDialog.findViewById(R.id.retryButton).setOnClickListener(view -> {
                customDialog.cancel();
                if (networkChecker.isOnline(this)) {
                    if (!isBlankOrNull(url)) {
                        setupWebView("file:///android_asset/neterror.png".equals(url) ? failedUrl : url);
                    }
                    customDialog.cancel();
                } else {
                    showNetworkErrorDialog(noButtonText, url);
                }
            });

            ((TextView) customDialog.findViewById(R.id.noButton)).setText(noButtonText);
            // The second button, labelled with noButtonText, closes the dialog and finishes the
            // activity.
            customDialog.findViewById(R.id.noButton).setOnClickListener(view -> {
                customDialog.cancel();
                finish();
            });

            if (!customDialog.isShowing())
                customDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>
}
