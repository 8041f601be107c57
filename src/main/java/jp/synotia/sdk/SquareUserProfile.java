/*
 * Holds the logged-in user's profile as read from the server, and lets it move between components
 * as a Parcelable. getProfile posts a SquareNetworkTask whose callAPI requests the profile and
 * whose onNetworkResult turns the JSON body into an instance through createUserProfile. Writing
 * and reading the Parcel must keep the same field order, with the date stored as milliseconds and
 * each flag as an int. After loading, only the nickname, the icon URL and the agreement flag can
 * be changed locally.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報を保持するクラス
 */
class SquareUserProfile implements Parcelable {
    /**
     * Required by Parcelable; it rebuilds a profile through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SquareUserProfile> CREATOR = new Parcelable.Creator<SquareUserProfile>() {
        @Override
        public SquareUserProfile createFromParcel(Parcel in) {
            return new SquareUserProfile(in);
        }

        @Override
        public SquareUserProfile[] newArray(int size) {
            return new SquareUserProfile[size];
        }
    };
    private String mSquareId;
    private String mNickName;
    private String mIconUrl;
    private String mUserId;
    private Date mLastAccessDate;
    private String mGameUserName;
    private boolean mIsRegisteredAccount;
    private boolean mIsRegisteredPhoneNumber;
    private boolean mHasAgreedAgreement;

    /**
     * 招待URL
     */
    private String mInviteUrl;

    /**
     * Fields stay unset (strings and date null, flags false) until createUserProfile or the Parcel
     * constructor fills them.
     */
    public SquareUserProfile() {
    }

    /** @hide */
    @Override
    public int describeContents() {
        return 0;
    }

    /** @hide */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: four strings, the date as epoch
        // milliseconds, the game user name, three flags written as 1 or 0, then the invite URL.
        dest.writeString(mSquareId);
        dest.writeString(mNickName);
        dest.writeString(mIconUrl);
        dest.writeString(mUserId);
        dest.writeLong(mLastAccessDate.getTime());
        dest.writeString(mGameUserName);
        dest.writeInt((mIsRegisteredAccount ? 1 : 0));
        dest.writeInt((mIsRegisteredPhoneNumber ? 1 : 0));
        dest.writeInt((mHasAgreedAgreement ? 1 : 0));
        dest.writeString(mInviteUrl);
    }

    private SquareUserProfile(Parcel in) {
        mSquareId = in.readString();
        mNickName = in.readString();
        mIconUrl = in.readString();
        mUserId = in.readString();
        // The date is rebuilt from the stored millisecond value rather than written as an object.
        mLastAccessDate = new Date();
        mLastAccessDate.setTime(in.readLong());
        mGameUserName = in.readString();
        // Any nonzero int reads back as true, which matches the 1 or 0 that writeToParcel writes.
        mIsRegisteredAccount = (in.readInt() != 0);
        mIsRegisteredPhoneNumber = (in.readInt() != 0);
        mHasAgreedAgreement = (in.readInt() != 0);
        mInviteUrl = in.readString();
    }

    /**
     * Every key is read with getString or getInt, which throw JSONException when the key is
     * missing or has the wrong type. One missing field therefore fails the whole parse instead of
     * leaving that field unset.
     */
    private static SquareUserProfile createUserProfile(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        SquareUserProfile profile = new SquareUserProfile();
        profile.mSquareId = json.getString("square_id");
        profile.mNickName = json.getString("nickname");
        profile.mIconUrl = json.getString("icon");
        profile.mUserId = json.getString("user_id");
        String date = json.getString("last_access_date");
        // last_access_date is parsed by SquareUtil.stringToDate, and the accepted format is
        // decided there.
        profile.mLastAccessDate = SquareUtil.stringToDate(date);
        profile.mGameUserName = json.getString("game_user_name");
        // The server sends flags as integers where nonzero means true; for example, regist_account
        // 1 makes isRegisteredAccount return true and 0 makes it false.
        profile.mIsRegisteredAccount = (json.getInt("regist_account") != 0);
        profile.mIsRegisteredPhoneNumber = (json.getInt("regist_phone_number") != 0);
        profile.mHasAgreedAgreement = (json.getInt("agreement") != 0);
        profile.mInviteUrl = json.getString("invite_url");
        return profile;
    }

    /**
     * ログインユーザの情報を取得する
     * 
     * @param context
     * @param listener
     */
    public static void getProfile(Context context, OnFinishedListener<SquareUserProfile> listener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareUserProfile>(context, "get profile", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.userProfile();
            }

            @Override
            public SquareUserProfile onNetworkResult(String contentString) {
                SquareUserProfile profile = null;
                try {
                    // On a JSONException the error is logged and reported with code 1, and null is
                    // returned instead of a partly filled profile.
                    profile = createUserProfile(contentString);
                }
                catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    fail(1, e.getMessage());
                    profile = null;
                }
                return profile;
            }
        });
    }

    /**
     * ユーザーのスクエアIDを取得する
     * 
     * @return スクエアID
     */
    public String getSquareId() {
        return mSquareId;
    }

    /**
     * ユーザーのニックネームを取得する
     * 
     * @return ニックネーム
     */
    public String getNickName() {
        return mNickName;
    }

    /**
     * ユーザーのアイコン画像のURLを取得する
     * 
     * @return アイコンのURL
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * ユーザーのユーザIDを取得する
     * 
     * @return ユーザID
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 最終アクセス日時を取得する
     * 
     * @return 最終アクセス日時
     */
    public Date getLastAccessDate() {
        return mLastAccessDate;
    }

    /**
     * ユーザーのゲーム内ユーザー名を取得する
     * 
     * @return ゲーム内ユーザー名
     */
    public String getGameUserName() {
        return mGameUserName;
    }

    /**
     * 本登録が完了しているかどうかを確認する
     * 
     * @return 本登録が完了している場合はtrue、仮登録の場合はfalse
     */
    public boolean isRegisteredAccount() {
        return mIsRegisteredAccount;
    }

    /**
     * 電話番号の登録が完了しているかどうかを確認する
     * 
     * @return 電話番号の登録が完了している場合はtrue
     */
    public boolean isRegisteredPhoneNumber() {
        return mIsRegisteredPhoneNumber;
    }

    /**
     * プライバシーポリシーに同意しているかどうかを確認する
     * 
     * @return プライバシーポリシーに同意している場合はtrue
     */
    public boolean hasAgreedAgreement() {
        return mHasAgreedAgreement;
    }

    /**
     * ユーザーの招待URLを取得する
     * 
     * @return 招待URL
     */
    public String getInviteUrl() {
        return mInviteUrl;
    }

    // setter
    /**
     * ユーザーのニックネームを設定する
     * 
     * @param name 設定するニックネーム
     */
    public void setNickName(String name) {
        this.mNickName = name;
    }

    /**
     * プライバシーポリシーに同意した状態にする
     */
    public void agreeAgreement() {
        // Nothing in this class withdraws agreement; the flag can only move to true.
        this.mHasAgreedAgreement = true;
    }

    /**
     * ユーザーのアイコンURLを設定する
     * 
     * @param url 設定するアイコンURL
     */
    public void setIconUrl(String url) {
        this.mIconUrl = url;
    }

}
