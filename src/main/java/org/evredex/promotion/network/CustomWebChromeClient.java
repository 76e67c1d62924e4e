/*
 * Chrome client for the content WebView that handles new windows, permission requests and file
 * choosers, passing events to a WebViewCallback. A new window gets a child WebView inside the
 * opening view, wired to the same callback for page loads, errors and link clicks. Permission
 * requests are answered on the main thread.
 */
package org.evredex.promotion.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.evredex.promotion.DataStorage;
import org.evredex.promotion.callbacks.WebViewCallback;

public class CustomWebChromeClient extends WebChromeClient {


    private WebViewCallback webCallback;

    public CustomWebChromeClient(WebViewCallback webCallback) {
        this.webCallback = webCallback;
    }

    @Override
    public boolean onCreateWindow(WebView view,boolean isDialog, boolean isUserGesture, Message resultMsg) {
        super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

        // Built on the activity held in DataStorage and given the same client hooks before it goes
        // to the transport.
        WebView webView = new WebView(DataStorage.getInstance().getActivity());
        configureWebViewClient(webView);
        view.addView(webView);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);

        // Sending the message lets the WebView load the new window into the child; returning true
        // says a window was made.
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Detached from its parent before destroy so no destroyed view stays in the layout.
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.destroy();
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (permissionRequest.getOrigin().toString().equals("file:///")) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        });

    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        webCallback.onFileChooser(filePathCallback);
        // Returning true means the callback owns filePathCallback and must call it later.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // False leaves the alert to the WebView's default handling.
        return false;
    }

    private void configureWebViewClient(WebView view) {

        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webCallback.onPageLoaded(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webCallback.onReceivedError(errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (webCallback != null) {
                    webCallback.onUrlLoading(view, url);
                }
                // Only data: URLs keep loading in the child; returning true for any other URL
                // stops the load and leaves it to the callback.
                return !url.startsWith("data:");
            }
        });
    }
}
