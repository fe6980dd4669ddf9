/*
 * Hosts the app's screens in one container and switches between the browser, the downloads list
 * and the saved-video grid from the action-bar menu. It holds the static activity reference that
 * FragmentVideoOverview uses as its context, and starts video downloads through the system
 * DownloadManager. It keeps their ids in downloadIds until a completion broadcast removes them.
 * Startup also configures an ad SDK and starts its banner and interstitial ads. When that SDK
 * reports an error, a second ad library is loaded instead, and it shows a bubble ad one second
 * after loading; the back button hides that bubble first.
 */
package com.downloader.internet.downloader.app;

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
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.bvznimpz.hkhxxjyt230802.AdConfig;
import com.bvznimpz.hkhxxjyt230802.AdListener;
import com.bvznimpz.hkhxxjyt230802.EulaListener;
import com.bvznimpz.hkhxxjyt230802.Main;

import java.util.Vector;

public class MainActivity extends AppCompatActivity implements AdListener, EulaListener {

    /**
     * Set at the start of onCreate; other classes reach the activity through it to inflate views,
     * build dialogs and find the cache directory. A recreated activity overwrites it.
     */
    public static MainActivity activity;
    /**
     * The same browser instance is put back whenever the menu returns to it, so the back and
     * forward items act on it even while another screen is shown.
     */
    private FragmentBrowser fragmentBrowser;
    /**
     * Ids of downloads started by addDownload and not yet reported complete; getDownloads hands
     * out this same vector.
     */
    private Vector<Long> downloadIds = new Vector<>();
    private ShareActionProvider mShareActionProvider;
    private Handler handler = new Handler();
    /**
     * Created only when the ad SDK reports an error; until then onBackPressed finds it null.
     */
    private Appnext appnext;
    private Main main;
    private boolean adloaded;
    private boolean bannerad;

