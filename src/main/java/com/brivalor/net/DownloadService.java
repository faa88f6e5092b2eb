package com.brivalor.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bound service that downloads http URIs into one cache per CacheType. Three worker threads share
 * a queue of at most 32 pending requests. Results reach listeners on the thread whose looper
 * mUiThreadHandler uses.
 */
public class DownloadService extends Service
{
    public static final String TAG = DownloadService.class.getSimpleName();

    public static enum CacheType { CONFIGFILES, ASSETS }
    public static enum DownloadFlag { NEVER_REDOWNLOAD, CHECK_FOR_UPDATE }

    private DownloadCache[] mCaches;
	private final Collection<IListener> mListeners = new ArrayList<IListener>();
	private final Collection<IListener> mListenersToAdd = new ArrayList<IListener>();
	private final Collection<IListener> mListenersToRemove = new ArrayList<IListener>();
	private boolean mNotifyingListeners;
	private final IBinder mBinder = new LocalBinder();
    /**
     * put() blocks the caller of get() while 32 items are already waiting.
     */
    private ArrayBlockingQueue<QueueItem> mQueue = new ArrayBlockingQueue<QueueItem>(32);
	private Thread[] mDownloadThread = new Thread[3];
	/**
	 * Created with the service, so it uses the looper of the thread that constructs the service;
	 * every listener call is made on that thread.
	 */
	private Handler mUiThreadHandler = new Handler();
	
	
	/**
	 * Listener
	 */
	public interface IListener
	{		
		public enum FileReadyDetails { DOWNLOADED, FROM_CACHE_UPDATE_NOT_CHECKED, UPDATED, UP_TO_DATE }

		public enum FileUnavailableDetails 
		{ 
			ENQUEUE_ERROR, 
			DOWNLOAD_ERROR, 
			INVALID_URI, 
			NETWORK_UNREACHABLE,
			URI_NOT_FOUND 
		}
		
		public void onFileReady(Uri uri, DownloadItem downloadItem, FileReadyDetails downloadDetails);

		public void onFileUnavailable(Uri uri, FileUnavailableDetails downloadDetails);
	}
	
	
	/**
	 *  Event notification
	 */
	private enum ListenerCall { FILE_READY, FILE_UNAVAILABLE }
	
	
	/**
	 * Queue entry
	 */
	private static class QueueItem
	{
		private final Uri mUri;
		private final CacheType mCacheType;
		
		
		QueueItem(Uri uri, CacheType cacheType)
		{
			mUri = uri;
			mCacheType = cacheType;
		}
		
		
		public final Uri getUri()
		{
			return mUri;
		}
		
		
		public final CacheType getCacheType()
		{
			return mCacheType;
		}
		
		
		// Two entries are the same when they target the same uri in the same cache
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
				return true;
			
			if (!(other instanceof QueueItem))
				return false;
			
