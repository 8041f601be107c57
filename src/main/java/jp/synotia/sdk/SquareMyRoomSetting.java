/*
 * Holds the per-game visibility entries for the viewer's own room. getFromServer parses a JSON
 * array into SquareMyRoomSettingInfo entries, and callers change those entries in place through
 * the list from getInfoList. updateSetting then serializes the current entries and sends them.
 * Both network paths post their task to SquareThread's handler and return it.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquareMyRoomSetting {
    /**
     * Set only by createFromJSONArray. getInfoList hands out this same list, so edits made through
     * it are what updateSetting sends.
     */
    private ArrayList<SquareMyRoomSettingInfo> mInfoList;

    SquareMyRoomSetting() {
    }

    public ArrayList<SquareMyRoomSettingInfo> getInfoList() {
        return mInfoList;
    }

    /**
     * Keeps the array's order. One malformed element throws and aborts the whole parse.
     */
    private static SquareMyRoomSetting createFromJSONArray(JSONArray jsonArray) throws JSONException {
        ArrayList<SquareMyRoomSettingInfo> infoList = new ArrayList<SquareMyRoomSettingInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            SquareMyRoomSettingInfo info = SquareMyRoomSettingInfo.createFromJSON(obj);
            infoList.add(info);
        }
        SquareMyRoomSetting setting = new SquareMyRoomSetting();
        setting.mInfoList = infoList;
        return setting;
    }

    public static SquareTask<?> getFromServer(Context context,
            OnFinishedListener<SquareMyRoomSetting> listener) {

        SquareTask<?> task = new SquareNetworkTask<SquareMyRoomSetting>(context,
                "get myroom setting", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork api) throws IOException,
                    SquareException {
                return api.getMyRoomPlayingGamesSetting();
            }

            @Override
            public SquareMyRoomSetting onNetworkResult(String output) {
                SquareMyRoomSetting info = null;
                try {
                    JSONArray jsonArray = new JSONArray(output);
                    info = createFromJSONArray(jsonArray);
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // As with the room info parse, bad JSON fails the task with code 1 and yields
                    // null.
                    fail(1, e.getMessage());
                    info = null;
                }
                return info;
            }
        };
        SquareThread.getHandler().post(task);
        return task;
    }

    public SquareTask<?> updateSetting(Context context, OnFinishedListener<Void> listener) {
        JSONArray array = new JSONArray();
        SquareNetworkTask<Void> task = null;
        try {
            // Each entry contributes its own update object, in list order.
            for (int i = 0; i < mInfoList.size(); i++) {
                JSONObject obj = mInfoList.get(i).getJsonForUpdate();
                array.put(obj);
            }
        } catch (JSONException e) {
            // If any entry cannot be serialized, nothing is sent and null is returned instead of a
            // task.
            return task;
        }
        // The payload is fixed now; toggles made after this call are not part of this request.
        final String setting = array.toString();
        task = SquareNetworkTask.createSendTask(context, "update myroom setting",
                new SquareNetwork.APICallHelper() {
                    @Override
                    public HttpURLConnection callAPI(SquareNetwork api) throws IOException,
                            SquareException {
                        return api.updateMyRoomPlayingGamesSetting(setting);
                    }
                }, listener);
        SquareThread.getHandler().post(task);
        return task;
    }
}
