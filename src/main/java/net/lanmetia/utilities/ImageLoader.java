package net.lanmetia.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews off the main thread, keeping loaded bitmaps in memory.
 * A view shows a light grey placeholder until its image arrives; since rows are recycled, a
 * loaded bitmap is only set when the view still waits for that url.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Opaque light grey drawn until the bitmap arrives.
     */
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    // Shared by all loaders; daemon threads so an idle pool never keeps the process alive.
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per loader and never trimmed: each bitmap stays until the loader itself is dropped.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The url each view waits for; weak keys so recycled or dropped views can be collected.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(final String url, final ImageView view) {
        if (view == null) {
            return;
        }
        // Recorded before the cache check, so a recycled view that now wants another url ignores
        // any earlier load still running.
        imageViews.put(view, url);
        Bitmap cached = url != null ? memoryCache.get(url) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // A null url only shows the placeholder; nothing is downloaded.
        view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
        if (url == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the download when the view was rebound to another url while this task
                // waited in the queue.
                if (!isWaitingFor(view, url)) {
                    return;
                }
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null) {
                    return;
                }
                // Cached even if the view has moved on, so the next request for this url is served
                // at once.
                memoryCache.put(url, bitmap);
                // Views may only be touched on the main thread, hence the post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may have been rebound during the
                        // download.
                        if (isWaitingFor(view, url)) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads and decodes the image at url; null when the url is not valid or anything fails.
     */
    public Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // A url that is not http or https fails the cast, which the catch turns into null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect stops here with null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            // decodeStream gives null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            // Covers bad urls, network errors and running out of memory while decoding.
            Log.d(TAG, "Could not load " + url + ": " + t);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isWaitingFor(ImageView view, String url) {
        // url is never null here: DisplayImage returns for a null url before queueing any task.
        return url.equals(imageViews.get(view));
    }
}
