/*
 * Drives the launcher activity's browser screen: its start state, a progress bar that follows page
 * loads, the WebViewClient's rule for blocking video requests and asking to download them, and the
 * options menu's back, forward and screen-switch items. Tests find the WebView through the
 * "Browser" fragment's tag each time, and reassign activity after a recreation before looking
 * again.
 */
package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class BrowserTest extends LauncherTestCase {

    @Test
    public void startShowsBarMenuAndBrowserOnStartPage() {
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // Masking the display options with DISPLAY_SHOW_TITLE gives 0 only when the title flag is
        // off, so the bar shows no title.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(7, actionBar().getMenu().size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Browser"));
        assertEquals("http://www.facebook.com", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsPageLoad() {
        WebView wv = webView();
        ProgressBar pb = screen("Browser").findViewById(R.id.pb_webview);
        // Hidden first, so that visible after onPageStarted shows the start handler turned it on
        // rather than the layout default.
        pb.setVisibility(View.GONE);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://example.com/", null);
        assertEquals(View.VISIBLE, pb.getVisibility());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(40, pb.getProgress());
        assertEquals(View.VISIBLE, pb.getVisibility());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, pb.getVisibility());
    }

    @Test
    public void videoRequestIsBlockedAndAsksToDownload() {
        // A null response lets the WebView load the page itself, and an ordinary page raises no
        // dialog.
        assertNull(intercept("https://example.com/index.html"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WebResourceResponse response = intercept("https://scontent.example.net/v/video_1.mp4");
        assertNotNull(response);
        // A response with no data takes the video's place, so the WebView gets an empty body for
        // that request.
        assertNull(response.getData());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.ask_download), shadowOf(ask).getTitle());
    }

    @Test
    public void videoRuleNeedsVideoInPathAndScontentHostOrMp4Path() {
        // Blocked through its .mp4 path, with no scontent host.
        assertNotNull(intercept("https://cdn.example.com/media/video_2.mp4"));
        // This case and the next two each lack part of the rule: a scontent host with no video in
        // the path, an .mp4 path with no video, and video in the path with neither scontent nor
        // .mp4; the file URI has both in its path yet is left alone.
        assertNull(intercept("https://scontent.example.net/photo/picture.jpg"));
        assertNull(intercept("https://cdn.example.com/media/clip.mp4"));
        assertNull(intercept("https://cdn.example.com/video/page.html"));
        assertNull(intercept("file:/sdcard/video.mp4"));
    }

    @Test
    public void menuMovesThroughHistoryAndBackToTheSameBrowser() {
        WebView wv = webView();
        clickMenu(R.id.action_back);
        // The back item is handled, as clickMenu asserts, but with no history it makes no goBack
        // call.
        assertEquals(0, shadowOf(wv).getGoBackInvocations());

        // The WebView's history as two visited pages leave it.
        shadowOf(wv).pushEntryToHistory("http://example.com/first");
        shadowOf(wv).pushEntryToHistory("http://example.com/second");
        clickMenu(R.id.action_back);
        assertEquals("http://example.com/first", wv.getUrl());
        clickMenu(R.id.action_forward);
        assertEquals("http://example.com/second", wv.getUrl());

        Fragment browser = activity.getSupportFragmentManager().findFragmentByTag("Browser");
        // Leaving for downloads and returning must bring back the very fragment instance, found
        // again by its tag.
        clickMenu(R.id.action_downloads);
        clickMenu(R.id.action_webbrowser);
        assertSame(browser, activity.getSupportFragmentManager().findFragmentByTag("Browser"));
        clickMenu(R.id.action_downloads);
        // The home item is delivered straight to onOptionsItemSelected, as the up button does, and
        // also returns to the kept browser.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertSame(browser, activity.getSupportFragmentManager().findFragmentByTag("Browser"));
        assertFalse(browser.isRemoving());
    }

    @Test
    public void menuWorksAfterTheActivityIsRecreated() {
        // Turned while the downloads screen is shown: there is no browser to restore.
        clickMenu(R.id.action_downloads);
        // Recreation replaces the activity instance, so the field is reassigned and the looper
        // drained before the menu is used.
        controller.recreate();
        activity = controller.get();
        idle();
        // With no browser fragment present, forward and back must still be handled, as clickMenu
        // asserts.
        clickMenu(R.id.action_forward);
        clickMenu(R.id.action_back);
        clickMenu(R.id.action_webbrowser);
        assertEquals("http://www.facebook.com", shadowOf(webView()).getLastLoadedUrl());

        // Turned while the browser is shown: the restored browser moves through its history.
        controller.recreate();
        activity = controller.get();
        idle();
        shadowOf(webView()).pushEntryToHistory("http://example.com/first");
        shadowOf(webView()).pushEntryToHistory("http://example.com/second");
        clickMenu(R.id.action_back);
        assertEquals("http://example.com/first", webView().getUrl());
    }

    @Test
    public void secondMainActivityMenuWorksAfterRecreation() {
        // A second MainActivity class, from another package, is checked for the same menu handling
        // after recreation.
        ActivityController<com.downloader.fb.downloader.app.MainActivity> second =
                Robolectric.buildActivity(com.downloader.fb.downloader.app.MainActivity.class).setup();
        second.recreate();
        idle();
        assertTrue(second.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_forward)));
        assertTrue(second.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_back)));
        assertNotNull(second.get().getSupportFragmentManager().findFragmentByTag("Browser").getView());
        // The base class's teardown stops only its own controller, so this one is torn down here.
        second.pause().stop().destroy();
    }
}
