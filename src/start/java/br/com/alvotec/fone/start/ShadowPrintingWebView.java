/*
 * Part of the start, not of the app: Robolectric's WebView runs no page, so this shadow prints
 * each URL that the WebView loads and each script that it evaluates (a published state as one
 * "estado:" line), and keeps the history and finishes each load as a page would, with
 * onPageFinished on the main thread.
 */
package br.com.alvotec.fone.start;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {
    private static final String STATE = "window.onFoneState&&window.onFoneState(";

    @RealObject private WebView web;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pushEntryToHistory(url);
        Phone.print("webview: carrega " + url);
        finish(url);
    }

    private void finish(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(web, url);
        });
    }

    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        Phone.print("webview: volta para " + getUrl());
        finish(getUrl());
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (!script.startsWith(STATE)) {
            Phone.print("js: " + script);
            return;
        }
        try {
            JSONObject state = new JSONObject(script.substring(STATE.length(), script.length() - 1));
            Phone.print("estado: " + state.optString("state") + " — " + state.optString("detail"));
        } catch (Exception e) {
            Phone.print("js: " + script);
        }
    }
}
