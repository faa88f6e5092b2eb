/*
 * Keeps one bound DownloadService in static fields so any code can reach it without holding a
 * context. bindDownloadService records the caller's ServiceConnection and binds; the shared
 * connection stores the service once connected and forwards both callbacks to that caller. The
 * static get, addListener and removeListener delegate to the stored service, so they need a
 * completed connection first.
 */
package com.brivalor.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.brivalor.util.Log;

public final class DownloadServiceHelper
{	
	/**
	 * Set only by onServiceConnected and cleared on disconnect; while it is null, every delegating
	 * method throws NullPointerException.
	 */
	private static DownloadService mBoundDownloadService;
	private static ServiceConnection mMainActivityServiceConnectionListener;
	
	/**
	 * A single shared instance, so unbindService receives the same connection object that
	 * bindService registered.
	 */
	private static final ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{				
			Log.d("DownloadServiceHelper", "onServiceConnected: " + className);
			
			// we've bound to DownloadService, cast the IBinder and get the DownloadService instance
			mBoundDownloadService = ((DownloadService.LocalBinder)service).getService();			
			
			if (mMainActivityServiceConnectionListener != null)
				mMainActivityServiceConnectionListener.onServiceConnected(className, service);
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.d("DownloadServiceHelper", "onServiceDisconnected: " + className);
			
			if (mMainActivityServiceConnectionListener != null)
				mMainActivityServiceConnectionListener.onServiceDisconnected(className);
			
			mBoundDownloadService = null;
			mMainActivityServiceConnectionListener = null;
		}
	};
	
	
	public static DownloadItem get(Uri uri, DownloadService.DownloadFlag flags, DownloadService.CacheType cacheType)
	{
		return mBoundDownloadService.get(uri, flags, cacheType);
	}
	
	
	public static void bindDownloadService(Context applicationContext, ServiceConnection onBindListener)
	{
		// Replaces any earlier listener; only the latest caller receives the forwarded connection
		// callbacks.
		mMainActivityServiceConnectionListener = onBindListener;
		applicationContext.bindService(new Intent(applicationContext, DownloadService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	public static void unbindDownloadService(Context applicationContext) 
	{
		// Unbinding is tried also when no bind listener is left (a disconnect clears it, and the
		// binding stays); an IllegalArgumentException for a connection that is not registered is
		// ignored.
		try
		{ 
			applicationContext.unbindService(mServiceConnection); 
		} 
		catch (IllegalArgumentException e)
		{ 
			// Do nothing
		}
	}
	
	
	public static void addListener(DownloadService.IListener listener)
	{
		mBoundDownloadService.addListener(listener);
	}
	
	
	public static void removeListener(DownloadService.IListener listener)
	{
		mBoundDownloadService.removeListener(listener);
	}
}
