/*
 * Tests WebViewManager's static entry points with a Unity activity started, finding the overlay as
 * the BrowserView child of the activity's content view. Showing must load a single overlay and
 * replace an earlier one, and load and evalJs must reach the current overlay but do nothing once
 * it is closed. Page requests must go through a local socket that acts as an HTTP proxy. Clearing
 * the cache must remove the WebView folders and cookies, and with no current activity the calls
 * must only log.
 */
package com.gartetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
    private Activity activity;
    private ViewGroup root;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        root = activity.findViewById(android.R.id.content);
    }

    private BrowserView overlay() {
        BrowserView found = null;
        // Scans every child, so two overlays at once fail the test instead of one being returned.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof BrowserView) {
                assertNull("more than one overlay", found);
                found = (BrowserView) root.getChildAt(i);
            }
        }
        return found;
    }

    @Test
    public void showLoadsOneOverlayAndShowingAgainReplacesIt() {
        WebViewManager.WebView_showWebView("https://garsync.test/a", "{}", false, "", "");
        BrowserView first = overlay();
        assertEquals("https://garsync.test/a", shadowOf(first).getLastLoadedUrl());

        WebViewManager.WebView_showWebView("https://garsync.test/b", "{}", false, "", "");
        assertNotSame(first, overlay());
        // The replaced overlay must be destroyed, not only detached.
        assertTrue(shadowOf(first).wasDestroyCalled());

        WebViewManager.WebView_load("https://garsync.test/c", "{\"X-Token\":\"t\"}");
        assertEquals("https://garsync.test/c", shadowOf(overlay()).getLastLoadedUrl());
        // The header JSON becomes the load's extra headers, here X-Token: t.
        assertEquals(Map.of("X-Token", "t"), shadowOf(overlay()).getLastAdditionalHttpHeaders());
        WebViewManager.WebView_evalJs("document.title");
        assertEquals("document.title", shadowOf(overlay()).getLastEvaluatedJavascript());
    }

    @Test
    public void pageCloseAndCloseCallRemoveTheOverlay() {
        WebViewManager.WebView_showWebView("https://garsync.test/a", "", false, "", "");
        BrowserView view = overlay();
        // The page calls BrowserView.close() through its JavaScript interface.
        ((BrowserView) shadowOf(view).getJavascriptInterface("BrowserView")).close();
        // close posts the listener to the UI thread, so the looper is idled before the removal is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // After close, load and evalJs must not reach the destroyed view: its last URL stays the
        // first page and no script was evaluated.
        WebViewManager.WebView_load("https://garsync.test/late", "{}");
        WebViewManager.WebView_evalJs("late()");
        assertEquals("https://garsync.test/a", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        // A null header string is accepted like an empty one.
        WebViewManager.WebView_showWebView("https://garsync.test/a", null, false, "", "");
        view = overlay();
        WebViewManager.WebView_close();
        assertNull(overlay());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void pageRequestsGoThroughTheProxy() throws Exception {
        // Port 0 takes any free port. The background task answers one request with a fixed 200
        // response whose body is hi, and returns the request line it read.
        try (ServerSocket proxy = new ServerSocket(0)) {
            CompletableFuture<String> requestLine = CompletableFuture.supplyAsync(() -> {
                try (Socket client = proxy.accept()) {
                    // A request sent through an HTTP proxy carries the absolute URL in its request
                    // line, which the assertion below checks.
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi"
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    return line;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            WebViewManager.WebView_showWebView("http://garsync.test/page", "{}", false, "127.0.0.1", String.valueOf(proxy.getLocalPort()));
            BrowserView view = overlay();
            // shouldInterceptRequest is called directly, so the response comes through the proxy
            // path rather than from a real page load.
            WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get("http://garsync.test/page"));

            assertEquals("GET http://garsync.test/page HTTP/1.1", requestLine.get());
            // Content-Type text/html; charset=utf-8 splits into the mime type text/html.
            assertEquals("text/html", response.getMimeType());
            assertEquals("hi", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        }
        // With an empty host the same request is not intercepted, and the client returns null.
        WebViewManager.WebView_showWebView("http://garsync.test/page", "{}", false, "", "");
        BrowserView direct = overlay();
        assertNull(shadowOf(direct).getWebViewClient().shouldInterceptRequest(direct, get("http://garsync.test/page")));
    }

    /**
     * A GET request with no headers, of the kind the WebView passes to its client.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void clearCacheEmptiesWebViewFoldersAndCookies() throws Exception {
        // A nested cache folder and an app_webview data folder get files inside, so clearing must
        // remove non-empty trees.
        File cache = new File(activity.getCacheDir(), "webviewCache/sub");
        File data = new File(activity.getApplicationInfo().dataDir, "app_webview");
        assertTrue(cache.mkdirs() && data.mkdirs());
        assertTrue(new File(cache, "page").createNewFile() && new File(data, "Cookies").createNewFile());
        CookieManager.getInstance().setCookie("https://garsync.test", "sid=1");

        WebViewManager.WebView_clearCache();
        // The whole webviewCache folder must be gone, not only its sub folder.
        assertFalse(new File(activity.getCacheDir(), "webviewCache").exists());
        assertFalse(data.exists());
        assertNull(CookieManager.getInstance().getCookie("https://garsync.test"));
        // The first log line under the WebViewManager tag must be the success message.
        assertEquals("WebView cache cleared successfully", ShadowLog.getLogsForTag("WebViewManager").get(0).msg);
    }

    @Test
    public void withoutAnActivityCallsOnlyLog() {
        // With no current activity, show and clearCache each log one line under UnityBridge, and
        // no overlay is added.
        UnityPlayer.currentActivity = null;
        WebViewManager.WebView_showWebView("https://garsync.test/a", "{}", false, "", "");
        WebViewManager.WebView_clearCache();
        assertNull(overlay());
        assertEquals(2, ShadowLog.getLogsForTag("UnityBridge").size());
    }
}
