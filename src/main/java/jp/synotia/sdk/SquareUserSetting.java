/*
 * Holds a user's display name and the switches for ID search, location search and activity posts,
 * and exchanges them with the server through tasks posted to the SquareThread handler.
 * getFromServer reads the settings, and createFromJSON maps each integer flag to a boolean.
 * sendToServer posts this object's current state, with two flags choosing whether the name, the
 * settings or both go out. uploadIcon is separate: it turns the chosen image into PNG, uploads it,
 * and hands back the icon URL from the reply. The display name is never read from JSON; only
 * setName sets it.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * ユーザーの設定を保持するクラス
 * </pre>
 */
class SquareUserSetting {

    /**
     * Size bounds handed to SquareUtil.loadScaledPNGImage when an icon is prepared for upload.
     */
    private static final int MAX_WIDTH = 256;
    private static final int MAX_HEIGHT = 256;

    /**
     * Not part of the settings JSON, so createFromJSON leaves it null.
     */
    private String mName = null;
    private boolean mIsArrowSerachById;
    private boolean mIsArrowSerachByLocation;
    private boolean mIsNoticeActivity;
    private boolean mIsShowGameActivity;
    private boolean mIsShowGettingMedalActivity;
    private boolean mIsShowJoinToPlazaActivity;
    private boolean mIsShowPlazaCreateActivity;

    /**
     * Each key must exist as an integer or getInt throws JSONException, and any nonzero value
     * means true. Because each field is set by its key, the order of the assignments does not
     * matter.
     */
    public static SquareUserSetting createFromJSON(String jsonString) throws JSONException {
        SquareUserSetting setting = new SquareUserSetting();
        JSONObject json = new JSONObject(jsonString);
        setting.mIsArrowSerachById = (json.getInt("user_id_search") != 0);
        setting.mIsArrowSerachByLocation = (json.getInt("gps_search") != 0);
        setting.mIsNoticeActivity = (json.getInt("notice_self_activity") != 0);
        setting.mIsShowGameActivity = (json.getInt("disp_game_play_activity") != 0);
        setting.mIsShowPlazaCreateActivity = (json.getInt("disp_hiroba_create_activity") != 0);
        setting.mIsShowJoinToPlazaActivity = (json.getInt("disp_hiroba_join_activity") != 0);
        setting.mIsShowGettingMedalActivity = (json.getInt("disp_medal_get_activity") != 0);
        return setting;
    }

    /**
     * ユーザーの表示名をセットする
     * 
     * @param name セットする表示名
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * ユーザーの表示名を取得する
     * 
     * @return 表示名
     */
    public String getName() {
        return mName;
    }

    /**
     * ID検索を許可されているかを取得する
     * 
     * @return ID検索許可の場合true
     */
    public boolean isArrowSerachById() {
        return mIsArrowSerachById;
    }

    public void setArrowSerachById(boolean isArrowSerachById) {
        this.mIsArrowSerachById = isArrowSerachById;
    }

    public boolean isArrowSerachByLocation() {
        return mIsArrowSerachByLocation;
    }

    public void setArrowSerachByLocation(boolean isArrowSerachByLocation) {
        this.mIsArrowSerachByLocation = isArrowSerachByLocation;
    }

    public boolean isNoticeActivity() {
        return mIsNoticeActivity;
    }

    public void setNoticeActivity(boolean isNoticeActivity) {
        this.mIsNoticeActivity = isNoticeActivity;
    }

    public boolean isShowGameActivity() {
        return mIsShowGameActivity;
    }

    public void setShowGameActivity(boolean isShowGameActivity) {
        this.mIsShowGameActivity = isShowGameActivity;
    }

    public boolean isShowPlazaCreateActivity() {
        return mIsShowPlazaCreateActivity;
    }

    public void setShowPlazaCreateActivity(boolean isShowPlazaCreateActivity) {
        this.mIsShowPlazaCreateActivity = isShowPlazaCreateActivity;
    }

    public boolean isShowJoinToPlazaActivity() {
        return mIsShowJoinToPlazaActivity;
    }

    public void setShowJoinToPlazaActivity(boolean isShowJoinToPlazaActivity) {
        this.mIsShowJoinToPlazaActivity = isShowJoinToPlazaActivity;
    }

