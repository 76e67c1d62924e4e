/*
 * Robolectric tests of both content screens. They check that the stored URL is loaded, that a file
 * pick reaches the page callback, how pop-up windows made by the chrome client pass their events
 * on to the screen, and that permission requests are granted for file origins only. A shadow
 * supplies FileChooserParams.parseResult, which the WebView provider would otherwise answer.
 */
package org.evredex.promotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContentActivityTest.ShadowFileChooserParams.class)
public class ContentActivityTest {

    // stand-in for the device's WebView provider, which Robolectric lacks: a picked file's Uri
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives the picked Uri only for RESULT_OK with data, and null for every other result.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    private static final String CONTENT_URL = "http://127.0.0.1/content";

    private ContentActivity activity;
    private WebView webView;
    private WebChromeClient chromeClient;

    @Before
    public void setUp() {
        // Set before building the activity, because onCreate reads the URL at once.
        DataStorage.getInstance().setContentUrl(CONTENT_URL);
        activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        DataStorage.getInstance().setActivity(activity);
        // setContentView made the WebView the sole child of the content frame, so child 0 is the
        // screen's view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        chromeClient = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void showsContentUrl() {
        assertEquals(CONTENT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserReturnsPickedFile() {
        // A one-slot array lets the lambda store the value the chooser hands back.
        final Uri[][] picked = new Uri[1][];
        chromeClient.onShowFileChooser(webView, value -> picked[0] = value, null);

        // The chrome client is expected to start the GET_CONTENT picker through onFileChooser; the
        // recorded intent is then answered as the picker would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Uri file = Uri.parse("content://files/picked.txt");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));

        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void popUpCallbacksReachScreenAndNavigationLoadsInContentView() {
        // The transport carries the new window back, as WebView does for a pop-up; the chrome
        // client must place a WebView in it and add it as child 0 of the main view.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        chromeClient.onCreateWindow(webView, false, true, message);
        WebView popUp = transport.getWebView();
        assertEquals(popUp, webView.getChildAt(0));

        WebViewClient popUpClient = shadowOf(popUp).getWebViewClient();
        // These calls go to the pop-up's own client, which must forward them to the screen's
        // callbacks, whose logs are checked under the Page Loaded and Page Error tags.
        popUpClient.onPageFinished(popUp, "about:blank");
        popUpClient.onReceivedError(popUp, -2, "host lookup", "http://127.0.0.1/missing");
        assertEquals("about:blank", ShadowLog.getLogsForTag("Page Loaded").get(0).msg);
        assertEquals("-2 http://127.0.0.1/missing", ShadowLog.getLogsForTag("Page Error").get(0).msg);
        // Navigation in the pop-up must load in the main view and remove the pop-up, leaving no
        // children.
        popUpClient.shouldOverrideUrlLoading(popUp, "http://127.0.0.1/pop-up");

        assertEquals("http://127.0.0.1/pop-up", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, webView.getChildCount());
    }

    // a permission request from the origin, answered "granted" or "denied"
    private String requestPermission(String origin) {
        final String[] answer = new String[1];
        // A minimal request for video capture that records which way it was answered.
        chromeClient.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        // No answer yet right after the call, so the decision is posted to the main looper rather
        // than made at once.
        assertNull(answer[0]);
        // Runs the posted task so the grant or deny happens before the answer is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void permissionGrantedForLocalFilesOnly() {
        // A file origin is granted, while an http origin on the local host is denied.
        assertEquals("granted", requestPermission("file:///"));
        assertEquals("denied", requestPermission("http://127.0.0.1/"));
    }

    @Test
    public void alternativeActivityShowsContentUrl() {
        Activity alternative = Robolectric.buildActivity(ContentAlternativeActivity.class).setup().get();
        WebView view = (WebView) ((ViewGroup) alternative.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(CONTENT_URL, shadowOf(view).getLastLoadedUrl());
    }
}
