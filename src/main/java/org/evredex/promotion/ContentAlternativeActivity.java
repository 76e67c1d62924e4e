/*
 * Loads the stored content URL in a WebView with JavaScript alone: no DOM storage, pop-ups or file
 * picking, and a plain WebViewClient that keeps followed links inside the view.
 */
package org.evredex.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// plain web view screen, used instead of browser on arm32 devices
public class ContentAlternativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(DataStorage.getInstance().getContentUrl());
    }
}
