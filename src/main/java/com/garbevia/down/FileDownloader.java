package com.garbevia.down;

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

/**
 * Downloads run one intent at a time on the IntentService worker thread. Cancel requests are
 * checked in onStartCommand on the main thread, so they can reach a download already running.
 */
public class FileDownloader extends IntentService {
	/**
	 * Volatile because the worker thread writes these and onStartCommand reads them on the main
	 * thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
    private volatile long timestamp;
	/** Set when onStartCommand has broadcast CANCELLED, so the worker does not send it again. */
	private volatile boolean cancelReported;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Flags the running download so it stops at its next progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestedToUri = intent.getStringExtra(EXTRA_FROM_URI);
				long requestedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // only process this request if no timestamp was provided,
				// the current request doesn't have a timestamp,
				// or request timestamp >= current timestamp
				boolean allowed = (requestedTimestamp == 0 || timestamp == 0 || requestedTimestamp >= timestamp);

				// A null URI cancels whatever is running. An empty URI cancels nothing. Otherwise
				// the URI must match the current download and pass the timestamp rule. For
				// example, with a current timestamp of 100, requests stamped 0, 100 or 150 cancel,
				// and 90 is ignored.
				if (requestedToUri == null || (requestedToUri.length() > 0 && requestedToUri.equals(fromUri) && allowed)) {
					// Set before cancelled, so a worker that sees the cancel also sees it reported.
					cancelReported = true;
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Reports the URI of the running download, not the one in the cancel request.
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests are handled in onStartCommand; the queued intent does nothing here.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields so that cancel requests can be matched against this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

		// A missing extra means overwrite.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File result = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// A cancelled run reports CANCELLED even when a file was returned, unless onStartCommand
			// already did. A null result means an error was already broadcast.
			if (cancelled) {
				if (!cancelReported) {
					sendCancelled(fromUri, intent);
				}
			} else if (result != null) {
				sendDownloaded(fromUri, result.getAbsolutePath(), intent);
			}
		}
	}

	/**
	 * downloads a file from the specified fromUri, saving it to the specified toPath
	 * @param fromUri the URI of the file to download. This parameter cannot be null.
	 * @param toPath identifies where to save the downloaded file. If toPath is a directory, the file name will be guessed
	 * from fromUri. If toPath is a complete path to a file, that path will be used as-is. This parameter cannot be null
	 * @param acceptHeader value to use for the HTTP Accept header
	 * @param unacceptableMimeTypes content types that are not acceptable for the download
     * @param overwrite indicates whether to overwrite the file if it already exists
     * @param intent the intent that initiated the download
     * @return a File object representing the downloaded file, or null if the download failed
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		File result = null;

		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			if (file.isDirectory()) {
				// file just specifies the folder to save the file
				// determine the file name
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					// Thrown outside the try, so no error broadcast is sent for this case.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}

				file = new File(file, fileName);
			}

			// check if the file already exists
			if (!overwrite && file.exists()) {
				// file exists, and overwrite is not set
				// simply return it at this point
				return file;
			}

			// create a Wi-Fi lock to force the Wi-Fi radio to remain active
			WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");

			try {
				if (wifiLock != null) {
					// hold the wifi lock for the duration of the download
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras are copied so receivers can match broadcasts to their
                    // request. The URI and path set afterwards override any caller values.
                    broadcast.putExtras(intent);
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                // This is the resolved file path, including a guessed file name.
                broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);

                // start the download
				progressListener = new ProgressListener(fromUri, new Intent(intent));
				HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

				result = file;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), intent);
			}
			finally {
				// release the wifi lock to allow radio to power down
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}

		return result;
	}

	private void sendDownloaded(String fromUri, String toPath, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendCancelled(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static final String ACTION_CANCEL = "com.garbevia.down.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.garbevia.down.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.garbevia.down.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.garbevia.down.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garbevia.down.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "com.garbevia.down.extra.TIMESTAMP";
	public static final String EXTRA_OVERWRITE = "com.garbevia.down.extra.OVERWRITE";

	public static final String EXTRA_PROGRESS_BYTES = "com.garbevia.down.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.garbevia.down.extra.TOTAL_BYTES";

	public static final String EXTRA_ERROR_MESSAGE = "com.garbevia.down.extra.ERROR_MESSAGE";

	public static final String BROADCAST_DOWNLOADING = "com.garbevia.down.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.garbevia.down.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.garbevia.down.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.garbevia.down.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.garbevia.down.FileDownloader.broadcast.ERROR";

	final class ProgressListener implements HttpDownloader.ProgressCallback {
		boolean cancelled;
		private String fromUri;
		private long totalBytes;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public boolean publishProgress(long downloadedBytes) {
			// Once cancelled, no progress is broadcast and true is returned.
			if (!cancelled) {
				FileDownloader.this.sendProgress(fromUri, downloadedBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public int getChunkSize() {
			// The chunk is 5% of the total, with a minimum of 2 MiB. For example, 100 MiB gives 5
			// MiB, and 10 MiB gives 512 KiB, so the minimum applies. An unknown total of 0 also
			// gets the minimum.
			final int minimum = 1024 * 1024 * 2;
			return Math.max((int) (0.05 * totalBytes), minimum);
		}
    }

	private void sendProgress(String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
    }
}
