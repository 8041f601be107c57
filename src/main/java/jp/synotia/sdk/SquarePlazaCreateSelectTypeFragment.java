/*
 * Starts plaza creation by choosing whether the plaza targets everyone or friends. Each of the two
 * layouts carries its target constant as a tag, and a single click listener reads that tag into
 * inputData, then opens the feature selection screen with the same arguments bundle. The app image
 * is fetched asynchronously and shown only if it still matches the requested URL.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 広場作成時のターゲット選択フラグメント
 */
public class SquarePlazaCreateSelectTypeFragment extends SquarePlazaCreateFragmentBase {

	/** 全て対象の広場作成ボタン */
	private TextView mAllButton = null;
	/** フレンド対象の広場作成ボタン */
	private TextView mFriendButton = null;
	/** 全て対象のレイアウト */
	private View mAllLayout = null;
	/** フレンド対象のレイアウト */
	private View mFriendLayout = null;
	/** アプリ画像 */
	private ImageView mAppImage = null;
	
	
	/**
	 * フラグメント生成
	 * @return 生成したフラグメント
	 */
	public static SquarePlazaCreateSelectTypeFragment createFragment() {
		return createFragment(null);
	}
	
	/**
	 * フラグメント生成
	 * @param current パラメータ
	 * @return 生成したフラグメント
	 */
	public static SquarePlazaCreateSelectTypeFragment createFragment(Bundle current){
		SquarePlazaCreateSelectTypeFragment fragment = new SquarePlazaCreateSelectTypeFragment();
		fragment.setParams(current);
		return fragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
        		R.layout.jp_synotia_sdk_fragment_create_plaza_select_2buttons, container, false);
        mAllButton = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectButton1);
        mFriendButton = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectButton2);
        mAllLayout = v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectLayout1);
        mFriendLayout = v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectLayout2);
        mAppImage = (ImageView)v.findViewById(R.id.jp_synotia_sdk_createPlazaAppImageView);
        return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tag holds the target constant that the shared click listener later unboxes; both
        // layouts are tagged before the listener is attached.
        mAllLayout.setTag(Integer.valueOf(SquarePlazaInputData.TYPE_ALL));
        mAllButton.setText(
        		R.string.jp_synotia_sdk_square_plaza_select_type_all);
		mAllButton.setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.noahpass_party_park_buttonimg_all, 0, 0);
        mFriendLayout.setTag(Integer.valueOf(SquarePlazaInputData.TYPE_FRIEND));
        mFriendButton.setText(
        		R.string.jp_synotia_sdk_square_plaza_select_type_friend);
        mFriendButton.setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.noahpass_party_park_buttonimg_friend, 0, 0);
        // クリック時の処理
        View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped layout's tag decides the target, so one listener covers both choices
				// without comparing views.
				inputData().setTarget(((Integer)v.getTag()).intValue());
				// 全体広場作成/フレンド広場作成のいずれかをセットし次の画面へ
				SquarePlazaCreateSelectFeatureFragment fragment =
		    			SquarePlazaCreateSelectFeatureFragment.createFragment(getArguments());
		        openFragment(fragment);
			}
		};
		mAllLayout.setOnClickListener(onClickListener);
		mFriendLayout.setOnClickListener(onClickListener);
		// 画像の取得
		SquareAppImageInfo imageInfo = getListener().getAppImageInfo();
		// As on the rule type screen, the tag holds the requested URL, and the callback applies
		// the bitmap only when the status is 0 and the URL still matches.
		mAppImage.setTag(imageInfo.getPlazaSelectTypeImageUrl());
		CachedIconDownloader.getInstance(getActivity()).downloadIcon(
				imageInfo.getPlazaSelectTypeImageUrl(),
						new CachedIconDownloader.OnDownloadFinishedListener() {
						@Override
						public void onDownloadFinished(int status, String url, Bitmap bitmap) {
							if (status == 0
									&& url.equals(mAppImage.getTag())) {
								mAppImage.setImageBitmap(bitmap);
							}
						}
		});
    }
	
	
	@Override
	protected int getCaptionId() {
		return R.string.jp_synotia_sdk_square_plaza_caption_type;
	}
	
	
}
