/*
 * Runs map and wiki-article downloads, unpacking and deletion in the background, driven by local
 * broadcasts from the UI and answering through local broadcasts plus one shared status
 * notification. The receiver registered in onCreate dispatches each command. A download creates a
 * MapDownloadAsyncTask, kept in mDownloadTasks by map id, which sizes both archives, downloads
 * them through a Listener that merges both files into one percentage, unzips them and then
 * completes map setup. Done, error and cancel paths rewrite the same notification and broadcast
 * the outcome, and a failed task stays registered so a retry reuses its options. Deletions run as
 * MapDeletionAsyncTask on the thread pool, and leftover zip archives are swept when the service is
 * created.
 */
package com.elbedor.android.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.MapHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;
import com.elbedor.android.lib.ui.listeners.FileDownloadProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The MapManageService handles and manages all downloads, deletes and unzips. It operates independently from the UI.
 * Following commands can be issued from the UI.
 */
public class MapManageService extends Service {

	/**
	 * Every state uses this one id, so each update replaces the visible notification instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 55;
	/**
	 * One builder shared by all tasks; title and icons set in showNotification persist through the
	 * later progress, done, error and cancel updates, which only change text, progress and tap
	 * action.
	 */
	Notification.Builder mBuilder;
	NotificationManager mNotifyManager;
	public static final String EXTENSION_ZIP = ".ZIP";

	/**
	 * Keyed by map id. Successful and canceled tasks are removed, while a failed task stays with
	 * hasErrorHappened set so startMapDownload can retry with its options and sendErrorMapIds can
	 * report it.
	 */
	Map<Integer, MapDownloadAsyncTask> mDownloadTasks = new HashMap<Integer, MapDownloadAsyncTask>();

