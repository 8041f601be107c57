/*
 * Holds one plaza parsed from a server JSON object and carries it between components as a
 * Parcelable. createFromJSON is the only path that fills a fresh instance. It maps string codes
 * for plaza status, user status, rule type and publish target onto int constants and fills
 * defaults for optional keys. The Parcel constructor rebuilds an instance written by
 * writeToParcel. Getters expose the fields to the list adapters, and getFeatureIconId and
 * getFeatureHeaderId turn the feature id into drawable resource ids, with 0 meaning none.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

class SquarePlazaInfo implements Parcelable {
	
	public static final int RULE_TYPE_RANKING = 0;
	public static final int RULE_TYPE_RAID = 1;
	public static final int RULE_TYPE_ONECHANCE = 2;
	public static final int RULE_TYPE_MATCH = 3;
	
	/**
	 * Indexed by feature id minus 1, so ids 1 to 5 map to these five drawables in order.
	 */
	private static final int[] FEATURE_HEADERS = {
		R.drawable.noahpass_party_park_selecttop_a,
		R.drawable.noahpass_party_park_selecttop_b,
		R.drawable.noahpass_party_park_selecttop_c,
		R.drawable.noahpass_party_park_selecttop_d,
		R.drawable.noahpass_party_park_selecttop_e
	};
	
	private String mId;		// 広場ID
	private String mName;	// 広場名
	private String mRuleId; // ルールID
	private String mRuleName; // ルール名
	
	// 広場のステータス
	private int mPlazaStatus;
	// ユーザーの広場に対するステータス
	private int mUserStatus;
	
	// フィーチャー情報
	private int mFeatureId;
	private String mFeatureName;
	
	private int mTimelimit; // 制限時間
	private String mMessage; // メッセージ
	
	/**
	 * -1 when the JSON has no rank.
	 */
	private int mRank;
	
	// 招待情報がない場合は以下はnull
	private String mInviterSquareId;
	private String mInviterName;
	
	private int mRuleType;
	
	// 運営の広場か否かのフラグ
	private boolean mIsOfficial;
	// 運営の広場アイコン用URL
	private String mOfficialIconUrl;
	
	/**
	 * Holds SquarePlazaInputData.TYPE_ALL or TYPE_FRIEND.
	 */
	private int mPublishTarget;
	
	private SquarePlazaInfo() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the Parcel constructor exactly, because Parcel values
		// are read back by position; the boolean travels as 1 or 0.
		out.writeString(mId);
		out.writeString(mName);
		out.writeString(mRuleId);
		out.writeString(mRuleName);
		
		out.writeInt(mPlazaStatus);
		out.writeInt(mUserStatus);
		
		out.writeInt(mFeatureId);
		out.writeString(mFeatureName);
		out.writeInt(mTimelimit);
		out.writeString(mMessage);
		out.writeString(mInviterSquareId);
		out.writeString(mInviterName);
		out.writeInt(mRuleType);
		out.writeInt(mIsOfficial ? 0x01 : 0);
		out.writeString(mOfficialIconUrl);
		out.writeInt(mRank);
		out.writeInt(mPublishTarget);
	}
	
	private SquarePlazaInfo(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mRuleId = in.readString();
		mRuleName = in.readString();
		
		mPlazaStatus = in.readInt();
		mUserStatus = in.readInt();
		
		mFeatureId = in.readInt();
		mFeatureName = in.readString();
		mTimelimit = in.readInt();
		mMessage = in.readString();
		mInviterSquareId = in.readString();
		mInviterName = in.readString();
		mRuleType = in.readInt();
		mIsOfficial = in.readInt() != 0;
		mOfficialIconUrl = in.readString();
		mRank = in.readInt();
		mPublishTarget = in.readInt();
	}
	
	/**
	 * hiroba_id, hiroba_name, rule_id, rule_name, rule_type and publish_target are required and
	 * throw JSONException when absent; the other keys fall back to defaults.
	 */
	public static SquarePlazaInfo createFromJSON(JSONObject jsonObject) throws JSONException {
		SquarePlazaInfo info = new SquarePlazaInfo();
		info.mId = jsonObject.getString("hiroba_id");
		info.mName = jsonObject.getString("hiroba_name");
		info.mRuleId = jsonObject.getString("rule_id");
		info.mRuleName = jsonObject.getString("rule_name");
		
		String statusString = jsonObject.optString("hiroba_status", null);
		info.mPlazaStatus = statusValueFromString(statusString);
		
		String userStatusString = jsonObject.optString("user_status", null);
		if (userStatusString == null) {
			// ユーザーの広場に対するステータス情報が無い場合は、
			// とりあえず「ユーザーが広場に参加済み」とみなす
			info.mUserStatus = SquarePlaza.USER_STATUS_JOIN;
		}
		else {
			if (userStatusString.equals("join")) {
				info.mUserStatus = SquarePlaza.USER_STATUS_JOIN;
			}
			else if (userStatusString.equals("invite")) {
				info.mUserStatus = SquarePlaza.USER_STATUS_INVITE;
			}
			else if (userStatusString.equals("approval")) {
				info.mUserStatus = SquarePlaza.USER_STATUS_APPROVAL;
			}
			else {
				info.mUserStatus = SquarePlaza.USER_STATUS_NOT_JOIN;
			}
		}
		
		// isNull is true both for a missing key and for a JSON null, and either one gives feature
		// id -1, which getFeatureResource maps to 0.
		if (!jsonObject.isNull("feature_id")) {
			info.mFeatureId = jsonObject.getInt("feature_id");
			info.mFeatureName = jsonObject.getString("feature_name");
		}
		else {
			info.mFeatureId = -1;
			info.mFeatureName = null;
		}
		
		info.mTimelimit = jsonObject.optInt("timelimit", 0);
		info.mMessage = jsonObject.optString("message", null);
		
		info.mRank = jsonObject.optInt("rank", -1);
		
		// 招待情報は無い場合はnull
		if (jsonObject.isNull("invite_square_id")) {
			info.mInviterSquareId = null;
		}
		else {
			info.mInviterSquareId = jsonObject.getString("invite_square_id");
		}
		if (jsonObject.isNull("invite_nickname")) {
			info.mInviterName = null;
		}
		else {
			info.mInviterName = jsonObject.getString("invite_nickname");
		}
		
		String ruleTypeString = jsonObject.getString("rule_type");
		if (ruleTypeString.equals("raid")) {
			info.mRuleType = RULE_TYPE_RAID;
		}
		else if (ruleTypeString.equals("onechance")) { 
			info.mRuleType = RULE_TYPE_ONECHANCE;
		}
		else if (ruleTypeString.equals("match")) {
			info.mRuleType = RULE_TYPE_MATCH;
        }
		else {
			// ルールが未知の場合は、ランキングとみなす
			info.mRuleType = RULE_TYPE_RANKING;
		}
		
		info.mIsOfficial = (jsonObject.optInt("official_flg", 0) != 0);
		
		// 運営の広場か対戦モードの場合、アイコンURLを設定
		if (info.mIsOfficial || (info.mRuleType == RULE_TYPE_MATCH)) {
			// Without a fallback argument, optString returns the library's default string rather
			// than null when official_pict is absent.
			info.mOfficialIconUrl = jsonObject.optString("official_pict");
		}
		else {
			info.mOfficialIconUrl = null;
		}
		
		String targetString = jsonObject.getString("publish_target");
		// Any value other than "all", including an unexpected one, maps to friends-only.
		if (targetString.equals("all")) {
			info.mPublishTarget = SquarePlazaInputData.TYPE_ALL;
		}
		else {
			info.mPublishTarget = SquarePlazaInputData.TYPE_FRIEND;
		}
		return info;
	}
	
	// null・"wait"は1、"open"は0、それ以外は2
	private static int statusValueFromString(String statusString) {
		int statusValue;
		if (statusString == null) {
			statusValue = SquarePlaza.PLAZA_STATUS_WAIT;
		}
		else if (statusString.equals("open")) {
			statusValue = SquarePlaza.PLAZA_STATUS_OPEN;
		}
		else if (statusString.equals("wait")) {
			statusValue = SquarePlaza.PLAZA_STATUS_WAIT;
		}
		else {
			statusValue = SquarePlaza.PLAZA_STATUS_CLOSE;
		}
		return statusValue;
	}

	public String getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getRuleId() {
		return mRuleId;
	}
	
	public String getRuleName() {
		return mRuleName;
	}
	
	public int getPlazaStatus() {
		return mPlazaStatus;
	}
	
	/**
	 * Accepts the same strings as hiroba_status in the JSON, so an unrecognised string becomes the
	 * closed status.
	 */
	public void setPlazaStatusString(String statusString) {
		mPlazaStatus = statusValueFromString(statusString);
	}
	
	public int getUserStatus() {
		return mUserStatus;
	}
	
	public int getFeatureId() {
		return mFeatureId;
	}
	
	/**
	 * Delegates to SquareFeatureInfo; the adapter treats a result of 0 as no icon.
	 */
	public int getFeatureIconId() {
		return SquareFeatureInfo.getFeatureIconId(mFeatureId);
	}
	
	public int getFeatureHeaderId() {
		return getFeatureResource(FEATURE_HEADERS);
	}
	
	private int getFeatureResource(int[] array) {
		int index = mFeatureId - 1; // どの配列もID番目の要素に対応するようにしているのでID - 1
		// For feature id 3 the index is 2. Id -1 from a missing feature_id gives -2 and id 6 gives
		// 5, both outside the array, so 0 is returned.
		return (index >= 0 && index < array.length) ? array[index] : 0;
	}
	
	public String getFeatureName() {
		return mFeatureName;
	}
	
	public int getTimelimit() {
		return mTimelimit;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public int getRank() {
		return mRank;
	}
	
	public String getInviterSquareId() {
		return mInviterSquareId;
	}
	
	public String getInviterName() {
		return mInviterName;
	}

	public int getRuleType() {
		return mRuleType;
	}
	
	public boolean isOfficial() {
		return mIsOfficial;
	}
	
	public String getOfficialIconUrl() {
		return mOfficialIconUrl;
	}
	
	public int getPublishTarget() {
		return mPublishTarget;
	}
	
	/**
	 * The adapter uses this to fetch the remote icon and to show the invitation badge.
	 */
	public boolean isMatchMode() {
		return mRuleType == RULE_TYPE_MATCH;
	}
	
    /**
     * Required by Parcelable; createFromParcel reads through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SquarePlazaInfo> CREATOR
    		= new Parcelable.Creator<SquarePlazaInfo>() {
		public SquarePlazaInfo createFromParcel(Parcel in) {
		    return new SquarePlazaInfo(in);
		}
		
		public SquarePlazaInfo[] newArray(int size) {
		    return new SquarePlazaInfo[size];
		}
    };
	
}
