/*
 * A ListView whose bottom corners are clipped round. Each measure pass rebuilds a
 * rounded-rectangle Path from the measured size, and onDraw clips the canvas to that Path before
 * the list draws.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 下の枠線をまるくしたListView(ヒロバメンバー表示用)
 */
public class RoundBottomListView extends ListView {

	public RoundBottomListView(Context context) {
		super(context);
	}

	public RoundBottomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundBottomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RoundBottomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * null until the first measure. onDraw skips clipping until then.
	 */
	Path mPath = null;

	@Override
	public void onDraw(Canvas canvas) {
		if (mPath != null) {
			canvas.clipPath(mPath);
		}
		super.onDraw(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The path is rebuilt after every measure so it always matches the current width and
		// height.
		initClipPath(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * ListViewのサイズから角丸になったRectのPathを初期化
     * @param width 幅
	 * @param height 高さ
	 */
	private void initClipPath(int width, int height) {
		Path path = new Path();
		// The 5 is passed through BitmapUtil.dipToPixel with the display metrics.
		float radius = BitmapUtil.dipToPixel(getResources().getDisplayMetrics(), 5);
		// The eight radii are (x, y) pairs for top-left, top-right, bottom-right and bottom-left.
		// The zeros keep the top corners square and round only the bottom two.
		path.addRoundRect(
				new RectF(0, 0, width, height),
				new float[] {0, 0, 0, 0, radius, radius, radius, radius},
				Path.Direction.CW);
		mPath = path;
	}

}
