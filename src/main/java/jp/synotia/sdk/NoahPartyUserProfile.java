package jp.synotia.sdk;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NoahPartyユーザーのプロフィール(公開用)。取得時点の内容を保持する。
 */
public class NoahPartyUserProfile {
    private String mNoahPartyId;
    private String mNickName;
    private String mIconUrl;
    private String mUserId;
    private Date mLastAccessDate;
    private String mGameUserName;
    private boolean mIsRegisteredAccount;
    private boolean mIsRegisteredPhoneNumber;
    private boolean mHasAgreedAgreement;
    private String mInviteUrl;
    private boolean mIsShownTutorial;
    private boolean mIsRegisteredName;

    NoahPartyUserProfile(SquareUserProfile profile, SquarePref pref) {
        mNoahPartyId = profile.getSquareId();
        mNickName = profile.getNickName();
        mIconUrl = profile.getIconUrl();
        mUserId = profile.getUserId();
        mLastAccessDate = profile.getLastAccessDate();
        mGameUserName = profile.getGameUserName();
        mIsRegisteredAccount = profile.isRegisteredAccount();
        mIsRegisteredPhoneNumber = profile.isRegisteredPhoneNumber();
        mHasAgreedAgreement = profile.hasAgreedAgreement();
        mInviteUrl = profile.getInviteUrl();
        mIsShownTutorial = pref.isShownTutorial();
        mIsRegisteredName = pref.isRegisteredName();
    }

    /**
     * Unity連携用のJSON。null の値はキーごと入らない。
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("noahparty_id", mNoahPartyId);
            json.put("nickname", mNickName);
            json.put("icon_url", mIconUrl);
            json.put("user_id", mUserId);
            json.put("last_access_date", SquareUtil.dateToStringForServer(mLastAccessDate));
            json.put("game_user_name", mGameUserName);
            json.put("is_registered_account", mIsRegisteredAccount);
            json.put("is_registered_phone_number", mIsRegisteredPhoneNumber);
            json.put("has_agreed_agreement", mHasAgreedAgreement);
            json.put("invite_url", mInviteUrl);
            json.put("is_shown_tutorial", mIsShownTutorial);
            json.put("is_registered_name", mIsRegisteredName);
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        return json;
    }
}
