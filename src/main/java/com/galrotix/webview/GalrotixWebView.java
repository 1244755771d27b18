/*
 * Hosts a WebView inside an inflated screen layout and reports page events through
 * Util.sendDataMessage under one section: finished loads, load errors, page messages and soft
 * keyboard visibility. A page sends messages either by calling the injected JavaScript object or
 * by navigating to a unity: URL, and any other link is handed to another app. A chrome client
 * swaps the WebView for a fullscreen custom view, such as video, and back again. mCustomView
 * serves as the shared flag for which of the two is showing.
 */
package com.galrotix.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galrotix.notification.R;
import com.galrotix.util.Util;

public class GalrotixWebView extends WebView {

    /**
     * Must be an Activity, because init casts it and the chrome client uses it for the title and
     * the progress bar.
     */
    private Context mContext;

    /**
     * Non-null only while a fullscreen custom view is shown. onKeyDown, inCustomView and both
     * chrome callbacks read it.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    static final String TAG = "GalrotixWebView";
    /**
     * Section and method names passed to Util.sendDataMessage for each kind of event.
     */
    private static String SECTION = "webview";
    private static String ERROR = "DispatchOnError";
    private static String JS = "DispatchOnJavascript";
    private static String LOADED = "DispatchOnLoaded";
    private static String KEYBOARD = "SetKeyboardVisible";

    /**
     * Shared by every instance, and makes the browser frame fill mLayout.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private GalrotixWebChromeClient mWebChromeClient;
    private FrameLayout mLayout;

    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mContentView;

    private JsObject jsObject = new JsObject();

    /**
     * Exposed to page scripts by init. call forwards the page's string unchanged under the JS
     * method name.
     */
    class JsObject {
        @JavascriptInterface
        public void call(String message) {
            Util.sendDataMessage(SECTION, JS, message);
        }
    }

    public GalrotixWebView(Context context, boolean transparent, String customUserAgent) {
        super(context);
        init(context, transparent, customUserAgent);
    }

    private void init(Context context, boolean transparent, String customUserAgent) {

        // Initialize variables
        mContext = context;
        // Throws ClassCastException if the context is not an Activity, and the rest of this class
        // relies on that cast.
        Activity activity = (Activity)mContext;

        mLayout = new FrameLayout(context);
        // The inflated frame supplies two children: main_content, which will hold this WebView,
        // and fullscreen_custom_content, which holds custom views.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.custom_screen, null);
        mContentView = mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);

        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        // Create WebChromeClient instance
        mWebChromeClient = new GalrotixWebChromeClient();

        // Set WebChromeClient
        setWebChromeClient(mWebChromeClient);

        // Set WebViewClient
        setWebViewClient(new GalrotixWebViewClient());

        // Add JavascriptInterface
        addJavascriptInterface(jsObject, "Unity");

        // Get WebSettings object
        WebSettings webSettings = getSettings();

        // Set UserAgent
        if (customUserAgent!=null && customUserAgent.length()>0)
            webSettings.setUserAgentString(customUserAgent);

        // Enable features
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (transparent)
            this.setBackgroundColor(Color.TRANSPARENT);

        // The WebView is placed inside the inflated frame rather than directly in mLayout, so
        // mContentView must be found first.
        mContentView.addView(this);

        // Report soft keyboard visibility when the visible frame shrinks by more than a third of the screen
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        // Runs on every global layout of the window, so a message, "true" or "false", is sent each
        // time even when the state has not changed.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                Display display = activity.getWindowManager().getDefaultDisplay();
                int screenHeight;
                // Display.getSize is missing on old API levels, so the catch falls back to the
                // older getHeight.
                try {
                    Point sizePoint = new Point();
                    display.getSize(sizePoint);
                    screenHeight = sizePoint.y;
                }
                catch (NoSuchMethodError ignore) {
                    screenHeight = display.getHeight();
                }
                // The root height minus the visible frame height is taken as the keyboard height.
                // For example, with a 1920-pixel screen and root, a visible frame of 1000 gives
                // 920, which is above 1920/3 = 640, so "true" is sent. A frame of 1800 gives 120,
                // so "false" is sent.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > screenHeight / 3) {
                    Util.sendDataMessage(SECTION, KEYBOARD, "true");
                }
                else{
                    Util.sendDataMessage(SECTION, KEYBOARD, "false");
                }
            }
        });
    }

    /**
     * Callers attach this outer container, which holds the inflated frame with the WebView inside
     * it.
     */
    public FrameLayout getLayout() {
        return mLayout;
    }

    public View getView() {
        return mCustomView;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Takes the same path as the chrome client's own hide, so it does nothing when no custom view
     * is shown.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown");
        // Back moves through the page history only when no custom view is showing and there is
        // history. Otherwise the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null) {
            if (this.canGoBack()) {
                Log.i(TAG, "onKeyDown goBack");
                this.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class GalrotixWebChromeClient extends WebChromeClient {

        /**
         * Both are created on first request and reused afterwards.
         */
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.i(TAG, "onShowCustomView");
            // The WebView is hidden first, even on the early-return path below, where
            // onHideCustomView makes it visible again.
            GalrotixWebView.this.setVisibility(View.GONE);

            // When a custom view is already shown, the new one is refused: its callback is told it
            // is hidden and the current one is removed, so neither stays on screen.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                onHideCustomView();
                Log.i(TAG, "onShowCustomView customView is not null.");
                return;
            }
            // The view is added and its callback stored for onHideCustomView before the container
            // is made visible.
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            Log.i(TAG, "onHideCustomView");
            if (mCustomView == null) {
                Log.i(TAG, "onHideCustomView customView is null");
                return;
            }
            mCustomView.setVisibility(View.GONE);

            // The steps restore the WebView last: the custom view and its container are removed
            // and hidden, the stored callback is told, and then the WebView is shown.
            mCustomViewContainer.removeAllViews();
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);

            mCustomViewCallback.onCustomViewHidden();
            GalrotixWebView.this.setVisibility(View.VISIBLE);
            Log.i(TAG, "onHideCustomView done.");
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(GalrotixWebView.this.getResources(), R.drawable.default_video_poster);
            }
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        /**
         * Page progress runs from 0 to 100 and the window progress bar from 0 to 10000, so the
         * value is scaled by 100; 50 percent becomes 5000.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }

        /**
         * Every origin is granted location access without a prompt, and the grant is not
         * remembered.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }
    }

    private class GalrotixWebViewClient extends WebViewClient {

        /**
         * The page is replaced with about:blank, and the error is reported as code, description
         * and failing URL joined by tabs. For example, code -2 gives "-2", a tab, the description,
         * a tab, then the URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "onReceivedError: "+failingUrl);
            GalrotixWebView.this.loadUrl("about:blank");
            Util.sendDataMessage(SECTION, ERROR, errorCode+"\t"+description+"\t"+failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted: " + url);
        }

        /**
         * Reports each finished URL, which can include the about:blank loaded after an error.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished: " + url);
            Util.sendDataMessage(SECTION, LOADED, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i(TAG, "onLoadResource: " + url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Always returns true, so the WebView itself never follows a link. Any URL without the
         * unity: prefix opens in another app through ACTION_VIEW, and a missing handler is only
         * logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            // The six-character prefix is removed and the rest is sent as a JS message, so
            // "unity:close" sends "close".
            if (url.startsWith("unity:")) {
                String message = url.substring(6);
                Util.sendDataMessage(SECTION, JS, message);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app opens " + url);
                }
            }
            return true;
        }
    }
}
