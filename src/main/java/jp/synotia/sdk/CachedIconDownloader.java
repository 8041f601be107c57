/*
 * Downloads images by URL on a small pool of worker threads and keeps the decoded bitmaps in an
 * in-memory LRU cache keyed by URL. One instance, bound to the application context, is handed out
 * by getInstance. downloadIcon answers at once from the cache when it can. Otherwise it queues a
 * SquareTask that fetches the image with the network's user agent, caches a successful decode and
 * reports the result code, URL and bitmap to the listener.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * サーバーの画像をダウンロードしてメモリにキャッシュするクラス。<br>
 * 結果はメインスレッドで通知する。
 */
class CachedIconDownloader {
    private static CachedIconDownloader INSTANCE = null;

    private Context mContext;
    /**
     * Three threads, so at most three downloads run at once and further requests wait in the
     * pool's queue.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    // 最大メモリの1/8までをキャッシュに使う
    private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Entries are weighed in bytes to match the byte budget: a 100×100 ARGB_8888 bitmap
            // counts 40,000 bytes against, for example, 32 MB on a 256 MB heap.
            return bitmap.getByteCount();
        }
    };

    /**
     * result は 0 なら成功、失敗時は 0 以外で bitmap は null。url は要求した URL。
     */
    interface OnDownloadFinishedListener {
        void onDownloadFinished(int result, String url, Bitmap bitmap);
    }

    public static synchronized CachedIconDownloader getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CachedIconDownloader(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private CachedIconDownloader(Context context) {
        mContext = context;
    }

    /**
     * メインスレッドから呼ぶ。キャッシュにあればその場で通知する。
     */
    public void downloadIcon(final String url, final OnDownloadFinishedListener listener) {
        // LruCache.get throws on a null key, so a null URL skips the lookup and goes straight to
        // the download.
        Bitmap cached = (url != null) ? mCache.get(url) : null;
        if (cached != null) {
            listener.onDownloadFinished(0, url, cached);
            return;
        }

        final String userAgent = SquareNetwork.getInstance(mContext).getUserAgent();
        mExecutor.execute(new SquareTask<Bitmap>() {
            @Override
            public Bitmap doInBackGround() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = SquareHttp.get(userAgent, url);
                    try {
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    SquareLog.e(false, e.getMessage(), e);
                }

                if (bitmap == null) {
                    // A failed or undecodable download is reported as error 1 with a null bitmap
                    // and is not cached, so the next request for the same URL tries again.
                    fail(1, "download failed: " + url);
                } else {
                    mCache.put(url, bitmap);
                }
                return bitmap;
            }

            @Override
            public void onFinished(int error, Bitmap result, String message) {
                listener.onDownloadFinished(error, url, result);
            }
        });
    }

    public void removeIcon(String url) {
        mCache.remove(url);
    }
}
