/*
 * Holds a plaza feature's id and name, parsed from a server JSON array and passed between
 * components as a Parcelable; a static table maps feature ids 1 to 5 onto their drawable icons.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広場のフィーチャー(特技)情報
 */
class SquareFeatureInfo implements Parcelable {
    /**
     * Indexed by feature id - 1, like SquarePlazaInfo.FEATURE_HEADERS.
     */
    private static final int[] FEATURE_ICONS = {
        R.drawable.noahpass_party_park_featureicon_a,
        R.drawable.noahpass_party_park_featureicon_b,
        R.drawable.noahpass_party_park_featureicon_c,
        R.drawable.noahpass_party_park_featureicon_d,
        R.drawable.noahpass_party_park_featureicon_e
    };

    private int mId;
    private String mName;

    private SquareFeatureInfo() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order, id then name, must match the read order in the Parcel constructor, or
        // the fields are read from the wrong positions.
        out.writeInt(mId);
        out.writeString(mName);
    }

    private SquareFeatureInfo(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR to rebuild single instances and
     * arrays.
     */
    public static final Creator<SquareFeatureInfo> CREATOR
            = new Creator<SquareFeatureInfo>() {
        @Override
        public SquareFeatureInfo createFromParcel(Parcel in) {
            return new SquareFeatureInfo(in);
        }

        @Override
        public SquareFeatureInfo[] newArray(int size) {
            return new SquareFeatureInfo[size];
        }
    };

    public static ArrayList<SquareFeatureInfo> createFromJSON(JSONArray array) throws JSONException {
        ArrayList<SquareFeatureInfo> list = new ArrayList<SquareFeatureInfo>();
        // getInt and getString throw when feature_id or feature_name is missing, so one bad
        // element fails the whole list; an empty array gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            SquareFeatureInfo info = new SquareFeatureInfo();
            info.mId = json.getInt("feature_id");
            info.mName = json.getString("feature_name");
            list.add(info);
        }
        return list;
    }

    /**
     * Returns 0 (no icon) for an id outside 1 to 5, e.g. -1 for a plaza without a feature.
     */
    public static int getFeatureIconId(int featureId) {
        int index = featureId - 1;
        // For example, id 3 gives index 2 and the featureicon_c drawable.
        return (index >= 0 && index < FEATURE_ICONS.length) ? FEATURE_ICONS[index] : 0;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
