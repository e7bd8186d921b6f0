/*
 * A WebView subclass that loads pages with extra request headers taken from a JSON object, runs
 * JavaScript in the page, and can fetch the page's GET requests through an HTTP proxy. setProxy
 * stores the Proxy in a field that the inner ProxyClient reads on every intercepted request, so a
 * later setProxy affects later requests on the same view. The page reaches back through the
 * JavaScript interface registered under the name BrowserView. Its close() hands the stored close
 * listener to the activity's UI thread.
 */
package com.gartetix.util;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web overlay that WebViewManager shows. The page can close it by calling
 * BrowserView.close() from JavaScript.
 */
public class BrowserView extends WebView {
    private final Activity activity;
    private Proxy proxy;
    private Runnable onCloseListener;

    public BrowserView(Activity activity) {
        super(activity);
        this.activity = activity;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // JavaScript must be on for both evalJs and this interface; the interface name is the
        // global the page calls, so renaming it breaks the page's close() call.
        addJavascriptInterface(this, "BrowserView");
        setWebViewClient(new ProxyClient());
    }

    /**
     * Loads url with the entries of the JSON object proxyJson as that load's request headers.
     */
    public void load(String url, String proxyJson) {
        Map<String, String> headers = new HashMap<>();
        // A null or empty string skips parsing, so the URL loads with no extra headers; malformed
        // JSON is only logged and the URL still loads. Example: {"X-Token":"t"} becomes the header
        // X-Token: t.
        if (proxyJson != null && !proxyJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(proxyJson);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                UnityBridge.Log("Invalid header JSON: " + e.getMessage());
            }
        }
        loadUrl(url, headers);
    }

    public void evalJs(String js) {
        evaluateJavascript(js, null);
    }

    /**
     * With a non-empty host the page's requests go through that HTTP proxy; with an empty host
     * they go direct.
     */
    public void setProxy(String host, String port) {
        proxy = host == null || host.isEmpty() ? null
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
    }

    public void setOnCloseListener(Runnable listener) {
        onCloseListener = listener;
    }

    /**
     * Called by the page; the listener runs on the UI thread.
     */
    @JavascriptInterface
    public void close() {
        // With no listener set the call does nothing. JavaScript interface calls arrive on a
        // WebView background thread, so the listener is posted to the UI thread rather than run
        // here.
        if (onCloseListener != null) activity.runOnUiThread(onCloseListener);
    }

    /**
     * Fetches the page's GET requests over the proxy, when one is set.
     */
    private class ProxyClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            // Returning null lets the WebView load the request itself. That happens with no proxy,
            // for any method other than GET, and for any scheme other than http or https.
            if (proxy == null || !"GET".equals(request.getMethod())
                    || !("http".equals(scheme) || "https".equals(scheme))) {
                return null;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection(proxy);
                // The page's own request headers are copied onto the proxied connection.
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                Map<String, String> responseHeaders = new HashMap<>();
                // getHeaderFields puts the status line under a null key, which is skipped.
                // Repeated headers are joined with comma and space, so two Set-Cookie values
                // become one entry.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
                String type = connection.getContentType() == null ? "text/html" : connection.getContentType();
                // Example: text/html; charset=ISO-8859-1 splits into mime text/html and charset
                // ISO-8859-1. With no charset part the whole type is the mime and utf-8 is
                // assumed. A missing Content-Type counts as text/html.
                String[] mimeAndCharset = type.split(";\\s*charset=");
                String charset = mimeAndCharset.length > 1 ? mimeAndCharset[1].trim() : "utf-8";
                int status = connection.getResponseCode();
                String reason = connection.getResponseMessage() == null ? "OK" : connection.getResponseMessage();
                // For status 400 and above the body is read from the error stream, since
                // getInputStream throws on error codes.
                return new WebResourceResponse(mimeAndCharset[0].trim(), charset, status, reason, responseHeaders,
                        status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } catch (IOException e) {
                // On a network failure null is returned, so the WebView loads the request directly
                // instead.
                UnityBridge.Log("Proxy request failed: " + e.getMessage());
                return null;
            }
        }
    }
}
