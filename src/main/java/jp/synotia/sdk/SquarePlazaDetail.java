/*
 * Holds the detail of one plaza, built once from a server JSON object by createFromJSON and then
 * read through getters. The shared fields (ID, name, rule type, status, message, official and
 * match-mode flags, feature icon) are delegated to a SquarePlazaInfo parsed from the same JSON
 * object. The fields this class adds are the game, the admin, the publish target, start date,
 * scores and the ranking rows in MemberData. Only the target score can change after parsing,
 * through setTargetScore.
 */
package jp.synotia.sdk;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プラザの詳細情報。
 * 
 */
class SquarePlazaDetail {
    
    /**
     * Publish-target values; they double as indexes into TARGET_TEXT_IDS, so their order must
     * match that array.
     */
    public static final int PUBLISH_TARGET_EVERYONE = 0;
    public static final int PUBLISH_TARGET_FRIEND = 1;
    
    /**
     * Stored when the JSON has no usable rank, for both the user rank and each ranking row's rank.
     */
    public static final int RANK_INVALID = -1;

    /**
     * One ranking row; every String field is required when parsing, and only the rank may be
     * absent.
     */
    static class MemberData {
        String mSquareId;
        String mUserName;
        String mIconUrl;
        String mScore;
        int mRank;
        boolean mIsFriend;
    }
    
    /**
     * Indexed by mPublishTarget in getPublishTargetStringId: 0 picks the open label and 1 picks
     * the friend label.
     */
    public static final int[] TARGET_TEXT_IDS = {
            R.string.jp_synotia_sdk_square_label_plaza_type_open,
            R.string.jp_synotia_sdk_square_label_plaza_type_friend,
    };
    
    private SquarePlazaInfo mInfo;
    
    /**
     * Stays null when the JSON start_date is null.
     */
    private Date mStartDate = null;
    
    private String mGameId;
    private String mGameTitle;
    private String mGameIconUrl;
    private String mAdminId;
    private String mAdminName;
    private String mAdminIconUrl;
    private String mRuleOutline;
    private int mPublishTarget;
    
    private boolean mHasUnapproved;
    
    private boolean mUsesBbs;
    private int mPlayerNum;
    private int mRank;
    private String mScore;
    private String mTotalScore;
    private String mTargetScore;
    private String mRemainingScore;
    private int mUnplayedMemberCount;
    private boolean mIsCountupRaid = false;
    
    private MemberData[] mMembers;
    
    private SquarePlazaDetail() {
        // do nothing.
    }
    
    /**
     * Throws JSONException if a required key is missing, so a partial plaza object is never
     * returned. Optional keys keep defaults: user_rank gives RANK_INVALID, user_score gives null,
     * not_play_user_count gives 0, and null score keys leave their fields null.
     */
    public static SquarePlazaDetail createFromJSON(JSONObject json) throws JSONException {
        
        SquarePlazaDetail ret = new SquarePlazaDetail();
        
        // Must run before the total_score check, because isRaid reads the rule type from mInfo.
        ret.mInfo = SquarePlazaInfo.createFromJSON(json);
        ret.mGameId = json.getString("game_id");
        ret.mGameTitle = json.getString("game_name");
        ret.mGameIconUrl = json.getString("game_icon");
        ret.mAdminId = json.getString("admin_square_id");
        ret.mAdminName = json.getString("admin_name");
        ret.mAdminIconUrl = json.getString("admin_icon");
        ret.mRuleOutline = json.getString("rule_outline");
        {
            String target = json.getString("publish_target");
            // Only the exact string "all" means everyone; any other value, including an unknown
            // one, falls to friends-only.
            if (target.equals("all")) {
                ret.mPublishTarget = PUBLISH_TARGET_EVERYONE;
            } else {
                ret.mPublishTarget = PUBLISH_TARGET_FRIEND;
            }
        }
        if (!json.isNull("start_date")) {
            String dateStr = json.getString("start_date");
            ret.mStartDate = SquareUtil.stringToDate(dateStr);
        }
        // Integer flags: any nonzero value is true, so 1 and 2 both give true.
        ret.mHasUnapproved = json.getInt("has_unapproved") != 0 ? true : false;
        ret.mUsesBbs = json.getInt("bbs_flg") != 0 ? true : false;
        ret.mPlayerNum = json.getInt("player_count");
        ret.mRank = json.optInt("user_rank", RANK_INVALID);
        ret.mScore = json.optString("user_score", null);
        // A non-null total_score makes the plaza count-up exactly when its rule type is raid;
        // without total_score the flag stays false even for a raid.
        if (!json.isNull("total_score")) {
            ret.mIsCountupRaid = ret.isRaid();
            ret.mTotalScore = json.getString("total_score");
        }
        if (!json.isNull("target_score")) {
            ret.mTargetScore = json.getString("target_score");
        }
        if (!json.isNull("target_score_rest")) {
            ret.mRemainingScore = json.getString("target_score_rest");
        }
        ret.mUnplayedMemberCount = json.optInt("not_play_user_count", 0);
        
        // Required key; an empty array gives a zero-length mMembers, never null, so
        // getMemberDataCount can return 0 safely.
        JSONArray rankingData = json.getJSONArray("ranking_data");
        ret.mMembers = new MemberData[rankingData.length()];
        for (int i = 0; i < rankingData.length(); i++) {
            JSONObject data = rankingData.getJSONObject(i);
            
            MemberData member = new MemberData();
            member.mRank = data.optInt("rank", RANK_INVALID);
            member.mScore = data.getString("score");
            member.mSquareId = data.getString("square_id");
            member.mUserName = data.getString("username");
            member.mIconUrl = data.getString("icon");
            member.mIsFriend = data.getInt("is_friend") != 0 ? true : false;
            
            ret.mMembers[i] = member;
        }
        
        return ret;
    }
    
