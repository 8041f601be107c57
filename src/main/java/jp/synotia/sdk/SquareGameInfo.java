/*
 * Holds one game's details parsed from a server JSON object and exposes them through read-only
 * getters. Instances come only from createGameInfoFromJSON, called directly or by
 * getInfoFromServer, which posts a network task to SquareThread's handler and hands the parsed
 * result or a failure to the listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SquareGameInfo {
	private String mId = null;
	private String mTitle = null;
	private String mOutline = null;
	private String mIconUrl = null;
	private boolean mIsSupportAndroid = false;
	private String mAppUrl = null;

	private SquareGameInfo() {
		// 外部からは生成させない
	}

	/**
	 * game_id and game_name are required, since getString throws JSONException when they are
	 * missing; the others use optString and become "" when absent. The icon URL prefers "icon"
	 * and, when that is empty or missing, falls back to "game_icon", which is then required. Any
	 * nonzero support_and counts as true, and a missing one reads as 0, so false.
	 */
	public static SquareGameInfo createGameInfoFromJSON(JSONObject result) throws JSONException {
		SquareGameInfo gameInfo = new SquareGameInfo();
		gameInfo.mId = result.getString("game_id");
		gameInfo.mTitle = result.getString("game_name");
		gameInfo.mOutline = result.optString("game_outline");
		gameInfo.mIconUrl = result.optString("icon");
		if (gameInfo.mIconUrl.isEmpty()) {
			gameInfo.mIconUrl = result.getString("game_icon");
		}
		gameInfo.mIsSupportAndroid = result.optInt("support_and") != 0;
		gameInfo.mAppUrl = result.optString("and_url");

		return gameInfo;
	}

	public static void getInfoFromServer(final Context context, final String gameId,
			final OnFinishedListener<SquareGameInfo> listener) {

		// The task runs on SquareThread's handler: callAPI opens the game info connection for
		// gameId and onNetworkResult turns the response body into a SquareGameInfo.
		SquareThread.getHandler().post(new SquareNetworkTask<SquareGameInfo>(context, "get game info", listener) {

			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.gameInfo(gameId);
			}

			@Override
			public SquareGameInfo onNetworkResult(String resultJSON) {
				SquareGameInfo gameInfo = null;
				try {
					JSONObject result = new JSONObject(resultJSON);
					gameInfo = SquareGameInfo.createGameInfoFromJSON(result);
				} catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return gameInfo;
			}
		});
	}

	public String getGameId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getOutline() {
		return mOutline;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public boolean isSupportAndroid() {
		return mIsSupportAndroid;
	}

	public String getAppUrl() {
		return mAppUrl;
	}

}
