/*
 * Paged list loader. Subclasses supply the request, the JSON parser and the per-load setup, while
 * loadInfoList runs one network task at a time and collects parsed items in a shared list. A full
 * reload replaces the list on success, a continued load appends to it, and the optional listener
 * is told the outcome. cancelToLoad marks the running task as canceled, which also lets the next
 * loadInfoList start.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

abstract class SquareLoadListBase<T> implements SquareNetwork.APICallHelper {

    /**
     * Live list handed out by getInfoList; only successful loads change it.
     */
    private ArrayList<T> mInfoList = new ArrayList<T>();
    private OnFinishedListener<Boolean> mOnFinishedListener = null;
    protected String mApiName = "";
    /**
     * Starts true; subclasses update it through setHasNextItemOnServer.
     */
    private boolean mHasNextItemOnServer = true;

    SquareNetworkTask<ArrayList<T>> mCurrentTask = null;

    /**
     * Items per load, default 20; kept for subclasses and not read here.
     */
    private int mUpdateItems = 20;

    protected SquareLoadListBase() {
    }

    // ********** Methods **********

    public ArrayList<T> getInfoList() {
        return mInfoList;
    }

    public void setOnFinishedListener(OnFinishedListener<Boolean> listener) {
        mOnFinishedListener = listener;
    }

    public boolean hasNextItemOnServer() {
        return mHasNextItemOnServer;
    }

    protected void setHasNextItemOnServer(boolean hasNewItem) {
        mHasNextItemOnServer = hasNewItem;
    }

    public int getUpdateItems() {
        return mUpdateItems;
    }

    public void setUpdateItems(int items) {
        mUpdateItems = items;
    }

    protected abstract ArrayList<T> parseJSON(String contentThreadString)
            throws JSONException, ParseException;

    @Override
    public abstract HttpURLConnection callAPI(SquareNetwork network)
            throws IOException, SquareException;

    /**
     * Called with the effective reload flag just before the task is queued, so subclasses can
     * reset or advance their paging state before callAPI runs.
     */
    protected abstract void reloadSetting(boolean isReload);

    /**
     * サーバーからリストを取得します
     * 
     * @param context
     * @param isReload
     *            最初から読み直す場合はtrue。読み込み済みのitem数から続きを読み込む場合はfalse
     */
    public void loadInfoList(Context context, final boolean isReload) {
        // 処理中の場合は処理しない
        if (mCurrentTask != null && !mCurrentTask.isCanceled()) {
            SquareLog.d(false, getClass().getName()
                    + ": Another loadInfoList is running");
            return;
        }

        boolean isReloadModified = isReload;
        // An empty list forces a full reload even when continuing was asked for.
        if (mInfoList.isEmpty()) {
            isReloadModified = true;
        }

        final boolean isFullReload = isReloadModified;
        // Captured now, so a listener set after this call does not receive this load's result.
        final OnFinishedListener<Boolean> listener = mOnFinishedListener;
        mCurrentTask = new SquareNetworkTask<ArrayList<T>>(context, mApiName) {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network)
                    throws IOException, SquareException {
                return SquareLoadListBase.this.callAPI(network);
            }

            @Override
            public ArrayList<T> onNetworkResult(String contentThreadString) {
                try {
                    return parseJSON(contentThreadString);
                } catch (Exception e) {
                    SquareLog.e(false, e.getMessage(), e);
                    fail(1, e.getMessage());
                    return null;
                }
            }

            @Override
            public void onFinished(int errorCode, ArrayList<T> result,
                    String errorMessage) {
                // Only error code 0 touches the list. For example, a full reload of 20 items
                // clears the old list first, while a continued load appends the 20 items after the
                // existing ones.
                switch (errorCode) {
                case 0:
                    if (isFullReload) {
                        mInfoList.clear();
                    }
                    mInfoList.addAll(result);
                    break;
                }

                // Clearing the task lets the next loadInfoList run.
                mCurrentTask = null;
                if (listener != null) {
                    // Passes the flag the caller gave, not the forced one. With an empty list and
                    // isReload false, the list is fully replaced but the listener still sees
                    // false.
                    listener.onFinished(errorCode, isReload, errorMessage);
                }
            }
        };

        reloadSetting(isReloadModified);
        SquareThread.getHandler().post(mCurrentTask);
    }

    /**
     * リストのロードを中止します。
     */
    public void cancelToLoad() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
            SquareLog.d(false, getClass().getName() + ": load is canceled");
        }
    }

    /**
     * リストのロードが中止されているかどうかを返します。
     * 
     * @return ロードが開始されていないか、処理が終了している場合はfalseを返します。
     */
    public boolean isCanceled() {
        // False when no load is tracked, including after a load has finished.
        boolean isCanceld = false;
        if (mCurrentTask != null) {
            isCanceld = mCurrentTask.isCanceled();
        }
        return isCanceld;
    }
}
