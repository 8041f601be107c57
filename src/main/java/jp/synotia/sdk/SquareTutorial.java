/*
 * Holds five tutorial and guide flags for the player, built either from a server JSON response or
 * from the locally stored preferences, and read through getters or sent back to the server.
 * getTutorialFlag posts a network task whose result handler parses the response body into a new
 * instance through createFromJSON. updateTutorialFlag posts a send task whose callback reads this
 * instance's fields. Both methods post their task to the handler from SquareThread and return it
 * to the caller.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * チュートリアルフラグ
 */
/* package */ class SquareTutorial {
	/** 広場説明をプレイヤーが既に読んでいるかどうか */
	private boolean mIsShownGuidePlaza;
	/** 広場一覧をプレイヤーが既に読んでいるかどうか */
	private boolean mIsShownGuidePlazaList;
	/** ともだち画面の説明をプレイヤーが既に読んでいるかどうか */
	private boolean mIsShownGuideFriend;
	/** チュートリアルを終了済みかどうか */
	private boolean mIsShownTutorial;
	/** ニックネームを登録済みかどうか */
	private boolean mIsRegisteredName;
	
	/**
	 * Each key must hold an integer, and any nonzero value reads as true, so 0 gives false and 1
	 * or 2 give true. A missing key or a non-integer value throws JSONException, which
	 * onNetworkResult catches.
	 */
	private static SquareTutorial createFromJSON(JSONObject json) throws JSONException {
		SquareTutorial t = new SquareTutorial();
		t.mIsShownGuidePlaza     = json.getInt("disp_guide_hiroba") != 0;
		t.mIsShownGuidePlazaList = json.getInt("disp_guide_hiroba_list") != 0;
		t.mIsShownGuideFriend    = json.getInt("disp_guide_friend") != 0;
		t.mIsShownTutorial       = json.getInt("end_tutorial") != 0;
		t.mIsRegisteredName      = json.getInt("regist_nickname") != 0;
		return t;
	}
	
	/**
	 * {@link SquareTutorial} を SharedPreference の値から生成する
	 * @param pref
	 */
	public static SquareTutorial createFromPref(SquarePref pref) {
		// Copies the five flags from the preferences, so a caller can set one flag there and then
		// send the whole set from a fresh instance.
		SquareTutorial t = new SquareTutorial();
		t.mIsShownGuidePlaza     = pref.isShownGuidePlaza();
		t.mIsShownGuidePlazaList = pref.isShownGuidePlazaList();
		t.mIsShownGuideFriend    = pref.isShownGuideFriend();
		t.mIsShownTutorial       = pref.isShownTutorial();
		t.mIsRegisteredName      = pref.isRegisteredName();
		return t;
	}
	
	/**
	 * 広場説明をプレイヤーが既に読んでいるかどうかを取得する
	 */
	public boolean isShownGuidePlaza() {
		return mIsShownGuidePlaza;
	}
	
	/**
	 * 広場一覧をプレイヤーが既に読んでいるかどうかを取得する
	 */
	public boolean isShownGuidePlazaList() {
		return mIsShownGuidePlazaList;
	}
	
	/**
	 * ともだち画面の説明をプレイヤーが既に読んでいるかどうかを取得する
	 */
	public boolean isShownGuideFriend() {
		return mIsShownGuideFriend;
	}
	
	/**
	 * 初期ニックネームを設定済みかどうかを取得する
	 */
	public boolean isRegisteredName() {
		return mIsRegisteredName;
	}
	
	/**
	 * フラグ取得
	 */
	public static SquareTask<?> getTutorialFlag(Context context, final OnFinishedListener<SquareTutorial> listener) {
		SquareTask<?> task = new SquareNetworkTask<SquareTutorial>(context, "get tutorial flag", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.getTutorealGuideFlag();
			}
			
			@Override
			public SquareTutorial onNetworkResult(String contentString) {
				SquareTutorial t;
				// On malformed JSON the error is logged, fail is called with code 1 and the
				// message, and null is returned as the result.
				try {
					JSONObject json = new JSONObject(contentString);
					t = SquareTutorial.createFromJSON(json);
				}
				catch (JSONException e) {
					SquareLog.e(false, e.getMessage(), e);
					fail(1, e.getMessage());
					t = null;
				}
				return t;
			}
		};
		SquareThread.getHandler().post(task);
		return task;
	}
	
	/**
	 * フラグ更新
	 */
	public SquareTask<?> updateTutorialFlag(Context context, final OnFinishedListener<Void> listener) {
		// The callback reads the four guide and tutorial flags from this instance only when
		// callAPI runs, so any change to the fields before then is what gets sent.
		SquareTask<?> task = SquareNetworkTask.createSendTask(context, "update tutorial flag", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
				return network.updateTutorialGuideFlag(
						mIsShownGuidePlaza,
						mIsShownGuidePlazaList,
						mIsShownGuideFriend,
						mIsShownTutorial
				);
			}
		}, listener);
		SquareThread.getHandler().post(task);
		return task;
	}
}
