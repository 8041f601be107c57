/*
 * Offers two ways to pick a plaza rule: browse the rule list, or take a default rule straight
 * away. Browsing opens the rule list fragment. The default path finds a rule, copies its defaults
 * into the shared input data, and then goes to the confirm screen or to member selection,
 * branching on the target as the rule list does. The app image is fetched asynchronously and shown
 * only if it still matches the requested URL.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 広場作成時のルール選択タイプフラグメント
 */
public class SquarePlazaCreateSelectRuleTypeFragment extends SquarePlazaCreateFragmentBase {

	/** ルール選択ボタン */
	private TextView mSelectRuleButton = null;
	/** デフォルトルール選択ボタン */
	private TextView mDefaultButton = null;
	/** ルール選択レイアウト */
	private View mSelectRuleLayout = null;
	/** デフォルトルールボタンレイアウト */
	private View mDefaultLayout = null;
	/** アプリ画像 */
	private ImageView mAppImage = null;
	
	
	/**
	 * フラグメント生成
	 * @return 生成したフラグメント
	 */
	public static SquarePlazaCreateSelectRuleTypeFragment createFragment() {
		// The no-argument form passes a null bundle to setParams.
		return createFragment(null);
	}
	
	/**
	 * フラグメント生成
	 * @param current パラメータ
	 * @return 生成したフラグメント
	 */
	public static SquarePlazaCreateSelectRuleTypeFragment createFragment(Bundle current){
		SquarePlazaCreateSelectRuleTypeFragment fragment = new SquarePlazaCreateSelectRuleTypeFragment();
		fragment.setParams(current);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
        		R.layout.jp_synotia_sdk_fragment_create_plaza_select_2buttons,container,false);
        mSelectRuleButton = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectButton1);
        mDefaultButton = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectButton2);
        mSelectRuleLayout = v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectLayout1);
        mDefaultLayout = v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectLayout2);
        mAppImage = (ImageView)v.findViewById(R.id.jp_synotia_sdk_createPlazaAppImageView);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSelectRuleButton.setText(R.string.jp_synotia_sdk_square_plaza_select_rule_type_select);
		// The icon goes in the top drawable slot, above the button text.
		mSelectRuleButton.setCompoundDrawablesWithIntrinsicBounds(
				0,R.drawable.noahpass_party_park_buttonimg_ruleselect, 0, 0);
		mSelectRuleLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SquarePlazaCreateSelectRuleFragment fragment =
								SquarePlazaCreateSelectRuleFragment.createFragment(getArguments());
						openFragment(fragment);
					}
				});
		mDefaultButton.setText(R.string.jp_synotia_sdk_square_plaza_select_rule_type_default);
		mDefaultButton.setCompoundDrawablesWithIntrinsicBounds(
				0,R.drawable.noahpass_party_park_buttonimg_rulerely, 0, 0);
		mDefaultLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SquarePlazaRuleInfo info = findDefaultRuleInfo();
						// If no rule is available for the target, the tap does nothing.
						if (info != null) {
							inputData().setRuleId(info.getId());
							inputData().setTimelimit(info.getDefaultTimeLimit());
							inputData().setMaxPlayers(info.getDefaultMaxPlayers());
							inputData().setMinPlayers(info.getMinPlayers());
							SquarePlazaCreateFragmentBase fragment;
							// When the target is TYPE_ALL, member selection is skipped and the
							// confirm screen opens directly.
							if (inputData().getTarget() == SquarePlazaInputData.TYPE_ALL) {
								// 全体広場作成なのでメンバーの選択を飛ばす
								fragment =
										SquarePlazaCreateConfirmFragment.createFragment(
												getArguments());
							} else {
								// フレンドを対象とする広場なのでメンバーの選択をする
								fragment =
										SquarePlazaCreateSelectMemberFragment.createFragment(
												getArguments());
							}
							openFragment(fragment);
						}
					}
				});
		// 画像の取得
		SquareAppImageInfo imageInfo = getListener().getAppImageInfo();
		// The tag records the URL requested; the callback sets the bitmap only when the status is
		// 0 and the returned URL equals the tag, so a result for a different URL is ignored.
		mAppImage.setTag(imageInfo.getPlazaRuleImageUrl());
		CachedIconDownloader.getInstance(getActivity()).downloadIcon(
				imageInfo.getPlazaRuleImageUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
						@Override
						public void onDownloadFinished(int status, String url, Bitmap bitmap) {
							if (status == 0
									&& url.equals(mAppImage.getTag())) {
								mAppImage.setImageBitmap(bitmap);
							}
						}
		});
	}
	
	/**
	 * デフォルトルールを選択したときに使う情報を取得
	 * @return デフォルトルール情報
	 */
	private SquarePlazaRuleInfo findDefaultRuleInfo() {
		// Returns the first non-null rule flagged as default. If none is flagged, it falls back to
		// the first entry, and it returns null for a null or empty list. For example, [A, B with
		// the default flag] gives B, and [A, B] gives A.
		List<SquarePlazaRuleInfo> ruleInfoList = ruleInfoList(inputData().getTarget());
		if (ruleInfoList == null || ruleInfoList.size() == 0) {
			return null;
		}
		for (int i = 0; i < ruleInfoList.size(); i++) {
			SquarePlazaRuleInfo info = ruleInfoList.get(i);
			if (info != null && info.isDefaultRule()) {
				return info;
			}
		}
		return ruleInfoList.get(0);
	}
	
	@Override
	protected int getCaptionId() {
		return R.string.jp_synotia_sdk_square_plaza_caption_rule;
	}

}
