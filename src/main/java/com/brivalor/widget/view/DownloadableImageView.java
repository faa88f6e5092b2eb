/*
 * Shows a placeholder image at once and swaps in a downloaded image when the download service
 * reports that the file is ready. Setting a remote URI resets the bitmap and file, registers
 * mDownloadListener and asks DownloadServiceHelper for the file. onFileReady then decodes the
 * file, subsampled to the view's layout size, and calls updateImage. updateImage picks the remote
 * bitmap first, then the default drawable, then the default resource, then nothing. An optional
 * map passed in by the caller caches decoded bitmaps, so a repeated bind can skip decoding.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.NetUtil;
import com.brivalor.widget.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Background downloadable image view.
 */
public class DownloadableImageView extends ImageView {

    private static final String TAG = DownloadableImageView.class.getSimpleName();

    /**
     * Reused to build resized-image cache keys without a new builder each time. It is non-null
     * exactly when mResizedImagesCache is non-null, because setResizedImagesCache sets the two
     * together.
     */
    private StringBuilder mCacheKeyBuilder;
    private Drawable mDefaultImageDrawable;
    /**
     * Default image as a resource id, where 0 means none. Only one of this and
     * mDefaultImageDrawable is in effect, since each setter resets the other.
     */
    private int mDefaultImageDrawableResId;
    /**
     * Decoded and possibly subsampled remote image. It is null until onFileReady decodes the file,
     * and is reset whenever a new URI is set.
     */
    private Bitmap mRemoteImageBitmap;
    private File mRemoteImageFile;
    private Uri mRemoteImageUri;

    private HashMap<String, Bitmap> mResizedImagesCache;
    /**
     * Sent with every request, so setDownloadFlag only affects later setRemoteImageUri calls.
     */
    private DownloadService.DownloadFlag mDownloadFlag = DownloadService.DownloadFlag.NEVER_REDOWNLOAD;

    /**
     * Constructor
     */
    public DownloadableImageView(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    @SuppressWarnings("UnusedDeclaration")
    public DownloadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Assign the ImageView's drawable as the "default" image drawable
        // The "defaut" image drawable is to be used immediatly and while the remote image is loading.
        Drawable drawable = getDrawable();
        // Runs after the super constructor has applied the layout's image source, so that image
        // becomes the placeholder.
        if (drawable != null) {
            setDefaultImageDrawable(drawable);
        }

        // Get custom attributes
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DownloadableImageView);

        // No download is started in the layout editor.
        String remoteUri = typedArray.getString(R.styleable.DownloadableImageView_remoteImageUri);
        if (remoteUri != null && !isInEditMode()) {
            setRemoteImageUri(Uri.parse(remoteUri));
        }

