package com.galtedex.coshipdialer.utils;

import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-level bitmap cache: the most recent entries are held strongly, and older ones through soft
 * references the collector may clear.
 */
public class PhotoLoderImages {

    /**
     * Delay before the caches are purged
     */
    public static final int DELAY_BEFORE_PURGE = 60 * 1000;
    /**
     * The maximum number of first-level cache
     */
    public static final int MAX_CAPACITY = 10;

    /**
     * Local contact book thumbnail caching, Performance optimization for unified control
     */
    private HashMap<Long, Bitmap> allPhotos = new HashMap<Long, Bitmap>();

    /**
     * Network thumbnail storage, only storage phone book contact thumbnail
     */
    private HashMap<Long, Bitmap> allCompanyPhotos = new HashMap<Long, Bitmap>();

    /**
     * Second level cache, holding soft references to bitmaps evicted from the first level
     */
    private HashMap<Long, SoftReference<Bitmap>> mSecondLevelCache = new HashMap<Long, SoftReference<Bitmap>>();

    /**
     * Access order is on, and after each insert the least recently used entry beyond MAX_CAPACITY
     * moves to the soft cache. The strong level never keeps more than 10 entries.
     */
    private HashMap<Long, Bitmap> mFirstLevelCache = new LinkedHashMap<Long, Bitmap>(
            5, 0.75f, true) {
        private static final long serialVersionUID = 1l;

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<Long, Bitmap> eldest) {
            if (size() > PhotoLoderImages.MAX_CAPACITY) {
                mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(
                        eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    private Runnable mClearCache = new Runnable() {
        @Override
        public void run() {
            // The runnable re-arms itself before clearing, so once started both levels are emptied
            // every DELAY_BEFORE_PURGE.
            PhotoLoderImages.this.resetPurgeTimer();
            PhotoLoderImages.this.clear();
        }
    };

    private Handler mPurgeHandler = new Handler();

    /**
     * Obtain the corresponding thumbnail from the cache
     * @param id
     * @return
     */
    public Bitmap getBitmapFromCache(Long id) {
        resetPurgeTimer();
        Bitmap bitmap = getFromFirstLevelCache(id);
        if (bitmap == null) {
            bitmap = getFromSecondLevelCache(id);
        }
        return bitmap;
    }

    /**
     * Obtain the corresponding thumbnail from the first level cache
     * @param id
     * @return
     */
    private Bitmap getFromFirstLevelCache(Long id) {
        Bitmap bitmap = null;
        // The remove and re-put make the hit the most recently used entry.
        synchronized (mFirstLevelCache) {
            bitmap = mFirstLevelCache.get(id);
            if (bitmap != null) {
                mFirstLevelCache.remove(id);
                mFirstLevelCache.put(id, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Obtain the corresponding thumbnail from the second level cache
     * @param id
     * @return
     */
    private Bitmap getFromSecondLevelCache(Long id) {
        Bitmap bitmap = null;
        SoftReference<Bitmap> softRef = mSecondLevelCache.get(id);
        if (softRef != null) {
            bitmap = softRef.get();
            // The referent was collected, so the dead entry is dropped.
            if (bitmap == null) {
                mSecondLevelCache.remove(id);
            }
        }
        return bitmap;
    }

    private void resetPurgeTimer() {
        // Removing first keeps at most one purge pending.
        mPurgeHandler.removeCallbacks(mClearCache);
        mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
    }

    private void clear() {
        mFirstLevelCache.clear();
        mSecondLevelCache.clear();
    }
}
