package com.symerix.volley;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** Caché de imágenes empleada para las imágenes requeridas por ImageLoader, que usarán LRU. */
class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static int defaultCacheSize() {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        final int maxKb = (int) (maxMemory / 1024);
        // One eighth of the maximum heap, in kilobytes. For example, a 256 MB heap is 262144 KB,
        // giving 32768 KB.
        return maxKb / 8;
    }

    /** Constructor con caché inicializada a un tamaño determinado en función de la memoria disponible. */
    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    /** @param maxSize Tamaño máximo de de la caché en kilobytes. */
    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * This must use the same unit as maxSize (KB). A bitmap under 1 KB counts as 0 and never adds
     * to eviction.
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Tamaño en kilobytes.
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
