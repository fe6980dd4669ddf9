/*
 * Tests the download flow of the launcher activity against Robolectric's DownloadManager: the
 * browser's ask dialog enqueues a video into a folder under Movies, a completion broadcast drops
 * one id, and the downloads screen's refresh pass drops successful and removed downloads while
 * keeping failed and pending ones. The helpers add a download through the activity and then set
 * its state on the shadow request. A timer posts its pass to the main looper, and the tests decide
 * when that pass runs.
 */
package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class DownloadsTest extends LauncherTestCase {

    /**
     * Looks up the shadow of the request DownloadManager holds for an id, through which the tests
     * read what was enqueued and set status and sizes.
     */
    ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    long download(String url, int status) {
        activity.addDownload(Uri.parse(url));
        // The newest id is taken as the last element, so this relies on addDownload appending to
        // the activity's list.
        long id = activity.getDownloads().lastElement();
        request(id).setStatus(status);
        return id;
    }

    /** Waits until the refresh timer's pass has posted to the main thread, and leaves it there. */
    static void waitForTimerPass() throws InterruptedException {
        // Running pending work first means the loop below waits only for something posted
        // afterward, by the timer's thread.
        idle();
        // Polls at most 50 times 100 ms, five seconds in all, and returns silently if nothing
        // arrives.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
    }

    /** The browser's dialog for a spotted video, as its WebViewClient raises it. */
    AlertDialog askForVideo(String url) {
        intercept(url);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadButtonEnqueuesIntoTheVideoFolder() {
        // The negative button declines, so nothing is enqueued.
        askForVideo("https://scontent.example.net/v/video_1.mp4").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.getDownloads().isEmpty());

        askForVideo("https://scontent.example.net/v/video_1.mp4").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.getDownloads().size());
        ShadowDownloadManager.ShadowRequest request = request(activity.getDownloads().get(0));
        assertEquals(Uri.parse("https://scontent.example.net/v/video_1.mp4"), request.getUri());
        // Title and file name both come from the URL's last path segment, video_1.mp4.
        assertEquals("video_1.mp4", request.getTitle());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoDownloaderFacebook");
        assertEquals(Uri.fromFile(new File(folder, "video_1.mp4")), request.getDestination());
        assertEquals(activity.getString(R.string.start_download, "video_1.mp4"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completeBroadcastDropsThatDownload() {
        long done = download("https://example.com/video/a.mp4", DownloadManager.STATUS_RUNNING);
        long other = download("https://example.com/video/b.mp4", DownloadManager.STATUS_RUNNING);
        clickMenu(R.id.action_downloads);
        // The broadcast carries only the first id, so the second must stay listed.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
        idle();
        assertEquals(Arrays.asList(other), activity.getDownloads());
        // The shown list knows of the change, else its next layout throws.
        assertEquals(1, ((ListView) screen("Downloads").findViewById(R.id.lv_downloads)).getCount());
    }

    @Test
    public void downloadsScreenShowsProgressRefreshesAndStopsWithTheActivity() throws Exception {
        final long id = download("https://example.com/video/clip.mp4", DownloadManager.STATUS_RUNNING);
        // 25 of 100 bytes; row 0 then shows progress 25.
        request(id).setBytesSoFar(25);
        request(id).setTotalSize(100);
        clickMenu(R.id.action_downloads);
        ListView list = screen("Downloads").findViewById(R.id.lv_downloads);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("clip.mp4", ((TextView) row.findViewById(R.id.download_title)).getText().toString());
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());

        // In this part completion is seen only through the refresh timer, not a broadcast.
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Until the timer's pass reaches the main thread, the list and its adapter agree.
        waitForTimerPass();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Running the pass drops the successful id from both the activity's list and the adapter.
        idle();
        assertTrue(activity.getDownloads().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        long failed = download("https://example.com/video/failed.mp4", DownloadManager.STATUS_FAILED);
        // A pause alone, as under another app's window, then the stop.
        controller.pause().resume().pause().stop();
        // The status changes only after the stop, so a pass run now would drop the id.
        request(failed).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Waiting 1.1 s gives a timer that outlived the stop time to post a pass; the id stays, so
        // none ran.
        Thread.sleep(1100);
        idle();
        assertEquals(Arrays.asList(failed), activity.getDownloads());
    }

    @Test
    public void downloadsScreenDropsSuccessfulAndRemovedDownloads() throws Exception {
        // Successful and removed downloads are dropped when the screen opens, while failed and
        // pending stay, in the order added.
        download("https://example.com/video/done.mp4", DownloadManager.STATUS_SUCCESSFUL);
        long failed = download("https://example.com/video/failed.mp4", DownloadManager.STATUS_FAILED);
        long pending = download("https://example.com/video/pending.mp4", DownloadManager.STATUS_PENDING);
        // Cancelled by the user in the system's downloads.
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is removed from DownloadManager itself, not from the activity's list.
        dm.remove(download("https://example.com/video/removed.mp4", DownloadManager.STATUS_RUNNING));
        clickMenu(R.id.action_downloads);
        ListView list = screen("Downloads").findViewById(R.id.lv_downloads);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList(failed, pending), activity.getDownloads());

        dm.remove(pending);
        // Drawing the row of the now-removed pending download must not throw, and the next timer
        // pass then drops its id.
        list.getAdapter().getView(1, null, list);
        waitForTimerPass();
        idle();
        assertEquals(Arrays.asList(failed), activity.getDownloads());
    }
}
