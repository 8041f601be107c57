/*
 * Collects the settings for a new plaza through setters and moves them between components as a
 * Parcelable. The no-argument constructor sets defaults: everyone as the target, an empty member
 * list, mUsesBbs true and approval off. writeToParcel and the Parcel constructor must keep the
 * same field order. getMemberIdList derives the member square ids from the friend list.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

// 広場作成時に必要なデータを保持
class SquarePlazaInputData implements Parcelable {
	
	/**
	 * SquarePlazaInfo uses these same values for its publish target.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_FRIEND = 1;
	
	private int mTarget;
	private int mFeatureId;
	private String mRuleId;
	private ArrayList<SquareFriendInfo> mMemberList;
	private String mName;
	private int mTimelimit;
	private int mMinPlayers;
	private int mMaxPlayers;
	private boolean mUsesBbs;
	private boolean mIsApproval;
	
	public SquarePlazaInputData() {
		mTarget = TYPE_ALL;
		mFeatureId = 0;
		mRuleId = null;
		// Starts empty rather than null, so getMemberIdList and writeTypedList can run before any
		// member is added.
		mMemberList = new ArrayList<SquareFriendInfo>(); 
		mName = null;
		mTimelimit = 0;
		mMinPlayers = 0;
		mMaxPlayers = 0;
		mUsesBbs = true;
		mIsApproval = false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mTarget);
		out.writeInt(mFeatureId);
		out.writeString(mRuleId);
		// Paired with createTypedArrayList in the Parcel constructor, which builds a new list of
		// SquareFriendInfo through its CREATOR.
		out.writeTypedList(mMemberList);
		out.writeString(mName);
		out.writeInt(mTimelimit);
		out.writeInt(mMinPlayers);
		out.writeInt(mMaxPlayers);
		// Booleans are written as 1 or 0 and read back as true for any nonzero value.
		out.writeInt(mUsesBbs ? 0x01 : 0x00);
		out.writeInt(mIsApproval ? 0x01 : 0x00);
	}
	
	private SquarePlazaInputData(Parcel in) {
		mTarget = in.readInt();
		mFeatureId = in.readInt();
		mRuleId = in.readString();
		mMemberList = in.createTypedArrayList(SquareFriendInfo.CREATOR);
		mName = in.readString();
		mTimelimit = in.readInt();
		mMinPlayers = in.readInt();
		mMaxPlayers = in.readInt();
		mUsesBbs = (in.readInt() != 0x00);
		mIsApproval = (in.readInt() != 0x00);
	}
	
	public int getTarget() {
		return mTarget;
	}
	
	public void setTarget(int target) {
		mTarget = target;
	}
	
	public int getFeatureId() {
		return mFeatureId;
	}
	
	public void setFeatureId(int feature) {
		mFeatureId = feature;
	}
	
	public String getRuleId() {
		return mRuleId;
	}
	
	/**
	 * Returns the internal list itself, so callers add or remove members by changing it directly.
	 */
	public ArrayList<SquareFriendInfo> getMemberList() {
		return mMemberList;
	}
	
	public ArrayList<String> getMemberIdList() {
		// Sized to the member count up front and filled in member order, so the ids line up with
		// getMemberList.
		ArrayList<String> idList = new ArrayList<String>(mMemberList.size());
		for (int i = 0; i < mMemberList.size(); i++) {
			idList.add(mMemberList.get(i).getSquareId());
		}
		return idList;
	}
	
	public void setRuleId(String ruleId) {
		mRuleId = ruleId;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public int getTimelimit() {
		return mTimelimit;
	}

	public void setTimelimit(int timelimit) {
		mTimelimit = timelimit;
	}

	public int getMinPlayers() {
		return mMinPlayers;
	}

	public void setMinPlayers(int minNumber) {
		mMinPlayers = minNumber;
	}
	
	public int getMaxPlayers() {
		return mMaxPlayers;
	}
	
	public void setMaxPlayers(int maxNumber) {
		mMaxPlayers = maxNumber;
	}
	
	public boolean usesBbs() {
		return mUsesBbs;
	}
	
	public void setUsesBbs(boolean usesBbs) {
		mUsesBbs = usesBbs;
	}
	
	public boolean isApproval() {
		return mIsApproval;
	}
	
	public void setIsApproval(boolean isApproval) {
		mIsApproval = isApproval;
	}
	
    public static final Parcelable.Creator<SquarePlazaInputData> CREATOR
    		= new Parcelable.Creator<SquarePlazaInputData>() {
		public SquarePlazaInputData createFromParcel(Parcel in) {
		    return new SquarePlazaInputData(in);
		}
		
		public SquarePlazaInputData[] newArray(int size) {
		    return new SquarePlazaInputData[size];
		}
    };
	
}
