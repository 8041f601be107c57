/*
 * Holds three image URLs for a game, read from a server JSON response, and passes them between
 * components as a Parcelable. getInfoFromServer posts a network task to the SquareThread handler.
 * That task calls the game image info API, parses the body through createFromJSON and hands the
 * result to the listener. Instances come only from createFromJSON or from the parcel constructor.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Squareで使用するゲームの画像URL情報
 */
class SquareAppImageInfo implements Parcelable
{
    private String mPlazaRuleImageUrl;
    private String mPlazaSelectTypeImageUrl;
    private String mFriendInviteImageUrl;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the parcel constructor, or the three URLs
        // end up in the wrong fields.
        dest.writeString(mPlazaRuleImageUrl);
        dest.writeString(mPlazaSelectTypeImageUrl);
        dest.writeString(mFriendInviteImageUrl);
    }

    public static final Parcelable.Creator<SquareAppImageInfo> CREATOR = new Parcelable.Creator<SquareAppImageInfo>()
    {
        public SquareAppImageInfo createFromParcel(Parcel in)
        {
            return new SquareAppImageInfo(in);
        }

        public SquareAppImageInfo[] newArray(int size)
        {
            return new SquareAppImageInfo[size];
        }
    };

    // インスタンスの生成はcreateFromJSONで行うだけなのでprivate
    private SquareAppImageInfo()
    {
    }

    private SquareAppImageInfo(Parcel in)
    {
        mPlazaRuleImageUrl = in.readString();
        mPlazaSelectTypeImageUrl = in.readString();
        mFriendInviteImageUrl = in.readString();
    }

    public static SquareAppImageInfo createFromJSON(JSONObject gameImageInfo)
            throws JSONException
    {
        SquareAppImageInfo appImageInfo = new SquareAppImageInfo();
        // getString throws JSONException when a key is missing, so a response lacking any of the
        // three keys produces no object.
        appImageInfo.mPlazaRuleImageUrl = gameImageInfo.getString("image_hiroba_rule");
        appImageInfo.mPlazaSelectTypeImageUrl = gameImageInfo.getString("image_hiroba_type");
        appImageInfo.mFriendInviteImageUrl = gameImageInfo.getString("image_friend_invite");
        return appImageInfo;
    }

    /**
     * ゲームの画像情報を非同期で取得します。
     * 
     * @param context
     * @param listener 取得完了時に呼び出されるリスナー
     * @return 発行したタスク
     */
    public static SquareTask<?> getInfoFromServer(Context context, OnFinishedListener<SquareAppImageInfo> listener)
    {
        SquareTask<?> task = new SquareNetworkTask<SquareAppImageInfo>(context, "get game image info", listener)
        {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException
            {
                return network.gameImageInfo();
            }

            @Override
            public SquareAppImageInfo onNetworkResult(String contentString)
            {
                SquareAppImageInfo appImageInfo = null;
                try
                {
                    // A malformed or incomplete body is logged and reported through fail with code
                    // 1, and null is returned.
                    JSONObject responseObj = new JSONObject(contentString);
                    appImageInfo = SquareAppImageInfo.createFromJSON(responseObj);
                }
                catch (JSONException e)
                {
                    SquareLog.e(false, e.getMessage(), e);
                    fail(1, e.getMessage());
                }

                return appImageInfo;
            }
        };

        SquareThread.getHandler().post(task);

        // Returned so the caller keeps a reference to the posted task.
        return task;
    }

    /**
     * 広場のルール画像のURLを取得します。
     * 
     * @return ルール画像のURL
     */
    public String getPlazaRuleImageUrl()
    {
        return mPlazaRuleImageUrl;
    }

    public String getPlazaSelectTypeImageUrl()
    {
        return mPlazaSelectTypeImageUrl;
    }

    public String getFriendInviteImageUrl()
    {
        return mFriendInviteImageUrl;
    }
}
