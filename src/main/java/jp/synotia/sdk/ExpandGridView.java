/*
 * Makes a GridView report the full height of all its rows instead of a scrolling window. It
 * measures against a very large AT_MOST height, then writes the measured height back into its own
 * layout params.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridViewを縦方向に広げて表示するクラス
 */
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context) {
		super(context);
	}

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExpandGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Integer.MAX_VALUE >> 2 keeps the size within the bits a MeasureSpec keeps for size, because
	 * the top two bits hold the mode. Writing the height into getLayoutParams() requires the view
	 * to already have layout params from its parent.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ExactlyだとgetMeasuredHeight()で高さが0になるため、AtMostにする
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // 高さは"expandSpec"を指定する
        super.onMeasure(widthMeasureSpec, expandSpec);
        // 実際の計測結果から高さを取得して設定
        getLayoutParams().height = getMeasuredHeight();
	}

}
