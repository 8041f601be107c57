/*
 * Shows one popup as a full-screen, transparent dialog whose content is an image or a video chosen
 * by the popup's material type. The popup info travels in the fragment arguments and is read
 * lazily through info(). Tapping the content opens the link in an external browser; that tap, the
 * close button and a cancel each report the popup's status, including the hide-today checkbox, to
 * the server. close() uses mIsDismissed so its report and dismiss run once.
 */
package jp.synotia.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;

/**
 * ポップアップを表示するダイアログ。
 */
public class SquarePopupDialog extends SquareAbstractDialog {
	// ------------------------------------------
	// privateメンバ
	// ------------------------------------------

	/**
	 * バンドルに流し込むキー、Infoデータクラスのキー。
	 */
	private static final String KEY_INFO = "info";

	/**
	 * ダイアログ表示コンテンツ。
	 */
	private SquarePopupViewInterface mContentView = null;

	/**
	 * ダイアログの「本日閉じる」チェックボックス。
	 */
	private CheckBox mCheckBox = null;

	/**
	 * ダイアログの閉じるボタン。
	 */
	private View mCloseButton = null;

	/**
	 * 表示されたダイアログがすでに既に閉じられたかどうか。
	 * OnCancelやOnDismissが呼ばれて重複して処理が動かないようにする。
	 */
	private boolean mIsDismissed = false;

	/**
	 * ポップアップの情報。
	 */
	private SquarePopupInfo mInfo = null;

	// ------------------------------------------
	// インスタンスを生成するメソッド
	// ------------------------------------------

	/**
	 * {@link SquarePopupDialog}のインスタンスを生成する。
	 * @param info ポップアップ表示情報。
	 * @return {@link SquarePopupDialog}のインスタンス
	 */
	public static SquarePopupDialog create(SquarePopupInfo info) {
		// The info is stored as a Parcelable argument so it is kept with the fragment and read
		// back by info().
		Bundle arguments = new Bundle();
		arguments.putParcelable(KEY_INFO, info);
		SquarePopupDialog dialog = new SquarePopupDialog();
		dialog.setArguments(arguments);
		return dialog;
	}

	// ------------------------------------------
	// DialogFragmentのライフサイクルオーバーライド
	// ------------------------------------------

	@Override
	public void onStart() {
		super.onStart();
		// A DialogFragment runs onCreateDialog before onStart, so mContentView exists here;
		// loading starts each time the dialog becomes visible.
		mContentView.setUrl(info().getDataUrl());
	}

	/**
	 * ダイアログの作成。
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Copying the activity's window flags keeps settings such as full screen in the dialog
		// window as well.
		final int flags = getActivity().getWindow().getAttributes().flags;
		// Activityのウィンドウフラグをダイアログにも引き継ぐ
		Dialog dialog = new Dialog(getActivity());
		// The title feature must be requested before setContentView, since Android rejects feature
		// requests after content is added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(flags, flags);
		dialog.setContentView(R.layout.jp_synotia_sdk_dialog_popup);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mCloseButton = dialog.findViewById(R.id.jp_synotia_sdk_popupCloseButton);
		mCheckBox = (CheckBox)dialog.findViewById(R.id.jp_synotia_sdk_popupContentCheckBox);
		FrameLayout contentLayout = (FrameLayout)dialog.findViewById(R.id.jp_synotia_sdk_popupContentLayout);

		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Building the content needs info(), which relies on the arguments set by create().
		mContentView = createContentsView(info().getMaterialType());
		contentLayout.addView(mContentView.view(),
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		return dialog;
	}

	/**
	 * マテリアルタイプに応じた表示コンテンツのインスタンスを生成する。
	 * @param type マテリアルタイプ
	 * @return 表示コンテンツのインスタンス
	 */
	private SquarePopupViewInterface createContentsView(int type) {
		SquarePopupViewInterface view;
		switch (type) {
		case SquarePopupInfo.MATERIAL_TYPE_MOVIE:
			view = new SquarePopupVideoView(getActivity());
			break;
		case SquarePopupInfo.MATERIAL_TYPE_IMAGE:
		// Unknown material types fall through to the image view.
		default:
			view = new SquarePopupImageView(getActivity());
			break;
		}
		// The link is read once when the view is built; a tap opens it and then closes the dialog.
		final String linkUrl = info().getLinkUrl();
		view.view().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SquareUtil.openExternalBrowser(getActivity(), linkUrl);
				close();
			}
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mIsDismissed = true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel reports the status but does not set mIsDismissed; onDismiss sets it when the
		// dialog goes away.
		sendPopupStatus();
	}

	// ------------------------------------------
	// ダイアログ操作
	// ------------------------------------------

	/**
	 * ダイアログを閉じる。
	 */
	public void close() {
		// The flag is set before dismiss so a second tap, or the onDismiss that follows, cannot
		// make this path send the status twice.
		if (!mIsDismissed) {
			mIsDismissed = true;
			sendPopupStatus();
			dismiss();
		}
	}

	// ------------------------------------------
	// SquarePopupDialogメソッド
	// ------------------------------------------

	/**
	 * サーバにポップアップの状態を送信する。
	 */
	private void sendPopupStatus() {
		// Without an attached activity there is no Context for the request, so nothing is sent.
		if (getActivity() != null) {
			SquarePopup.sendPopupStatus(getActivity(), info().getId(), mCheckBox.isChecked(), null);
		}
	}

	// ------------------------------------------
	// ユーティリティメソッド
	// ------------------------------------------

	/**
	 * このクラスで保持しているポップアップ情報を返す。
	 * @return ポップアップ情報
	 */
	private SquarePopupInfo info() {
		// Caches the Parcelable on first use; getArguments is non-null for dialogs made by
		// create().
		if (mInfo == null) {
			Bundle bundle = getArguments();
			mInfo = bundle.getParcelable(KEY_INFO);
		}
		return mInfo;
	}
}
