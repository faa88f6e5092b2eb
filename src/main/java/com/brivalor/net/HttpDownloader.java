package com.brivalor.net;

import android.net.Uri;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Utility methods to download HTTP files.
 */
public abstract class HttpDownloader
{
	enum DownloadResult 
	{ 
		ALREADY_UP_TO_DATE, 
		DOWNLOADED,
		ERROR_UNKNOWN,
		ERROR_MALFORMED_URL, 
		ERROR_URL_NOT_FOUND, 
		ERROR_NETWORK_UNREACHABLE,
		UPDATED 
	}

	/**
	 * Download the file from the uri into the cache file of the download item.
	 * @return An enum indicating the download result.
	 */
	public static DownloadResult download(Uri uri, DownloadItem downloadItem)
	{
		Assert.assertNotNull(uri);
		Assert.assertNotNull(downloadItem);
		// The caller must set the cache file before downloading; its path is where the body is
		// written.
		Assert.assertNotNull(downloadItem.getCacheFile());
		
		DownloadResult result;
		
		try
		{
			// Download from that url
			URL url = new URL(uri.toString());
			result = download(url, downloadItem);
		} 
		catch(MalformedURLException e) 
		{
			result = HttpDownloader.DownloadResult.ERROR_MALFORMED_URL;
		}
		
		return result;
	}
	
	
	public static DownloadResult download(URL url, DownloadItem downloadItem)
	{
		Assert.assertNotNull(url);
		Assert.assertNotNull(downloadItem);
		Assert.assertNotNull(downloadItem.getCacheFile());
		
		DownloadResult result;
		
		try
		{			
			String localPath = downloadItem.getCacheFile().getAbsolutePath();
			String eTag = downloadItem.getEtag();
			// Read before the download, so an existing file can be reported as UPDATED instead of
			// DOWNLOADED.
			boolean fileAlreadyExists = downloadItem.cacheFileExists();
			
			// Create the local folder if necessary
			if (!createParentDirectory(localPath))
			{
				result = DownloadResult.ERROR_UNKNOWN;
			}
			
			// Download from that url
			else
			{
				// Open & connected
				HttpURLConnection connection;
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				// Make sure we download the file if it changed.
				if (eTag != null)
					connection.addRequestProperty("If-None-Match", eTag);

				// Prepare the download
				connection.connect();

				int responseCode = connection.getResponseCode();
				
				// Request error
				if (responseCode >= 400)
				{
					Log.e("HttpDownloader", "Connection error: " + url);
					result = DownloadResult.ERROR_UNKNOWN;
				}
				else
				{
					// The file on the server hasn't changed.
					if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						result = DownloadResult.ALREADY_UP_TO_DATE;
					}
				
					// The file can be dowloaded
					else
					{
						long total = 0;
						
						// Overwrites the existing cache file in place. The streams are closed
						// also when the copy fails.
						try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
							OutputStream outputStream = new FileOutputStream(localPath))
						{
							// Download the file
							byte data[] = new byte[1024];
							int count;
							
							while ((count=inputStream.read(data)) != -1)
							{
							    total += count;						    
							    outputStream.write(data, 0, count);
							}

							// Flush and close the streams
							outputStream.flush();
							outputStream.close();
							inputStream.close();
						}
						
						// If the file size is 0, it means that the download didn't work
						if (total == 0)
						{
							Log.e("HttpDownloader", "Downloaded 0 bytes of file: " + url);
							return DownloadResult.ERROR_UNKNOWN;
						}
						
						// Has been correctly downloaded, saved the new Eteag
						downloadItem.setEtag(connection.getHeaderField("ETag"));

						// Return operation result
						if (fileAlreadyExists)
							result = DownloadResult.UPDATED;
						else
							result = DownloadResult.DOWNLOADED;
						
					}
				
				} // if (>= 400 )
				
			} // if (createParentDirectory() .. else ...)
		}
		
		// When trying to download a file, a FileNotFoundException is thrown if
		// the URL isn't responding.
		catch(FileNotFoundException e) 
		{ 
			result = DownloadResult.ERROR_URL_NOT_FOUND; 
		}
		
		// When trying to download a file, a ConnectException or UnknownHost 
		// exception is thrown if the network can't be reached.
		catch (UnknownHostException | ConnectException e) 
		{ 
			result = DownloadResult.ERROR_NETWORK_UNREACHABLE;
		}
		
		catch (IOException e)
		{
			Log.e("HttpDownloader", "IOException e: " + e);
			result = DownloadResult.ERROR_UNKNOWN;
		}

		return result;
	}

	
	
	//---------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------	
	/**
	 * Make sure that the parent directory of filePath exists.
	 */
	private static boolean createParentDirectory(String filePath)
	{
		// The directory where we will put the file.
		int parentFolderSeparatorPos = filePath.lastIndexOf(File.separator);
		String parentFolderPath = filePath.substring(0, parentFolderSeparatorPos);
		File parentFolder = new File(parentFolderPath);

		if (parentFolder.exists())
			return true;

		// Returns false when the directories cannot be created, and the download is then reported
		// as ERROR_UNKNOWN.
		return parentFolder.mkdirs();
	}
}
