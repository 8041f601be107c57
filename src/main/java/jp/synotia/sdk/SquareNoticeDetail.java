/*
 * Full data for one notice, built from the server's detail JSON and passed between screens as a
 * Parcelable. createNoticeDetailFromJSON requires the common fields. It reads the game and plaza
 * fields only when they are present and non-null, leaving them null otherwise. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SquareNoticeDetail implements Parcelable {
    private String mId = null;
    private String mSquareId = null;
    private String mNickName = null;
    private String mIconUrl = null;
    private String mType = null;
    private String mMessage = null;
    /**
     * Not read from JSON, so a detail from createNoticeDetailFromJSON reports false. Only the
     * parcel path can carry true.
     */
    private boolean mReadFlag = false;
    private Date mDate = null;

    private String mGameId = null;
    private String mGameTitle = null;
    private String mGameOutline = null;
    private String mGameIconUrl = null;
    private String mGameUrl = null;

    private String mPlazaId = null;

    /**
     * Private, so instances come only from the JSON factory or the Parcelable creator.
     */
    private SquareNoticeDetail() {

    }

    private SquareNoticeDetail(Parcel parcel) {
        mId = parcel.readString();
        mSquareId = parcel.readString();
        mNickName = parcel.readString();
        mIconUrl = parcel.readString();
        mType = parcel.readString();
        mMessage = parcel.readString();
        // The flag travels as an int: 1 means read, and any other value means unread.
        mReadFlag = (parcel.readInt() == 1 ? true : false);
        // The date travels as epoch milliseconds and is rebuilt here into a new Date.
        mDate = new Date();
        mDate.setTime(parcel.readLong());

        // Game and plaza fields follow in writeToParcel's order. readString gives back null for a
        // null written string, so optional fields that were absent stay null.
        mGameId = parcel.readString();
        mGameTitle = parcel.readString();
        mGameOutline = parcel.readString();
        mGameIconUrl = parcel.readString();
        mGameUrl = parcel.readString();

        mPlazaId = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSquareId);
        dest.writeString(mNickName);
        dest.writeString(mIconUrl);
        dest.writeString(mType);
        dest.writeString(mMessage);
        dest.writeInt((mReadFlag ? 1 : 0));
        // Requires mDate to be non-null.
        dest.writeLong(mDate.getTime());
        dest.writeString(mGameId);
        dest.writeString(mGameTitle);
        dest.writeString(mGameOutline);
        dest.writeString(mGameIconUrl);
        dest.writeString(mGameUrl);

        dest.writeString(mPlazaId);
    }

    public static SquareNoticeDetail createNoticeDetailFromJSON(JSONObject noticeJsonObj)
            throws JSONException, ParseException {
        SquareNoticeDetail detail = new SquareNoticeDetail();

        // Each of these required keys throws JSONException if missing, and stringToDate may throw
        // ParseException. Both propagate to the caller.
        detail.mId = noticeJsonObj.getString("notice_id");
        detail.mSquareId = noticeJsonObj.getString("square_id");
        detail.mNickName = noticeJsonObj.getString("nickname");
        detail.mIconUrl = noticeJsonObj.getString("icon");
        detail.mType = noticeJsonObj.getString("type");
        detail.mMessage = noticeJsonObj.getString("message");
        String date = noticeJsonObj.getString("date");
        detail.mDate = SquareUtil.stringToDate(date);

        // isNull is true both for a missing key and for a JSON null, so either case leaves the
        // field null instead of throwing.
        if (!noticeJsonObj.isNull("game_id")) {
            detail.mGameId = noticeJsonObj.getString("game_id");
        }

        if (!noticeJsonObj.isNull("game_name")) {
            detail.mGameTitle = noticeJsonObj.getString("game_name");
        }

        if (!noticeJsonObj.isNull("game_outline")) {
            detail.mGameOutline = noticeJsonObj.getString("game_outline");
        }

        if (!noticeJsonObj.isNull("game_icon")) {
            detail.mGameIconUrl = noticeJsonObj.getString("game_icon");
        }

        if (!noticeJsonObj.isNull("game_url")) {
            detail.mGameUrl = noticeJsonObj.getString("game_url");
        }

        if (!noticeJsonObj.isNull("hiroba_id")) {
            detail.mPlazaId = noticeJsonObj.getString("hiroba_id");
        }

        return detail;
    }

    public String getId() {
        return mId;
    }

    public String getSquareId() {
        return mSquareId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isReadFlag() {
        return mReadFlag;
    }

    public Date getDate() {
        return mDate;
    }

    public String getGameId() {
        return mGameId;
    }

    public String getGameTitle() {
        return mGameTitle;
    }

    public String getGameOutline() {
        return mGameOutline;
    }

    public String getGameIconUrl() {
        return mGameIconUrl;
    }

    public String getGameUrl() {
        return mGameUrl;
    }

    public String getPlazaId() {
        return mPlazaId;
    }

    /**
     * Used when a parceled detail is unpacked, e.g. the "detail" argument that
     * SquareNoticeFragment passes to the next screen.
     */
    public static final Parcelable.Creator<SquareNoticeDetail> CREATOR = new Parcelable.Creator<SquareNoticeDetail>() {
        @Override
        public SquareNoticeDetail createFromParcel(Parcel parcel) {
            return new SquareNoticeDetail(parcel);
        }

        @Override
        public SquareNoticeDetail[] newArray(int size) {
            return new SquareNoticeDetail[size];
        }
    };
}
