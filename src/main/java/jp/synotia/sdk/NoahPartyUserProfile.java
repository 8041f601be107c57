/*
 * Public, read-only view of a user that joins the SquareUserProfile with two flags from SquarePref
 * and serializes them to JSON for Unity.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NoahPartyユーザーのプロフィール(公開用)。
 */
public class NoahPartyUserProfile {
    private SquareUserProfile mProfile;
    private boolean mIsShownTutorial;
    private boolean mIsRegisteredName;

    /**
     * The tutorial and name flags are copied from the pref here, so toJSON reports them as they
     * were at construction, not as later changes leave them.
     */
    NoahPartyUserProfile(SquareUserProfile profile, SquarePref pref) {
        mProfile = profile;
        mIsShownTutorial = pref.isShownTutorial();
        mIsRegisteredName = pref.isRegisteredName();
    }

    /**
     * Unity連携用のJSON。null の値はキーごと入らない。
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("noahparty_id", mProfile.getSquareId());
            json.put("nickname", mProfile.getNickName());
            json.put("icon_url", mProfile.getIconUrl());
            json.put("user_id", mProfile.getUserId());
            json.put("last_access_date", SquareUtil.dateToStringForServer(mProfile.getLastAccessDate()));
            json.put("game_user_name", mProfile.getGameUserName());
            json.put("is_registered_account", mProfile.isRegisteredAccount());
            json.put("is_registered_phone_number", mProfile.isRegisteredPhoneNumber());
            json.put("has_agreed_agreement", mProfile.hasAgreedAgreement());
            json.put("invite_url", mProfile.getInviteUrl());
            json.put("is_shown_tutorial", mIsShownTutorial);
            json.put("is_registered_name", mIsRegisteredName);
        } catch (JSONException e) {
            // If a put fails, the object is still returned with the keys added before the failure.
            SquareLog.e(false, e.getMessage(), e);
        }
        return json;
    }
}
