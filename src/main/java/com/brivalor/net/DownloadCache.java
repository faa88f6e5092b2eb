package com.brivalor.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a map from URI to DownloadItem inside a cache directory and persists it to the
 * "CachedItems" file in that directory. Every read or write of mCacheMap happens inside
 * synchronized (mCacheMap).
 */
class DownloadCache
{
    private static final String TAG = DownloadService.TAG;
    private long mCleanSize;
    private File mCacheDir;  // Cache directory currently in use
    private final Hashtable<Uri, DownloadItem> mCacheMap = new Hashtable<Uri, DownloadItem>();
    /**
     * Size in bytes above which verifySize() purges. For example, with max 10 MB and clean 8 MB, a
     * 12 MB cache is trimmed oldest-first until it is at or below 8 MB.
     */
    private long mMaxSize;
    private File mPrimaryCacheDir;
    private File mSecondaryCacheDir;
    /**
     * Bound to the main looper, so scheduled size checks run on the main thread.
     */
    final Handler mScheduledVerifySizeHandler = new Handler(Looper.getMainLooper());


    public void setMaxSize(long value) {
        mMaxSize = value;
    }


    public void setCleanSize(long value) {
        mCleanSize = value;
    }


    public void setPrimaryCacheDir(File cacheDir) {
        mPrimaryCacheDir = cacheDir;
    }


    public void setSecondaryCacheDir(File cacheDir) {
        mSecondaryCacheDir = cacheDir;
    }


    /**
     * @return The cache directory currently in use. Asserts that it has been prepared.
     */
    public File getCacheDir() {
        Assert.assertNotNull(mCacheDir);
        return mCacheDir;
    }


    /**
     * Checks cache availability and falls back to secondary cache dir if the primary is unavailable.
     * Secondary cache directory is cleared out when the primary one is usable.
     * Fails an assertion if neither cache directory is available.
     */
    public void prepareCacheDir() {
        // Primary cache
        mCacheDir = mPrimaryCacheDir;
        // The secondary directory is emptied only when the primary is usable, so fallback files
        // from an earlier run do not linger.
        if (isCacheDirUsable(mCacheDir)) {
            // Empty the secondary cache when the primary one is usable
            emptyDir(mSecondaryCacheDir);
        }
        else {
            // Secondary cache
            Log.i(TAG, "Primary directory " + mPrimaryCacheDir + " not available. Falling back to secondary directory: " + mSecondaryCacheDir);
            mCacheDir = mSecondaryCacheDir;
            if (!isCacheDirUsable(mCacheDir)) {
                // mCacheDir stays set to the secondary directory even when this assertion fires.
                Assert.fail("No writable directory for this cache. Primary: " + mPrimaryCacheDir + ". Secondary: " + mSecondaryCacheDir);
            }
        }
    }


    /**
     * @return true if the cache directory exists or could be created, false otherwise.
     */
    private boolean isCacheDirUsable(File cacheDir) {
        return mCacheDir == null ? false : (mCacheDir.exists() ? true : mCacheDir.mkdirs());
    }


    /**
     * Add a download entry in the cache.
     */
    public void addItem(DownloadItem downloadItem) {
        synchronized (mCacheMap) {
            Assert.assertNotNull(downloadItem);
            mCacheMap.put(downloadItem.getUri(), downloadItem);
        }
    }


    /**
     * Gets a download item from the cache if it's downloading or if its cache file exists,
     * otherwise, returns null. Callers check isDownloading() themselves.
     */
    public DownloadItem getItem(Uri uri) {
        DownloadItem downloadItem;

        synchronized (mCacheMap) {
            downloadItem = mCacheMap.get(uri);
        }

        // The downloading and file-exists checks run outside the map lock. A downloading item's
        // file may not exist yet.
        if (downloadItem == null || downloadItem.isDownloading()) {
            return downloadItem;
        }
        else {
            if (!downloadItem.cacheFileExists()) {
                // An entry whose file has vanished is dropped from the map.
                removeItem(uri);  // This item should not be in the cache map.
                return null;
            }
        }

        return downloadItem;
    }