    private BroadcastReceiver downloadCompleteListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0. The boxed Long picks Vector.remove(Object), not remove(int
            // index), and an id not started here, such as another app's download, removes nothing.
            Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            downloadIds.remove(id);
            // The downloads list reads this vector, so a shown list is told at once.
            Fragment downloads = getSupportFragmentManager().findFragmentByTag("Downloads");
            if (downloads != null && downloads.getView() != null) {
                ListView lv = (ListView) downloads.getView().findViewById(R.id.lv_downloads);
                ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so code that runs during it, including fragment
        // restoration, already finds the reference.
        activity = this;
        super.onCreate(savedInstanceState);

        // Ad settings are set before the Main object is built and its ads are started at the end
        // of onCreate; this activity receives both the EULA and the ad callbacks.
        AdConfig.setAppId(123456);
        AdConfig.setApiKey("YOUR_API_KEY");
        AdConfig.setEulaListener(this);
        AdConfig.setAdListener(this);
        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);



        // Hides the title and home icon; the later setDisplayShowHomeEnabled(false) overrides the
        // earlier true.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeAsUpIndicator(R.drawable.ic_launcher);
        ColorDrawable cd = new ColorDrawable();
        cd.setColor(Color.WHITE);
        ab.setBackgroundDrawable(cd);

        setContentView(R.layout.activity_main);
        // On first launch the browser is added; after recreation the fragment manager restores
        // whatever screen was shown, so nothing new is added.
        if (savedInstanceState == null) {
            fragmentBrowser = new FragmentBrowser();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragmentBrowser, "Browser").commit();
        } else {
            // The restored browser when it was the screen shown, else a new one for the menu.
            fragmentBrowser = (FragmentBrowser) getSupportFragmentManager().findFragmentByTag("Browser");
            if (fragmentBrowser == null) {
                fragmentBrowser = new FragmentBrowser();
            }
        }
        // Stays registered until onDestroy, so completions that arrive while another screen is
        // shown still clear their ids.
        registerReceiver(downloadCompleteListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        main = new Main(this);
        main.start360BannerAd(this);
        main.startInterstitialAd(AdConfig.AdType.smartwall);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible bubble ad; only a later press goes back.
        if(appnext != null && appnext.isBubbleVisible()) {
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
        // When there is no provider, the share case in onOptionsItemSelected opens a chooser with
        // the same intent.
        mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
        if(mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(getDefaultIntent());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screen changes use replace with the tags other code looks up, such as "Downloads" for
        // the completion receiver. commitAllowingStateLoss lets a change go through after state is
        // saved, though that change can be lost on recreation. The downloads and video screens get
        // a new fragment each time.
        int id = item.getItemId();

        if (id == R.id.action_share) {
            startActivity(Intent.createChooser(getDefaultIntent(), "Choose app to using"));
        } else if(id == android.R.id.home) {
            Log.e(null, "home click");
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if(id == R.id.action_downloads) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentDownloads(), "Downloads").commitAllowingStateLoss();
        } else if(id == R.id.action_webbrowser) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if(id == R.id.action_forward) {
            // Forward and back act on the kept browser whether or not it is the screen shown.
            fragmentBrowser.forward();
        } else if(id == R.id.action_back) {
            fragmentBrowser.backward();
        } else if(id == R.id.action_videooverview) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentVideoOverview(), "VideoOverview").commitAllowingStateLoss();
        } else if(id == R.id.action_help) {
            AlertDialog.Builder DialogHelpBuilder = new AlertDialog.Builder(this);
            DialogHelpBuilder.setTitle(R.string.help);
            DialogHelpBuilder.setMessage(R.string.help_description);
            DialogHelpBuilder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = DialogHelpBuilder.create();
            dialog.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Queues one download over mobile data or Wi-Fi, roaming allowed, with a progress
     * notification. The URL's last path segment names the file: a URL ending in /clip.mp4 saves as
     * Movies/<app folder>/clip.mp4, where FragmentVideoOverview lists it.
     */
    public void addDownload(Uri downloadUrl) {
        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(false);
        request.setTitle(downloadUrl.getLastPathSegment());
        // setNotificationVisibility exists only from API 11, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "VideoDownloaderFacebook/" + downloadUrl.getLastPathSegment());
        // enqueue returns the id that the completion broadcast later carries; keeping it lets the
        // receiver remove the entry.
        long id = downloadManager.enqueue(request);
        downloadIds.add(id);
        Toast.makeText(this, getString(R.string.start_download, downloadUrl.getLastPathSegment()), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the live vector itself, so readers see additions and removals as they happen.
     */
    public Vector<Long> getDownloads() {
        return downloadIds;
    }

    /**
     * Builds a plain-text share intent whose text ends with a store link made from this app's
     * package name.
     */
    public Intent getDefaultIntent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, "Get the new video downloader for facebook on google play. https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName());
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAdCached(AdConfig.AdType adType) {
        try{
            main.showCachedAd(adType);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void noAdListener() {

    }

    @Override
    public void onAdShowing() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLoadingListener() {

    }

    @Override
    public void onAdLoadedListener() {

    }

    @Override
    public void showingEula() {

    }

    @Override
    public void onCloseListener() {

    }

    @Override
    public void onAdExpandedListner() {

    }

    @Override
    public void onAdClickedListener() {

    }

    @Override
    public void optinResult(boolean b) {

    }

    @Override
    public void onIntegrationError(String s) {
        appnext = new Appnext(this);
        appnext.setAdLoadInterface(new OnAdLoadInterface() {
            @Override
            public void adLoaded() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread through the handler, one second after the load
                        // callback.
                        appnext.showBubble();
                    }
                }, 1000);
            }
        });
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        appnext.cacheAd();
    }

    @Override
    public void onAdError(String s) {
        appnext = new Appnext(this);
        appnext.setAdLoadInterface(new OnAdLoadInterface() {
            @Override
            public void adLoaded() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appnext.showBubble();
                    }
                }, 1000);
            }
        });
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        appnext.cacheAd();
    }
}
