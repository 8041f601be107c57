/*
 * One row of the notice list, parsed from an entry of the list response. It keeps a local read
 * flag that the list screen sets on tap. getNoticeDetail fetches the full SquareNoticeDetail for
 * this id on SquareThread's handler and hands it to a listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SquareNoticeInfo {
    private String mId = null;
    private String mSquareId = null;
    private String mPlazaId = null;
    private String mNickName = null;
    private String mIconUrl = null;
    private String mType = null;
    private String mMessage = null;
    private boolean mReadFlag = false;
    private Date mDate = null;

    private SquareNoticeInfo() {

    }

    public static SquareNoticeInfo createNoticeInfoFromJSON(JSONObject noticeJsonObj) throws JSONException, ParseException {
        SquareNoticeInfo info = new SquareNoticeInfo();

        info.mId = noticeJsonObj.getString("notice_id");
        info.mSquareId = noticeJsonObj.getString("square_id");
        // hiroba_id is required here, so an entry without it throws and fails the whole page.
        info.mPlazaId = noticeJsonObj.getString("hiroba_id");
        info.mNickName = noticeJsonObj.getString("nickname");
        info.mIconUrl = noticeJsonObj.getString("icon");
        info.mType = noticeJsonObj.getString("type");
        info.mMessage = noticeJsonObj.getString("message");
        // Any nonzero read_flg means read.
        info.mReadFlag = noticeJsonObj.getInt("read_flg") != 0;
        String date = noticeJsonObj.getString("date");
        info.mDate = SquareUtil.stringToDate(date);

        return info;
    }

    public void getNoticeDetail(Context context, OnFinishedListener<SquareNoticeDetail> listener) {
        // Captured into a final local for the anonymous task below.
        final String id = mId;

        SquareThread.getHandler().post(new SquareNetworkTask<SquareNoticeDetail>(context, "get notice detail", listener) {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.notice(id);
            }

            @Override
            public SquareNoticeDetail onNetworkResult(String contentString) {
                SquareNoticeDetail detail = null;

                try {
                    JSONObject jsonObj = new JSONObject(contentString);
                    detail = SquareNoticeDetail.createNoticeDetailFromJSON(jsonObj);

                } catch (Exception ex) {
                    SquareLog.e(false, ex.getMessage(), ex);
                    fail(1, ex.getMessage());
                }
                return detail;
            }

        });
    }

    public String getId() {
        return mId;
    }

    public String getSquareId() {
        return mSquareId;
    }

    public String getPlazaId() {
        return mPlazaId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isReadFlag() {
        return mReadFlag;
    }

    /**
     * Changes local state only; the server is told separately through SquareNotice.read.
     */
    public void setReadFlag(boolean readFlag) {
        mReadFlag = readFlag;
    }

    public Date getDate() {
        return mDate;
    }
}
