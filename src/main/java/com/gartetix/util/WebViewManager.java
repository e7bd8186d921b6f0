/*
 * Shows a full-screen browser overlay over the Unity activity's content view, and lets a caller
 * load pages, run JavaScript, close the overlay and wipe WebView cache, cookies and storage. Each
 * static WebView_ entry point posts its work to the UI thread through runOnUiThread, and that work
 * then acts on the lazily created singleton. The singleton holds one BrowserView and the root view
 * it was added to. createWebView replaces any attached overlay, while load and evalJs do nothing
 * until an overlay exists. Closing goes through removeWebView, whether it comes from WebView_close
 * or from the view's own close listener.
 */
package com.gartetix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class WebViewManager {
    private static final String TAG = "WebViewManager";
    /**
     * Created on the first getInstance call without locking; the entry points below only reach it
     * from runnables posted to the UI thread.
     */
    private static WebViewManager instance;
    /**
     * The overlay now shown, or null before the first createWebView and after removeWebView.
     */
    private BrowserView browserView;
    /**
     * Content view of the activity the overlay was added to; removeWebView needs it to detach the
     * view.
     */
    private ViewGroup rootView;

    private WebViewManager() {
    }

    protected static WebViewManager getInstance() {
        if (instance == null) instance = new WebViewManager();
        return instance;
    }

    /**
     * Touches views, so it must run on the UI thread; it returns quietly when Unity has no current
     * activity. The proxy is set on the view before load, and the view is attached only after it
     * is configured.
     */
    protected void createWebView(String urlString, String proxyJson, boolean transparent, String proxyHost, String proxyPort) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;

        // get root view
        rootView = activity.findViewById(android.R.id.content);

        // close existing view
        if (browserView != null && browserView.getParent() != null) {
            // An overlay that is still attached is detached and destroyed before the new one is
            // made, so the root never holds two and the old page does not live on.
            rootView.removeView(browserView);
            browserView.destroy();
        }

        // create new view
        browserView = new BrowserView(activity);
        // MATCH_PARENT in both directions makes the overlay cover the whole content frame.
        browserView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (transparent) browserView.setBackgroundColor(Color.TRANSPARENT);
        browserView.setProxy(proxyHost,proxyPort);
        browserView.load(urlString, proxyJson);
        // A close from inside the view comes back through removeWebView, so the field is cleared
        // as well as the view.
        browserView.setOnCloseListener(this::removeWebView);
        rootView.addView(browserView);
    }

    protected void removeWebView() {
        // Nothing to do before the first createWebView or after an earlier close.
        if (browserView == null || rootView == null) return;

        // remove view
        rootView.removeView(browserView);
        if (browserView != null){
            browserView.destroy();
            // Nulling the field turns later load and evalJs calls into no-ops, and stops
            // createWebView from detaching a destroyed view.
            browserView = null;
        }
    }

    /**
     * Works only on the current overlay; a call made while none is open is dropped and does not
     * open one.
     */
    protected void load(String urlString, String proxyJson) {
        if (browserView != null) browserView.load(urlString, proxyJson);
    }

    protected void evalJs(String jsString) {
        if (browserView != null) browserView.evalJs(jsString);
    }

    /**
     * Removes the "webviewCache" folder under the cache dir and the "app_webview" folder under the
     * app data dir, then all cookies and web storage. The deleteDir results are ignored, so a
     * partial delete carries on. Any exception is logged and skips the steps after it.
     */
    public static void clearAllCache() {
        Context context = UnityPlayer.currentActivity;
        if (context == null) return;

        try {
            // Delete WebView cache directories
            File webviewCacheDir = new File(context.getCacheDir(), "webviewCache");
            deleteDir(webviewCacheDir);

            File webviewDataDir = new File(context.getApplicationInfo().dataDir);
            deleteDir(new File(webviewDataDir, "app_webview"));

            // Clear cookies
            CookieManager.getInstance().removeAllCookies(null);
            // flush writes the cookie removal to persistent storage now, instead of waiting for a
            // later automatic save.
            CookieManager.getInstance().flush();

            // Clear WebStorage
            WebStorage.getInstance().deleteAllData();

            Log.d(TAG, "WebView cache cleared successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear WebView cache", e);
        }
    }

    /**
     * Depth first, because File.delete fails on a non-empty directory: for dir/a/b.txt it deletes
     * b.txt, then a, then dir. It stops at the first failure and returns false, leaving the rest
     * in place. A path that does not exist also returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    private static void deleteDatabase(Context context, String databaseName) {
        try {
            context.deleteDatabase(databaseName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete database: " + databaseName, e);
        }
    }

    /**
     * With no activity the action is dropped and only a message is logged, so every WebView_ call
     * does nothing in that state.
     */
    private static void runOnUiThread(Runnable action) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null){
            UnityBridge.Log("Cannot get current activity");
        }else {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Called from Unity; returns at once, and the overlay is built later on the UI thread.
     */
    public static void WebView_showWebView(String urlString, String proxyJson, boolean transparent, String proxyHost, String proxyPort) {
        runOnUiThread(() -> WebViewManager.getInstance().createWebView(urlString, proxyJson, transparent, proxyHost, proxyPort));
    }

    public static void WebView_load(String urlString, String proxyJson) {
        runOnUiThread(() -> WebViewManager.getInstance().load(urlString, proxyJson));
    }

    public static void WebView_evalJs(String jsString) {
        runOnUiThread(() -> WebViewManager.getInstance().evalJs(jsString));
    }

    public static void WebView_close() {
        runOnUiThread(() -> WebViewManager.getInstance().removeWebView());
    }

    public static void WebView_clearCache() {
        runOnUiThread(WebViewManager::clearAllCache);
    }
}
