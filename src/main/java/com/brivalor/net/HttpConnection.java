/*
 * Opens an HttpURLConnection for a string URL and hands out its input stream, so openConnection
 * must succeed before openInputStream, which otherwise throws IOException.
 */
package com.brivalor.net;

import com.brivalor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpConnection class.
 */
@Deprecated
public class HttpConnection
{
	private static final String TAG = HttpConnection.class.getSimpleName();
	private HttpURLConnection mHttpConnection;
	
	
	public void openConnection(String url, String requestMethod) throws IOException
	{
		Log.w(TAG, "openConnection(): requestMethod not implemented.");
		// The request method is ignored; the connection keeps HttpURLConnection's default method,
		// GET.
		openConnection(url);
	}
	
	
	/**
	 * Open a connection on that URL.
	 */
	public void openConnection(String url) throws IOException
	{
		if (isValidUrl(url))
		{
			boolean connected = false;
			// A MalformedURLException from here is not retried and reaches the caller.
			URL urlObj = new URL(normalizeUrl(url));
			
			// Try to connect 3 times
			for(int i=0; !connected && i<3; ++i)
			{
				try
				{
					mHttpConnection = (HttpURLConnection)urlObj.openConnection();
					connected = true;
				}
				// Catches also UnknownHostException
				catch (IOException e)
				{
					Log.e(TAG, "getHttpConnection exception:" + e);
				}
			}
		}		
	}
	
	
	public InputStream openInputStream() throws IOException
	{
		if (mHttpConnection == null)
			throw new IOException();
		
		return mHttpConnection.getInputStream();
	}
	
	
	protected boolean isValidUrl(String url)
	{
		return (url != null  && url.length() > 0);
	}

	
	protected String normalizeUrl(String url)
	{
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		
		return url;
	}
}
