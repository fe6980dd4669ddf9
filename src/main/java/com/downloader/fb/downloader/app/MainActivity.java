/*
 * Sets up a white action bar and one content container that the options menu switches between a
 * kept browser fragment and newly created downloads and video-overview fragments. addDownload
 * enqueues a request with the system DownloadManager and adds its id to downloadIds, and a
 * receiver for the download-complete broadcast removes that id again. getDownloads hands out that
 * same Vector rather than a copy. An ad bubble is shown at startup, and closing it starts a timed
 * chain in scheduleBubble that shows fresh bubbles at growing intervals.
 */
package com.downloader.fb.downloader.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.PopupClosedInterface;
import com.downloader.internet.downloader.app.FragmentBrowser;
import com.downloader.internet.downloader.app.FragmentDownloads;
import com.downloader.internet.downloader.app.FragmentVideoOverview;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Hosts the browser, downloads and video-overview fragments, tracks the ids of downloads it
 * enqueued, and runs the ad bubble.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Replaced by a new instance each time scheduleBubble shows a bubble, so onBackPressed and the
     * visibility checks act on the newest bubble.
     */
    private Appnext appnext;

    /**
     * Set in onCreate. The fragments use the internet package's MainActivity, the launcher, not
     * this one.
     */
    public static MainActivity activity;
    /**
     * Ids enqueued by addDownload that no completion broadcast has removed yet. Vector methods are
     * each synchronized, and the list is shared with every caller of getDownloads.
     */
    private Vector<Long> downloadIds = new Vector<Long>();
    private ShareActionProvider mShareActionProvider;
    /**
     * Kept so the home and web-browser menu items show the same browser instance again, with its
     * page history, instead of a new one.
     */
    private FragmentBrowser fragmentBrowser;
    private Handler handler = new Handler();
    private boolean bannerad, adloaded;

    private BroadcastReceiver downloadCompleteListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The boxed Long makes remove(Object) match by value; an id that is not in the list,
            // including the default 0 when the extra is missing, leaves it unchanged.
            Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            downloadIds.remove(id);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overwritten by each new instance, for example after rotation, and not cleared in
        // onDestroy.
        activity = this;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // This later false overrides the true set two lines above, so no home icon is shown.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);

        ColorDrawable cd = new ColorDrawable();
        cd.setColor(Color.WHITE);
        getSupportActionBar().setBackgroundDrawable(cd);
        setContentView(R.layout.activity_main);
        // On a fresh start the browser is added; after recreation the fragment manager restores
        // what was shown, and adding again would stack a second browser.
        if (savedInstanceState == null) {
            fragmentBrowser = new FragmentBrowser();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentBrowser, "Browser").commit();
        } else {
            // The restored browser when it was the screen shown, else a new one for the menu.
            fragmentBrowser = (FragmentBrowser) getSupportFragmentManager().findFragmentByTag("Browser");
            if (fragmentBrowser == null) {
                fragmentBrowser = new FragmentBrowser();
            }
        }

        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(downloadCompleteListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        {
            appnext = new Appnext(this);
            appnext.setAppID("YOUR_APPNEXT_APP_ID");

            // Only this first instance gets the close callback. The replacement bubbles created in
            // scheduleBubble have none, so closing them starts no new chain.
            appnext.setPopupClosedCallback(new PopupClosedInterface() {
                @Override
                public void popupClosed() {
                    // Starts the timed chain with a 20-second delay and count 0.
                    scheduleBubble(20000, 0);
                }
            });

            appnext.showBubble();
        }
    }

    /**
     * Waits time milliseconds, then on the UI thread either retries with the same values while a
     * bubble is still visible, or shows a fresh bubble and schedules the next step. Returns false
     * without scheduling once count reaches 4, true otherwise. Trace from popupClosed: counts 0,
     * 1, 2 and 3 each show one bubble, after 20, 20, 25 and 30 seconds, and the call with count 4
     * and 35 seconds returns false, ending the chain after four bubbles.
     */
    private boolean scheduleBubble(final int time, final int count) {
        if (count >= 4) {
            return false;
        }
        // A new Timer, and so a new background thread, for every step.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer has this one task, so its thread ends with it.
                timer.cancel();
                // The bubble and the appnext field are touched only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appnext.isBubbleVisible()) {
                            // Postponed by the same delay without advancing count, so a bubble
                            // left open delays the whole chain.
                            scheduleBubble(time, count);
                        } else {
                            appnext = new Appnext(MainActivity.this);
                            appnext.setAppID("YOUR_APPNEXT_APP_ID");
                            appnext.showBubble();
                            if (count == 0) {
                                scheduleBubble(time, count + 1);
                            } else if (count == 1) {
                                scheduleBubble(25000, count + 1);
                            } else if (count == 2) {
                                scheduleBubble(30000, count + 1);
                            } else if (count == 3) {
                                scheduleBubble(35000, count + 1);
                            } else if (count == 4) {
                                scheduleBubble(35000, count + 1);
                            }

                        }
                    }
                });

            }
        }, time);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible bubble; only a press with no bubble showing reaches the
        // default behaviour.
        if (appnext != null && appnext.isBubbleVisible()) {
            appnext.hideBubble();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onDestroy() {
        unregisterReceiver(downloadCompleteListener);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);

        // Null when the share item has no action provider, hence the check before setting the
        // intent.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(getDefaultIntent());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean selected = true;
        if (id == R.id.action_share) {
            startActivity(Intent.createChooser(getDefaultIntent(), "Choose app to using"));
        } else if (id == android.R.id.home) {
            Log.e(null, "home click");
            // commitAllowingStateLoss lets the swap run even after the state has been saved, at
            // the cost of the change being lost if the activity is later restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if (id == R.id.action_downloads) {
            // Built anew on each selection, so the downloads screen keeps no state between visits.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentDownloads(), "Downloads").commitAllowingStateLoss();
        } else if (id == R.id.action_webbrowser) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if (id == R.id.action_forward) {
            // Acts on the kept browser even while another fragment is shown; the browser checks
            // for a missing WebView itself.
            fragmentBrowser.forward();
        } else if (id == R.id.action_back) {
            fragmentBrowser.backward();
        } else if (id == R.id.action_videooverview) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentVideoOverview(), "VideoOverview").commitAllowingStateLoss();
        } else if (id == R.id.action_help) {
            AlertDialog.Builder DialogHelpBuilder = new AlertDialog.Builder(this);
            DialogHelpBuilder.setTitle(R.string.help);
            DialogHelpBuilder.setMessage(R.string.help_description);
            DialogHelpBuilder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = DialogHelpBuilder.create();
            dialog.show();
        } else {
            // Items not handled here go to the superclass, and its result is returned.
            selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    /**
     * Enqueues the URI over Wi-Fi or mobile data, roaming allowed, hidden from the system
     * Downloads app but with a visible notification. The file goes to a subfolder of the public
     * Movies directory and is named after the last path segment: a URI ending in /v/clip.mp4 is
     * saved as clip.mp4 with the title clip.mp4.
     */
    public void addDownload(Uri downloadUrl) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(false);
        request.setTitle(downloadUrl.getLastPathSegment());
        // setNotificationVisibility exists from Honeycomb on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDestinationInExternalPublicDir(String.format("%s/%s", Environment.DIRECTORY_MOVIES, "VideoDownloaderFacebook"), downloadUrl.getLastPathSegment());
        long id = downloadManager.enqueue(request);
        // Recorded so the completion receiver and callers of getDownloads can follow this
        // download.
        downloadIds.add(id);
        Toast.makeText(this, getString(R.string.start_download, downloadUrl.getLastPathSegment()), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the live list, so a caller that removes ids changes what this activity tracks.
     */
    public Vector<Long> getDownloads() {
        return downloadIds;
    }

    // Builds the intent used to share the app
    public Intent getDefaultIntent() {
        // Used both by the menu's share provider and by the share item; the link carries this
        // app's package name at run time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, "Get the new video downloader for facebook on google play. https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
