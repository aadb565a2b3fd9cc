package galrolor.renlalor.renlalor.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URL into ImageViews off the main thread, with a memory cache and a disk
 * cache (FileCache). The caches, the download threads and the URL each view waits for are shared by
 * all loaders, since views create their own loader.
 */
public class ImageLoader {

    /**
     * 30 seconds, used both for connecting and for each read.
     */
    private static final int TIMEOUT = 30000;

    // An eighth of the app's memory, counted in bytes of bitmap.
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Counted in bytes, the same unit as the maxMemory / 8 limit. For example, a 1000x800
            // ARGB_8888 bitmap counts 4000 * 800 = 3,200,000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };
    /**
     * At most five downloads or decodes run at once. Further tasks wait in the queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let entries of discarded views disappear. The value is the last URL asked for that
     * view, and it decides whether a finished load may still be shown.
     */
    private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private FileCache fileCache;
    private int maxSize;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);

        // Images are decoded no larger than needed to cover the screen's longer side.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Shows the stub (a drawable or colour resource; 0 clears the view) until the image is loaded,
     * then the image, unless the view has been given another URL meanwhile. An empty URL leaves the
     * stub.
     */
    public void DisplayImage(String url, ImageView imageView, int stubResId) {
        // Recorded before any early return, so a load still running for an older URL sees the
        // change and is dropped.
        imageViews.put(imageView, url);

        // LruCache rejects null keys, so a null or empty URL skips the lookup.
        Bitmap bitmap = (url != null && url.length() > 0) ? memoryCache.get(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        imageView.setImageResource(stubResId);

        if (url != null && url.length() > 0) {
            executorService.submit(new ImageTask(url, imageView));
        }
    }

    /**
     * Synchronous, to be called off the main thread; null when the image cannot be had.
     */
    public Bitmap getBitmapForZoom(String url) {
        return getBitmap(url);
    }

    /**
     * Checks memory first, then disk, then the network. A failed download leaves no file, so
     * decodeFile then returns null.
     */
    private Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }

        File file = fileCache.getFile(url);
        if (!file.exists()) {
            download(url, file);
        }

        bitmap = decodeFile(file);
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private void download(String url, File file) {
        HttpURLConnection connection = null;
        File tmpFile = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // Written to a temporary file first, so an interrupted download never looks cached.
            tmpFile = File.createTempFile("img", ".tmp", file.getParentFile());
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            } finally {
                os.close();
                is.close();
            }

            // If the rename fails, the temporary file goes and no cached file exists, so the
            // caller gets null.
            if (!tmpFile.renameTo(file)) {
                tmpFile.delete();
            }
        } catch (Exception e) {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decodeFile(File file) {
        if (!file.exists()) {
            return null;
        }

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                // Not an image (an error page, say): removed so the next call downloads it again.
                file.delete();
                return null;
            }

            // Halved while a side stays at least maxSize after halving. For example a 4000x3000
            // image on a 1920 px screen is decoded at 2000x1500.
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= maxSize || bounds.outHeight / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // An image under maxSize on both sides keeps sampleSize 1 and is decoded at full size.
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            memoryCache.evictAll();
            return null;
        }
    }

    /**
     * True when the view now waits for another URL or has no entry. A view asked again for the
     * same URL still counts as wanted.
     */
    private boolean imageViewReused(String url, ImageView imageView) {
        String wanted = imageViews.get(imageView);
        return wanted == null || !wanted.equals(url);
    }

    private class ImageTask implements Runnable {

        private final String url;
        private final ImageView imageView;

        ImageTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Checked before any work, so a view that moved on to another URL costs no download.
            if (imageViewReused(url, imageView)) {
                return;
            }

            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because the view may have been given
                    // another URL during the download.
                    if (!imageViewReused(url, imageView)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
