/*
 * Holds one user's room as parsed from the server, and provides static helpers that queue network
 * tasks to fetch a room, update the own comment and report a user. Each helper builds a
 * SquareNetworkTask, posts it to SquareThread's handler and returns it, so the caller can cancel
 * it. Results reach the caller's OnFinishedListener. Whether a room is the viewer's own is decided
 * when it is fetched: a null square id marks it as self, and setComment only changes a room marked
 * that way.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquareMyRoomInfo {
    private String mSquareId = null;

    private String mNickName = null;

    private String mIconUrl = null;

    private String mUserId = null;

    private boolean mIsFriend = false;

    private String mComment = null;

    private ArrayList<SquareGameInfo> mPlayingGames = null;

    private boolean mIsSelf = false;

    private SquareMyRoomInfo() {
    }

    /**
     * Every key is required: a missing key makes getString, getInt or getJSONArray throw a
     * JSONException, so a partial object yields no info. Any nonzero is_friend counts as true; for
     * example, 2 gives true and 0 gives false. mIsSelf is not set here, so it stays false until
     * the fetch sets it.
     */
    public static SquareMyRoomInfo createFromeJSON(JSONObject jsonObj) throws JSONException {
        SquareMyRoomInfo info = new SquareMyRoomInfo();
        info.mSquareId = jsonObj.getString("square_id");
        info.mNickName = jsonObj.getString("nickname");
        info.mIconUrl = jsonObj.getString("icon");
        info.mUserId = jsonObj.getString("user_id");
        info.mIsFriend = jsonObj.getInt("is_friend") != 0;
        info.mComment = jsonObj.getString("comment");
        // Games are added in server order; an empty array gives an empty list, not null.
        info.mPlayingGames = new ArrayList<SquareGameInfo>();
        JSONArray games = jsonObj.getJSONArray("play_game_list");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            SquareGameInfo gameInfo = SquareGameInfo.createGameInfoFromJSON(game);
            info.mPlayingGames.add(gameInfo);
        }
        return info;
    }

    public static SquareTask<?> getInfoFromServer(Context context,
            OnFinishedListener<SquareMyRoomInfo> listener) {
        return getInfoFromServer(context, null, listener);
    }

    public static SquareTask<?> getInfoFromServer(Context context, final String squareId,
            OnFinishedListener<SquareMyRoomInfo> listener) {
        SquareNetworkTask<SquareMyRoomInfo> task =
                new SquareNetworkTask<SquareMyRoomInfo>(context, "get my room info", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork api) throws IOException,
                    SquareException {
                // squareId is passed through unchanged, null included.
                return api.getMyRoom(squareId);
            }

            @Override
            public SquareMyRoomInfo onNetworkResult(String output) {
                SquareMyRoomInfo info = null;
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    info = SquareMyRoomInfo.createFromeJSON(jsonObj);
                    // The room counts as self exactly when it was fetched without a square id.
                    info.mIsSelf = (squareId == null) ? true : false;
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // Bad JSON is logged and fails the task with code 1, and null is returned
                    // instead of a partial object.
                    fail(1, e.getMessage());
                    info = null;
                }
                return info;
            }
        };
        // The task is posted to run later, not run here; the returned object is the posted task,
        // so cancelling it affects the queued work.
        SquareThread.getHandler().post(task);
        return task;
    }

    public static SquareTask<?> updateComment(Context context, final String comment,
            OnFinishedListener<Void> listener) {
        // A send task, whose listener only learns success or failure because the result type is
        // Void.
        SquareTask<?> task = SquareNetworkTask.createSendTask(context, "update my room comment",
                new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork api) throws IOException,
                            SquareException {
                        return api.updateMyRoomComment(comment);
                    }
                }, listener);
        SquareThread.getHandler().post(task);
        return task;
    }

    public static SquareTask<?> reportUser(Context context, final String reportType, final String squareId,
            OnFinishedListener<Void> listener) {
        SquareTask<?> task = SquareNetworkTask.createSendTask(context, "report user",
                new SquareNetwork.APICallHelper() {
                    public HttpURLConnection callAPI(SquareNetwork api) throws IOException,
                            SquareException {
                        // reportType is one of the strings produced by the fragment's
                        // REPORT_CONFIRM mapping, sent together with the reported room's square
                        // id.
                        return api.reportUser(reportType, squareId);
                    };
                }, listener);
        SquareThread.getHandler().post(task);
        return task;
    }

    public String getSquareId() {
        return mSquareId;
    }

    public String getName() {
        return mNickName;
    }

    public void setName(String nickname) {
        mNickName = nickname;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String url) {
        mIconUrl = url;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isFriend() {
        return mIsFriend;
    }

    public void setComment(String comment) {
        // Calls on another user's room are ignored, so the comment shown there stays the server's.
        if (mIsSelf) {
            mComment = comment;
        }
    }

    public String getComment() {
        return mComment;
    }

    public ArrayList<SquareGameInfo> getPlayingGames() {
        // Returns the internal list itself, so changes made through it show up in this object.
        return mPlayingGames;
    }

    public boolean isSelf() {
        return mIsSelf;
    }
}