			QueueItem otherItem = (QueueItem) other;
			return mUri.equals(otherItem.mUri) && mCacheType == otherItem.mCacheType;
		}
		
		
		/**
		 * Consistent with equals(): same uri and cache type give the same hash, and a null cache
		 * type contributes 0.
		 */
		@Override
		public int hashCode()
		{
			return 31 * mUri.hashCode() + (mCacheType == null ? 0 : mCacheType.hashCode());
		}
	}
	
	
	//---------------------------------------------------------------------
	// Service override
	//---------------------------------------------------------------------
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.i(TAG, "-------- onCreate ---------");
		
		// Background threads that handle the download requests
		for(int i=0; i<mDownloadThread.length; i++)
		{
			// Threads are named TAG plus index, e.g. "DownloadService0" to "DownloadService2".
			mDownloadThread[i] = new Thread(new DownloadRunnable(), TAG + i);
			mDownloadThread[i].start();
		}
		
		// Initialize the download cache
		initCache();
	}

	
	@Override
	public void onDestroy() 
	{
		// Terminate the threads
		for(Thread t : mDownloadThread)
			t.interrupt();
		
		// Wait for the threads to terminate
		for(Thread t : mDownloadThread)
		{
			try
			{
				// A worker in the middle of a download only sees the interrupt after that download
				// ends, so this can wait for a full transfer.
				t.join();
			}
			catch(Exception e) {	}
		}
		
		// Persist the downloaded file informations, once no worker changes them any more
		for(DownloadCache curCache : mCaches)
		{
			// A cache whose state cannot be saved is emptied instead.
			if (!curCache.save())
				curCache.empty();			
		}
		
		// Free memory
		mListeners.clear();
		mQueue.clear();
		mQueue = null;
		mCaches = null;		
		mDownloadThread = null;
		mUiThreadHandler = null;
		
		Log.i(TAG, "-------- onDestroy --------");
		super.onDestroy();
	}

	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	
	/**
	 * This method help to maintain API compatibility with older device.
	 * Falls back to a manually built path when getExternalCacheDir is not available.
	 */
	@SuppressLint("NewApi")
	@Override
	public File getExternalCacheDir() 
	{
		File externalCacheDir;
		
		try 
		{ 
			// Throws NoSuchMethodError on platforms that lack the method; the manual path below is
			// used then.
			externalCacheDir = super.getExternalCacheDir(); 
		}
		catch(NoSuchMethodError err) 
		{ 
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			
			if (externalStorageDirectory == null)
			{
				externalCacheDir = null;			
			}
			else
			{
				// Build the path manually (getExternalCacheDir is not available before API 8)
				String externalCacheDirPath = new StringBuilder(externalStorageDirectory.getAbsolutePath())
						.append("/Android/data/")
						.append(getApplicationContext().getPackageName())
						.append("/cache").toString();
				externalCacheDir = new File(externalCacheDirPath);  
			}
		} 
		
		return externalCacheDir;
	}
	

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------
	public void addListener(IListener listener)
	{
		// Param check
		Assert.assertNotNull(mListeners);
		
		// Null listeners are ignored.
		if (listener != null)
		{
			// The listener list is being iterated, so changes made from inside a callback are
			// queued and applied after the loop.
			if (mNotifyingListeners)
				mListenersToAdd.add(listener);			
			else
				mListeners.add(listener);			
		}
	}
	
	
	public void removeListener(IListener listener)
	{
		// Param check
		Assert.assertNotNull(mListeners);
		
		if (listener != null)
		{
			if (mNotifyingListeners)
				mListenersToRemove.add(listener);
			
			else
				mListeners.remove(listener);
		}
	}
	
	
	/**
	 * Return a descriptor that can be used to access the file on the storage, if the file is already downloaded.
	 * 
	 * @param	uri						The file location.
	 * @param	flags					Options detailing the behavior to adopt.
	 * @param	cacheType				Cache in witch the file must be cached once downloaded.
	 * @return	The cached item when it can be used without checking for an update, null otherwise.
	 */
	public DownloadItem get(final Uri uri, DownloadFlag flags, CacheType cacheType) 
	{
		// Check if the uri is valid
		if (uri == null)
		{
			Log.e(TAG, "Invalid null uri");
			notifyListeners(ListenerCall.FILE_UNAVAILABLE, uri, null, IListener.FileUnavailableDetails.INVALID_URI);
			return null;
		}
		
		// Check if the scheme is supported
		String scheme = uri.getScheme();
		// Accepts any scheme that starts with "http", which covers both http and https.
		if (scheme == null || !scheme.startsWith("http"))
		{
			Log.e(TAG, "Invalid scheme: \"" + scheme + "\" for url: " + uri.toString());
			notifyListeners(ListenerCall.FILE_UNAVAILABLE, uri, null, IListener.FileUnavailableDetails.INVALID_URI);
			return null;
		}

		// Check if the uri is already downloading
		QueueItem queueItem = new QueueItem(uri, cacheType);
		// A request with the same uri and cache type is already waiting. It is dropped without a
		// notification, and listeners hear about the queued one.
		if (mQueue.contains(queueItem))
		{
			Log.i(TAG, "Uri already in queue: " + uri);
			return null;
		}
		
		// Check if the uri is already in the cache
		DownloadCache cache = mCaches[cacheType.ordinal()];
		DownloadItem downloadItem = cache.getItem(uri);
		if (downloadItem != null)
		{
			downloadItem.getCacheFile(true);
			
			// Check if the downloading flag is set
			if (downloadItem.isDownloading())
			{
				Log.i(TAG, "File already is already downloading for uri " + uri);
				return null;
			}
			
			// Cache seems ok, no need to validate its existance with the server
			if (flags == DownloadFlag.NEVER_REDOWNLOAD)
			{
				Log.i(TAG, "File already in cache, no need to check for update for uri " + uri);
						
				notifyListeners(ListenerCall.FILE_READY, uri, downloadItem, 
						IListener.FileReadyDetails.FROM_CACHE_UPDATE_NOT_CHECKED);
				
				return downloadItem;
			}
			
			Log.i(TAG, "File already in cache, need to check for update for uri " + uri);
		}
		
		// Add it to the queue so it is downloaded or checked for update
		try 
		{ 
			Log.i(TAG, "Uri added to download queue: " + uri);
			// Enqueueing sends no notification. The result reaches listeners only after a worker
			// has processed the item.
			mQueue.put(queueItem);
		}
		catch (InterruptedException e)
		{ 
			notifyListeners(ListenerCall.FILE_UNAVAILABLE, uri, null, IListener.FileUnavailableDetails.ENQUEUE_ERROR);
		}
		
		// A null return does not mean failure: the answer comes later through the listeners.
		return null;
	}
	
	
	/**
	 * Internal runnable used to run the download threads.
	 */
	private class DownloadRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				while(!Thread.interrupted())
				{
					// Get URI to download
					QueueItem queueItem = mQueue.take();
					Uri queueItemUri = queueItem.getUri();
					DownloadCache cache = mCaches[queueItem.getCacheType().ordinal()];
				
					// Check if the file must be download or updated
					DownloadItem downloadItem;
					
					// The lookup and the downloading flag are set under one lock, so two workers
					// never claim the same item; the loser skips it below.
					synchronized(mQueue)
					{
						downloadItem = cache.getItem(queueItemUri);
						
						if (downloadItem == null)
						{
							downloadItem = new DownloadItem();
							downloadItem.setUri(queueItemUri);
							// The cache file is named after the hash of the uri string.
							downloadItem.setCacheFile(cache.getCacheDir(), getHash(queueItemUri));
							downloadItem.setDownloading(true);
							cache.addItem(downloadItem);
						}
						else 
						{
							if  (downloadItem.isDownloading())
							{
								Log.i(TAG, "Uri already downloading " + queueItemUri + ". Skipping...");
								// The flag is left alone, because it belongs to the worker that is
								// downloading the item.
								continue;
							}
							else 
							{
								downloadItem.setDownloading(true);
							}
						}
					}
					
					// Download file
					Log.i(TAG, "Beginning download: " + queueItemUri);
					HttpDownloader.DownloadResult downloadResult = HttpDownloader.download(queueItemUri, downloadItem);				
				
					// Notify the listeners
					Log.i(TAG, "Download Result: " + downloadResult + " for uri " + queueItemUri);					
					
					IListener.FileUnavailableDetails unavailableDetail = null;
					
					// Every success result is reported to listeners as DOWNLOADED, including
					// up-to-date and updated files.
					switch (downloadResult)
					{
						case DOWNLOADED:
						case ALREADY_UP_TO_DATE:
						case UPDATED:
							notifyListeners(ListenerCall.FILE_READY, queueItemUri, downloadItem,
									IListener.FileReadyDetails.DOWNLOADED);
							break;
						case ERROR_MALFORMED_URL:
							unavailableDetail = IListener.FileUnavailableDetails.INVALID_URI;
							break;
						case ERROR_URL_NOT_FOUND:
							unavailableDetail = IListener.FileUnavailableDetails.URI_NOT_FOUND;
							break;
						case ERROR_NETWORK_UNREACHABLE:
							unavailableDetail = IListener.FileUnavailableDetails.NETWORK_UNREACHABLE;
							break;
						default:
							unavailableDetail = IListener.FileUnavailableDetails.DOWNLOAD_ERROR;
							break;
					}
					
					if (unavailableDetail != null)
					{
						// Failed items are dropped from the cache so the next get() queues a fresh
						// download.
						cache.removeItem(queueItemUri);
						notifyListeners(ListenerCall.FILE_UNAVAILABLE, queueItemUri, null, unavailableDetail);
					}
					
					cache.scheduleSizeVerification();					
					// Cleared last. Until this line, a get() for the same uri returns null without
					// queuing.
					downloadItem.setDownloading(false);
				}
			}
			catch (InterruptedException e)
			{
				// Normal exception raised during onDestroy()
			}
			
			Log.i(TAG, "Download thread stopped.");
		}
	}

	
	/**
	 * Class used for the communication with the service
	 */
	public class LocalBinder extends Binder
	{		
		public DownloadService getService() 
		{
            // Return this instance of DownloadService so clients can call public methods
            return DownloadService.this;		
        }
	}
	
	
	//---------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------	
	private static String getHash(Uri uri)
	{
		return getHash(uri.toString());
	}
	
	private static String getHash(final String text)
	{
		Assert.assertNotNull(text);
		
		String result = null;
		StringBuffer strBuffer = new StringBuffer();
		  
	    try
	    {
	    	// Get MD5 digest
	        final MessageDigest digest = MessageDigest.getInstance("MD5");       
	        // getBytes() uses the platform default charset.
	        digest.update(text.getBytes());
	      
	        // Process a hash value for the text
	        final byte[] messageDigest = digest.digest();
	      
	        for (int i=0, ln=messageDigest.length; i<ln; i++)
	        {
	        	// Do a logical AND between messageDigest[i] and 0xFF
	        	// before converting it to String, else negative bytes
	        	// would be sign-extended
	        	strBuffer.append(String.format("%02x", 0xFF & messageDigest[i]));
	        }
	        
	        result = strBuffer.toString();
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	    	Assert.fail(e);
	    }
	  
	    return result;
	}
	
	
	/**
	 * Initialize the cache data structures.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	private void initCache()
    {
	    // Initialize the cache objects
	    int cachesCount = CacheType.values().length;
	    // Indexed by CacheType ordinal. Every enum value needs a case in the switch below.
	    mCaches = new DownloadCache[cachesCount];
	    
	    for(CacheType curCacheType : CacheType.values())
	    {
	    	DownloadCache curCache = new DownloadCache();
	    	mCaches[curCacheType.ordinal()] = curCache;	    	

    		// Prepare the / DownloadService / cache type path
    		String relCachePath = File.separator + DownloadService.TAG + File.separator + curCacheType;
	    	
	    	switch(curCacheType)
	    	{
	    		case CONFIGFILES: // Files put on internal storage by default
	    			
	    			curCache.setPrimaryCacheDir(
	    					new File(getCacheDir().getAbsolutePath() + relCachePath));
	    			
	    			curCache.setSecondaryCacheDir(null); // No secondary location is used
	    			// 1 MiB = 1,048,576 bytes.
	    			curCache.setMaxSize( 1 * 1024 * 1024);
	    			curCache.setCleanSize(1 * 1024 * 1024);
	    			break;
	    			
	    		case ASSETS: // Files put on external storage by default
	    			
	    			File externalCacheDir = getExternalCacheDir();
	    			// If there is no external storage, no primary directory is set, and only the
	    			// internal secondary directory is configured.
	    			if (externalCacheDir != null)			
	    				curCache.setPrimaryCacheDir(
	    						new File(externalCacheDir.getAbsolutePath() + relCachePath));
	    			
		    		curCache.setSecondaryCacheDir(
		    				new File(getCacheDir().getAbsolutePath() + relCachePath));

	    			// 20 MiB = 20,971,520 bytes; the clean size is 14 MiB = 14,680,064 bytes.
	    			curCache.setMaxSize(20 * 1024 * 1024);
	    			curCache.setCleanSize(14 * 1024 * 1024);
	    			break;
	    	}
	    	
	    	// Load cached items
	    	if (!curCache.load())
	    		curCache.empty();	    	
	    }
    }
    
    
	/**
	 * This method must be called once the file is downloaded or the download has failed.
	 */
	private void notifyListeners(final ListenerCall listenerCall, final Uri uri, 
			final DownloadItem downloadItem, final Object miscObject)
	{		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Notify the listeners. 
				// Only one thread at any given moment to avoid mListeners being modified during the process.
				synchronized (mListeners)
				{
					// While this is true, addListener and removeListener fill the pending lists
					// instead of changing mListeners.
					mNotifyingListeners = true;

					for (IListener curListener : mListeners)
					{
						switch (listenerCall)
						{
							case FILE_READY:
								curListener.onFileReady(uri, downloadItem, 
										(IListener.FileReadyDetails) miscObject);
								break;
								
							case FILE_UNAVAILABLE:
								curListener.onFileUnavailable(uri, 
										(IListener.FileUnavailableDetails) miscObject);
								break;
								
							default:
								Assert.fail();
								break;
						}

					} // for

					// Additions are applied before removals, so a listener that is added and then
					// removed during the same pass ends up absent.
					mListeners.addAll(mListenersToAdd);
					mListenersToAdd.clear();

					mListeners.removeAll(mListenersToRemove);
					mListenersToRemove.clear();

					mNotifyingListeners = false;

				} // synchronized
			}
		});
	}
	
	
	private void runOnUiThread(Runnable runnable)
	{
		// On the handler's own thread the call runs at once; from a worker thread, or from a
		// listener's callback while the listeners are being notified, it is posted.
		if (Thread.currentThread() == mUiThreadHandler.getLooper().getThread() && !mNotifyingListeners)
			runnable.run();
		else
			mUiThreadHandler.post(runnable);
	}

}