    public String getId() {
        return mInfo.getId();
    }
    
    public String getName() {
        return mInfo.getName();
    }
    
    public int getRuleType() {
        return mInfo.getRuleType();
    }
    
    public String getGameId() {
        return mGameId;
    }
    
    public String getGameTitle() {
        return mGameTitle;
    }
    
    public String getGameIconUrl() {
        return mGameIconUrl;
    }
    
    public String getAdminId() {
        return mAdminId;
    }
    
    public String getAdminName() {
        return mAdminName;
    }
    
    public String getAdminIconUrl() {
        return mAdminIconUrl;
    }
    
    public String getRuleId() {
        return mInfo.getRuleId();
    }
    
    public String getRuleName() {
        return mInfo.getRuleName();
    }
    
    public String getRuleOutline() {
        return mRuleOutline;
    }
    
    public int getPlazaStatus() {
        return mInfo.getPlazaStatus();
    }
    
    public int getUserStatus() {
        return mInfo.getUserStatus();
    }
    
    public Date getStartDate() {
        return mStartDate;
    }
    
    public String getMessage() {
        return mInfo.getMessage();
    }
    
    public int getPublishTarget() {
        return mPublishTarget;
    }
    
    /**
     * Only 0 or 1 can be stored by createFromJSON, so the index stays inside the two-entry array.
     */
    public int getPublishTargetStringId() {
        return TARGET_TEXT_IDS[mPublishTarget];
    }
    
    public boolean hasUnapproved() {
        return mHasUnapproved;
    }
    
    public boolean usesBbs() {
        return mUsesBbs;
    }
    
    public String getScore() {
        return mScore;
    }
    
    public String getTotalScore() {
        return mTotalScore;
    }
    
    public String getTargetScore() {
        return mTargetScore;
    }
    
    /**
     * The only mutator; it replaces the parsed target score while leaving the remaining score
     * untouched.
     */
    public void setTargetScore(String targetScore) {
        mTargetScore = targetScore;
    }
    
    public String getRemainingScore() {
        return mRemainingScore;
    }
    
    /**
     * ミッション参加未プレイメンバー数の取得。データがない場合はゼロが返る。
     * @return 所属者の中で、ミッションに参加しているがまだ未プレイのメンバーの数
     */
    public int getUnplayedMemberCount() {
        return mUnplayedMemberCount;
    }
    
    public int getPlayerNum() {
        return mPlayerNum;
    }
    
    public int getRank() {
        return mRank;
    }

    
    /**
     * Returns the internal array itself, so a change to an element is seen by this object.
     */
    public MemberData[] getMemberData() {
        return mMembers;
    }
    
    public int getMemberDataCount() {
        return mMembers.length;
    }
    
    public int getFeatureIconId() {
        return mInfo.getFeatureIconId();
    }
    
    /** レイドのルールが設定されているかどうかを返す */
    public boolean isRaid() {
        return mInfo.getRuleType() == SquarePlazaInfo.RULE_TYPE_RAID;
    }
    
    /** カウントアップ（スコア加算）タイプのレイドかどうか */
    public boolean isCountUpRaid() {
        return mIsCountupRaid;
    }
    
    /** ワンチャンスのルールが設定されているかどうかを返す */
    public boolean isOneChance() {
        return mInfo.getRuleType() == SquarePlazaInfo.RULE_TYPE_ONECHANCE;
    }

    /**
     * プラザが公式プラザかどうかを調べる。
     * @return 公式プラザならtrue、そうでなければfalse
     */
    public boolean isOfficial() {
        return mInfo.isOfficial();
    }
    
    /**
     * プラザの公式アイコンを取得する。
     * @return 公式プラザアイコンのURL
     */
    public String getOfficialIconUrl() {
        return mInfo.getOfficialIconUrl();
    }
    
    /**
     * プラザの招待状がマッチモードかどうか調べる。
     * @return マッチモードならtrue、そうでなければfalse
     */
    public boolean isMatchMode() {
        return mInfo.isMatchMode();
    }
    
}
