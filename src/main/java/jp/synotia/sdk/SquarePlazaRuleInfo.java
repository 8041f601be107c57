/*
 * Describes the plaza rules the server offers. Each rule has an id, a name, an outline, the
 * allowed time limits with a default, a default maximum player count, a default-rule flag, the
 * plaza audiences it may be used for, and the selectable player counts. createFromJSON turns a
 * JSON array of rules into a list, and the Parcelable methods carry a rule between components. The
 * getters derive the minimum and maximum players, the time-limit labels and the player-count
 * indices from the stored arrays.
 */
package jp.synotia.sdk;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquarePlazaRuleInfo implements Parcelable {
    /**
     * These are bit flags combined with OR, so the value 3 means both audiences.
     */
    public static final int TARGET_FLAG_ALL = 1;
    public static final int TARGET_FLAG_FRIEND = 2;

    private String mId;
    private String mName;
    private String mOutline;
    private int mDefaultMaxPlayers;
    private int[] mTimeLimit;
    private int mDefaultTimeLimit;
    private boolean mIsDefault;
    private int mTargetFlag;
    private PlayerCountInfo[] mPlayerCountInfoArray;

    private SquarePlazaRuleInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mOutline);
        out.writeInt(mDefaultMaxPlayers);
        out.writeIntArray(mTimeLimit);
        out.writeInt(mDefaultTimeLimit);
        // The boolean is written as 1 or 0 and read back as true for any nonzero value.
        out.writeInt(mIsDefault ? 1 : 0);
        out.writeInt(mTargetFlag);
        out.writeTypedArray(mPlayerCountInfoArray, 0);
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    private SquarePlazaRuleInfo(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mOutline = in.readString();
        mDefaultMaxPlayers = in.readInt();
        mTimeLimit = in.createIntArray();
        mDefaultTimeLimit = in.readInt();
        mIsDefault = in.readInt() != 0;
        mTargetFlag = in.readInt();
        mPlayerCountInfoArray = in.createTypedArray(PlayerCountInfo.CREATOR);
    }

    public static final Creator<SquarePlazaRuleInfo> CREATOR
            = new Creator<SquarePlazaRuleInfo>() {
        @Override
        public SquarePlazaRuleInfo createFromParcel(Parcel in) {
            return new SquarePlazaRuleInfo(in);
        }

        @Override
        public SquarePlazaRuleInfo[] newArray(int size) {
            return new SquarePlazaRuleInfo[size];
        }
    };

    public static ArrayList<SquarePlazaRuleInfo> createFromJSON(String jsonString) throws JSONException {
        return createFromJSON(new JSONArray(jsonString));
    }

    public static ArrayList<SquarePlazaRuleInfo> createFromJSON(JSONArray array) throws JSONException {
        ArrayList<SquarePlazaRuleInfo> list = new ArrayList<SquarePlazaRuleInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            SquarePlazaRuleInfo info = new SquarePlazaRuleInfo();
            info.mId = json.getString("rule_id");
            info.mName = json.getString("rule_name");
            info.mOutline = json.getString("rule_outline");
            info.mDefaultMaxPlayers = json.getInt("default_max_player_count");
            // timelimit arrives as comma-separated integers, for example "30,60,90" becomes {30,
            // 60, 90}. Integer.parseInt throws NumberFormatException, not JSONException, for an
            // empty string or for a part with spaces such as " 60".
            String timeLimit = json.getString("timelimit");
            info.mDefaultTimeLimit = json.getInt("default_timelimit");
            String[] timeLimitArray = timeLimit.split(",");
            info.mTimeLimit = new int[timeLimitArray.length];
            for (int j = 0; j < timeLimitArray.length; j++) {
                info.mTimeLimit[j] = Integer.parseInt(timeLimitArray[j]);
            }
            info.mIsDefault = json.getInt("default_flg") != 0;
            info.mTargetFlag = SquarePlazaRuleInfo.targetFlag(json.getInt("target_hiroba"));
            info.mPlayerCountInfoArray = PlayerCountInfo.createFromJSONArray(
                    json.getJSONArray("player_count"));
            list.add(info);
        }
        return list;
    }

    // maps the server's target value to a combination of TARGET_FLAG_* bits
    private static int targetFlag(int target) {
        switch( target ){
        case 1:
            return TARGET_FLAG_ALL;
        case 2:
            return TARGET_FLAG_FRIEND;
        // Server value 1 maps to TARGET_FLAG_ALL and 2 maps to TARGET_FLAG_FRIEND; any other
        // value, including 0, maps to both flags, which is 3.
        default:
            return TARGET_FLAG_ALL | TARGET_FLAG_FRIEND;
        }
    }

    //
    // public getter
    //

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getOutline() {
        return mOutline;
    }

    public int getMinPlayers() {
        return getMinOrMaxPlayers(true);
    }

    public int getMaxPlayers() {
        return getMinOrMaxPlayers(false);
    }

    /**
     * The start value is Integer.MAX_VALUE for the minimum and 0 for the maximum, and the loop
     * keeps whichever value is smaller or larger. Example with player counts {2, 4, 3}: the
     * minimum goes MAX_VALUE to 2 and then stays at 2, while the maximum goes 0 to 2 to 4 and then
     * stays at 4. An empty array returns MAX_VALUE for the minimum and 0 for the maximum.
     */
    private int getMinOrMaxPlayers(boolean isMin) {
        int result = 0;
        if (isMin) {
            result = Integer.MAX_VALUE;
        }

        for (PlayerCountInfo info : mPlayerCountInfoArray) {
            if (result < info.mPlayers) {
                if( !isMin ){
                  result = info.mPlayers;
                }
            } else {
                if (isMin) {
                    result = info.mPlayers;
                }
            }
        }

        return result;
    }

    public int getDefaultMaxPlayers() {
        return mDefaultMaxPlayers;
    }

    public int[] getTimeLimits() {
        return mTimeLimit;
    }

    /**
     * The labels come out in the same order as getTimeLimits, so a chosen label index selects the
     * matching limit.
     */
    public String[] getFormattedTimeLimits(Resources resources) {
        String[] array = new String[mTimeLimit.length];
        int i = 0;
        for (int item : mTimeLimit) {
            array[i++] = SquareUtil.createTimelimitString(resources, item);
        }
        return array;
    }

    public int getDefaultTimeLimit() {
        return mDefaultTimeLimit;
    }

    public boolean isDefaultRule() {
        return mIsDefault;
    }

    public int getTargetFlag() {
        return mTargetFlag;
    }

    public PlayerCountInfo[] getPlayerCountInfoArray() {
        return mPlayerCountInfoArray;
    }

    /**
     * Returns the first index whose player count equals count. A count with no match also returns
     * 0, the same as a match at index 0.
     */
    public int getPlayerCountIndex(int count) {
        int i = 0;
        for (; i < mPlayerCountInfoArray.length; i++) {
            if (count == mPlayerCountInfoArray[i].mPlayers) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // The outline is the string form, so widgets that show items through toString, such as
        // ArrayAdapter, display the outline.
        return mOutline;
    }

    //
    // subclass
    //

    public static class PlayerCountInfo implements Parcelable {
        /**
         * One selectable player count together with its display text, as shown by
         * SquarePlazaPlayerCountAdapter.
         */
        int mPlayers;
        String mText;

        public PlayerCountInfo(int players, String text) {
            mPlayers = players;
            mText = text;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mPlayers);
            out.writeString(mText);
        }

        private PlayerCountInfo(Parcel in) {
            mPlayers = in.readInt();
            mText = in.readString();
        }

        public static final Creator<PlayerCountInfo> CREATOR
                = new Creator<PlayerCountInfo>() {
            @Override
            public PlayerCountInfo createFromParcel(Parcel in) {
                return new PlayerCountInfo(in);
            }

            @Override
            public PlayerCountInfo[] newArray(int size) {
                return new PlayerCountInfo[size];
            }
        };

        public static PlayerCountInfo createFromJSON(JSONObject json) throws JSONException {
            int players = json.getInt("num");
            String text = json.getString("text");
            return new PlayerCountInfo(players, text);
        }

        public static PlayerCountInfo[] createFromJSONArray(JSONArray json) throws JSONException {
            PlayerCountInfo[] info = new PlayerCountInfo[json.length()];
            for (int i = 0; i < json.length(); i++) {
                info[i] = PlayerCountInfo.createFromJSON(json.getJSONObject(i));
            }
            return info;
        }
    }
}
