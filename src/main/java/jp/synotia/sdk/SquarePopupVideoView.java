package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.VideoView;

/**
 * コンテンツTypeがMovieのVideoViewラッパクラス。
 */
class SquarePopupVideoView extends VideoView implements SquarePopupViewInterface {
	/**
	 * コンストラクタ。
	 * @param context
	 */
	public SquarePopupVideoView(Context context) {
		super(context);
		// With no media controller, taps reach onTouchEvent instead of toggling controls.
		setMediaController(null);
	}

	@Override
	public void setUrl(String url) {
		// Set before setVideoURI so playback starts as soon as the video is prepared.
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		setVideoURI(Uri.parse(url));
	}

	@Override
	public View view() {
		return this;
	}

	// ------------------------------------------
	// VideoViewのタッチイベントオーバーライド
	// ------------------------------------------

	/**
	 * タッチしている間だけtrueになるようにonTouchEventを実装する。
	 */
	private boolean mIsDown = true;
	private boolean mIsLongClicked = false;
	private Runnable mLongPressCheck = null;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// DOWN returns true so this view also receives the UP that follows.
		boolean handled = true;

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsLongClicked = false;
			// If the finger is still down after the long-press timeout, the touch counts as a long
			// press and UP will not click. The check left from an earlier tap is removed first.
			removeCallbacks(mLongPressCheck);
			postDelayed(mLongPressCheck = new Runnable() {
				@Override
				public void run() {
					if (mIsDown) {
						mIsLongClicked = true;
					}
				}
			}, ViewConfiguration.getLongPressTimeout());
			mIsDown = true;
			break;
		case MotionEvent.ACTION_UP:
			// A short tap calls performClick, which runs the click listener set by the dialog.
			if (mIsDown && !mIsLongClicked) {
				handled = performClick();
				mIsDown = false;
			} else {
				mIsDown = false;
				handled = super.onTouchEvent(e);
			}
			break;
		default:
			handled = super.onTouchEvent(e);
		}

		return handled;
	}
}
