/*
 * Holds one game's my-room visibility setting. createFromJSON builds it from a server object, the
 * game getters read from the parsed SquareGameInfo, setVisible changes the flag locally, and
 * getJsonForUpdate turns the game id and flag back into an object for sending.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class SquareMyRoomSettingInfo {
    SquareGameInfo mGameInfo;
    boolean mIsVisible;

    public static SquareMyRoomSettingInfo createFromJSON(JSONObject responseObject) throws JSONException {
        SquareMyRoomSettingInfo mrsInfo = new SquareMyRoomSettingInfo();
        mrsInfo.mGameInfo = SquareGameInfo.createGameInfoFromJSON(responseObject);
        // Any nonzero disp_flg counts as visible. A missing key throws JSONException.
        mrsInfo.mIsVisible = responseObject.getInt("disp_flg") != 0;

        return mrsInfo;
    }

    public String getGameId() {
        return mGameInfo.getGameId();
    }

    public String getGameTitle() {
        return mGameInfo.getTitle();
    }

    public String getIconUrl() {
        return mGameInfo.getIconUrl();
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }
    
    public JSONObject getJsonForUpdate() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("game_id", getGameId());
        // Written back as 1 or 0, so a read value such as 2 comes back as 1 after a round trip.
        jsonObj.put("disp_flg", mIsVisible ? 1 : 0);
        return jsonObj;
    }
}