        // Returns the typed array to its pool once the URI string has been read.
        typedArray.recycle();
    }

    /**
     * Constructor
     */
    @SuppressWarnings("UnusedDeclaration")
    public DownloadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public int getMaxWidth() {
        // ImageView offers getMaxWidth only from Jelly Bean, so older platforms read the private
        // mMaxWidth field by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getMaxWidth();
        } else {
            try {
                Field maxWidthField = ImageView.class.getDeclaredField("mMaxWidth");
                maxWidthField.setAccessible(true);

                return (Integer) maxWidthField.get(this);

            } catch (SecurityException e) {
                Assert.fail(e);
            } catch (NoSuchFieldException e) {
                Assert.fail(e);
            } catch (IllegalArgumentException e) {
                Assert.fail(e);
            } catch (IllegalAccessException e) {
                Assert.fail(e);
            }

            // Reached only when reflection throws and Assert.fail returns. MAX_VALUE then makes
            // getSubSampleWidth fall back to 1024.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public int getMaxHeight() {
        // Same approach as getMaxWidth, applied to the height limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getMaxHeight();
        } else {
            try {
                Field maxHeightField = ImageView.class.getDeclaredField("mMaxHeight");
                maxHeightField.setAccessible(true);

                return (Integer) maxHeightField.get(this);

            } catch (SecurityException e) {
                Assert.fail(e);
            } catch (NoSuchFieldException e) {
                Assert.fail(e);
            } catch (IllegalArgumentException e) {
                Assert.fail(e);
            } catch (IllegalAccessException e) {
                Assert.fail(e);
            }

            return Integer.MAX_VALUE;
        }
    }

    public void setResizedImagesCache(HashMap<String, Bitmap> resizedImagesCache) {
        // A different map replaces the old one, and the key builder is created or dropped with it.
        // This lets subSampleDownloadedBitmap use the builder whenever a cache is set.
        if (mResizedImagesCache != resizedImagesCache) {
            mResizedImagesCache = resizedImagesCache;
            mCacheKeyBuilder = (mResizedImagesCache == null) ? null : new StringBuilder();
        }
    }

    private int getSubSampleWidth() {
        int width;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // A positive layout width is a fixed size in pixels. MATCH_PARENT and WRAP_CONTENT are
        // negative and fall back to the maximum width, and an unbounded maximum falls back to
        // 1024. For example, wrap_content with no maxWidth decodes for 1024 pixels.
        if (layoutParams != null && layoutParams.width > 0) {
            width = layoutParams.width;
        } else {
            width = getMaxWidth();
            if (width == Integer.MAX_VALUE) {
                width = 1024;
            }
        }

        return width;
    }

    private int getSubSampleHeight() {
        int height;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Same rule as getSubSampleWidth, applied to the height.
        if (layoutParams != null && layoutParams.height > 0) {
            height = layoutParams.height;
        } else {
            height = getMaxHeight();
            if (height == Integer.MAX_VALUE) {
                height = 1024;
            }
        }

        return height;
    }

    public DownloadService.DownloadFlag getDownloadFlag() {
        return mDownloadFlag;
    }

    /**
     * Set custom download flag
     */
    public void setDownloadFlag(DownloadService.DownloadFlag downloadFlag) {
        mDownloadFlag = downloadFlag;
    }

    public void clearDownloadedImage() {
        // A null URI drops the bitmap and file, removes the listener and shows the default image.
        setRemoteImageUri((Uri) null);
    }

    public Uri getRemoteImageUri() {
        return mRemoteImageUri;
    }

    public void setRemoteImageUri(String imageRemoteUriStr) {
        if (imageRemoteUriStr == null) {
            clearDownloadedImage();
        } else {
            setRemoteImageUri(Uri.parse(imageRemoteUriStr));
        }
    }

    /**
     * Drops any earlier bitmap and file before requesting the new URI, so the default image shows
     * until onFileReady delivers the file. A null URI falls back to the default image and stops
     * listening for an earlier request.
     */
    public void setRemoteImageUri(Uri remoteImageUri) {

        mRemoteImageBitmap = null;
        mRemoteImageFile = null;
        mRemoteImageUri = remoteImageUri;

        // The listener is registered before get so that no callback for this URI can arrive
        // unheard.
        if (mRemoteImageUri != null) {
            DownloadServiceHelper.addListener(mDownloadListener);
            DownloadServiceHelper.get(mRemoteImageUri, mDownloadFlag, DownloadService.CacheType.ASSETS);
        } else {
            DownloadServiceHelper.removeListener(mDownloadListener);
        }

        updateImage();
    }

    public void clearDefaultImageResource() {
        setDefaultImageDrawable(null);
    }

    public void setDefaultImageResource(int resId) {
        // An unchanged id does nothing. A new id drops any default drawable so that updateImage
        // uses the resource.
        if (mDefaultImageDrawableResId != resId) {
            mDefaultImageDrawable = null;
            mDefaultImageDrawableResId = resId;
            updateImage();
        }
    }

    public void setDefaultImageDrawable(Drawable defaultImageDrawable) {
        // Compared by reference. A new drawable overrides any resource id, and null clears both
        // defaults.
        if (mDefaultImageDrawable != defaultImageDrawable) {
            mDefaultImageDrawable = defaultImageDrawable;
            mDefaultImageDrawableResId = 0;
            updateImage();
        }
    }

    private void updateImage() {
        // Priority order is remote bitmap, then default drawable, then default resource, else no
        // image.
        if (mRemoteImageBitmap != null) {
            setImageBitmap(mRemoteImageBitmap);

        } else if (mDefaultImageDrawable != null) {
            setImageDrawable(mDefaultImageDrawable);

        } else if (mDefaultImageDrawableResId != 0) {
            // Try to read the bitmap from the cache
            String cacheKey = "DrawableId" + Integer.toString(mDefaultImageDrawableResId);
            Bitmap defaultImageBitmap = null;
            if (mResizedImagesCache != null) {
                defaultImageBitmap = mResizedImagesCache.get(cacheKey);
            }

            // If not found, load it from the resources.
            if (defaultImageBitmap == null) {
                try {
                    // Only BitmapDrawable resources yield a bitmap. Other drawables hit the
                    // ClassCastException case and, like a missing resource, leave the bitmap null.
                    Drawable defaultImageDrawable = getResources().getDrawable(mDefaultImageDrawableResId);
                    defaultImageBitmap = ((BitmapDrawable) defaultImageDrawable).getBitmap();

                    // Save in the cache
                    if (mResizedImagesCache != null) {
                        mResizedImagesCache.put(cacheKey, defaultImageBitmap);
                    }
                } catch (Resources.NotFoundException e) {
                    // Just catching the NotFoundException
                } catch (NullPointerException e) {
                } catch (ClassCastException e) {
                    // Not a bitmap, e.g. a shape or a selector
                }
            }

            // A null bitmap here, after a failed load, clears the image.
            setImageBitmap(defaultImageBitmap);
        } else {
            setImageBitmap(null);
        }
    }

    /**
     * Decodes mRemoteImageFile at a power-of-two reduction sized to the target, reading from or
     * filling the cache. It leaves mRemoteImageBitmap null when no file is set, when the target
     * size is not positive, or when decoding fails.
     */
    private void subSampleDownloadedBitmap() {

        if (mRemoteImageFile != null) {
            int outputWidth = getSubSampleWidth();
            int outputHeight = getSubSampleHeight();

            // Can't modify the image if it doesn't have a size.
            if (outputWidth > 0 && outputHeight > 0) {

                // Try to get it from cache
                String cacheKey = null;
                if (mResizedImagesCache != null) {
                    // The key is width;height;file hash, for example 200;150;<hash>, so the same
                    // file at another size is decoded and cached separately.
                    mCacheKeyBuilder.setLength(0);
                    mCacheKeyBuilder.append(outputWidth);
                    mCacheKeyBuilder.append(';');
                    mCacheKeyBuilder.append(outputHeight);
                    mCacheKeyBuilder.append(';');
                    mCacheKeyBuilder.append(mRemoteImageFile.hashCode());
                    cacheKey = mCacheKeyBuilder.toString();

                    mRemoteImageBitmap = mResizedImagesCache.get(cacheKey);

                    // Found in the cache
                    if (mRemoteImageBitmap != null) {
                        return;
                    }
                }

                // Get the image size
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions into outWidth and outHeight, without
                // allocating pixels.
                opts.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(mRemoteImageFile.getAbsolutePath(), opts);

                int downloadedBitmapWidth = opts.outWidth;
                int downloadedBitmapHeight = opts.outHeight;
                // Integer division truncates. A 1900-pixel side against a 1024 target gives 1, so
                // that image is decoded at full size.
                int xRatio = downloadedBitmapWidth / outputWidth;
                int yRatio = downloadedBitmapHeight / outputHeight;
                int maxRatio = Math.max(xRatio, yRatio);

                // Sub sample...
                if (maxRatio > 1) {
                    // Keeps only the highest set bit. For ratio 6 there are 29 leading zeros, so
                    // 32 - 29 - 1 = 2 and 1 << 2 = 4.
                    maxRatio = 1 << ((32 - Integer.numberOfLeadingZeros(maxRatio)) - 1); // Round down to a power of two
                    opts.inSampleSize = maxRatio;
                }

                // Decode with sub-sampling
                opts.inJustDecodeBounds = false;

                // The second pass decodes pixels with the same options, including inSampleSize
                // when it was set.
                mRemoteImageBitmap = BitmapFactory.decodeFile(mRemoteImageFile.getAbsolutePath(), opts);
                if (mRemoteImageBitmap == null) {
                    Log.e(TAG, "Error decoding image. Cache:" + mRemoteImageFile + " Uri:" + mRemoteImageUri);
                } else if (mResizedImagesCache != null) {
                    // cacheKey is always built above whenever the cache is set.
                    Assert.assertNotNull(cacheKey);
                    mResizedImagesCache.put(cacheKey, mRemoteImageBitmap);
                }
            }
        }
    }

    /**
     * Responds only to the Uri currently requested (compared by value), so callbacks for earlier URIs are
     * ignored. The listener removes itself once the current URI finishes.
     */
    private DownloadService.IListener mDownloadListener = new DownloadService.IListener() {
        @Override
        public void onFileReady(Uri uri, DownloadItem item, DownloadService.IListener.FileReadyDetails details) {

            if (NetUtil.equals(uri, mRemoteImageUri)) {
                // Decodes and shows the image before removing the listener. If decoding fails,
                // updateImage falls back to the default image.
                mRemoteImageFile = item.getCacheFile();

                subSampleDownloadedBitmap();
                updateImage();

                DownloadServiceHelper.removeListener(mDownloadListener);
            }
        }

        @Override
        public void onFileUnavailable(Uri uri, DownloadService.IListener.FileUnavailableDetails details) {

            if (NetUtil.equals(uri, mRemoteImageUri)) {
                // When the file is unavailable, the default image stays and the listener is
                // removed.
                DownloadServiceHelper.removeListener(mDownloadListener);
            }
        }
    };
}
