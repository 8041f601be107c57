/*
 * Maps a screen's scene to one of three resource types and applies that type's background drawable
 * to a button. getResourceTypeFromScene gives FRIEND and OTHER their own types and falls back to
 * PLAZA for every other scene; the type then indexes BUTTON_BACKGROUNDS.
 */
package jp.synotia.sdk;

import android.widget.Button;

/**
 * 表示用リソースを管理するクラス
 *
 */
class SquareResource {
	/** プラザ用リソース */
	public final static int RESOURCE_TYPE_PLAZA = 0;
	/** フレンド用リソース */
	public final static int RESOURCE_TYPE_FRIEND = 1;
	/** その他リソース */
	public final static int RESOURCE_TYPE_OTHER = 2;
	/** 全リソース種別数 */
	public final static int RESOURCE_TYPE_COUNT = 3;

	/** 背景画像ID */
	private static final int BUTTON_BACKGROUNDS[] = { R.drawable.noahpass_party_park_button_a_x, R.drawable.noahpass_party_friend_button_a_x,
			R.drawable.noahpass_party_etc_button_a_x };

	/**
	 * ボタンにリソースを設定する
	 * 
	 * @param button ボタン
	 * @param type リソースを設定するボタンの種別
	 */
	public static void setButtonResource(Button button, int type) {
		// Out-of-range types such as -1 or RESOURCE_TYPE_COUNT leave the background unchanged
		// instead of throwing.
		if ((type < RESOURCE_TYPE_COUNT) && (type >= 0)) {
			button.setBackgroundResource(BUTTON_BACKGROUNDS[type]);
		}
	}

	/**
	 * シーンからリソース種別を取得
	 * 
	 * @param scene シーン
	 * @return リソース種別
	 */
	public static int getResourceTypeFromScene(int scene) {
		switch (scene) {
		case SquareManager.SCENE_FRIEND:
			return RESOURCE_TYPE_FRIEND;
		case SquareManager.SCENE_OTHER:
			return RESOURCE_TYPE_OTHER;
		default:
			return RESOURCE_TYPE_PLAZA;
		}
	}
}
