/*
 * Supplies ViewPager pages, one per drawable resource id in the given array, each showing that
 * image and one button. The last page gets a start button and earlier pages a next button, each
 * only if its listener was set before the page is built; otherwise the button is hidden. Each page
 * view is added to the container when instantiated, removed when destroyed, and serves as its own
 * key object.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

/* package */ class SquareTutorialAdapter extends PagerAdapter {
	private Context  mContext;
	private int[]    mImages;
	private LayoutInflater mInflater;
	private View.OnClickListener mOnClickStartButtonListener = null;
	private View.OnClickListener mOnClickNextButtonListener = null;
	
	public SquareTutorialAdapter(Context context, int[] images) {
		mContext = context;
		mImages = images;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnClickStartButtonListener(View.OnClickListener onClickStartButtonListener) {
		mOnClickStartButtonListener = onClickStartButtonListener;
	}
	
	public void setOnClickNextButtonListener(View.OnClickListener onClickNextButtonListener) {
		mOnClickNextButtonListener = onClickNextButtonListener;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mInflater.inflate(R.layout.jp_synotia_sdk_pageritem_tutorial, container, false);
		ImageView img = (ImageView)v.findViewById(R.id.jp_synotia_sdk_tutorialImageView);
		Button btn = (Button)v.findViewById(R.id.jp_synotia_sdk_tutorialStartButton);
		
		// With three images, position 2 gets the start button and positions 0 and 1 the next
		// button. A listener set after a page is built does not reach that page until it is built
		// again.
		if(position == getCount() - 1 && mOnClickStartButtonListener != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.noahpass_party_tutorial_button_b);
			btn.setText(R.string.jp_synotia_sdk_square_button_start);
			btn.setOnClickListener(mOnClickStartButtonListener);
		}
		else if(position < getCount() - 1 && mOnClickNextButtonListener != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.noahpass_party_tutorial_button_a);
			btn.setText(R.string.jp_synotia_sdk_square_button_next);
			btn.setOnClickListener(mOnClickNextButtonListener);
		}
		else {
			btn.setVisibility(View.GONE);
		}
		
		img.setImageResource(mImages[position]);
		
		// The page has to be added to the container here, and returning the same view makes
		// isViewFromObject match it by identity and lets destroyItem remove it.
		container.addView(v);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
}
