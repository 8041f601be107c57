/*
 * Holds one friend's profile fields. An instance is created either from a server JSON object by
 * createFriendInfoFromJSON or from a Parcel, and is written back to a Parcel in a fixed field
 * order. Equality and hashing use only the square id, so two objects for the same user compare
 * equal even when their other fields differ.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SquareFriendInfo implements Parcelable {

    // なかま情報
    private String mSquareId = null;
    private String mNickName = null;
    private String mIconUrl = null;
    private boolean mIsVisible = true;
    private boolean mIsGamePlay = false;
    private String mGameUserName = null;
    private Date mLastAccessDate = null;
    private boolean mIsOnline = false;

    private SquareFriendInfo() {
        // 外部からのインスタンス生成はcreateFriendInfoFromJSONからのみ
    }

    /*
     * Parcelable
     */
    public static final Creator<SquareFriendInfo> CREATOR = new Creator<SquareFriendInfo>()
    {
        public SquareFriendInfo createFromParcel(final Parcel in) { return new SquareFriendInfo(in); }

        public SquareFriendInfo[] newArray(final int size) { return new SquareFriendInfo[size]; }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * needs the same change in both methods.
     */
    private SquareFriendInfo(final Parcel in) {
        mSquareId = in.readString();
        mNickName = in.readString();
        mIconUrl = in.readString();
        // Booleans travel as ints, and any non-zero value reads as true.
        mIsVisible = in.readInt() == 0 ? false : true;
        mIsGamePlay = in.readInt() == 0 ? false : true;
        mGameUserName = in.readString();
        // The date travels as epoch milliseconds and is rebuilt from them here.
        mLastAccessDate = new Date();
        mLastAccessDate.setTime(in.readLong());
        mIsOnline = in.readInt() == 0 ? false : true;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(mSquareId);
        out.writeString(mNickName);
        out.writeString(mIconUrl);
        out.writeInt(mIsVisible? 1 : 0);
        out.writeInt(mIsGamePlay? 1 : 0);
        out.writeString(mGameUserName);
        out.writeLong(mLastAccessDate.getTime());
        out.writeInt(mIsOnline == false ? 0 : 1);
    }

    /*
     * JSONからのインスタンス生成
     */
	public static SquareFriendInfo createFriendInfoFromJSON(JSONObject json) throws JSONException, ParseException {

        SquareFriendInfo info = new SquareFriendInfo();
        // getString throws JSONException when square_id or nickname is absent, so no object is
        // built for such an item.
        info.mSquareId = json.getString("square_id");
        info.mNickName = json.getString("nickname");
        info.mIconUrl = json.optString("icon", null);
        // Missing flags default to visible, not playing and offline.
        info.mIsVisible = json.optInt("disp_flg", 1) == 0 ? false : true;
        info.mIsGamePlay = json.optInt("game_play_flg", 0) == 0 ? false : true;
        info.mGameUserName = json.optString("game_user_name", null);
        String date = json.optString("last_access_date", null);
        // Without last_access_date the current time is used instead. A ParseException from the
        // date conversion propagates to the caller.
        if (date != null) {
            info.mLastAccessDate = SquareUtil.stringToDate(date);
        } else{
            info.mLastAccessDate = new Date();
        }
        info.mIsOnline = json.optInt("online_flg", 0) == 0 ? false : true;
        return info;
    }

	/*
	 * getter
	 */

    public String getSquareId() {
        return mSquareId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public boolean isGamePlay() {
        return mIsGamePlay;
    }

    public Date getLastAccessDate() {
        return mLastAccessDate;
    }

    public String getGameUserName() {
        return mGameUserName;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof SquareFriendInfo) {
            if (this == obj) {
                ret = true;
            } else {
                String id = ((SquareFriendInfo)obj).mSquareId;
                // Two distinct objects whose ids are both null are unequal; in that case an object
                // equals only itself.
                if (mSquareId != null && id != null) {
                    ret = mSquareId.equals(id);
                }
            }
        }
        return ret;
    }

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0, and equal ids give equal hashes.
		return mSquareId == null ? 0 : mSquareId.hashCode();
	}

}
