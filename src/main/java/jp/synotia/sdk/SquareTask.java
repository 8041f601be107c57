/*
 * Runs doInBackGround on whichever thread calls run, then hands its result to onFinished on the
 * main thread. A subclass reports failure by calling fail during doInBackGround, which sets the
 * status and message passed on; if it never calls fail, the status stays 0. cancel can be called
 * from any thread, and it stops delivery if it is seen before the work, after it, or just before
 * the main-thread callback.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.Looper;

abstract class SquareTask<T> implements Runnable, OnFinishedListener<T> {
    private volatile boolean mIsCanceled = false; // スレッド間共有のため volatile

    private String mFailMessage = null;
    private int mStatus = 0;

    private OnFinishedListener<T> mListener = null;

    public SquareTask() {
    }

    public SquareTask(OnFinishedListener<T> listener) {
        mListener = listener;
    }

    protected void fail() {
        // Records status -1 with a generic message.
        fail(-1, "failure");
    }

    protected void fail(int status, String message) {
        mStatus = status;
        mFailMessage = message;
    }

    protected String getFailMessage() {
        return mFailMessage;
    }

    public void setOnFinishedListener(OnFinishedListener<T> listener) {
        mListener = listener;
    }

    public final void cancel() {
        mIsCanceled = true;
    }

    public final boolean isCanceled() {
        return mIsCanceled;
    }

    @Override
    public final void run() {
        if (mIsCanceled) {
            return;
        }

        // Runs on the calling thread, and no cancel check happens while it runs.
        final T result = doInBackGround();

        if (mIsCanceled) {
            return;
        }

        // Posting to the main looper means onFinished always runs on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked once more because cancel may come after the post but before this runs.
                if (!mIsCanceled) {
                    onFinished(mStatus, result, mFailMessage);
                }
            }
        });
    }

    /**
     * Subclasses can override this to handle the result themselves; by default it forwards to the
     * listener when one is set.
     */
    @Override
    public void onFinished(int error, T result, String message) {
        if (mListener != null) {
            mListener.onFinished(error, result, message);
        }
    }

    public abstract T doInBackGround();
}
