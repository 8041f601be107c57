/*
 * Parses a plaza ranking response into the total player count, the user's own rank and one
 * MemberData per ranking entry. Instances come only from createFromJSON, which fills every field
 * once.
 */
package jp.synotia.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquarePlazaMemberInfo {
    public static final int RANK_NOT_STARTED = -1;

    private int mPlayerNum;
    private int mRank;
    private MemberData[] mMembers;

    private SquarePlazaMemberInfo() {
    }

    public static SquarePlazaMemberInfo createFromJSON(JSONObject json) throws JSONException {
        SquarePlazaMemberInfo detail = new SquarePlazaMemberInfo();

        detail.mPlayerNum = json.getInt("player_count");
        // user_rank is optional and falls back to RANK_NOT_STARTED, while player_count and
        // ranking_data are required and throw JSONException when missing.
        detail.mRank = json.optInt("user_rank", RANK_NOT_STARTED);
        JSONArray array = json.getJSONArray("ranking_data");
        detail.mMembers = new MemberData[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // MemberData is an inner class, so each entry has to be created through the owning
            // detail instance.
            MemberData data = detail.new MemberData();
            // Each ranking entry's rank also falls back to RANK_NOT_STARTED, but all its other
            // keys are required.
            data.mRank = item.optInt("rank", RANK_NOT_STARTED);
            data.mScore = item.getString("score");
            data.mSquareId = item.getString("square_id");
            data.mUserName = item.getString("username");
            data.mIconUrl = item.getString("icon");
            // Any nonzero is_friend value counts as a friend.
            data.mIsFriend = (item.getInt("is_friend") != 0);

            detail.mMembers[i] = data;
        }

        return detail;
    }

    public int getPlayerNum() {
        return mPlayerNum;
    }

    public int getRank() {
        // RANK_NOT_STARTED if not yet started
        return mRank;
    }

    public MemberData[] getMemberData() {
        return mMembers;
    }

    public int getMemberDataCount() {
        return mMembers.length;
    }

    class MemberData {
        String mSquareId;
        String mUserName;
        String mIconUrl;
        int mRank;
        String mScore;
        boolean mIsFriend;
    }
}
