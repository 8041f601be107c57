/*
 * Holds one quick-play plaza: the shared SquarePlazaInfo base fields, the admin, the rule outline,
 * the start and end dates, the remaining wait time and the current player list. createFromJSON
 * builds it from the server JSON, and the Parcelable methods let it be passed between components.
 * updateMemberList fetches the player list on the SDK thread. It then rewrites the status, player
 * count and members of this same instance before handing it to the listener.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquarePlazaQuickPlayInfo implements Parcelable {
    private SquarePlazaInfo mBaseInfo;
    private String mAdminId;
    private String mAdminName;
    private String mAdminIconUrl;
    private String mRuleOutline;
    /**
     * createFromJSON and the parcel constructor both set non-null dates, and writeToParcel relies
     * on that because it calls getTime on each date.
     */
    private Date mStartDate = null;
    private Date mEndDate = null;
    private int mTimeLeft;
    private int mPlayerNum;
    private MemberData[] mMembers;

    private SquarePlazaQuickPlayInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    private SquarePlazaQuickPlayInfo(Parcel in) {
        mBaseInfo = in.readParcelable(SquarePlazaInfo.class.getClassLoader());
        mAdminId = in.readString();
        mAdminName = in.readString();
        mAdminIconUrl = in.readString();
        mRuleOutline = in.readString();
        mStartDate = new Date(in.readLong());
        mEndDate = new Date(in.readLong());
        mTimeLeft = in.readInt();
        mPlayerNum = in.readInt();
        mMembers = in.createTypedArray(MemberData.CREATOR);
    }

    public static final Creator<SquarePlazaQuickPlayInfo> CREATOR
            = new Creator<SquarePlazaQuickPlayInfo>() {
        @Override
        public SquarePlazaQuickPlayInfo createFromParcel(Parcel in) {
            return new SquarePlazaQuickPlayInfo(in);
        }

        @Override
        public SquarePlazaQuickPlayInfo[] newArray(int size) {
            return new SquarePlazaQuickPlayInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base info is written as a nested parcelable and read back with SquarePlazaInfo's
        // class loader in the parcel constructor.
        out.writeParcelable(mBaseInfo, 0);
        out.writeString(mAdminId);
        out.writeString(mAdminName);
        out.writeString(mAdminIconUrl);
        out.writeString(mRuleOutline);
        out.writeLong(mStartDate.getTime());
        out.writeLong(mEndDate.getTime());
        out.writeInt(mTimeLeft);
        out.writeInt(mPlayerNum);
        out.writeTypedArray(mMembers, 0);
    }

    public static SquarePlazaQuickPlayInfo createFromJSON(JSONObject json) throws JSONException {
        SquarePlazaQuickPlayInfo info = new SquarePlazaQuickPlayInfo();

        info.mBaseInfo = SquarePlazaInfo.createFromJSON(json);
        info.mAdminId = json.getString("admin_square_id");
        info.mAdminName = json.getString("admin_name");
        info.mAdminIconUrl = json.getString("admin_icon");
        info.mRuleOutline = json.getString("rule_outline");
        // A missing or null start_date becomes epoch time 0 rather than null; end_date below is
        // handled the same way.
        if (!json.isNull("start_date")) {
            String dateString = json.getString("start_date");
            info.mStartDate = SquareUtil.stringToDate(dateString);
        } else {
            info.mStartDate = new Date(0);
        }
        if (!json.isNull("end_date")) {
            String dateString = json.getString("end_date");
            info.mEndDate = SquareUtil.stringToDate(dateString);
        } else {
            info.mEndDate = new Date(0);
        }
        // wait_rest_time, player_count and player_list are required, and if any is missing
        // JSONException aborts the whole parse.
        info.mTimeLeft = json.getInt("wait_rest_time");
        info.mPlayerNum = json.getInt("player_count");
        JSONArray array = json.getJSONArray("player_list");
        info.mMembers = MemberData.createFromJSONArray(array);

        return info;
    }

    /**
     * This is a partial refresh from the player-list response: only the status string, the player
     * count and the member array change, and the admin, rule and date fields keep their earlier
     * values. The keys are applied one by one, so if a later key is missing, the fields already
     * set keep their new values.
     */
    private void updateFromJSON(JSONObject json) throws JSONException {
        mBaseInfo.setPlazaStatusString(json.getString("hiroba_status"));
        mPlayerNum = json.getInt("player_count");

        JSONArray array = json.getJSONArray("player_list");
        mMembers = MemberData.createFromJSONArray(array);
    }

    //
    // Getter
    //

    public String getId() {
        return mBaseInfo.getId();
    }

    public String getName() {
        return mBaseInfo.getName();
    }

    public String getAdminId() {
        return mAdminId;
    }

    public String getAdminName(){
        return mAdminName;
    }

    public String getAdminIconUrl() {
        return mAdminIconUrl;
    }

    public String getRuleId() {
        return mBaseInfo.getRuleId();
    }

    public String getRuleName() {
        return mBaseInfo.getRuleName();
    }

    public String getRuleOutline() {
        return mRuleOutline;
    }

    public int getRuleType() {
        return mBaseInfo.getRuleType();
    }

    public int getPublishTarget() {
        return mBaseInfo.getPublishTarget();
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public int getTimeLeft() {
        return mTimeLeft;
    }

    public int getPlayerNum() {
        return mPlayerNum;
    }

    public int getPlazaStatus() {
        return mBaseInfo.getPlazaStatus();
    }

    public MemberData[] getMemberData() {
        return mMembers;
    }

    //
    // update
    //

    public SquareTask<?> updateMemberList(Context context,
                                          final OnFinishedListener<SquarePlazaQuickPlayInfo> listener) {
        // The id is captured in a final local so the anonymous task can call the API for this
        // plaza.
        final String id = getId();
        SquareTask<?> task = new SquareNetworkTask<JSONObject>(context,
                "update quick play player list") {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.hirobaQuickJoinPlayerList(id);
            }

            @Override
            public JSONObject onNetworkResult(String resultText) {
                JSONObject json = null;
                // On a parse failure the task's fail method is called with code 1 and the message,
                // and null is returned as the result.
                try {
                    json = new JSONObject(resultText);
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    fail(1, e.getMessage());
                }

                return json;
            }

            @Override
            public void onFinished(int errorCode, JSONObject json, String message) {
                // Only a successful result is applied. A JSONException raised while applying it
                // becomes error code 1 with the exception message, so the listener gets a failure
                // code instead of an exception.
                if (errorCode == 0) {
                    try {
                        updateFromJSON(json);
                    } catch (JSONException e) {
                        SquareLog.e(false, e.getMessage(), e);
                        errorCode = 1;
                        message = e.getMessage();
                    }
                }

                if (listener != null) {
                    // The listener always gets this same instance, whether or not it was updated,
                    // together with the final error code and message.
                    listener.onFinished(errorCode, SquarePlazaQuickPlayInfo.this, message);
                }
            }
        };

        // The task is posted to the SDK thread's handler instead of running here, and the caller
        // gets the task back.
        SquareThread.getHandler().post(task);
        return task;
    }

    //
    // MemberData class
    //

    static class MemberData implements Parcelable {
        /**
         * Minimal player entry for the quick-play list, holding the square id, nickname and icon
         * URL, which are parcelled in that order.
         */
        String mSquareId;
        String mUserName;
        String mIconUrl;

        MemberData() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mSquareId);
            out.writeString(mUserName);
            out.writeString(mIconUrl);
        }

        public static final Creator<MemberData> CREATOR
                = new Creator<MemberData>() {
            @Override
            public MemberData createFromParcel(Parcel in) {
                return new MemberData(in);
            }

            @Override
            public MemberData[] newArray(int size) {
                return new MemberData[size];
            }
        };

        private MemberData(Parcel in) {
            mSquareId = in.readString();
            mUserName = in.readString();
            mIconUrl = in.readString();
        }

        static MemberData createFromJSON(JSONObject json) throws JSONException {
            MemberData data = new MemberData();

            data.mSquareId = json.getString("square_id");
            // In this response the display name comes from the nickname key.
            data.mUserName = json.getString("nickname");
            data.mIconUrl = json.getString("icon");

            return data;
        }

        static MemberData[] createFromJSONArray(JSONArray array) throws JSONException {
            // An empty JSON array gives an empty member array, not null.
            MemberData[] members = new MemberData[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                members[i] = MemberData.createFromJSON(item);
            }
            return members;
        }

    }
}
