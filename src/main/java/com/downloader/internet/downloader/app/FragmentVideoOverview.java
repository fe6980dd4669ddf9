/*
 * Shows the videos saved in one folder under the shared Movies directory as a grid of thumbnails,
 * newest first, and offers to play or delete each one when tapped. onCreateView reads the folder
 * into listVideoFiles and binds the grid's adapter to that list. The adapter draws thumbnails
 * cached as JPEG files in the app cache directory, and queues any file that has none on
 * Thumbnailqueue. ThumbnailThread, started in onResume and interrupted in onStop, checks that
 * queue once a second, writes each thumbnail into the cache, then posts refreshList to the main
 * thread so the grid redraws with the new image.
 */
package com.downloader.internet.downloader.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

public class FragmentVideoOverview extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Files shown in the grid; positions here are grid positions, so the adapter, the click dialog
     * and the delete action all index into it directly.
     */
    private Vector<File> listVideoFiles = new Vector<>();
    /**
     * Files waiting for a thumbnail, added by the adapter on the main thread and drained by
     * ThumbnailThread.
     */
    private ConcurrentLinkedQueue<File> Thumbnailqueue = new ConcurrentLinkedQueue<>();
    /**
     * Absolute paths that are queued or being processed, so a row that is redrawn many times
     * queues its file only once. The thread drops a path after trying it, even when no thumbnail
     * came out, so the next redraw queues that file again. Both threads use it, so it is a
     * concurrent set.
     */
    private ConcurrentSkipListSet<String> FileOnThumbnail = new ConcurrentSkipListSet<>();
    /**
     * onStop swaps this for a fresh, unstarted thread, because a Thread that has run cannot be
     * started again.
     */
    private ThumbnailThread thumbnailThread = new ThumbnailThread();
    private File rootOverview;
    /**
     * Created while the fragment is constructed on the main thread, so refreshList posted from
     * ThumbnailThread runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * notifyDataSetChanged makes the grid call getView again, which now finds the cached JPEG;
     * once the fragment has no view, nothing happens.
     */
    private Runnable refreshList = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if(view != null) {
                GridView gv_list_video = (GridView) view.findViewById(R.id.gv_list_video);
                listVideoAdapter adapter = (listVideoAdapter) gv_list_video.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    /**
     * Sorts in place, newest first: for files modified at 100 and 200, compare(100-file, 200-file)
     * returns 1, so the 200 file goes ahead.
     */
    private void sort(List<File> itemLocationList) {
        Collections.sort(itemLocationList, new Comparator<File>()  {
            @Override
            public int compare(File f1, File f2) {
                long l1=f1.lastModified();
                long l2=f2.lastModified();
                if(l1 < l2) {
                    return 1;
                } else if(l1 > l2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A Thread can be started only once. onStop puts a new one in place; a resume without a
        // stop finds this one running, and start() throws IllegalThreadStateException, which is
        // ignored here.
        try {
            thumbnailThread.start();
        } catch (IllegalThreadStateException ite) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        // The interrupt ends run at once if the thread is sleeping; if it is draining the queue,
        // it finishes the queue and then sees the flag at the loop check.
        thumbnailThread.interrupt();
        thumbnailThread = new ThumbnailThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds <external storage>/Movies/<app folder>, the folder MainActivity.addDownload saves
        // into, and creates it when absent.
        rootOverview = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        rootOverview = new File(rootOverview, "VideoDownloaderFacebook");
        if(!rootOverview.exists()) {
            rootOverview.mkdirs();
        }
        // listFiles returns null when the directory cannot be read, for example if mkdirs failed;
        // the empty array then leaves the grid empty.
        File[] files = rootOverview.listFiles();
        if(files == null) {
            files = new File[0];
        }
        for(File f : files) {
            listVideoFiles.add(f);
        }
        sort(listVideoFiles);
        android.util.Log.e(null, "List video files: " + listVideoFiles.size());
        View rootView = LayoutInflater.from(MainActivity.activity).inflate(R.layout.fragment_video_overview, null);
        GridView gv_list_video = (GridView)rootView.findViewById(R.id.gv_list_video);
        gv_list_video.setOnItemClickListener(this);
        gv_list_video.setAdapter(new listVideoAdapter());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);
        dialogBuilder.setItems(
                new CharSequence[] {
                        getString(R.string.play),
                        getString(R.string.delete)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The chooser lets the user pick a player; the type is always given as
                            // MP4, whatever the file's extension.
                            intent.setDataAndType(Uri.fromFile(listVideoFiles.get(position)), "video/mp4");
                            startActivity(Intent.createChooser(intent, getString(R.string.choose_video_play)));
                        } else {
                            // After removal, later files move up one position, and the grid is
                            // told so its rows match the list again.
                            File deleteFile = listVideoFiles.get(position);
                            listVideoFiles.remove(position);
                            deleteFile.delete();
                            View view = getView();
                            if(view != null) {
                                GridView gv_list_video = (GridView) view.findViewById(R.id.gv_list_video);
                                listVideoAdapter adapter = (listVideoAdapter) gv_list_video.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
        );
        dialogBuilder.setTitle(R.string.choose_action);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Grid adapter over listVideoFiles; each row is one image, either the cached thumbnail or
     * blank until the background thread produces one.
     */
    private class listVideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listVideoFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return listVideoFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            android.util.Log.e(null, "getView");
            if(convertView == null) {
                convertView = LayoutInflater.from(MainActivity.activity).inflate(R.layout.video_overview_item, null);
            }
            ImageView iv_overview_item = (ImageView)convertView.findViewById(R.id.iv_overview_item);
            File file = listVideoFiles.get(position);
            // The cache name is the video's name plus .jpg, the same name ThumbnailThread writes;
            // clip.mp4 maps to clip.mp4.jpg.
            File thumbnail = new File(MainActivity.activity.getCacheDir(), file.getName()  + ".jpg");
            if (thumbnail.exists()) {
                    iv_overview_item.setImageURI(Uri.fromFile(thumbnail));
                } else {
                    // Clears the image so a recycled row does not keep the previous file's
                    // thumbnail.
                    iv_overview_item.setImageBitmap(null);
                    // queue the file for the background thumbnail thread, once per path
                    if (!FileOnThumbnail.contains(file.getAbsolutePath())) {
                        Thumbnailqueue.add(file);
                        FileOnThumbnail.add(file.getAbsolutePath());
                    }
                }
            return convertView;
        }
    }

    /**
     * Loops until interrupted: sleeps one second, then turns every queued file into a square JPEG
     * in the cache directory. The sleep is the only step where an interrupt ends the loop at once.
     */
    private class ThumbnailThread extends Thread {
        @Override
        public void run() {
            while(!isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                while(Thumbnailqueue.size() > 0) {
                    File file = Thumbnailqueue.poll();
                    // A thread stopped while draining can still take the last file first.
                    if (file == null) {
                        break;
                    }
                    try {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(file.getAbsolutePath());
                        android.util.Log.e(null, "get thumbnail");
                        byte[] embeddedPicture = mmr.getEmbeddedPicture();
                        Bitmap bm;
                        // Prefers a picture embedded in the file; without one, takes a
                        // representative frame picked by the retriever.
                        if (embeddedPicture == null) {
                            bm = mmr.getFrameAtTime();
                        } else {
                            bm = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                        }
                        mmr.release();
                        if (bm != null) {
                            try {
                                // Scales and crops around the centre to 512 by 512, so a 1280 by
                                // 720 frame becomes a square cut from its middle.
                                bm = ThumbnailUtils.extractThumbnail(bm, 512, 512);
                                String filename = file.getName();
                                FileOutputStream fos = new FileOutputStream(new File(MainActivity.activity.getCacheDir(), filename + ".jpg"));
                                bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                fos.close();
                                android.util.Log.e(null, "save thumbnaial");
                                // Views may only be touched on the main thread, so the redraw is
                                // handed to the handler.
                                handler.post(refreshList);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if(FileOnThumbnail.contains(file.getAbsolutePath())) {
                            FileOnThumbnail.remove(file.getAbsolutePath());
                        }
                    } catch(Exception e) {
                        // Any failure, such as a file the retriever cannot open, is logged and its
                        // path released, and the loop carries on with the next file.
                        e.printStackTrace();
                        FileOnThumbnail.remove(file.getAbsolutePath());
                    }
                }
            }
        }
    }
}