    /**
     * Remove the specific item from the cache.
     */
    public boolean removeItem(Uri uri) {
        synchronized (mCacheMap) {
            DownloadItem downloadItem = mCacheMap.get(uri);

            if (downloadItem == null) {
                return false;
            }

            // The no-argument getCacheFile() also refreshes the item's last access time.
            File cacheFile = downloadItem.getCacheFile();
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }

            mCacheMap.remove(uri);

            return true;
        }
    }


    /**
     * Completely empty the cache. May be used when resetting all information in the cache.
     * If some items in the cache must be kept, use removeItem instead.
     */
    public void empty()
    {
        emptyDir(mCacheDir);

        // The saved map file is deleted too, so a later load() does not restore entries whose
        // files are gone.
        new File(getSavedCacheFilePath()).delete();

        synchronized (mCacheMap) {
            mCacheMap.clear();
        }
    }


    private void emptyDir(File dir)
    {
        if (dir != null)
        {
            File[] cacheDirContent = dir.listFiles();
            if (cacheDirContent != null)
            {
                // No recursion supported.
                for (File curFile : cacheDirContent) {
                    curFile.delete();
                }
            }
        }
    }


    /**
     * Removes map entries whose cache file is missing and not downloading, then deletes the files
     * on disk that are not referenced by the cache map (except the saved cache file).
     */
    private void clean()
    {
        if (mCacheMap != null)
        {
            // Build up list of files that are currently referenced
            HashSet<File> referencedCacheFiles = new HashSet<File>();
            synchronized (mCacheMap)
            {
                // Entries are removed through the iterator rather than the map, which keeps the
                // iteration valid.
                Iterator<Uri> curKeyIt = mCacheMap.keySet().iterator();
                if (curKeyIt != null)
                {
                    while (curKeyIt.hasNext())
                    {
                        Uri curKey = curKeyIt.next();
                        DownloadItem curValue = mCacheMap.get(curKey);

                        File curCacheFile = curValue.getCacheFile(false);
                        boolean mayRemoveFromCacheMap = true;
                        if (curValue != null)
                        {
                            // Items still downloading are kept even if their file does not exist
                            // yet.
                            if (curValue.cacheFileExists() || curValue.isDownloading()) {
                                referencedCacheFiles.add(curCacheFile);
                                mayRemoveFromCacheMap = false;
                            }
                        }

                        if (mayRemoveFromCacheMap) {
                            Log.i(TAG, "File " + curCacheFile.getAbsolutePath() + " is present in the cache map but does not exist on disk. Removing it...");
                            curKeyIt.remove();
                        }
                    }

                }
            }


            // Remove unreferenced cache files on disk
            if (mCacheDir != null)
            {
                File[] filesOnDisk = mCacheDir.listFiles();
                List<File> cacheFilesOnDisk = null;
                if (filesOnDisk != null) {
                    cacheFilesOnDisk = Arrays.asList(filesOnDisk);
                }

                // The List returned by asList() is fixed-size, so copy it into a resizable list
                if (cacheFilesOnDisk == null) {
                    cacheFilesOnDisk = new ArrayList<File>();
                }
                cacheFilesOnDisk = new ArrayList<File>(cacheFilesOnDisk);
                // File.equals compares paths, so a referenced file matches a listed file only when
                // both are built from the same directory path.
                cacheFilesOnDisk.removeAll(referencedCacheFiles);

                // The saved map file is never in the map, so without this step it would be deleted
                // as unreferenced.
                cacheFilesOnDisk.remove(new File(getSavedCacheFilePath()));  // Exclude "CachedItems" saved cache file

                Iterator<File> curUnreferencedFileIt = cacheFilesOnDisk.iterator();
                if (curUnreferencedFileIt != null)
                {
                    while (curUnreferencedFileIt.hasNext())
                    {
                        File curUnreferencedFile = curUnreferencedFileIt.next();
                        if (curUnreferencedFile != null) {
                            Log.i(TAG, "File " + curUnreferencedFile.getAbsolutePath() + " is present on disk but does not exist in the cache map. Removing it...");
                            curUnreferencedFile.delete();
                        }
                    }
                }
            }
        }
    }


    /** Exists to allow verifySize to be put at the end of the messages queue so it gets
     * called only after all consecutive DownloadItems got queued (for tasks tied to the DownloadCache instance).
     */
    public void scheduleSizeVerification()
    {
        Runnable verifySizeRunnable = new Runnable() {
            @Override
            public void run() {
                verifySize();
            }
        };

        Log.v(TAG,"verifySize scheduled.");
        // Clears every pending callback on this handler. A burst of calls therefore produces one
        // verifySize() run, one second after the last call.
        mScheduledVerifySizeHandler.removeCallbacksAndMessages(null);  // Remove previous runnables
        mScheduledVerifySizeHandler.postDelayed(verifySizeRunnable, 1000);
    }


    /**
     * Check if the max size has been exceeded and if it is, purges the cache by deleting cached items that are not downloading.
     * Items are ranked by last access time (which is stored along DownloadItem instances).
     * Oldest item get removed until the cache size is under the cleanup size.
     */
    public void verifySize()
    {
        long totalCacheSize;

        synchronized (mCacheMap)
        {
            Log.v(TAG, "verifySize called.");

            totalCacheSize = 0;
            for (DownloadItem curItem : mCacheMap.values())
            {
                File curCacheFile = curItem.getCacheFile(false);
                // File.length() returns 0 for a missing file, so missing files add nothing to the
                // total.
                totalCacheSize += curCacheFile.length();
            }

            if (totalCacheSize > mMaxSize)
            {
                Log.i(TAG, "Cache exceeded maximum size (" + totalCacheSize + " max: " + mMaxSize+ ").");
                List<DownloadItem> sortedCachedFiles = new ArrayList<DownloadItem>(mCacheMap.values());
                // Sorts ascending by last access time, so the oldest items are purged first.
                Collections.sort(sortedCachedFiles, new Comparator<DownloadItem>()
                {
                    @Override
                    public int compare(DownloadItem lhs, DownloadItem rhs)
                    {
                        // Compares the values explicitly instead of subtracting them, which avoids
                        // long overflow.
                        return lhs == rhs || lhs.getLastAccessedTimestamp() == rhs.getLastAccessedTimestamp() ? 0 :
                                (lhs.getLastAccessedTimestamp() < rhs.getLastAccessedTimestamp() ? -1 : 1);
                    }
                });

                Iterator<DownloadItem> curSortedCachedFileIt = sortedCachedFiles.iterator();
                // Stops at or below mCleanSize, or when every item has been visited. Downloading
                // items are skipped, so the cache can stay above mCleanSize.
                while (totalCacheSize > mCleanSize && curSortedCachedFileIt.hasNext())
                {
                    DownloadItem curSortedCachedFile = curSortedCachedFileIt.next();
                    File curFile = curSortedCachedFile.getCacheFile(false);

                    if (!curSortedCachedFile.isDownloading()) {
                        // The size is read before removal because the file is deleted afterwards.
                        long fileSize = curFile.length();
                        Log.i(TAG, "Removing cached file " + curFile.getAbsolutePath() + " (last access: " + curSortedCachedFile.getLastAccessedTimestamp() + " s, size: " + fileSize + " B).");
                        // removeItem() takes the same lock again. Java monitors are reentrant, so
                        // this does not block.
                        if (removeItem(curSortedCachedFile.getUri())) {
                            totalCacheSize -= fileSize;
                        }
                    }
                }

                Log.i(TAG, "Cache purged. New size: " + totalCacheSize + " B).");
            }
        }
    }


    /**
     * @return The path of the saved cache file, with a hard coded filename inside the cache directory.
     */
    private String getSavedCacheFilePath()
    {
        // This path is only meaningful after prepareCacheDir() has set mCacheDir.
        return mCacheDir + File.separator + "CachedItems";
    }


    /**
     * Format: an int count, then one pair per entry of URI string and DownloadItem. load() reads
     * these back in the same order. Returns false on any exception.
     */
    public boolean save()
    {
        File savedCacheFile = new File(getSavedCacheFilePath());

        try (FileOutputStream fileOutputStream = new FileOutputStream(savedCacheFile);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

            synchronized (mCacheMap)
            {
                objectOutputStream.writeInt(mCacheMap.size());

                Iterator<Uri> curKeyIt = mCacheMap.keySet().iterator();
                if (curKeyIt != null)
                {
                    while (curKeyIt.hasNext())
                    {
                        Uri curKey = curKeyIt.next();
                        DownloadItem curValue = mCacheMap.get(curKey);
                        objectOutputStream.writeObject(curKey.toString());
                        objectOutputStream.writeObject(curValue);
                    }
                }
            }

            objectOutputStream.close();
            return true;
        }
        catch (Exception e) {
        }

        return false;
    }


    public boolean load()
    {
        // The directory must be chosen first because the saved file path depends on it.
        prepareCacheDir();

        File savedCacheFile = new File(getSavedCacheFilePath());

        try (FileInputStream fileInputStream = new FileInputStream(savedCacheFile);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

            int mapSize = objectInputStream.readInt();

            synchronized (mCacheMap)
            {
                // If reading stops partway, the entries read so far stay in the map.
                mCacheMap.clear();
                for (int i = 0; i < mapSize; i++) {
                    Uri curKey = Uri.parse((String) objectInputStream.readObject());
                    DownloadItem curValue = (DownloadItem) objectInputStream.readObject();
                    mCacheMap.put(curKey, curValue);
                }
            }

            objectInputStream.close();
        }
        catch (EOFException e) {
            // Reaching the end of the file is not treated as a failure
        }
        catch (Exception e) {
            // A missing saved file lands here, so clean() is not run in that case.
            return false;
        }

        // clean() runs only after a complete read or after reaching end of file.
        clean();

        return true;
    }
}
