/*
 * Hosts the plaza screen as three toggle buttons over child fragments: position 0 shows the shared
 * plaza list, 1 the plaza-creation flow and 2 the user's own plaza list. The base class asks this
 * class for each button's label and icon, the initially selected button and the child fragment for
 * a position. A scene stored in the arguments before the fragment is added picks the first button.
 * A finished plaza creation switches to position 2 and selects the tab that matches the new
 * plaza's status.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.widget.ToggleButton;

/**
 * Square広場画面のトップフラグメント。
 */
public class SquarePlazaTopFragment extends SquareTopViewFragmentBase implements SquarePlazaFragmentListener {
	// ------------------------------------------
	// public定数
	// ------------------------------------------

	public static final String KEY_SCENE = "scene";
	/**
	 * みんなの広場。
	 */
	public static final int SCENE_EVERYONES = 0;
	/**
	 * 広場作成。
	 */
	public static final int SCENE_CREATE = 1;
	/**
	 * 自分の広場。
	 */
	public static final int SCENE_MYPLAZA = 2;

	// ------------------------------------------
	// private定数
	// ------------------------------------------

	/**
	 * ボタンのテキストリソースID配列。
	 */
	private static final int[] BUTTON_IDS = {
		R.string.jp_synotia_sdk_square_button_find_plaza,
		R.string.jp_synotia_sdk_square_button_plaza_create,
		R.string.jp_synotia_sdk_square_button_myplaza,
	};

	/**
	 * ボタンの上部に表示する画像リソースID配列。
	 */
	private static final int[] BUTTON_DRAWABLES = {
		R.drawable.noahpass_party_park_menu_a_x,
		R.drawable.noahpass_party_park_menu_b_x,
		R.drawable.noahpass_party_park_menu_c_x,
	};

	// ------------------------------------------
	// メンバ
	// ------------------------------------------

	/**
	 * みんなの広場リストフラグメント。
	 */
	public SquareFragmentInterface mPlazaForEveryoneFragment = null;

	/**
	 * 自分の広場リストフラグメント。
	 */
	public SquareFragmentInterface mPlazaForMeFragment = null;

	// ------------------------------------------
	// フラグメントのライフサイクルオーバーライド
	// ------------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The plaza-list tutorial is pushed as a dialog whenever the stored flag is false; this
		// method does not set the flag itself.
		SquarePref pref = getListener().requestPref();
		if (!pref.isShownGuidePlazaList()) {
			SquareTutorialDialog dialog = SquareTutorialDialog.createDialog(SquareTutorialDialog.TYPE_PLAZA_LIST);
			getListener().requestPushDialog(dialog);
		}
	}

	/**
	 * 広場画面のシーン値を返す。
	 */
	@Override
	public int getScene() {
		return SquareManager.SCENE_PLAZA;
	}

	/**
	 * タイトルバーに設定するテキストのリソースID。
	 */
	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_plaza;
	}

	/**
	 * 初期表示するシーンを設定する。<br>
	 * フラグメントが追加される前のみ有効。
	 * @param scene
	 */
	public void setScene(int scene) {
		// Once the fragment is added, its arguments are treated as fixed, so a later call is
		// ignored and the scene chosen at start stays.
		if (isAdded()) {
			return;
		}
		// An existing bundle is edited in place, so setArguments is only needed when a new bundle
		// is made here.
		Bundle bundle = getArguments();
		boolean isNewBundle = false;
		if (bundle == null) {
			bundle = new Bundle();
			isNewBundle = true;
		}
		bundle.putInt(KEY_SCENE, scene);
		if (isNewBundle) {
			setArguments(bundle);
		}
	}

	// ------------------------------------------
	// SquareTopViewFragmentBaseのオーバーライド
	// ------------------------------------------

	@Override
	protected SquareFragmentInterface getChildFragment(int buttonPos) {
		// The two list fragments are created once and kept in fields, so switching tabs returns
		// the same instances, while the creation fragment is built anew on every call; positions
		// other than 0 to 2 give null.
		SquareFragmentInterface fragment = null;
		switch (buttonPos) {
		case 0:
			if (mPlazaForEveryoneFragment == null) {
				mPlazaForEveryoneFragment = new SquarePlazaForEveryoneFragment();
			}
			fragment = mPlazaForEveryoneFragment;
			break;
		case 1:
			fragment = SquarePlazaCreateSelectTypeFragment.createFragment();
			break;
		case 2:
			if (mPlazaForMeFragment == null) {
				mPlazaForMeFragment = new SquarePlazaForMeFragment();
			}
			fragment = mPlazaForMeFragment;
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	protected int getDefaultButton() {
		// Maps the stored scene to a button position, for example SCENE_MYPLAZA (2) gives position
		// 2; no arguments, a missing key or an unknown scene all give position 0.
		int type = 0;
		Bundle bundle = getArguments();
		if (bundle != null) {
			int scene = bundle.getInt(KEY_SCENE, SCENE_EVERYONES);
			switch (scene) {
			case SCENE_EVERYONES:
				type = 0;
				break;
			case SCENE_CREATE:
				type = 1;
				break;
			case SCENE_MYPLAZA:
				type = 2;
				break;
			default:
				break;
			}
		}
		return type;
	}

	@Override
	protected void initButton(ToggleButton button, int pos) {
		super.initButton(button, pos);
		// pos indexes both three-entry arrays, so labels and icons exist only for positions 0 to
		// 2.
		int textId = BUTTON_IDS[pos];
		button.setText(textId);
		button.setCompoundDrawablesWithIntrinsicBounds(0, BUTTON_DRAWABLES[pos], 0, 0);
	}

	// ------------------------------------------
	// SquarePlazaFragmentListenerの実装
	// ------------------------------------------

	@Override
	public void onFinishedCreatePlaza(int plazaStatus) {
		// 自分の広場まで遷移する
		openChildFragment(2);
		// The cast holds because getChildFragment(2) returns the cached mPlazaForMeFragment, which
		// is created as a SquarePlazaForMeFragment; statuses other than the two below leave its
		// list type as it was.
		SquarePlazaForMeFragment fragment = (SquarePlazaForMeFragment)getChildFragment(2);
		switch (plazaStatus) {
			case SquarePlaza.PLAZA_STATUS_OPEN:
				// OKステータスの場合はOKタブを選択済みにする
				fragment.changeListType(SquarePlaza.LIST_TYPE_OPEN);
				break;
			case SquarePlaza.PLAZA_STATUS_WAIT:
				// 審査待ちステータスの場合は審査待ちタブを選択済みにする
				fragment.changeListType(SquarePlaza.LIST_TYPE_WAIT);
				break;
		}
	}
}
