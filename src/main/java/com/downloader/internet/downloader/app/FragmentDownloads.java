package com.downloader.internet.downloader.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Lists the downloads tracked by MainActivity and refreshes their progress every 500 ms while
 * visible.
 */
public class FragmentDownloads extends Fragment implements AdapterView.OnItemClickListener {
	private Timer timer;
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_download, container,false);
		ListView lv = (ListView) rootView.findViewById(R.id.lv_downloads);
		lv.setOnItemClickListener(this);
		lv.setAdapter(new DownloadBaseAdapter());
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A resume after a pause alone finds the timer still running, so that one is cancelled.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// First run after 500 ms, then every 500 ms. The timer is cancelled in onStop.
		timer.schedule(new timerTask(), 500, 500);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	

	private class DownloadBaseAdapter extends BaseAdapter {
		private Vector<Long> DownloadItems = new Vector<Long>();
		private DownloadManager downloadManager;

		public DownloadBaseAdapter() {
			// This is the activity's own vector, so the removals below also shorten MainActivity's
			// list.
			DownloadItems = MainActivity.activity.getDownloads();
			downloadManager = (DownloadManager) MainActivity.activity.getSystemService(Activity.DOWNLOAD_SERVICE);
			LinkedList<Long> idremove = new LinkedList<Long>();
			for (Long id : DownloadItems) {
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
				Cursor c = downloadManager.query(query);
				// A download cancelled or removed in the system has no row and is dropped too.
				if (!c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					idremove.addFirst(id);
				}
				c.close();
			}
			// Removal is done after the loop because removing inside the for-each would throw
			// ConcurrentModificationException.
			for (Long id : idremove) {
				DownloadItems.remove(id);
			}
		}

		@Override
		public int getCount() {
			return DownloadItems.size();
		}

		@Override
		public Object getItem(int position) {
			return DownloadItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(MainActivity.activity).inflate(R.layout.download_adapter_item,null);
			}
			Long id = DownloadItems.get(position);
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
			Cursor c = downloadManager.query(query);
			// The row is gone when the download was removed since the last pass; the next pass drops it.
			if (!c.moveToFirst()) {
				c.close();
				return convertView;
			}
			long DownloadedBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long DownloadSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			String titleText = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
			TextView downloadTitle = (TextView) convertView.findViewById(R.id.download_title);
			downloadTitle.setText(titleText);
			TextView view = (TextView) convertView.findViewById(R.id.download_size);
			view.setText(Formatter.formatFileSize(MainActivity.activity, DownloadSize));
			ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.download_progress);
			// The percentage is based on bytes so far over the total size. For example, 2,500,000
			// of 10,000,000 bytes gives 25.
			double percent = DownloadedBytes / (double)DownloadSize * 100;
			pb.setMax(100);
			pb.setProgress((int)percent);
			c.close();
			return convertView;
		}
	}

	/**
	 * Runs on the timer thread. It finds the successfully finished and the removed ids, then posts
	 * their removal from the shared list and a list refresh to the UI thread, where the adapter
	 * reads that list. Failed or pending downloads stay in the list.
	 */
	private class timerTask extends TimerTask {
		private LinkedList<Long> idremove = new LinkedList<Long>();
		@Override
		public void run() {
			// The same task instance runs repeatedly, so leftovers from the previous pass are
			// cleared first.
			idremove.clear();
	        DownloadManager downloadManager = (DownloadManager) MainActivity.activity.getSystemService(Activity.DOWNLOAD_SERVICE);
	        final Vector<Long> DownloadIds = MainActivity.activity.getDownloads();
			// A copy, as the UI thread adds and removes ids meanwhile.
			for (Long id : new Vector<Long>(DownloadIds)) {
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
				Cursor c = downloadManager.query(query);
				// A download cancelled or removed in the system has no row and is dropped too.
				if (!c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					idremove.addFirst(id);
				}
				c.close();
			}
			final LinkedList<Long> finished = new LinkedList<Long>(idremove);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (Long id : finished) {
						DownloadIds.remove(id);
					}
					View rootView = getView();
					// The view can be gone after the fragment stops but before the timer is
					// cancelled.
					if (rootView != null) {
						ListView lv = (ListView) rootView.findViewById(R.id.lv_downloads);
						DownloadBaseAdapter adapter = (DownloadBaseAdapter) lv.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
}
