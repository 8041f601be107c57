/*
 * Holds one popup's fields, built from a server JSON object and passed between components as a
 * Parcelable. createFromJSON turns the material and timing strings into int constants, falling
 * back to image and open-time for unknown values, and parses the two dates; createListFromJSON
 * applies it to each entry of data_list. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポップアップ1件分の情報を保持するデータクラス。
 */
class SquarePopupInfo implements Parcelable {
	// ------------------------------------------
	// メンバ
	// ------------------------------------------

	/**
	 * ポップアップのID。
	 */
	private String mId;

	/**
	 * ポップアップ表示データの種類。<br>
	 * MATERIAL_TYPE_IMAGE：画像<br>
	 * MATERIAL_TYPE_MOVIE：ムービー<br>
	 */
	private int mMaterialType;

	/**
	 * ポップアップの表示タイプ。<br>
	 * POPUP_TYPE_NOTICE：情報<br>
	 * POPUP_TYPE_AD：広告<br>
	 */
	private int mPopupType;

	/**
	 * ポップアップの表示タイミング。<br>
	 * DISPLAY_TIMING_OPEN：アプリ起動時に表示<br>
	 * DISPLAY_TIMING_CLOSE：アプリ終了時に表示<br>
	 */
	private int mDisplayTiming;

	/**
	 * ポップアップ表示時の飛び先URL。
	 */
	private String mLinkUrl;

	/**
	 * ポップアップ表示データのURL。
	 */
	private String mDataUrl;

	/**
	 * ポップアップの表示開始日。
	 */
	private Date mStartDate;

	/**
	 * ポップアップの表示終了日。
	 */
	private Date mEndDate;

	// ------------------------------------------
	// Parcel用
	// ------------------------------------------

