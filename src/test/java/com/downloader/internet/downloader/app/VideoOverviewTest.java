package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@Config(shadows = FileImageDecoderShadow.class)
public class VideoOverviewTest extends LauncherTestCase {
    File newer;
    File older;

    File video(String name, long modified) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoDownloaderFacebook");
        folder.mkdirs();
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void makeVideos() throws Exception {
        // One external storage, as on a phone: the app lists it by path, the test writes by folder.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        older = video("older.mp4", 1000000L);
        newer = video("newer.mp4", 2000000L);
        // A frame for the newer file only; the retriever's no-argument getFrameAtTime reads time 1.
        ShadowMediaMetadataRetriever.addFrame(newer.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        clickMenu(R.id.action_videooverview);
    }

    GridView grid() {
        return screen("VideoOverview").findViewById(R.id.gv_list_video);
    }

    /** Draws the grid item at the position, as the grid does, and tells whether it shows a picture. */
    boolean showsPicture(int position) {
        ImageView image = grid().getAdapter().getView(position, null, grid()).findViewById(R.id.iv_overview_item);
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    /** Whether the file holds a whole JPEG, from its start marker to its end marker. */
    static boolean wholeJpeg(File file) throws Exception {
        byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        int n = data.length;
        return n > 4 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[n - 2] == (byte) 0xFF && data[n - 1] == (byte) 0xD9;
    }

    @Test
    public void videosNewestFirstWithCachedFrameThumbnails() throws Exception {
        ListAdapter adapter = grid().getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(newer, adapter.getItem(0));
        assertEquals(older, adapter.getItem(1));
        assertFalse(showsPicture(0));
        assertFalse(showsPicture(1));

        final File thumbnail = new File(activity.getCacheDir(), "newer.mp4.jpg");
        assertTrue(waitFor(() -> wholeJpeg(thumbnail)));
        assertTrue(showsPicture(0));

        // The system clears the cache while the app is in the background; back in front, the
        // thumbnail is made again.
        controller.pause().stop();
        assertTrue(thumbnail.delete());
        controller.restart().resume();
        assertFalse(showsPicture(0));
        assertTrue(waitFor(() -> wholeJpeg(thumbnail)));
        assertTrue(showsPicture(0));
        // No picture and no frame: no thumbnail is cached and the item stays blank.
        assertFalse(new File(activity.getCacheDir(), "older.mp4.jpg").exists());
        assertFalse(showsPicture(1));
    }

    @Test
    public void tapOffersPlayAndDelete() {
        grid().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.choose_video_play), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("video/mp4", view.getType());

        grid().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(newer.exists());
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(older, grid().getAdapter().getItem(0));
    }
}
