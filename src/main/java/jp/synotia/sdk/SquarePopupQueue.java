/*
 * Shows popup dialogs one at a time: entry() appends a dialog, and when none is current the head
 * is taken and handed to the listener to show. onDismissed() must be called when a dialog closes
 * so the next one can be shown; mCurrent is the only dialog the queue treats as visible.
 */
package jp.synotia.sdk;

import java.util.ArrayDeque;

/**
 * ポップアップの表示情報の一時保存キュー。
 */
class SquarePopupQueue {
	// ------------------------------------------
	// 内部インタフェース
	// ------------------------------------------

	/**
	 * ポップアップキューの通知を受けるリスナー。
	 */
	public interface SquarePopupQueueListener {
		/**
		 * 次のポップアップダイアログが有効になった時の通知を受ける。
		 * @param dialog 有効になったポップアップダイアログ。
		 */
		public void onPopupEnabled(SquareAbstractDialog dialog);

		/**
		 * ポップアップダイアログが閉じられた時に通知を受ける。
		 * @param dialog 閉じられたダイアログ。
		 */
		public void onPopupClosed(SquareAbstractDialog dialog);
	}

	// ------------------------------------------
	// privateメンバ
	// ------------------------------------------

	/**
	 * 通知リスナー
	 */
	private SquarePopupQueueListener mListener;

	/**
	 * ポップアップの表示キュー。
	 */
	private ArrayDeque<SquareAbstractDialog> mQueue = new ArrayDeque<SquareAbstractDialog>();

	/**
	 * 現在表示中のダイアログ。
	 */
	private SquareAbstractDialog mCurrent;

	/**
	 * コンストラクタ。
	 * @param listener 通知リスナー。
	 */
	public SquarePopupQueue(SquarePopupQueueListener listener) {
		mListener = listener;
	}

	/**
	 * ポップアップダイアログをキューに追加する。<br>
	 * 表示中のダイアログがなければ先頭のダイアログを表示する。
	 * @param dialog
	 */
	public void entry(SquareAbstractDialog dialog) {
		mQueue.offer(dialog);
		show();
	}

	/**
	 * キューの先頭のダイアログを表示する。<br>
	 * 表示中のダイアログがある場合は新たに表示は行わない。
	 */
	private void show() {
		// Polling an empty queue gives null, so with nothing waiting mCurrent stays null and no
		// callback fires.
		if(mCurrent == null) {
			mCurrent = mQueue.poll();
			if (mCurrent != null) {
				mListener.onPopupEnabled(mCurrent);
			}
		}
	}

	/**
	 * キューを空にする。<br>
	 * 現在の表示ダイアログが存在する場合であっても内部の管理から外す。
	 */
	public void clear() {
		mCurrent = null;
		mQueue.clear();
	}

	/**
	 * ダイアログが閉じられたことを通知する。<br>
	 * 表示中のダイアログでない場合はキューから取り除く。<br>
	 * 表示中のダイアログだった場合は次のポップアップの表示を行う。
	 * @param dialog 閉じられたダイアログ。
	 */
	public void onDismissed(SquareAbstractDialog dialog) {
		// Dialogs are compared by identity; a closed dialog that is not current is simply dropped
		// from the waiting queue.
		if (dialog == mCurrent) {
			mCurrent = null;
			show();
		} else {
			mQueue.remove(dialog);
		}
	}

	/**
	 * ダイアログを閉じて取り除く。キュー内のダイアログも取り除かれる。
	 * @param dialog 閉じるダイアログ
	 */
	public void remove(SquareAbstractDialog dialog) {
		if (dialog == mCurrent) {
			// This only dismisses; mCurrent stays set until onDismissed reports the dialog, which
			// then shows the next one.
			mCurrent.dismiss();
		} else {
			mQueue.remove(dialog);
		}
	}
}
