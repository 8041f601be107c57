/*
 * Shows a non-cancellable spinner with a message whose string resource ID is passed through the
 * fragment arguments.
 */
package jp.synotia.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * プログレスバーを表示するだけのダイアログクラス。<br>
 * キャンセルはできない。
 */
public class SquareProgressDialog extends SquareAbstractDialog {
	/**
	 * メッセージIDを保存するキー。
	 */
	private static final String KEY_ID = "id";

	/**
	 * 指定したメッセージを表示するダイアログを生成する。
	 * @param messageId 表示するメッセージの文字列リソースID
	 * @return {@link SquareProgressDialog}のインスタンス
	 */
	public static SquareProgressDialog createProgressDialog(int messageId) {
		SquareProgressDialog dialog = new SquareProgressDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_ID, messageId);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The ID read here is the one stored by createProgressDialog.
		int id = getArguments().getInt(KEY_ID);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getActivity().getString(id));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		// setCancelable on the fragment blocks the back key and setCanceledOnTouchOutside blocks
		// outside taps, so only code can dismiss it.
		setCancelable(false);
		return dialog;
	}
}
