package com.symerix.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Aplicación del patrón Singleton para gestionar la instancia única de la cola de peticiones
 * de Volley, debido a al requerimiento de mantener la misma vigencia que la aplicación.
 * Para obtener su instancia usar el método {@link #getInstance(Context)}.
 */
public class VolleySingleton {
    private static VolleySingleton sInstance = null;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    /**
     * The constructor is private, so the only instance comes from getInstance.
     */
    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        // Images share the JSON request queue. Their cache is one eighth of the heap.
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
    }

    /**
     * @param context El contexto desde el que se quiere mantener la instancia de la cola de
     *                peticiones; se recomienda usar la aplicación porque debe tener su misma vida.
     * @return La instancia de la cola de peticiones, lista para usar.
     */
    public static VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context builds the queue, and later contexts are ignored.
            // The application context matches its lifetime.
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