    public boolean isShowGettingMedalActivity() {
        return mIsShowGettingMedalActivity;
    }

    public void setShowGettingMedalActivity(boolean isShowGettingMedalActivity) {
        this.mIsShowGettingMedalActivity = isShowGettingMedalActivity;
    }

    public static void uploadIcon(final Context context, final Uri uri, String fileType,
            OnFinishedListener<String> listener) {
        // The SquareNetwork instance is taken on the calling thread, before the task is posted,
        // and then used inside it.
        final SquareNetwork network = SquareNetwork.getInstance(context);
        // This is a plain SquareTask rather than a SquareNetworkTask, so the method handles
        // exceptions and HTTP statuses itself and reports problems through fail.
        SquareThread.getHandler().post(new SquareTask<String>(listener) {
            @Override
            public String doInBackGround() {
                String result = null;
                // 画像ファイルの型をPNGに変換
                final byte[] imageData = SquareUtil.loadScaledPNGImage(context, uri, MAX_WIDTH, MAX_HEIGHT);
                if (imageData == null) {
                    fail(-1, "failed to create byte array");
                }
                else {
                    SquareNetwork.ResponseData response = null;
                    try {
                        // getContentString runs the request and returns both the status code and
                        // the body that are checked below.
                        response = network.getContentString(new SquareNetwork.APICallHelper() {
                            @Override
                            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                                // The server receives a generated file name with a png extension
                                // instead of the source file's name.
                                String fileName = SquareUtil.createDummyFileName("png");
                                return network.uploadUserIcon(fileName, imageData, "image/png");
                            }
                        });
                    }
                    catch (SquareException e) {
                        SquareLog.e(false, e.getMessage(), e);
                        fail(e.getErrorCode(), e.getMessage());
                        return result;
                    }
                    catch (Exception e) {
                        SquareLog.e(false, e.getMessage(), e);
                        fail(1, e.getMessage());
                        return result;
                    }

                    // On HTTP 200 the new icon URL is read from icon. A JSON null or a missing key
                    // gives null without any failure, while unparsable JSON fails with code 1.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // アップロード成功
                        try {
                            JSONObject json = new JSONObject(response.getContentString());
                            result = (json.isNull("icon") ? null : json.getString("icon"));
                        }
                        catch (JSONException e) {
                            SquareLog.e(false, e.getMessage(), e);
                            fail(1, e.getMessage());
                        }
                    }
                    else {
                        // For other statuses the server's error body is preferred. If parsing it
                        // yields null, the HTTP status itself becomes the error code; for example,
                        // a 500 reply gives fail(500, "send icon was failed").
                        SquareErrorResponse errResp = SquareErrorResponse.parseJSONString(response.getContentString());
                        if (errResp != null) {
                            fail(errResp.getCode(), errResp.getMessage());
                        }
                        else {
                            fail(response.getStatusCode(), "send icon was failed");
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * sendname and sendsetting choose what setUserSetting sends. The object is referenced, not
     * copied, so its fields are read when the task runs on the handler, not when this method is
     * called.
     */
    public void sendToServer(Context context, final boolean sendname, final boolean sendsetting,
            OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(
                SquareNetworkTask.createSendTask(context, "send user setting", new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.setUserSetting(SquareUserSetting.this, sendname, sendsetting);
                    }
                }, listener));
    }

    /**
     * The reply is parsed with createFromJSON. A JSONException is logged and reported with code 1,
     * and the task returns null.
     */
    public static void getFromServer(Context context, OnFinishedListener<SquareUserSetting> listener) {
        SquareThread.getHandler().post(
                new SquareNetworkTask<SquareUserSetting>(context, "get user setting", listener) {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                        return network.getUserSetting();
                    }

                    @Override
                    public SquareUserSetting onNetworkResult(String contentString) {
                        SquareUserSetting setting = null;
                        try {
                            setting = createFromJSON(contentString);
                        }
                        catch (JSONException e) {
                            SquareLog.e(false, e.getMessage(), e);
                            fail(1, e.getMessage());
                            setting = null;
                        }
                        return setting;
                    }
                });
    }
}
