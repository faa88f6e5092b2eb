package com.brivalor.net;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Cache item containing metadata associated with the cached file.
 */
public class DownloadItem implements Serializable
{
    private File mCacheFile;
    /**
     * Volatile, and its accessors are also synchronized.
     */
    private volatile boolean mDownloading;
    private String mEtag;
    private long mLastAccessedTime;  // Time to order items
    private Uri mUri;


    /**
     * @return ETag server response header. Returns null if it has not been set.
     */
    public String getEtag() {
        return mEtag;
    }


    public long getLastAccessedTimestamp() {
        return mLastAccessedTime;
    }


    public Uri getUri() {
        return mUri;
    }


    protected void setEtag(String value) {
        mEtag = value;
    }


    protected void setUri(Uri value) {
        mUri = value;
    }


    /**
     * A new item starts with the current time as its last access time.
     */
    protected DownloadItem() {
        updateLastAccessedTime();
    }


    /**
     * Gets the local file where cache data is stored and updates the last access time.
     * The file may not exist if the item has not been downloaded.
     */
    public File getCacheFile() {
        return getCacheFile(true);
    }


    /**
     * Passing false leaves the timestamp unchanged. Cache bookkeeping passes false so that sizing
     * and purging do not make items look recently used.
     */
    protected File getCacheFile(boolean updateTimeStamp)
    {
        if (updateTimeStamp) {
            updateLastAccessedTime();
        }

        return mCacheFile;
    }


    protected void setCacheFile(File cacheDir, String filename)
    {
        mCacheFile = new File(cacheDir, filename);
    }


    protected synchronized void setDownloading(boolean value) {
        mDownloading = value;
    }


    /**
     * Downloading items may need to be locked from the cache.
     */
    protected synchronized boolean isDownloading() {
        return mDownloading;
    }


    /**
     * Check if the cache file for this item exists.
     */
    public boolean cacheFileExists() {
        return mCacheFile == null ? false : mCacheFile.exists();
    }


    /**
     * Custom deserialization, the counterpart of writeObject.
     */
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException
    {
        // Fields must be read in exactly the order writeObject writes them.
        mCacheFile = (File)objectInputStream.readObject();
        mEtag = (String)objectInputStream.readObject();
        mLastAccessedTime = objectInputStream.readLong();
        // A null URI is written as an empty string, so it reads back as a non-null Uri.
        mUri = Uri.parse((String)objectInputStream.readObject());
    }


    private void updateLastAccessedTime() {
        // Milliseconds since the epoch.
        mLastAccessedTime = System.currentTimeMillis();
    }


    /**
     * Custom serialization: cache file, ETag, last access time and URI string (empty if none).
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException
    {
        objectOutputStream.writeObject(mCacheFile);
        objectOutputStream.writeObject(mEtag);
        objectOutputStream.writeLong(mLastAccessedTime);
        objectOutputStream.writeObject(mUri == null ? "" : mUri.toString());
    }
}
