/*
 * Shows an image popup scaled to fit inside the view with its aspect ratio kept, loading the
 * bitmap from a URL through CachedIconDownloader.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * コンテンツTypeがImageのImageViewラッパクラス。
 */
class SquarePopupImageView extends ImageView implements SquarePopupViewInterface {
	/**
	 * コンストラクタ。
	 * @param context
	 */
	public SquarePopupImageView(Context context) {
		super(context);
		setAdjustViewBounds(true);		// アスペクト比維持を指定
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setUrl(String url) {
		CachedIconDownloader.getInstance(getContext()).downloadIcon(url,
				new CachedIconDownloader.OnDownloadFinishedListener() {
					@Override
					public void onDownloadFinished(int result, String url, Bitmap bitmap) {
						// Only a result of 0 sets the bitmap; any other result leaves the view as
						// it was.
						if (result == 0) {
							setImageBitmap(bitmap);
						}
					}
				});
	}

	@Override
	public View view() {
		return this;
	}
}
