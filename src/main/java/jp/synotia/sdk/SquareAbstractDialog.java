/*
 * Base for SDK dialogs that reports its own dismissal to the hosting Activity. That Activity must
 * implement SquarePopupQueueListener.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * DialogFragmentで作成される共通部分を持っている抽象クラス
 */
abstract class SquareAbstractDialog extends DialogFragment {

	// インスタンスを生成したActivityのListener
	private SquarePopupQueue.SquarePopupQueueListener mPopupListener = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach time, so a host that does not implement the listener fails right away
		// with ClassCastException instead of at dismissal.
		if (activity instanceof SquarePopupQueue.SquarePopupQueueListener) {
			mPopupListener = (SquarePopupQueue.SquarePopupQueueListener)activity;
		} else {
			throw new ClassCastException("Activity is not SquarePopupQueueListener");
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// super runs first, and the Activity is then told which dialog closed.
		mPopupListener.onPopupClosed(this);
	}

}