	public static final Parcelable.Creator<SquarePopupInfo> CREATOR
	        = new Parcelable.Creator<SquarePopupInfo>() {
	    // Android calls this to rebuild instances from a Parcel, such as the Bundle argument read
	    // by SquarePopupDialog.
	    public SquarePopupInfo createFromParcel(Parcel in) {
	        return new SquarePopupInfo(in);
	    }

	    public SquarePopupInfo[] newArray(int size) {
	        return new SquarePopupInfo[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order is ID, popup type, material type, timing, link URL, data URL, start and
		// end time, which differs from the field declaration order; the Parcel constructor reads
		// in exactly this order, so both must change together.
		out.writeString(mId);
		out.writeInt(mPopupType);
		out.writeInt(mMaterialType);
		out.writeInt(mDisplayTiming);
		out.writeString(mLinkUrl);
		out.writeString(mDataUrl);
		// Dates are stored as milliseconds since the epoch and rebuilt with new Date(long).
		out.writeLong(mStartDate.getTime());
		out.writeLong(mEndDate.getTime());
	}

	private SquarePopupInfo(Parcel in) {
		mId = in.readString();
		mPopupType = in.readInt();
		mMaterialType = in.readInt();
		mDisplayTiming = in.readInt();
		mLinkUrl = in.readString();
		mDataUrl = in.readString();
		mStartDate = new Date(in.readLong());
		mEndDate = new Date(in.readLong());
	}

	/**
	 * コンストラクタ。
	 */
	private SquarePopupInfo() {
		// do nothing.
	}

	// ------------------------------------------
	// Factoryメソッドの提供
	// ------------------------------------------

	/**
	 * JSONObjectからSquarePopupInfoを生成する。
	 * @param json ポップアップ1件分のJSONObject
	 * @return {@link SquarePopupInfo} 生成したインスタンス。
	 * @throws JSONException
	 */
	public static SquarePopupInfo createFromJSON(JSONObject json) throws JSONException {
		// Every key read here is required: getString and getInt throw JSONException when a key is
		// missing, which the request code reports as a failure.
		SquarePopupInfo info = new SquarePopupInfo();
		info.mId = json.getString("popup_id");
		info.mPopupType = json.getInt("popup_type");
		String materialType = json.getString("material_type");
		// Only the exact string movie gives MATERIAL_TYPE_MOVIE; for example image, an empty
		// string or MOVIE in capitals all become MATERIAL_TYPE_IMAGE.
		if ("movie".equals(materialType)) {
			info.mMaterialType = MATERIAL_TYPE_MOVIE;
		} else {
			// 不明な値は画像として扱う
			info.mMaterialType = MATERIAL_TYPE_IMAGE;
		}
		String displayTiming = json.getString("disp_timing");
		// Likewise only the exact string close gives DISPLAY_TIMING_CLOSE, and every other value
		// becomes DISPLAY_TIMING_OPEN.
		if ("close".equals(displayTiming)) {
			info.mDisplayTiming = SquarePopup.DISPLAY_TIMING_CLOSE;
		} else {
			// 不明な値は起動時表示として扱う
			info.mDisplayTiming = SquarePopup.DISPLAY_TIMING_OPEN;
		}
		info.mLinkUrl = json.getString("link_url");
		info.mDataUrl = json.getString("data");
		String startDate = json.getString("start_date");
		// The date strings are converted by SquareUtil.stringToDate, which defines the accepted
		// format.
		info.mStartDate = SquareUtil.stringToDate(startDate);
		String endDate = json.getString("end_date");
		info.mEndDate = SquareUtil.stringToDate(endDate);
		return info;
	}

	/**
	 * JSONObjectからList<SquarePopupInfo>を生成する。
	 * @param json data_listを持つJSONObject
	 * @return 作成したインスタンスリスト。
	 * @throws JSONException JSONの構造に異常があった場合。
	 */
	public static ArrayList<SquarePopupInfo> createListFromJSON(JSONObject json) throws JSONException {
		// A missing data_list or a non-object entry throws, so one bad item fails the whole list;
		// an empty array gives an empty list.
		JSONArray array = json.getJSONArray("data_list");
		// The list is sized to the array length up front, since every entry is added.
		ArrayList<SquarePopupInfo> infoList = new ArrayList<SquarePopupInfo>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			SquarePopupInfo info = SquarePopupInfo.createFromJSON(item);
			infoList.add(info);
		}
		return infoList;
	}

	// ------------------------------------------
	// プロパティアクセス
	// ------------------------------------------

	/**
	 * idを返す。
	 * @return id。
	 */
	public String getId() {
		return mId;
	}

	/**
	 * ポップアップの表示タイプを返す。
	 * @return ポップアップの表示タイプ。
	 */
	public int getPopupType() {
		return mPopupType;
	}

	/**
	 * ポップアップ表示データの種類を返す。
	 * @return ポップアップ表示データの種類。
	 */
	public int getMaterialType() {
		return mMaterialType;
	}

	/**
	 * ポップアップの表示タイミングを返す。
	 * @return ポップアップの表示タイミング。
	 */
	public int getDisplayTiming() {
		return mDisplayTiming;
	}

	/**
	 * ポップアップ表示データをタップした際に飛ぶ先のURLを返す。
	 * @return リンクのURL。
	 */
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * ポップアップ表示データのURLを返す。
	 * @return ポップアップ表示データのURL。
	 */
	public String getDataUrl() {
		return mDataUrl;
	}

	/**
	 * ポップアップの表示開始日を返す。
	 * @return ポップアップの表示開始日。
	 */
	public Date getStartDate() {
		return mStartDate;
	}

	/**
	 * ポップアップの表示終了日を返す。
	 * @return ポップアップの表示終了日。
	 */
	public Date getEndDate() {
		return mEndDate;
	}

	// ------------------------------------------
	// 公開定数
	// ------------------------------------------

	/**
	 * ポップアップのタイプ指定 : 情報
	 */
	public static final int POPUP_TYPE_NOTICE = 1;

	/**
	 * ポップアップのタイプ指定 : 広告
	 */
	public static final int POPUP_TYPE_AD = 2;

	/**
	 * マテリアルタイプ指定 : 画像
	 */
	public static final int MATERIAL_TYPE_IMAGE = 0;

	/**
	 * マテリアルタイプ指定 : ムービー
	 */
	public static final int MATERIAL_TYPE_MOVIE = 1;
}
