/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URI
 * to a file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local
 * broadcasts that carry the request's extras. onStartCommand runs on the main thread before the
 * base class queues an intent. It handles cancel actions at once: it flags the request last taken
 * by onHandleIntent, or records a cancel for another URI. onHandleIntent checks that record, calls
 * downloadFile, then picks the final broadcast from the cancel flag and the returned file.
 * Cancellation reaches the transfer through ProgressListener, whose onProgress returns the
 * cancelled flag to Downloader.
 */
package com.norterio.mckekeleutozen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.norterio.mckekeleutozen.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.norterio.mckekeleutozen.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.norterio.mckekeleutozen.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.norterio.mckekeleutozen.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norterio.mckekeleutozen.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.norterio.mckekeleutozen.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.norterio.mckekeleutozen.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.norterio.mckekeleutozen.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.norterio.mckekeleutozen.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.norterio.mckekeleutozen.extra.ERROR_MESSAGE";
	// Broadcast actions
	public static final String BROADCAST_DOWNLOADING = "com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.norterio.mckekeleutozen.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.norterio.mckekeleutozen.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.norterio.mckekeleutozen.FileDownloader.broadcast.ERROR";
	/**
	 * Set in onCreate, so it exists before any request is handled.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download; volatile because onStartCommand and onDestroy read it from the
	 * main thread.
	 */
	volatile ProgressListener progressListener;
	/**
	 * Written by the worker thread at the start of each request and never cleared, so a URI cancel
	 * matches the last request taken.
	 */
	private volatile String fromUri;
	private volatile long lastTimestamp;
	private volatile boolean cancelRequested;
	/**
	 * Maps a URI cancelled while not being handled to its cancel timestamp; onHandleIntent removes
	 * the entry when that URI comes up.
	 */
	private final java.util.Map<String, Long> cancelledUris = new java.util.concurrent.ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null for null arguments or after broadcasting an IOException, and returns an
	 * existing file without downloading when overwrite is false.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite,
							  Intent requestIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		if (file.isDirectory()) {
			// For example, a directory path with a URI ending in song.mp3 resolves to song.mp3
			// inside that directory.
			String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, guessedFilename);
		}
		// No DOWNLOADING broadcast is sent here, yet onHandleIntent still reports DOWNLOADED for
		// the existing file.
		if (!overwrite && file.exists())
			return file;

		// Hold a WiFi lock while downloading
		WifiManager wfMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wfLock = wfMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wfLock != null) {
				wfLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged; the download goes ahead without the lock.
					wfLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toFullPath = file.getAbsolutePath();

			// Broadcast that download is about to start
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADING);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null)
				broadcastIntent.putExtras(requestIntent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, toFullPath);
			broadcastManager.sendBroadcast(broadcastIntent);

			// Listener that reports download progress
			progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

			// Download the file
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			// Runtime exceptions from Downloader are not caught here, but the finally block still
			// releases the lock.
			return file;

		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), requestIntent);
			return null;

		} finally {
			if (wfLock != null && wfLock.isHeld()) {
				wfLock.release();
			}
		}
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMsg, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a download that is running when the service is destroyed see the cancellation
		// through its listener.
		cancelRequested = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent requestIntent) {
		// Cancel intents reach here because onStartCommand passes them to the base class; their
		// work is already done.
		if (ACTION_CANCEL.equals(requestIntent.getAction())) return;
		// Reset so a cancel aimed at the previous request does not carry over to this one.
		cancelRequested = false;
		fromUri = requestIntent.getStringExtra(EXTRA_FROM_URI);
		lastTimestamp = requestIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
		Long cancelledAt = fromUri == null ? null : cancelledUris.remove(fromUri);
		// A recorded cancel applies when either timestamp is zero or the cancel is not older; a
		// cancel at 500 stops a request at 400 but not one at 600.
		if (cancelledAt != null && (cancelledAt == 0 || lastTimestamp == 0 || cancelledAt >= lastTimestamp)) {
			broadcastCancelled(fromUri, requestIntent);
			return;
		}
		String toPath = requestIntent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = requestIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
			requestIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = requestIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), requestIntent);
			return;
		}

		File file = downloadFile(
			fromUri,
			toPath,
			acceptHeader,
			unacceptableMimeTypes,
			overwrite,
			requestIntent);
		// Checked before the file result, so a cancelled download reports CANCELLED even when a
		// file was returned.
		if (cancelRequested) {
			broadcastCancelled(fromUri, requestIntent);
		} else if (file != null) {

			String toFullPath = file.getAbsolutePath();

			// Broadcast download completed
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null)
				broadcastIntent.putExtras(requestIntent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, toFullPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// Cancel if no URI is given, or if it's for the request being handled
				//	and its timestamp isn't older than mine
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// The cancel is rejected only when both timestamps are set and the cancel is
				// older; a cancel at 100 against a request at 200 gives false.
				boolean cancelOk = cancelTimestamp != 0
					&& lastTimestamp != 0
					&& cancelTimestamp < lastTimestamp
					? false
					: true;
				// A null URI cancels the current request unconditionally, an empty one does
				// nothing, and any other URI that does not qualify is recorded for when its
				// request is handled.
				if (cancelUri == null
					|| cancelUri.length() > 0 && cancelUri.equals(fromUri) && cancelOk) {
					cancelRequested = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
				}
				else if (cancelUri.length() > 0) cancelledUris.put(cancelUri, cancelTimestamp);
			}
		}

		// Let the base class handle default behavior including calling
		// onHandleIntent so we can do actual handling of the intent
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One per download; holds a copy of the request intent so every progress broadcast repeats its
	 * extras.
	 */
	private final class ProgressListener implements Downloader.Listener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		private Intent requestIntent;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getProgressInterval() {
			// Reports every 5% of the total or every 2 MiB, whichever is larger: a 100 MiB file
			// gives 5 MiB, a 10 MiB file gives 2 MiB, and an unknown total of zero gives 2 MiB.
			return Math.max(
				(int) (0.05 * this.totalBytes),
				2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {

			// Broadcast that download progressed
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null)
					broadcastIntent.putExtras(requestIntent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Broadcasts stop once cancelled, and the flag is handed back to Downloader on every
			// call.
			return cancelled;
		}
	}
}
