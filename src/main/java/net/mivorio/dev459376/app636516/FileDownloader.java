package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	//receiving intents

	/*The sender should set: EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_ACCEPT_HEADER, EXTRA_OVERWRITE (optional, default is true), EXTRA_UNACCEPTABLE_MIME_TYPES ( optional, may be null )
    (EXTRA_UNACCEPTABLE_MIME_TYPES is an ArrayList<String> )
    EXTRA_TO_PATH can be a file path or a directory path.  If the EXTRA_TO_PATH is a directory path we will try to determine the file name
    from EXTRA_FROM_URI.
     */

	/*The sender should set EXTRA_FROM_URI.  If EXTRA_FROM_URI matches the uri of the download currently in progress the download will be cancelled.
    If EXTRA_FROM_URI is null the current download will be cancelled.*/
	public static final String ACTION_CANCEL = "net.mivorio.dev459376.app636516.FileDownloader.action.CANCEL";

	public static final String EXTRA_TO_PATH = "net.mivorio.dev459376.app636516.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "net.mivorio.dev459376.app636516.extra.FROM_URI";
	public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev459376.app636516.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev459376.app636516.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "net.mivorio.dev459376.app636516.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "net.mivorio.dev459376.app636516.extra.AUTOPLAY";


	//sending broadcasts

	public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev459376.app636516.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev459376.app636516.extra.PROGRESS_BYTES";

	public static final String BROADCAST_CANCELLED ="net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED";

	/*The sender will set EXTRA_FROM_URI to the uri passed into the download intent.
	The sender will set EXTRA_TO_PATH to the full path of the downloaded file.*/
	public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED";

		/*The sender will set EXTRA_FROM_URI  to the uri passed into the download intent.  EXTRA_ERROR_MESSAGE will be set to a human readable error message*/
	public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE";


	/*
	Implementation
	 */

	private volatile String sourceUri;
	/**
	 * Replaced with a new tracker for each download; cancel and onDestroy flag it so a running
	 * write can be told to stop.
	 */
	volatile ProgressTracker progressTracker;
	private volatile boolean cancelled;

	/**
	 * Its onProgress return value is the stop signal. Once cancelled is set, progress broadcasts
	 * end and true is returned. bytesDownloaded sums every onBytesWritten call.
	 */
	private final class ProgressTracker implements HttpHelper.ProgressListener{
		private String sourceUri;
		private long bytesDownloaded;
		volatile boolean cancelled;

		ProgressTracker(String sourceUri){
			this.sourceUri = sourceUri;
		}

		@Override
		public final boolean onProgress(long totalBytes) {
			if(!cancelled)
				sendProgressBroadcast(sourceUri,totalBytes,bytesDownloaded);
			return cancelled;
		}

		@Override
		public final void onBytesWritten(long bytes) {
				bytesDownloaded += bytes;
		}

	}

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Set both flags so an in-flight download stops at its next progress callback and
		// onHandleIntent reports it as cancelled.
		cancelled = true;
		if(progressTracker!=null){
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; its queued copy is no download.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		// Kept in a field so onStartCommand, on the main thread, can match cancel requests against
		// the download running here.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);

		// Either extra missing: an error is broadcast, with a null uri if that is the one missing,
		// and nothing is downloaded.
		if(sourceUri == null || targetPath == null){
			sendErrorBroadcast(sourceUri,getString(R.string.error_invalid_parameters));
			return;
		}

		File localFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// Checked after downloadFile returns, so a cancelled download broadcasts CANCELLED even if
		// a file was returned.
		if(cancelled){
			sendCancelledBroadcast(sourceUri);
			return;
		}

		// A null file means an error broadcast has already been sent.
		if(localFile != null){
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			sendDownloadedBroadcast(sourceUri,localFile.getAbsolutePath(), autoplay);
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the current download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)){
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				//compare from to our source uri, if it is not null and not equal to our source
				//uri we can ignore this request.
				if(from == null ||  (from.length() > 0 && from.equals(sourceUri))){
					cancelled = true;
					if(progressTracker!=null){
						progressTracker.cancelled = true;
					}
					sendCancelledBroadcast(sourceUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(String sourceUri, String targetPath, String acceptHeader,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite)
	{
		if(sourceUri == null || targetPath == null){
			return null;
		}

		File localFile = new File(targetPath);

		if(localFile.isDirectory()){
			// targetPath is actually a directory, not a file, try to create a
			// filename from info in the uri
			String fileName = URLUtil.guessFileName(sourceUri, null,null);
			if(fileName == null){
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			localFile = new File(localFile, fileName);
		}

		//if we didn't overwrite and the file exists already we're done.
		if(!overwrite && localFile.exists()){
			return localFile;
		}

		WifiManager.WifiLock wifiLock = null;

		try{
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// Keeps wifi up during the download. Without reference counting, the single release
			// below frees it however many times it was acquired.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if(wifiLock!=null){
				wifiLock.setReferenceCounted(false);
				try{
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e){
					e.printStackTrace();
				}
			}

			String absolutePath = localFile.getAbsolutePath();

			sendDownloadingBroadcast(sourceUri, absolutePath);

			// Created before the connection opens so a cancel arriving mid-transfer can reach it.
			progressTracker = new ProgressTracker(sourceUri);
			// A cancel that came before the tracker existed stops it too.
			progressTracker.cancelled = cancelled;

			if(sourceUri == null){
				throw new IllegalArgumentException("spec cannot be null");
			}

			HttpURLConnection connection = HttpHelper.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
			// A null connection skips the write but still returns localFile.
			if(connection != null){
				if(unacceptableMimeTypes != null && HttpHelper.isContentTypeUnacceptable(connection, unacceptableMimeTypes)){
					// Thrown as an IOException so the handler below turns it into an error
					// broadcast.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.writeToFile(connection, localFile, progressTracker);
			}

			return localFile;
		}
		catch(IOException e)
		{
			e.printStackTrace();

			sendErrorBroadcast(sourceUri, e.getMessage());

			return null;

		}
		finally
		{
			// Runs on every exit path, including exceptions, so the lock is never left held.
			if(wifiLock != null && wifiLock.isHeld()){
				wifiLock.release();
			}
		}
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_DOWNLOADING);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI,fromUri);
		msg.putExtra(EXTRA_TO_PATH,toPath);
		sendBroadcast(msg);		
	}
	
	private void sendProgressBroadcast(String fromUri, long totalBytes, long progressBytes) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PROGRESS);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI,fromUri);
		msg.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		msg.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(msg);
	}

	private void sendCancelledBroadcast(String fromUri){
		Intent msg = new Intent();
		msg.setAction(BROADCAST_CANCELLED);
        msg.putExtra(EXTRA_FROM_URI, fromUri);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(msg);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_DOWNLOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI, fromUri);
		msg.putExtra(EXTRA_TO_PATH, toPath);
		msg.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(msg);
	}

	private void sendErrorBroadcast(String fromUri, String message) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM_URI, fromUri);
		msg.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(msg);
	}
}
