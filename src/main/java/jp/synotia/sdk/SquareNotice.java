/*
 * Singleton that loads notices from the server page by page and tracks the notice count. As a
 * SquareLoadListBase it overrides the paging hooks. reloadSetting chooses where the page starts,
 * callAPI requests that page, and parseJSON turns the body into SquareNoticeInfo items and records
 * where the next page starts. getNoticeCountFromServer and read post separate network tasks on
 * SquareThread's handler. read passes no listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquareNotice extends SquareLoadListBase<SquareNoticeInfo> {

    /**
     * Created on the first getInstance call and kept with the Context given then.
     */
    private static SquareNotice INSTANCE = null;

    public static final String TYPE_FRIEND_REQUEST = "friend_request";
    public static final String TYPE_FRIEND_APPROVAL = "friend_approval";

    // 自動友達承認
    public static final String TYPE_FRIEND_AUTO = "friend_auto";
    public static final String TYPE_FRIEND_AUTO_RECEIVE = "friend_auto_recv";

    public static final String TYPE_PLAZA_APPROVAL = "hiroba_approval";

    public static final String TYPE_GROUP_ADD = "group_add";

    // 広場通知
    public static final String TYPE_PLAZA_INVITE = "hiroba_invite";
    public static final String TYPE_PLAZA_REQUEST = "hiroba_request";
    public static final String TYPE_PLAZA_END = "hiroba_end";

    public static final String TYPE_APP_INVITE = "app_invite";

    // チュートリアル(友達促進)
    public static final String TYPE_TUTORIAL_FRIEND = "tutorial_friend";
    // チュートリアル(広場促進)
    public static final String TYPE_TUTORIAL_PLAZA = "tutorial_hiroba";

    private Context mContext;

    /**
     * Cached count. Only a successful getNoticeCountFromServer updates it, and it is 0 before
     * that.
     */
    private int mNoticeCount = 0;

    // ページ指定用のID
    private String mStartId = null;
    /**
     * Last id from the most recent page response; reloadSetting copies it into mStartId to
     * continue from there.
     */
    private String mLastId = null;

    private SquareNotice(Context context) {
        mContext = context;
    }

    /**
     * synchronized so concurrent first calls build one instance. Contexts passed on later calls
     * are ignored.
     */
    public static synchronized SquareNotice getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SquareNotice(context);
        }

        return INSTANCE;
    }

    public int getNoticeCount() {
        return mNoticeCount;
    }

    public void getNoticeCountFromServer(OnFinishedListener<Integer> listener) {
        SquareThread.getHandler().post(
                new SquareNetworkTask<Integer>(mContext, "get notice count", listener) {

                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network)
                            throws IOException, SquareException {
                        return network.noticeCount();
                    }

                    @Override
                    public Integer onNetworkResult(String contentString) {
                        int result = 0;
                        try {
                            JSONObject jsonObj = new JSONObject(contentString);
                            result = jsonObj.getInt("count");
                            // Stored before returning, so getNoticeCount shows the new value once
                            // the task has run.
                            mNoticeCount = result;
                        } catch (JSONException ex) {
                            // On malformed JSON the task fails with code 1, and the cached count
                            // is left unchanged.
                            fail(1, "get notice count failed");

                        }
                        return result;
                    }

                });
    }

    @Override
    protected void reloadSetting(boolean bReset) {
        // A reset, or no earlier page, starts from the top with a null start id. Otherwise the
        // next request begins at the last id seen.
        if (bReset || mLastId == null) {
            mStartId = null;
        } else {
            mStartId = mLastId;
        }
    }

    @Override
    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
        return network.noticeList(getUpdateItems(), mStartId);
    }

    @Override
    protected ArrayList<SquareNoticeInfo> parseJSON(String contentString) throws JSONException,
            ParseException {

        JSONObject jsonObj = new JSONObject(contentString);

        // getString throws if last_id is missing, which fails the whole page.
        mLastId = jsonObj.getString("last_id");

        int count = jsonObj.getInt("count");
        // A full page means more may remain: count 20 with getUpdateItems() 20 keeps paging, while
        // 12 marks the end. An exactly full last page still allows one more request.
        setHasNextItemOnServer(count >= getUpdateItems());

        JSONArray noticeArray = jsonObj.getJSONArray("data_list");
        ArrayList<SquareNoticeInfo> list = new ArrayList<SquareNoticeInfo>();
        for (int i = 0; i < noticeArray.length(); ++i) {
            JSONObject noticeObj = noticeArray.getJSONObject(i);

            SquareNoticeInfo info = SquareNoticeInfo.createNoticeInfoFromJSON(noticeObj);

            list.add(info);
        }

        return list;
    }

    /**
     * Posts a send task with no listener, so no caller is told whether marking the notice read
     * succeeded.
     */
    public static void read(Context context, final String noticeId) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "notice read", new SquareNetwork.APICallHelper() {

                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
                            SquareException {
                        return network.noticeRead(noticeId);
                    }

                }, null));
    }
}
