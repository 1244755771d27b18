/*
 * Checks GalrotixWebView, a web view that reports page events to Unity. The tests call its
 * WebViewClient, WebChromeClient, JavaScript interface and key handling directly through
 * Robolectric shadows, then compare the webview messages collected by sent(). The first test
 * follows one page through load, unity: links, a script call, outside links and an error. The
 * second covers the back key, the full-screen custom view and the keyboard check that runs on each
 * global layout.
 */
package com.galrotix.webview;

import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.notification.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalrotixWebViewTest {

    @Test
    public void pageEventsReachUnity() {
        GalrotixUnityPlayerActivity activity = launch();
        GalrotixWebView webView = new GalrotixWebView(activity, true, "ClashAgent/1");
        // The third constructor argument becomes the user agent; an empty one leaves the platform
        // default, as the second test shows.
        assertEquals("ClashAgent/1", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Unity"));
        // The view is placed inside main_content of its own layout and given a transparent
        // background, color 0.
        assertSame(webView.getLayout().findViewById(R.id.main_content), webView.getParent());
        assertEquals(0, shadowOf(webView).getBackgroundColor());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "https://clash.example/news");
        // A unity: URL is handled inside the client: it returns true, loads nothing and sends the
        // part after the scheme, hello, as DispatchOnJavascript.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unity:hello"));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        ((GalrotixWebView.JsObject) shadowOf(webView).getJavascriptInterface("Unity")).call("from-page");
        // An https link is not loaded in place; it goes out as an ACTION_VIEW intent on the
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://clash.example/shop"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://clash.example/shop", view.getDataString());
        // With checkActivities on, Robolectric throws when an intent has no activity to handle it,
        // yet shouldOverrideUrlLoading still returns true for the unknown scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "clash-unknown://open"));
        // An error replaces the page with about:blank and reports the code, description and URL
        // joined by tabs.
        client.onReceivedError(webView, -2, "net down", "https://clash.example/news");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        assertEquals(Arrays.asList(data("webview", "DispatchOnLoaded", "https://clash.example/news"),
                data("webview", "DispatchOnJavascript", "hello"),
                data("webview", "DispatchOnJavascript", "from-page"),
                data("webview", "DispatchOnError", "-2\tnet down\thttps://clash.example/news")), sent());
    }

    @Test
    public void backKeyCustomViewAndKeyboard() {
        GalrotixUnityPlayerActivity activity = launch();
        GalrotixWebView webView = new GalrotixWebView(activity, false, "");
        assertEquals(WebSettings.getDefaultUserAgent(activity), webView.getSettings().getUserAgentString());

        shadowOf(webView).setCanGoBack(true);
        // With history to go back to, the back key calls goBack once and is reported as handled.
        assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing a custom view moves it into fullscreen_custom_content and hides the web view;
        // hideCustomView undoes both and calls the callback given here.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View fullscreen = webView.getLayout().findViewById(R.id.fullscreen_custom_content);
        assertSame(fullscreen, video.getParent());
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(webView.inCustomView());
        webView.hideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The chrome client supplies a video poster and a ProgressBar as its loading view.
        assertNotNull(chrome.getDefaultVideoPoster());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);

        // Robolectric cannot shrink the visible frame, so the keyboard shows as hidden.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(data("webview", "SetKeyboardVisible", "false"), sent().get(0));
    }
}
