/*
 * Keeps six boolean flags about what has been shown or registered, backed by a private
 * SharedPreferences file. The constructor loads the stored values, the setters change only the
 * in-memory copy, and nothing is written until save() stores all six flags at once.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Squareの表示状態などをSharedPreferencesに保存・読み込みするクラス。
 */
class SquarePref {
	// ----------------------------
	// 定数
	// ----------------------------

	/**
	 * SharedPreferencesの名前。
	 */
	private static final String PREF_NAME = "jp.synotia.sdk.square_pref";

	/**
	 * 各値を保存するキー。
	 */
	private static final String KEY_IS_SHOWN_REGISTER_TEL = "is_shown_register_tel";
	/**
	 * Each key is used by both save and load, so renaming one makes its previously stored value
	 * read back as false.
	 */
	private static final String KEY_IS_SHOWN_GUIDE_PLAZA = "is_shown_guide_plaza";
	private static final String KEY_IS_SHOWN_GUIDE_PLAZA_LIST = "is_shown_guide_plaza_list";
	private static final String KEY_IS_SHOWN_GUIDE_FRIEND = "is_shown_guide_friend";
	private static final String KEY_IS_SHOWN_TUTORIAL = "is_shown_tutorial";
	private static final String KEY_IS_REGISTERED_NAME = "is_registered_name";

	// ----------------------------
	// メンバ
	// ----------------------------

	/**
	 * 電話番号登録を表示済みかどうか。
	 */
	private boolean mIsShownRegisterTel = false;

	/**
	 * 広場のガイドを表示済みかどうか。
	 */
	private boolean mIsShownGuidePlaza = false;

	/**
	 * 広場一覧のガイドを表示済みかどうか。
	 */
	private boolean mIsShownGuidePlazaList = false;

	/**
	 * 友達のガイドを表示済みかどうか。
	 */
	private boolean mIsShownGuideFriend = false;

	/**
	 * チュートリアルを表示済みかどうか。
	 */
	private boolean mIsShownTutorial = false;

	/**
	 * 名前を登録済みかどうか。
	 */
	private boolean mIsRegisteredName = false;

	/**
	 * {@link Context}
	 */
	private Context mContext = null;

	/**
	 * コンストラクタ。保存済みの値を読み込む。
	 * @param context
	 */
	public SquarePref(Context context) {
		// The stored values are read at once, so the getters reflect the saved state from
		// construction on.
		mContext = context;
		load();
	}

	// ----------------------------
	// プロパティアクセス
	// ----------------------------

	/**
	 * 電話番号登録の表示済み状態を設定する。
	 * @param isShown 表示済みならtrue
	 */
	public void setShownRegisterTel(boolean isShown) {
		// Like every setter here, this changes only the field; save() must be called to persist
		// it.
		mIsShownRegisterTel = isShown;
	}

	/**
	 * 電話番号登録の表示済み状態を返す。
	 * @return true = 表示済み
	 */
	public boolean isShownRegisterTel() {
		return mIsShownRegisterTel;
	}

	/**
	 * 広場のガイドの表示済み状態を設定する。
	 * @param isShown true = 表示済み
	 */
	public void setShownGuidePlaza(boolean isShown) {
		mIsShownGuidePlaza = isShown;
	}

	/**
	 * 広場のガイドの表示済み状態を返す。
	 * @return true = 表示済み
	 */
	public boolean isShownGuidePlaza() {
		return mIsShownGuidePlaza;
	}

	/**
	 * 広場一覧のガイドの表示済み状態を設定する。
	 * @param isShown true = 表示済み
	 */
	public void setShownGuidePlazaList(boolean isShown) {
		mIsShownGuidePlazaList = isShown;
	}

	/**
	 * 広場一覧のガイドの表示済み状態を返す。
	 * @return true = 表示済み
	 */
	public boolean isShownGuidePlazaList() {
		return mIsShownGuidePlazaList;
	}

	/**
	 * 友達のガイドの表示済み状態を設定する。
	 * @param isShown true = 表示済み
	 */
	public void setShownGuideFriend(boolean isShown) {
		mIsShownGuideFriend = isShown;
	}

	/**
	 * 友達のガイドの表示済み状態を返す。
	 * @return true = 表示済み
	 */
	public boolean isShownGuideFriend() {
		return mIsShownGuideFriend;
	}

	/**
	 * チュートリアルの表示済み状態を設定する。
	 * @param isShown true = 表示済み
	 */
	public void setShownTutorial(boolean isShown) {
		mIsShownTutorial = isShown;
	}

	/**
	 * チュートリアルの表示済み状態を返す。
	 * @return true = 表示済み
	 */
	public boolean isShownTutorial() {
		return mIsShownTutorial;
	}

	/**
	 * 名前の登録済み状態を設定する。
	 * @param isRegistered true = 登録済み
	 */
	public void setRegisteredName(boolean isRegistered) {
		mIsRegisteredName = isRegistered;
	}

	/**
	 * 名前の登録済み状態を返す。
	 * @return true = 登録済み
	 */
	public boolean isRegisteredName() {
		return mIsRegisteredName;
	}

	// ----------------------------
	// 保存・読み込み
	// ----------------------------

	/**
	 * 現在の値をSharedPreferencesに保存する。
	 */
	public void save() {
		// All six keys are written in one editor, so a save overwrites every stored flag with this
		// instance's current values, including ones it never changed.
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(KEY_IS_SHOWN_REGISTER_TEL, mIsShownRegisterTel);
		e.putBoolean(KEY_IS_SHOWN_GUIDE_PLAZA, mIsShownGuidePlaza);
		e.putBoolean(KEY_IS_SHOWN_GUIDE_PLAZA_LIST, mIsShownGuidePlazaList);
		e.putBoolean(KEY_IS_SHOWN_GUIDE_FRIEND, mIsShownGuideFriend);
		e.putBoolean(KEY_IS_SHOWN_TUTORIAL, mIsShownTutorial);
		e.putBoolean(KEY_IS_REGISTERED_NAME, mIsRegisteredName);
		// commit writes to storage synchronously before returning.
		e.commit();
	}

	/**
	 * SharedPreferencesから値を読み込む。未保存の値はfalseになる。
	 */
	public void load() {
		// A key that was never saved reads as false, so on first use every flag is false; calling
		// load again replaces any unsaved in-memory changes.
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mIsShownRegisterTel = pref
				.getBoolean(KEY_IS_SHOWN_REGISTER_TEL, false);
		mIsShownGuidePlaza = pref
				.getBoolean(KEY_IS_SHOWN_GUIDE_PLAZA, false);
		mIsShownGuidePlazaList = pref
				.getBoolean(KEY_IS_SHOWN_GUIDE_PLAZA_LIST, false);
		mIsShownGuideFriend = pref
				.getBoolean(KEY_IS_SHOWN_GUIDE_FRIEND, false);
		mIsShownTutorial = pref
				.getBoolean(KEY_IS_SHOWN_TUTORIAL, false);
		mIsRegisteredName = pref
				.getBoolean(KEY_IS_REGISTERED_NAME, false);
	}
}
