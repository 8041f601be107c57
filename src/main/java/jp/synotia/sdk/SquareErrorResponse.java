/*
 * Parses a server error body into a numeric code and a message.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class SquareErrorResponse
{

    int mCode;

    String mMessage;

    /**
     * JSON形式で取得したエラー情報のパース
     * 
     * @param jsonString
     * @return パース結果。失敗した場合はnull
     */
    public static SquareErrorResponse parseJSONString(final String jsonString)
    {
        SquareErrorResponse res = new SquareErrorResponse();
        try
        {
            JSONObject jsonObj = new JSONObject(jsonString);
            // Both keys are required. If either is missing or the text is not JSON, the error is
            // logged and null is returned, so callers must check for null.
            res.mCode = jsonObj.getInt("error_code");
            res.mMessage = jsonObj.getString("error_message");

            return res;
        }
        catch (JSONException e)
        {
            SquareLog.e(false, e.getMessage(), e);
            return null;
        }
    }

    public int getCode()
    {
        return mCode;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
