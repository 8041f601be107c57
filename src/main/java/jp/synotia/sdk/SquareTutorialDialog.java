/*
 * Shows a full-screen paged guide for one of three screens, chosen by the type that createDialog
 * stores in the arguments, with dot indicators following the current page and a close button. The
 * host activity must implement SquareFragmentListener, checked in onAttach, because the flag
 * updates read the preferences through it. Each start of the dialog marks the guide for its type
 * as shown in the preferences only. Closing it with the button or cancelling it marks the flag
 * again and sends the full set of flags to the server through SquareTutorial.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * チュートリアルガイド表示ダイアログ
 */
public class SquareTutorialDialog extends SquareAbstractDialog {
	/** 広場説明 */
	public static final int TYPE_PLAZA = 0;
	/** 広場一覧 */
	public static final int TYPE_PLAZA_LIST = 1;
	/** ともだち画面 */
	public static final int TYPE_FRIEND = 2;
	
	private static final String KEY_TYPE = "type";
	
	private static final int[] IMAGES_PLAZA_LIST = {
		R.drawable.noahpass_party_guide_hiroba_img1,
		R.drawable.noahpass_party_guide_hiroba_img2,
		R.drawable.noahpass_party_guide_hiroba_img3,
	};
	private static final int[] IMAGES_PLAZA = {
		R.drawable.noahpass_party_guide_hirobashousai_img1,
		R.drawable.noahpass_party_guide_hirobashousai_img2,
	};
	private static final int[] IMAGES_FRIEND = {
		R.drawable.noahpass_party_guide_tomodachi_img1,
		R.drawable.noahpass_party_guide_tomodachi_img2,
	};
	
	/** 付随するコンテンツ。Activity は SquareFragmentListener である必要がある */
	private SquareFragmentListener mListener = null;
	private ViewPager  mPager;
	private Button     mCloseButton;
	private LinearLayout mIndicatorLayout;
	private ToggleButton[] mIndicators = null;

	/**
	 * 新しいインスタンスを生成する
	 * @param type 表示するガイドの種類
	 */
	public static SquareTutorialDialog createDialog(int type) {
		Bundle args = new Bundle();
		args.putInt(KEY_TYPE, type);
		
		SquareTutorialDialog dialog = new SquareTutorialDialog();
		dialog.setArguments(args);
		
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (!(activity instanceof SquareFragmentListener)) {
			throw new ClassCastException("Activity is not SquareFragmentListener");
		}
		mListener = (SquareFragmentListener) activity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The activity's window flags are copied onto the dialog window with the same value as
		// mask, so each bit set on the host, such as full screen, is also set here and no other
		// bit is touched.
		int flags = getActivity().getWindow().getAttributes().flags;
		
		Dialog dialog = new Dialog(getActivity());
		// The title feature has to be requested before setContentView, since Android refuses
		// feature requests once content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(flags, flags);
		dialog.setContentView(R.layout.jp_synotia_sdk_dialog_guide);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		mPager     = (ViewPager)dialog.findViewById(R.id.jp_synotia_sdk_tutorialPager);
		mCloseButton    = (Button)dialog.findViewById(R.id.jp_synotia_sdk_tutorialCloseButton);
		mIndicatorLayout = (LinearLayout)dialog.findViewById(R.id.jp_synotia_sdk_tutorialIndicatorLayout);
		
		// One dot is made per adapter page, so a two-image guide gets two dots, and the first dot
		// is lit because the pager opens on page 0.
		SquareTutorialAdapter adapter = new SquareTutorialAdapter(getActivity(), images());
		mPager.setAdapter(adapter);
		mIndicators = createIndicators(adapter.getCount());
		turnOnIndicator(0);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				turnOnIndicator(position);
			}
		});
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ×ボタンが押下された場合も閉じた扱いにして更新
				updateFlags(true);
				dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		// Only the local preference is set here; the server is not told until the dialog is closed
		// or cancelled.
		super.onStart();
		// 表示されたらフラグを立てる
		updateFlags(false);
	}
	
	/**
	 * インジケータ作成
	 * @param num インジケータの数
	 */
	private ToggleButton[] createIndicators(int num) {
		// Dots are disabled so taps do nothing and they only mirror the pager, and their texts are
		// cleared so only the background drawable shows the checked state.
		ToggleButton[] indicators = new ToggleButton[num];
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Dots are square, width by width, sized from 20 through BitmapUtil.dipToPixel.
		int width = BitmapUtil.dipToPixel(metrics, 20);
				
		for (int i = 0; i < num; i++) {
			ToggleButton indicator = new ToggleButton(getActivity());
			indicator.setBackgroundResource(R.drawable.noahpass_party_common_pagedot_x);
			indicator.setText(null);
			indicator.setTextOn(null);
			indicator.setTextOff(null);
			indicator.setEnabled(false);
			mIndicatorLayout.addView(indicator, new LinearLayout.LayoutParams(width, width));
			
			indicators[i] = indicator;
		}
		
		return indicators;
	}
	
	/**
	 * インジケータON
	 * @param pos インデックス
	 */
	private void turnOnIndicator(int pos) {
		// Only the dot at pos is checked; for pos 1 of three dots, index 1 turns on and indices 0
		// and 2 turn off.
		for (int i = 0; i < mIndicators.length; i++) {
			mIndicators[i].setChecked(pos == i);
		}
	}
	
	/**
	 * フラグ更新
	 * @param isSend 送信するかどうか. true ならチュートリアルを終了したと解釈して、
	 *               サーバーにフラグ更新を送信する
	 */
	private void updateFlags(boolean isSend) {
		// mListener is set in onAttach, so this runs only after the dialog is attached. A type
		// other than the three constants changes no flag, but with isSend it still sends the
		// current set.
		SquarePref pref = mListener.requestPref();
		int type = getArguments().getInt(KEY_TYPE);
		
		switch(type) {
			case TYPE_PLAZA:
				pref.setShownGuidePlaza(true);
				break;
			case TYPE_PLAZA_LIST:
				pref.setShownGuidePlazaList(true);
				break;
			case TYPE_FRIEND:
				pref.setShownGuideFriend(true);
				break;
		}
		
		if (isSend) {
			// The flags are read back from the preferences after the change, so the sent set holds
			// the flag just set plus any set earlier by other guides; the null listener means no
			// completion callback.
			SquareTutorial tutorial = SquareTutorial.createFromPref(pref);
			tutorial.updateTutorialFlag(getActivity(), null);
		}
	}
	
	/**
	 * 種類に対応するガイド画像
	 */
	private int[] images() {
		// Only the three TYPE_ constants map to an image array; any other type returns null.
		final int type = getArguments().getInt(KEY_TYPE);
		
		switch(type) {
			case TYPE_PLAZA:
				return IMAGES_PLAZA;
			case TYPE_PLAZA_LIST:
				return IMAGES_PLAZA_LIST;
			case TYPE_FRIEND:
				return IMAGES_FRIEND;
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling, for example with the back key, is handled the same as the close button: the
		// flag is set and sent.
		updateFlags(true);
	}
}
