/*
 * Shows the "other" menu screen with four buttons and routes taps on them. Settings, support and
 * agreement push a new fragment through the host listener, while the offer button starts an intent
 * from Noah and is hidden when offers are off. Views are looked up in onCreateView and wired in
 * onActivityCreated, so clicks are handled only after both have run. The base class's button block
 * stops a second tap from acting until it is released.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SquareOtherFragment extends SquareFragmentBase implements View.OnClickListener{

	private View mSettingButton = null;
	private View mOfferButton = null;
	private View mSupportButton = null;
	private View mAgreementButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_other, container, false);
		mSettingButton = v.findViewById(R.id.jp_synotia_sdk_otherSettingButton);
		mOfferButton = v.findViewById(R.id.jp_synotia_sdk_otherOfferButton);
		mSupportButton = v.findViewById(R.id.jp_synotia_sdk_otherSupportButton);
		mAgreementButton = v.findViewById(R.id.jp_synotia_sdk_otherAgreementButton);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mSettingButton.setOnClickListener(this);
		// With offers off, the button becomes invisible but keeps its layout space, and no
		// listener is attached, so it cannot be tapped.
		if (!Noah.getOfferFlag()) {
			mOfferButton.setVisibility(View.INVISIBLE);
		} else {
			mOfferButton.setOnClickListener(this);	
		}
		mSupportButton.setOnClickListener(this);
		mAgreementButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SquareFragmentListener listener = getListener();
		// The block is taken before any action; within this method it is released only when no
		// offer intent exists or the view matches no button.
		if(!isBlockButton()) {
			blockButton(true);
			if(v == mOfferButton) {
		        Intent intent = Noah.getOfferIntent(SquareManager.getInstance(getActivity())
						                                   .getGuid(), 6);
		        // When no offer intent is available, nothing starts and the block is released.
		        if (intent != null) {
		            getActivity().startActivity(intent);
		        } else {
		            blockButton(false);
		        }
			} else if (v == mSettingButton){
				SquareFragmentBase fragment = new SquareSettingFragment();
				listener.requestPushFragment(fragment);
			} else if (v == mSupportButton){
				SquareFragmentBase fragment = new SquareSupportFragment();
				listener.requestPushFragment(fragment);
			} else if (v == mAgreementButton){
				SquareFragmentBase fragment = new SquareAgreementFragment();
				listener.requestPushFragment(fragment);
			} else {
				blockButton(false);
			}
		}
	}

	/**
	 * These four values describe the screen to the base class: a visible menu, the SCENE_OTHER
	 * scene, the notice mode for the header's left side, and the title string.
	 */
	@Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_OTHER;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_NOTICE;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_etc;
	}

}
