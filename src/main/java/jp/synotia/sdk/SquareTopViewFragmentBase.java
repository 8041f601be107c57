package jp.synotia.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * スクエアのトップ画面で使用する Fragment のベースユーティリティ.
 * 3つのボタン(UI)と、ボタンで切り替わる Fragment で構成されるレイアウトをサポートする
 */
/* package */ abstract class SquareTopViewFragmentBase extends SquareFragmentBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/** 左ボタン */
	protected static final int BUTTON_LEFT   = 0;
	/** 中央ボタン */
	protected static final int BUTTON_CENTER = 1;
	/** 右ボタン */
	protected static final int BUTTON_RIGHT  = 2;
	/** ボタン数 */
	protected static final int BUTTON_NUM    = 3;
	
	/** savedInstanceState の Key: アクティブ (選択状態) なボタンのインデックス */
	private static final String KEY_ACTIVE_BUTTON  = "activeButton";
	/** savedInstanceState の Key: Fragment スタックに追加可能かどうか */
	private static final String KEY_CAN_ADD_TO_STACK  = "canAddToStack";
	
	private ToggleButton[]  mButtons = new ToggleButton[BUTTON_NUM];  // ボタンは3つで固定
	private View mMenuLayout = null;
	private ViewGroup mTopLayout = null;
	/**
	 * -1 means no button chosen yet. onActivityCreated fills it from saved state or the default
	 * only while it is still negative, so a value already held by the instance is kept when the
	 * view is created again.
	 */
	private int mActiveButton = -1;
	private int mMenuLayoutHeight = 0;
	private boolean mCanAddToStack = false;
	/**
	 * Guards the first open. Later onStart calls must not reopen the active child, because that
	 * would pop the child back stack to "child0".
	 */
	private boolean mIsStarted = false;  // onStart 済みかどうか
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.jp_synotia_sdk_fragment_top, container, false);
		mButtons[BUTTON_LEFT]   = (ToggleButton)rootView.findViewById(R.id.jp_synotia_sdk_topViewLeftButton);
		mButtons[BUTTON_CENTER] = (ToggleButton)rootView.findViewById(R.id.jp_synotia_sdk_topViewCenterButton);
		mButtons[BUTTON_RIGHT]  = (ToggleButton)rootView.findViewById(R.id.jp_synotia_sdk_topViewRightButton);
		mMenuLayout = rootView.findViewById(R.id.jp_synotia_sdk_topViewMenuLayout);
		mTopLayout  = (ViewGroup)rootView.findViewById(R.id.jp_synotia_sdk_topViewLayout);
		return rootView;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null) {
			mCanAddToStack = savedInstanceState.getBoolean(KEY_CAN_ADD_TO_STACK);
		}
		
		// Only a negative index is replaced, so an index kept on this instance wins over the saved
		// Bundle.
		if (mActiveButton < 0) {
			if (savedInstanceState != null) {
				mActiveButton = savedInstanceState.getInt(KEY_ACTIVE_BUTTON);
			}
			else {
				mActiveButton = getDefaultButton();
			}
		}

		// The menu height is only known after layout. It is read again on every global layout pass
		// and stays 0 until the first one, so clamping before that pins the margin at 0.
		mTopLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mMenuLayoutHeight = mMenuLayout.getHeight();
			}
		});

		FragmentManager fm = getChildFragmentManager();
		// Any back stack change, push or pop, slides the menu fully back into view. The child
		// manager outlives the view, so the listener is added once, before the first start.
		if (!mIsStarted) {
			fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					showOrHideMenu(true);
				}
			});
		}
	}

	/**
	 * トップレイアウトのマージン(上)を設定する
	 * @param margin マージン(上)
	 */
	public void setTopLayoutMarginTop(int margin) {
		ViewGroup.MarginLayoutParams topLayoutParams = (ViewGroup.MarginLayoutParams)mTopLayout.getLayoutParams();
		topLayoutParams.topMargin = margin;
		mTopLayout.setLayoutParams(topLayoutParams);
	}

	/**
	 * トップレイアウトのマージン(上)を dy だけずらす. 0 から -(メニューの高さ) の範囲に収める
	 * @param dy 移動量
	 * @return 設定後のマージン(上)
	 */
	public int setTopLayoutMarginTopBy(float dy) {
		ViewGroup.MarginLayoutParams topLayoutParams = (ViewGroup.MarginLayoutParams)mTopLayout.getLayoutParams();

		// Example with menu height 60: margin -30 and dy -50 gives -80, clamped to -60; margin -30
		// and dy 40 gives 10, clamped to 0. The int cast truncates, so a dy between -1 and 1 moves
		// nothing.
		int margin = topLayoutParams.topMargin + (int)dy;
		int prevMargin = topLayoutParams.topMargin;

		if(margin > 0) {
			margin = 0;
		}
		else if(margin < -mMenuLayoutHeight) {
			margin = -mMenuLayoutHeight;
		}

		// setLayoutParams requests a new layout, so it is skipped when the clamped margin is
		// unchanged.
		if(prevMargin != margin) {
			topLayoutParams.topMargin = margin;
			mTopLayout.setLayoutParams(topLayoutParams);
		}

		return margin;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Tags, listeners and text style are applied on every start because onCreateView creates
		// new buttons each time.
		for(int i = 0; i < BUTTON_NUM; i++) {
			initButton(mButtons[i], i);
		}
		
		if(!mIsStarted) {
			// 初回の onStart タイミングでアクティブなボタンを開く
			openChildFragment(mActiveButton);
		}
		mIsStarted = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ACTIVE_BUTTON, mActiveButton);
		outState.putBoolean(KEY_CAN_ADD_TO_STACK, mCanAddToStack);
	}
	
	/**
	 * ボタンの初期化
	 * @param btn ボタン
	 * @param pos ボタンのインデックス
	 */
	protected void initButton(ToggleButton btn, int pos) {
		// The index stored as the tag is read back as an Integer by
		// openChildFragment(ToggleButton).
		btn.setTag(pos);
		btn.setOnClickListener(this);
		btn.setOnCheckedChangeListener(this);
		
		// Applies the on/off text style for whether this is the active index, without changing the
		// checked state.
		onCheckedChanged(btn, pos == mActiveButton);  // 初期状態のテキスト表示処理
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		openChildFragment((ToggleButton)v);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int style;
		if (isChecked) {
			style = R.style.noahpass_party_park_textstyle_menu_on;
		}
		else {
			style = R.style.noahpass_party_park_textstyle_menu_off;
		}
		
		buttonView.setTextAppearance(getActivity(), style);
	}
	
	/**
	 * メニューを表示または非表示にする
	 * @param isShow true なら表示、false なら非表示
	 */
	private void showOrHideMenu(boolean isShow) {
		setTopLayoutMarginTop(isShow ? 0 : -mMenuLayoutHeight);
	}
	
	/**
	 * 指定されたボタンをアクティブにし、それ以外を非アクティブにする
	 * @param button　ボタン
	 */
	private void setButtonActive(ToggleButton button) {
		// Every toggle is set explicitly. A click on the already active ToggleButton unchecks it,
		// and this checks it again.
		for (ToggleButton item : mButtons) {
			item.setChecked(item == button);
		}
		mActiveButton = getActiveButton();
	}
	
	/**
	 * アクティブなボタンのインデックスを取得する
	 * @return ボタンのインデックス
	 */
	private int getActiveButton() {
		for(int i = 0; i < BUTTON_NUM; i++) {
			if(mButtons[i].isChecked())
				return i;
		}
		// When no toggle is checked, the default index is used.
		return getDefaultButton();
	}

	/**
	 * {@link ToggleButton} に対して、それに対応する Fragment を開く
	 * @param button ボタン
	 */
	private void openChildFragment(ToggleButton button) {
		int pos = (Integer) button.getTag();
		openChildFragment(pos);
	}

	/**
	 * 指定されたインデックスに対応する Fragment を開く
	 * @param pos インデックス
	 */
	protected void openChildFragment(int pos) {
		// pos must be 0 to 2, or the array access throws.
		setButtonActive(mButtons[pos]);
		SquareFragmentInterface fragmentIf = getChildFragment(pos);
		openChildFragment(fragmentIf, false);
	}
	
	/**
	 * 子 Fragment を開く
	 * @param fragmentIf 子 Fragment の SquareFragment 実装
	 */
	public void openChildFragment(SquareFragmentInterface fragmentIf) {
		openChildFragment(fragmentIf, false);
	}
	
	/**
	 * 子 Fragment を開く
	 * @param fragmentIf 子 Fragment の SquareFragment 実装
	 * @param addsToStack true: Fragment スタックを積む
	 */
	public void openChildFragment(SquareFragmentInterface fragmentIf, boolean addsToStack) {
		Fragment fragment = fragmentIf.fragment();
		
		// An already added fragment is left alone. Reopening the current child does nothing, and
		// mCanAddToStack is not touched.
		if (!fragment.isAdded()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.jp_synotia_sdk_topViewChildFragmentLayout, fragment);
			
			// Entries are named "child0", "child1", … from the entry count. No entry is pushed on
			// the first transaction, because mCanAddToStack starts false unless it is restored.
			if (mCanAddToStack && addsToStack) {
				ft.addToBackStack("child" + fm.getBackStackEntryCount());
			}
			else if (!addsToStack) {
				// Opening without stacking pops everything from "child0" on, leaving one child
				// with no back entries.
				fm.popBackStack("child0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			
			// After the first commit, later calls may add to the back stack.
			mCanAddToStack = true;
			ft.commit();
		}
	}
	
	/**
	 * このトップ画面で、デフォルトでアクティブになるボタン:
	 * デフォルトではインデックスが 0 のボタン
	 * @return デフォルトボタンのインデックス
	 */
	protected int getDefaultButton() {
		return BUTTON_LEFT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_NOTICE;
	}
	
	/**
	 * 指定されたインデックスに対応する Fragment を返す: サブクラスは必ず実装
	 * @param pos インデックス
	 * @return Fragment
	 */
	protected abstract SquareFragmentInterface getChildFragment(int pos);
	
}