	/**
	 * Each action is tested on its own; an intent without extras reaching the download, delete or
	 * cancel branches would fail on the Bundle lookup.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			Logger.i("MapManageService", "onReceive(): " + action);
			if (action.equals(Const.BROADCAST_DOWNLOAD_MAP)) {
				startMapDownload(extras);
			}
			if (action.equals(Const.BROADCAST_DELETE_MAP)) {
				startMapDeletion(extras);
			}
			if (action.equals(Const.BROADCAST_CANCEL_DOWNLOAD)) {
				cancelMapDownload(extras);
			}
			// Answers with up to three broadcasts, each sent only when its id list is non-empty,
			// so a listener must not wait for all of them.
			if (action.equals(Const.BROADCAST_PROCESSING_MAP_IDS_REQUEST)) {
				sendDownloadingMapIds();
				sendUnzippingMapIds();
				sendErrorMapIds();
			}
		}
	};
	/**
	 * Badge count shown on the notification: raised by showNotification for each started download
	 * and lowered on error and cancel.
	 */
	int numNotification = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.i("MapManageService", "onCreate()");

		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.BROADCAST_DOWNLOAD_MAP);
		filter.addAction(Const.BROADCAST_DELETE_MAP);
		filter.addAction(Const.BROADCAST_CANCEL_DOWNLOAD);
		filter.addAction(Const.BROADCAST_PROCESSING_MAP_IDS_REQUEST);

		// Local registration means only broadcasts sent inside this app reach the receiver; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this);

		// Because the id is fixed, this removes any notification still showing from an earlier run
		// of the service.
		mNotifyManager.cancel(NOTIFICATION_ID);
		// Archives are deleted after unpacking, so any zip still present belongs to an interrupted
		// download.
		cleanCanceledZipFiles();
	}

	@Override
	public void onDestroy() {
		Logger.i("MapManageService", "onDestroy()");
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i("MapManageService", "onStartCommand():");
		// Don't let the system restart the service after it was killed
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients talk to the service only through local broadcasts.
		return null;
	}

	private void sendBroadcastActionWithMapId(String action, int mapId) {
		Intent i = new Intent(action);
		i.putExtra(Const.EXTRA_MAP_ID, mapId);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}

	private void sendBroadcastIntent(Intent i) {
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}

	// map id in extras
	private void startMapDownload(Bundle extras) {

		// A request without a map id is ignored. Defaults are both map and wiki, with an empty
		// discover channel, which tagMapDownloadAttemptEvent treats as a plain new download.
		if (extras.containsKey(Const.EXTRA_MAP_ID)) {
			boolean loadMap = true;
			boolean loadWiki = true;
			String mapDiscoverChannel = "";

			if(extras.containsKey(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP)){
				loadMap = extras.getBoolean(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP);
			}
			if(extras.containsKey(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI)){
				loadWiki = extras.getBoolean(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI);
			}
			if(extras.containsKey(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL)){
				mapDiscoverChannel = extras.getString(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL);
			}

			int mapId = extras.getInt(Const.EXTRA_MAP_ID);
			/* if the task failed before, continue with its arguments, else use the user-defined arguments */
			if (mDownloadTasks != null && mDownloadTasks.containsKey(mapId) && mDownloadTasks.get(mapId) != null
					&& mDownloadTasks.get(mapId).hasErrorHappened) {
				loadMap = mDownloadTasks.get(mapId).downloadMap;
				loadWiki = mDownloadTasks.get(mapId).downloadWiki;
				mapDiscoverChannel = mDownloadTasks.get(mapId).mapDiscoverChannel;

			}
			// The entry is replaced before the task starts, so status queries see it at once.
			// execute() uses AsyncTask's default executor, which on current platform versions runs
			// tasks one after another, so a second download waits for the first.
			mDownloadTasks.put(mapId, new MapDownloadAsyncTask(loadWiki, loadMap, mapId, mapDiscoverChannel));
			mDownloadTasks.get(mapId).execute();
		}
	}

	// map id
	private void startMapDeletion(Bundle extras) {
		if (extras.containsKey(Const.EXTRA_MAP_ID)) {
			// Runs on the thread pool so a deletion is not queued behind a running download on the
			// serial executor.
			new MapDeletionAsyncTask(extras.getInt(Const.EXTRA_MAP_ID)).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// map id has to be added to extras
	private void cancelMapDownload(Bundle extras) {
		if (extras.containsKey(Const.EXTRA_MAP_ID)) {
			int mapId = extras.getInt(Const.EXTRA_MAP_ID);
			// These defaults are reported when no task is registered for the id, so the canceled
			// broadcast always goes out.
			boolean loadMap = true;
			boolean loadWiki = true;
			if (mDownloadTasks != null && mDownloadTasks.get(mapId) != null
					&& mDownloadTasks.get(mapId).mapId == mapId) {
				Logger.i("MapManageService", "MapDownloadAsyncTask: cancel " + mapId);
				loadMap = mDownloadTasks.get(mapId).downloadMap;
				loadWiki = mDownloadTasks.get(mapId).downloadWiki;
				// cancel(true) interrupts the worker thread; the listener flag is what unzip
				// checks, since it reads progressListener.isCanceled rather than isCancelled().
				mDownloadTasks.get(mapId).cancel(true);
				mDownloadTasks.get(mapId).mListener.setIsCanceled(true);
				mDownloadTasks.get(mapId).tagMapDownloadAttemptEvent(Const.LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_CANCELLED_DOWNLOAD);

				// AsyncTask skips onPostExecute for a canceled task, so this removal is the only
				// one it gets; its own cleanup is the cancel branch at the end of doInBackground.
				mDownloadTasks.remove(mapId);
			}
			// The flags go back to the UI so it can restore or repeat the same choice of map and
			// articles.
			sendCanceledBroadcast(mapId, loadMap, loadWiki);
		}
	}

	private void sendUnzipBroadcast(int id) {
		sendBroadcastActionWithMapId(Const.BROADCAST_DOWNLOAD_MAP_START_UNZIP, id);
		// Switches to an indeterminate bar and drops the tap action while the archives are
		// unpacked.
		mBuilder.setContentText(getString(R.string.drawer_item_state_installing)).setProgress(0, 0, true)
				.setContentIntent(null);
		Notification notif;
		// Notification.Builder.build() exists from API 16; older versions use the deprecated
		// getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notif = mBuilder.build();
		}
		else {
			notif = mBuilder.getNotification();
		}
		mNotifyManager.notify(NOTIFICATION_ID, notif);
	}

	private void sendDoneBroadcast(int mapId) {
		sendBroadcastActionWithMapId(Const.BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE, mapId);

		Intent notifyIntent = new Intent(getApplicationContext(), AppLaunchActivity.class);
		notifyIntent.putExtra(Const.EXTRA_MAP_ID, mapId);
		// Request code 0 with FLAG_UPDATE_CURRENT means this intent's extras replace those of any
		// pending intent to the same activity created earlier, including the error one.
		PendingIntent notifyPIntent = PendingIntent.getActivity(MapManageService.this, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// setOngoing(false) makes the finished notification dismissible; the auto-cancel set in
		// showNotification removes it when tapped.
		mBuilder.setContentText(getString(R.string.not_download_complete)).setProgress(0, 0, false).setOngoing(false)
				.setContentIntent(notifyPIntent);
		Notification notif;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notif = mBuilder.build();
		}
		else {
			notif = mBuilder.getNotification();
		}
		mNotifyManager.notify(NOTIFICATION_ID, notif);

	}

	private void sendErrorBroadcast(int mapId) {
		sendBroadcastActionWithMapId(Const.BROADCAST_DOWNLOAD_MAP_ERROR, mapId);

		// Unlike the done notification, tapping this one opens the launcher activity without a map
		// id.
		Intent notifyIntent = new Intent(getApplicationContext(), AppLaunchActivity.class);
		PendingIntent notifyPIntent = PendingIntent.getActivity(MapManageService.this, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		numNotification--;
		mBuilder.setContentText(getString(R.string.not_download_error)).setProgress(0, 0, false).setOngoing(false)
				.setContentIntent(notifyPIntent);
		Notification notif;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notif = mBuilder.build();
		}
		else {
			notif = mBuilder.getNotification();
		}
		mNotifyManager.notify(NOTIFICATION_ID, notif);
	}

	private void sendCanceledBroadcast(int mapId, boolean loadMap, boolean loadWiki) {
		Intent i = new Intent(Const.BROADCAST_DOWNLOAD_MAP_CANCELED);
		i.putExtra(Const.EXTRA_MAP_ID, mapId);
		i.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP, loadMap);
		i.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI, loadWiki);
		sendBroadcastIntent(i);

		numNotification--;
		mBuilder.setContentText(getString(R.string.not_download_canceled)).setProgress(0, 0, false).setOngoing(false)
				.setContentIntent(null);
		Notification notif;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notif = mBuilder.build();
		}
		else {
			notif = mBuilder.getNotification();
		}
		mNotifyManager.notify(NOTIFICATION_ID, notif);
	}

	/**
	 * Lists ids of tasks that have not failed, which includes tasks currently unzipping, so an id
	 * can appear in both this and the unzipping list.
	 */
	private void sendDownloadingMapIds() {
		if (mDownloadTasks == null || mDownloadTasks.size() == 0) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Const.BROADCAST_DOWNLOADING_MAP_IDS);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id : mDownloadTasks.keySet()) {
			// Failed tasks stay in mDownloadTasks, so the error flag is what separates them from
			// active ones.
			if (!mDownloadTasks.get(id).hasErrorHappened) {
				ids.add(id);
			}
		}
		if (ids.size() != 0) {
			i.putIntegerArrayListExtra(Const.EXTRA_DOWNLOADING_MAP_IDS, ids);
			sendBroadcastIntent(i);
		}
	}

	private void sendUnzippingMapIds() {

		if (mDownloadTasks == null || mDownloadTasks.size() == 0) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Const.BROADCAST_UNZIPPING_MAP_IDS);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id : mDownloadTasks.keySet()) {
			// isUnzipping is true only between sendUnzipBroadcast and the end of unzip, and is
			// cleared again in onPostExecute.
			if (mDownloadTasks.get(id).isUnzipping) {
				ids.add(id);
			}
		}
		if (ids.size() != 0) {
			i.putIntegerArrayListExtra(Const.EXTRA_UNZIPPING_MAP_IDS, ids);
			sendBroadcastIntent(i);
		}
	}

	private void sendErrorMapIds() {
		if (mDownloadTasks == null || mDownloadTasks.size() == 0) {
			return;
		}
		Intent i = new Intent();
		i.setAction(Const.BROADCAST_ERROR_MAP_IDS);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id : mDownloadTasks.keySet()) {
			// These are the failed tasks kept for retry; a retry replaces the entry and so drops
			// the id from this list.
			if (mDownloadTasks.get(id).hasErrorHappened) {
				ids.add(id);
			}
		}
		if (ids.size() != 0) {
			i.putIntegerArrayListExtra(Const.EXTRA_ERROR_MAP_IDS, ids);
			sendBroadcastIntent(i);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger.i("MapManageService", "onTaskRemoved()");
		// The notification is cancelled only while tasks are registered; the in-progress
		// preference is cleared either way.
		if (mDownloadTasks == null || mDownloadTasks.size() == 0) {
		}
		else {
			mNotifyManager.cancel(NOTIFICATION_ID);
		}

		PreferenceHelper prefs = PreferenceHelper.getInstance(MapManageService.this);
		prefs.removeMapLoadingInProgress();
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * One attempt to fetch a map archive, its wiki archive or both, then unpack and set them up.
	 * Progress, status flags and analytics state live on the instance, and the service reads
	 * hasErrorHappened and isUnzipping from the main thread.
	 */
	public class MapDownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Shared by both downloads and by unzip, which reads its cancel flag.
		 */
		private Listener mListener = new Listener();
		private boolean downloadWiki;
		private boolean downloadMap;
		private int mapId;
		private String mapDiscoverChannel;
		private AvailableMap map;
		public boolean hasErrorHappened = false;
		public boolean isUnzipping = false;
		/**
		 * Sizes in bytes from FileHelper.getSize, kept for the megabyte figures in the analytics
		 * event.
		 */
		private long map_size = 0;
		private long wiki_size = 0;
		/**
		 * Set at construction so an event tagged before the task starts still has a start time;
		 * doInBackground resets it when work begins.
		 */
		private long downloadStartTimeMillis = System.currentTimeMillis();

		public MapDownloadAsyncTask(boolean wiki, boolean map, int id, String discoverChannel) {
			Logger.i("MapManageService", "MapDownloadAsyncTask: " + id);
			this.downloadMap = map;
			this.downloadWiki = wiki;
			this.mapId = id;
			this.mapDiscoverChannel = discoverChannel;
			// When the provider does not know the id, map stays null.
			try {
				this.map = MapProvider.getInstance().getAvailableMap(id);
			} catch (NotAvailableException e) {
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			downloadStartTimeMillis = System.currentTimeMillis();
			int size;
			if (downloadWiki) {
				// Static flag read outside this class to see that articles are being fetched;
				// cleared after the attempt.
				PoiDetailFragment.isWikiDownloading = true;
			}

			PreferenceHelper prefs = PreferenceHelper.getInstance(MapManageService.this);
			// Persisted while the attempt runs; cleared after it and in onTaskRemoved.
			prefs.setMapLoadingInProgress(mapId);
			Logger.i("MapDownloadAsyncTask.myDoInBackground", "starting - loadMap: " + downloadMap + " loadWiki: "
					+ downloadWiki + " mapId: " + mapId);

			showNotification(mapId);

			if (downloadWiki && MapProvider.getInstance().isWikiAvailable(mapId)) {
				// The old wiki directory is removed in parallel before new articles arrive; unzip
				// also clears it before unpacking.
				new DeleteWikiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
			}

			boolean success = true;
			if (isCancelled()) {
				return false;
			}
			size = 0;

			// offset becomes the map size so the wiki download's progress starts after the map's
			// share. Example: map 30 MB and wiki 10 MB give size 40 MB and offset 30 MB, so 5 MB
			// into the wiki the bar shows (30+5)*100/40 = 87%.
			int offset = 0;
			try {
				if (downloadMap) {
					if (!isCancelled()) {
						map_size = FileHelper.getSize(map.getDownloadUrl());
						size += map_size;
						offset = size;
					}
				}

				if (downloadWiki) {
					if (!isCancelled()) {
						try {
							wiki_size = FileHelper.getSize(Const.DOWNLOAD_URL_WIKI
									+ MapProvider.getWikiFileName(null, mapId) + ".zip");
							size += wiki_size;
						} catch (NotAvailableException e) {
							// When no wiki file name exists for the map, the articles are skipped
							// instead of failing the whole attempt.
							downloadWiki = false;
						}
					}
				}

				// The combined total is set before any transfer so both phases are measured
				// against it.
				mListener.setSize(size);


				if (downloadMap) {
					if (!isCancelled()) {
						FileHelper.downloadFile(map.getDownloadUrl(), MapProvider.getInstance()
								.getLocalMapDirectoryPath(), map.getZipFileName(), mListener);
						GoogleAnalyticsTracking.event("download", "map", map.getName(), map.getId());

					}
				}

				// Set only after the map transfer, so during the map download progress counts from
				// zero.
				mListener.setOffset(offset);

				if (downloadWiki) {
					if (!isCancelled()) {
						FileHelper.downloadFile(
								Const.DOWNLOAD_URL_WIKI + MapProvider.getWikiFileName(null, mapId) + ".zip",
								MapProvider.getInstance().getLocalWikiDirectoryPath(),
								MapProvider.getWikiFileName(null, mapId) + ".zip", mListener);
						GoogleAnalyticsTracking.event("download", "wiki", map.getName(), map.getId());
					}
				}

				// Unpacking starts only after both transfers finished and no cancel arrived.
				if (!isCancelled()) {
					sendUnzipBroadcast(mapId);
					isUnzipping = true;

					success = unzip(downloadMap, downloadWiki, mListener);
					isUnzipping = false;

					// Only the success path notifies here; failures are reported from
					// onPostExecute.
					if (success && !isCancelled()) {
						sendDoneBroadcast(mapId);
					}
				}

			} catch (ExternalStorageWriteException e) {
				// Every failure ends as success = false; the error broadcast and cleanup follow in
				// onPostExecute.
				GoogleAnalyticsTracking.exception(e, false);
				Logger.e("MapDownloadAsnycTask", e);
				success = false;
			} catch (SocketTimeoutException e) {
				GoogleAnalyticsTracking.exception(e, false);
				Logger.d("addDownloadedMapToDatabase", "SocketTimeoutException mapId: " + mapId + " Exception: " + e);
				success = false;
			} catch (Exception e) {
				GoogleAnalyticsTracking.exception(e, false);
				Logger.e("MapDownloadAsnycTask", e);
				success = false;
			}

			Logger.d("MapDownloadAsyncTask.myDoInBackground", "success: " + (success && !isCancelled()));
			prefs.removeMapLoadingInProgress();

			if (downloadWiki) {
				PoiDetailFragment.isWikiDownloading = false;
			}

			// A canceled task is marked as failed and, when map data was requested, the partially
			// installed map is deleted.
			if (this.isCancelled()) {
				Logger.d("MapDownloadAsyncTask.doInBackground", "task was canceled");
				this.hasErrorHappened = true;
				if (downloadMap) {
					new MapDeletionAsyncTask(mapId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			// True only when nothing failed and the task was not canceled.
			return !(!success || isCancelled());
		}

		@Override
		protected void onPostExecute(Boolean res) {
			isUnzipping = false;
			String successStatus = Const.LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_FINISH;

			// The first false result for this task reports the error once and keeps the task
			// registered, so a later download request reuses its map, wiki and channel options.
			if (res != null && !res && !this.hasErrorHappened) {

				Logger.d("MapDownloadAsyncTask.onPostExecute", "error has happened");

				this.hasErrorHappened = true;
				sendErrorBroadcast(mapId);
				successStatus = Const.LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_FAILURE;
				if (downloadMap) {
					// Removes the partially installed map so a retry starts from a clean state.
					new MapDeletionAsyncTask(mapId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}
			else {
				// task was successful and has to be removed all references to service
				mDownloadTasks.remove(mapId);
			}
			// Tagged with the finish or failure status; cancellations are tagged from
			// cancelMapDownload instead.
			tagMapDownloadAttemptEvent(successStatus);
		}

		/**
		 * Unpacks the map archive into the map directory and the wiki archive into the wiki
		 * directory after clearing that map's old articles. Archives are deleted on every path by
		 * the finally block. Map setup through onMapSetupSuccess runs only when nothing failed,
		 * the listener is not canceled and a map was downloaded.
		 */
		private boolean unzip(boolean mapDownloaded, boolean wikiDownloaded, Listener progressListener) {

			boolean success = true;
			File mapZipFile = null;
			File wikiZipFile = null;

			try {
				if (mapDownloaded) {
					mapZipFile = new File(MapProvider.getInstance().getLocalMapDirectoryPath(),
							map.getZipFileName());
					if (mapZipFile.exists()) {
						Logger.d("MapUnzipAsyncTask.myDoInBackground", "unzip map");

						// Only archives whose name contains .ZIP, in any letter case, are
						// unpacked.
						if (map.getZipFileName().toUpperCase(Locale.US).contains(EXTENSION_ZIP)) {
							try {
								// Paired with notifyUpdateDone in the finally block below, which
								// runs only when the download was not canceled.
								MapHelper.notifyUpdateStart(map.getId());
								// gibt das richtige mapformat richtig zurueck?
								String to = MapProvider.getInstance().getLocalMapDirectoryPath();
								try {
									String from = map.getZipFileName();
									Logger.d("GenericMapAsyncTask.unzipMap", "from:" + from);

									InputStream is = new FileInputStream(to + "/" + from);
									FileHelper.unZip(is, to, false);

								} catch (Exception e) {
									// Any unpacking failure is wrapped so the outer catch turns it
									// into success = false.
									throw new ExternalStorageWriteException(e);
								}

							} finally {
								// On cancel this returns false from the finally block, which by
								// Java's rules also discards any exception thrown by the unpack;
								// the outer finally still deletes the archives.
								if (!progressListener.isCanceled) {
									MapHelper.notifyUpdateDone(map.getId());
								}
								else {
									// a canceled download skips the remaining setup
									return false;
								}

							}
						}
						mapZipFile.delete();
					}

				}
				if (wikiDownloaded) {
					wikiZipFile = new File(MapProvider.getInstance().getLocalWikiDirectoryPath()
							+ MapProvider.getWikiFileName(null, mapId) + ".zip");
					if (wikiZipFile.exists()) {
						Logger.d("MapUnzipAsyncTask.myDoInBackground", "unzip wiki");
						// delete existing wiki files
						MapProvider.getInstance().deleteLocalizedWikiDirectory(mapId);

						String to = MapProvider.getInstance().getLocalWikiDirectoryPath();
						try {

							Logger.d("MapUnzipAsyncTask.myDoInBackground", "from:" + wikiZipFile);
							InputStream is = new FileInputStream(wikiZipFile);

							FileHelper.unZip(is, to, true);
						} catch (ExternalStorageWriteException e) {
							GoogleAnalyticsTracking.exception(e, false);
							Logger.e("MapUnzipAsyncTask.myDoInBackground", e);
							throw e;
						}
						wikiZipFile.delete();
					}
				}

			} catch (Exception e) {
				GoogleAnalyticsTracking.exception(e, false);
				Logger.e("MapUnzipAsyncTask", e);
				success = false;
			} finally {
				// Runs on every path, so no zip archive remains after an attempt, whether it
				// succeeded, failed or was canceled.
				if (mapZipFile != null && mapZipFile.exists()) {
					mapZipFile.delete();
				}
				if (wikiZipFile != null && wikiZipFile.exists()) {
					wikiZipFile.delete();
				}
			}

			// A canceled download skips map setup and returns whatever success was computed.
			if (progressListener.isCanceled) {
				Logger.e("MapManageService.unzip", "download was canceled");

			}
			else {
				// Wiki-only downloads need no map setup.
				if (success && map != null && mapDownloaded) {
					try {
						MapProvider.getInstance().onMapSetupSuccess(map);
					} catch (NotAvailableException e) {
						Logger.e("MapManageService.myOnPostExecute", "something went wrong during onMapSetupSuccess! "
								+ e);
						success = false;
					} catch (ExternalStorageWriteException e) {
						Logger.e("MapManageService.myOnPostExecute", "something went wrong during onMapSetupSuccess! "
								+ e);
						success = false;
					}
				}
			}
			return success;
		}

		/**
		 * Works on the enclosing task's map and mapId.
		 */
		private class DeleteWikiTask extends AsyncTask<AvailableMap, Object, Object> {

			@Override
			protected Object doInBackground(AvailableMap... params) {
				Logger.d("MapDownloadAsyncTask.DeleteWikiTask", "map: " + map.getIName());
				MapProvider.getInstance().deleteLocalizedWikiDirectory(mapId);
				return null;

			}

		}

		/**
		 * Builds the analytics event for one attempt. Duration is whole seconds by integer
		 * division, and sizes are megabytes as double strings, for example 52428800 bytes becomes
		 * "50.0".
		 */
		private void tagMapDownloadAttemptEvent(String status) {
			Logger.i("MapManageService.tagMapDownloadAttemptEvent", status);

			String durationSec = String.valueOf((System.currentTimeMillis() - downloadStartTimeMillis) / 1000);
			String mapSizeMB = String.valueOf(map_size / (1024.0 * 1024.0));
			String wikiSizeMB = String.valueOf(wiki_size / (1024.0 * 1024.0));
			String wiki = "";
			if(downloadWiki){
				wiki = Const.LOCALYTICS_EVENT_PARAM_VAL_YES;
			}
			else{
				wiki = Const.LOCALYTICS_EVENT_PARAM_VAL_NO;
			}

			// Default for any channel not handled below, including an empty one. From the
			// contextual menu: map plus wiki counts as full redownload, map alone as map
			// redownload, wiki alone as articles. Wiki-on-demand is always articles; the startup
			// dialog is articles only for a wiki-only attempt.
			String actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_NEW_DOWNLOAD;

			switch (mapDiscoverChannel) {
			case Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU:
				if (downloadMap) {
					if (downloadWiki) {
						actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ALL_REDOWNLOAD;
					}
					else {
						actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_MAP_REDOWNLOAD;
					}
				}
				else {
					if (downloadWiki) {
						actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ARTICLES_DOWNLOAD;
					}
				}
				break;
			case Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_WIKI_ON_DEMAND:
				actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ARTICLES_DOWNLOAD;
				break;
			case Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_STARTUP_DIALOG:
				if (downloadWiki && !downloadMap) {
					actionType = Const.LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ARTICLES_DOWNLOAD;
				}

				break;
			default:
				break;
			}

			// Parameters are passed as alternating name and value entries.
			LocalyticsListener.getInstance().tagEvent(
					Const.LOCALYTICS_EVENT_NAME_MAP_DOWNLOAD_ATTEMPT,
					new String[] {
					Const.LOCALYTICS_EVENT_PARAM_NAME_SUCCESS_STATUS,
					status,
					Const.LOCALYTICS_EVENT_PARAM_NAME_ACTION_TYPE,
					actionType,
					Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID,
					String.valueOf(mapId),
					Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_DISCOVER_CHANNEL,
					mapDiscoverChannel,
					Const.LOCALYTICS_EVENT_PARAM_NAME_WITH_ARTICLES,
					wiki,
					Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_SIZE,
					mapSizeMB,
					Const.LOCALYTICS_EVENT_PARAM_NAME_ARTICLES_SIZE,
					wikiSizeMB,
					Const.LOCALYTICS_EVENT_PARAM_NAME_DOWNLOAD_TIME,
					durationSec
					});
		}

		/**
		 * Turns per-file byte progress into one overall percentage and throttles broadcasts and
		 * notification updates to real changes.
		 */
		public class Listener implements FileDownloadProgressListener {
			/**
			 * Starts at -1 so the first report, even at 0%, is always published.
			 */
			private int lastProgress = -1;
			private Intent i;
			/**
			 * While -1, the length passed by the downloader is used as the total instead.
			 */
			private int totalSize = -1;
			private int offset = 0;
			public boolean isCanceled;

			public void setSize(int size) {
				totalSize = size;
			}

			public void setOffset(int offset) {
				this.offset = offset;
			}

			public void setIsCanceled(boolean isCanceled) {
				this.isCanceled = isCanceled;
			}

			@Override
			public void publishProgress(int progress, int len) {

				if (totalSize != -1) {
					len = totalSize;
				}

				// Example: offset 30000000, progress 5000000 and total 40000000 give
				// 35000000*100/40000000 = 87.
				int p = (int) (((double) (offset + progress) * 100 / len));
				// Publishes only when the percentage rises, or at the end; lastProgress is not
				// reset between files, and the offset keeps the wiki phase above the map phase.
				if (lastProgress < p || progress + offset >= len) {
					i = new Intent(Const.BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE);
					i.putExtra(Const.EXTRA_MAP_ID, mapId);
					i.putExtra(Const.EXTRA_DOWNLOAD_MAP_PROGRESS, p);
					sendBroadcastIntent(i);

					// Ongoing keeps the user from dismissing the notification during the transfer.
					mBuilder.setProgress(100, p, false).setContentIntent(null).setOngoing(true)
							.setContentText(getString(R.string.not_download_in_progress));

					Notification notif;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						notif = mBuilder.build();
					}
					else {
						notif = mBuilder.getNotification();
					}
					mNotifyManager.notify(NOTIFICATION_ID, notif);
					lastProgress = p;
				}

			}
		}

	}

	private void showNotification(int id) {
		String mapName = "";
		try {
			// An unknown map leaves the title empty rather than aborting the download.
			mapName = MapProvider.getInstance().getAvailableMap(id).getIName();
		} catch (NotAvailableException e) {
		}

		mBuilder.setContentTitle(mapName).setContentText(getString(R.string.not_download_in_progress))
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.maplisticon))
				.setAutoCancel(true).setNumber(++numNotification).setOngoing(true);

		// Indeterminate until the listener publishes the first percentage.
		mBuilder.setProgress(0, 0, true);
		Notification notif;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notif = mBuilder.build();
		}
		else {
			notif = mBuilder.getNotification();
		}

		mNotifyManager.notify(NOTIFICATION_ID, notif);
	}

	/**
	 * Deletes every zip archive in the map and wiki directories on a background thread; the filter
	 * matches the suffix in any letter case.
	 */
	private void cleanCanceledZipFiles() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					FilenameFilter filter = new FilenameFilter() {
						File f;

						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase(Locale.US).endsWith(EXTENSION_ZIP.toLowerCase(Locale.US));
						}
					};
					File fileMaps = new File(MapProvider.getLocalMapDirectoryPath(getBaseContext()));
					// File.list returns null for a missing directory; the resulting exception is
					// absorbed by the catch below, which then also skips the wiki sweep.
					String[] files = fileMaps.list(filter);

					for (String file : files) {
						Logger.i("MapManageService.cleanCanceledZipFiles", "file map: " + file);
						FileHelper.delete(fileMaps.getAbsolutePath() + "/" + file);
					}
					File directoryWiki = new File(MapProvider.getLocalWikiDirectoryPath(getBaseContext()));
					String[] filesWiki = directoryWiki.list(filter);
					for (String file : filesWiki) {
						Logger.i("MapManageService.cleanCanceledZipFiles", "file wiki: " + file);
						FileHelper.delete(directoryWiki.getAbsolutePath() + "/" + file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();

	}

	/**
	 * Removes one downloaded map through MapProvider.deleteDownloadedMap; used for user deletions
	 * and to clean up after failed or canceled downloads.
	 */
	public class MapDeletionAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		private int mapId;
		private boolean hasWiki;

		public MapDeletionAsyncTask(int id) {
			Logger.i("MapManageService", "MapDeletionAsyncTask: " + id);
			this.mapId = id;
			MapProvider mapProvider = MapProvider.getInstance();
			// Evaluated in the constructor, on the thread that creates the task.
			hasWiki = mapProvider.isWikiAvailable(id);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.i("MapDeletionAsyncTask.doInBackground", "starting");
			try {
				MapProvider.getInstance().deleteDownloadedMap(mapId);
			} catch (NotAvailableException e) {
				// A map the provider does not know ends the task with false.
				Logger.e("MapDeletionAsyncTask.doInBackground", "error deleting mapId: " + mapId);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {

		}
	}

}
