/*
 * Events a web view host must handle: page loaded, link loading, load errors, and file chooser
 * requests.
 */
package org.evredex.promotion.callbacks;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public interface WebViewCallback {

    void onPageLoaded(String url);

    void onUrlLoading(WebView view, String url);

    void onReceivedError(int errorCode, String failingUrl);

    void onFileChooser(ValueCallback<Uri[]> filePathCallback);

}
