/*
 * Builds and starts network tasks for popups: fetching the popup for one display timing, fetching
 * the popup list, and reporting a popup's display status. Each method wraps the API call and any
 * JSON parsing in a SquareNetworkTask, posts it to the SquareThread handler and returns it at
 * once, with the result delivered through the listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポップアップ広告のサーバリクエスト。
 */
class SquarePopup {
	/**
	 * 表示タイミング : 起動時に表示。
	 */
	public static final int DISPLAY_TIMING_OPEN = 0;

	/**
	 * 表示タイミング : 終了時に表示。
	 */
	public static final int DISPLAY_TIMING_CLOSE = 1;

	/**
	 * ポップアップ表示を行うために、ポップアップの情報をサーバーに取得しにいく。
	 * @param context {@link Context}。
	 * @param displayTiming ポップアップの表示タイミング。DISPLAY_TIMING_OPENまたはDISPLAY_TIMING_CLOSE。
	 * @param listener 完了イベントリスナー。
	 * @return {@link SquareTask}。不正な表示タイミングの場合はnull。
	 */
	public static SquareTask<?> getInfoFromServer(Context context, int displayTiming, OnFinishedListener<SquarePopupInfo> listener) {
		// Only the two timing constants map to a request value; any other number returns null and
		// starts no task.
		String timing;
		switch (displayTiming) {
		case DISPLAY_TIMING_OPEN:
			timing = "open";
			break;
		case DISPLAY_TIMING_CLOSE:
			timing = "close";
			break;
		default:
			return null;
		}
		// The anonymous task can only capture a final local, so the chosen value is copied here.
		final String timingString = timing;
		SquareNetworkTask<SquarePopupInfo> task = new SquareNetworkTask<SquarePopupInfo>(context, "popup", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.popup(timingString);
			}

			@Override
			public SquarePopupInfo onNetworkResult(String contentString) {
				SquarePopupInfo info = null;
				try {
					// A response beginning with '[' is taken as an array, which leaves info null
					// without calling fail; any other text must parse as one JSON object.
					if (contentString.charAt(0) == '[') {
						// レスポンス値が配列の場合。
						// 何も処理を行わない。
					} else {
						JSONObject json = new JSONObject(contentString);
						info = SquarePopupInfo.createFromJSON(json);
					}
				} catch (JSONException e) {
					// On a parse error the failure is logged and reported with code 1, and null is
					// returned as the result.
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return info;
			}
		};
		SquareThread.getHandler().post(task);
		return task;
	}

	/**
	 * ポップアップ広告の一覧情報取得リクエストを行う
	 * @param context {@link Context}
	 * @param displayTiming ポップアップの表示タイミング。
	 * @param listener 完了イベントリスナー。
	 * @return {@link SquareTask}
	 */
	public static SquareTask<?> getInfoListFromServer(Context context, String displayTiming, OnFinishedListener<ArrayList<SquarePopupInfo>> listener) {
		SquareTask<?> task = new SquareNetworkTask<ArrayList<SquarePopupInfo>>(context,
				"popup list", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.popupList();
			}

			@Override
			public ArrayList<SquarePopupInfo> onNetworkResult(String contentString) {
				ArrayList<SquarePopupInfo> list = null;
				try {
					JSONObject json = new JSONObject(contentString);
					list = SquarePopupInfo.createListFromJSON(json);
				} catch (JSONException e) {
					// A missing data_list or any malformed item fails the whole list with code 1
					// rather than giving a partial list.
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
				}
				return list;
			}
		};
		SquareThread.getHandler().post(task);
		return task;
	}

	/**
	 * ポップアップ表示状態情報を送信し、状態を更新する。
	 * @param context {@link Context}。
	 * @param popupId ポップアップのID。
	 * @param isIgnoreToday 今日はもう表示しない場合true。
	 * @param listener 完了イベントリスナー。
	 * @return {@link SquareTask}
	 */
	public static SquareTask<?> sendPopupStatus(Context context, final String popupId, final boolean isIgnoreToday, OnFinishedListener<Void> listener) {
		// No response body is parsed here; the helper only sends the popup ID and whether the
		// popup should stay hidden for the rest of today.
		SquareTask<?> task = SquareNetworkTask.createSendTask(context, "popup status", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.popupStatus(popupId, isIgnoreToday);
			}
		}, listener);
		SquareThread.getHandler().post(task);
		return task;
	}
}
