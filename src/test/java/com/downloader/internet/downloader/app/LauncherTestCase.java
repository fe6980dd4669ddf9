package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the launcher activity as the system does and stops it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startLauncher() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopLauncher() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's toolbar, which holds the options menu. */
    protected Toolbar actionBar() {
        return activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Selects an item of the options menu shown in the action bar, as a tap on it does. */
    protected void clickMenu(int id) {
        assertTrue(actionBar().getMenu().performIdentifierAction(id, 0));
        idle();
    }

    protected View screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    protected WebView webView() {
        return screen("Browser").findViewById(R.id.wv);
    }

    /** Asks the browser's WebViewClient for a request, as the WebView does for each resource. */
    protected WebResourceResponse intercept(final String url) {
        WebView wv = webView();
        WebResourceResponse response = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        idle();
        return response;
    }

    /**
     * Waits up to five seconds for a condition that a background thread of the app makes true,
     * then runs what it posted to the main thread. Returns whether the condition came true.
     */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (condition.call()) {
                idle();
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
