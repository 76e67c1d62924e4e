/*
 * Shows the stored content URL in a full-screen WebView that has JavaScript, DOM storage and
 * pop-up windows switched on, and acts as the WebViewCallback that CustomWebChromeClient reports
 * to. Page-loaded and error callbacks are only logged. A pop-up's navigation is loaded in the main
 * view, and the pop-up view is then taken off it. A file request from the page is kept as a
 * pending callback while the system picker runs, and onActivityResult answers it once.
 */
package org.evredex.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.evredex.promotion.callbacks.WebViewCallback;
import org.evredex.promotion.network.CustomWebChromeClient;

public class ContentActivity extends Activity implements WebViewCallback {

    // request code for file chooser
    private static final int FILE_CHOOSER_REQUEST = 1;

    private WebView webView;
    /**
     * Pending file-chooser answer, set by onFileChooser and cleared once answered; null means no
     * pick is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient(this));
        setContentView(webView);

        // DataStorage must hold the content URL before the activity starts, as the tests set it
        // before building the screen.
        webView.loadUrl(DataStorage.getInstance().getContentUrl());
    }

    // passes picked file (or null when cancelled) to web view
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so that a later result with the same request code cannot answer the same
            // page request a second time.
            filePathCallback = null;
        }
    }

    // implements web view callbacks
    @Override
    public void onPageLoaded(String url) {
        Log.d("Page Loaded", url);
    }

    @Override
    public void onUrlLoading(WebView view, String url) {
        // The URL the pop-up tried to open is loaded in the main view, and then the pop-up view is
        // detached from it, so the pop-up never shows its own page.
        webView.loadUrl(url);
        webView.removeView(view);
    }

    @Override
    public void onReceivedError(int errorCode, String failingUrl) {
        Log.d("Page Error", errorCode + " " + failingUrl);
    }

    @Override
    public void onFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // A new request replaces any earlier callback still pending; only the latest one gets the
        // picked file.
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
    }
}
