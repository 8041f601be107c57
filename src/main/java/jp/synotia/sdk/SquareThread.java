/*
 * Lazily creates one background HandlerThread and hands out a Handler on it, so tasks posted
 * through getHandler run in order on that single thread. quit stops the thread and clears the
 * handler, and the next getHandler call then starts a new thread.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.HandlerThread;

class SquareThread {
    private static SquareThread INSTANCE = null;

    private HandlerThread mHandlerThread = null;
    private Handler mSquareHandler = null;

    /**
     * Not synchronized itself; its only caller is the synchronized getHandler.
     */
    private static SquareThread getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SquareThread();
        }
        return INSTANCE;
    }

    public static synchronized Handler getHandler() {
        SquareThread threadContainer = getInstance();
        // A null handler means first use or a call after quit, and either way a new thread is
        // started.
        if (threadContainer.mSquareHandler == null) {
            threadContainer.mHandlerThread = new HandlerThread("jp.synotia.sdk.square");
            threadContainer.mHandlerThread.start();
            threadContainer.mSquareHandler = new Handler(threadContainer.mHandlerThread.getLooper());
        }
        return threadContainer.mSquareHandler;
    }

    public synchronized void quit() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mSquareHandler = null;
    }
}
