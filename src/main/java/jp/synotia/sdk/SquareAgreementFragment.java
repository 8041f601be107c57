/*
 * Shows the agreement screen, whose two buttons open the terms URL and the privacy-policy URL from
 * SquareNetwork in an external browser. onCreateView caches the buttons, onActivityCreated
 * attaches this fragment as their listener, and onClick compares the clicked view with each
 * button.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SquareAgreementFragment extends SquareFragmentBase implements View.OnClickListener {

    private Button mTermsButton = null;
    private Button mPrivacyPolicyButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_other_agreement, container, false);

        mTermsButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherAgreementTermsButton);
        mPrivacyPolicyButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherAgreementPrivacyPolicyButton);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTermsButton.setOnClickListener(this);
        mPrivacyPolicyButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // The URLs are read from SquareNetwork at click time, not stored in this fragment.
        if (v == mTermsButton) {
            SquareUtil.openExternalBrowser(this, SquareNetwork.getInstance(getActivity()).getTermsURL());
        } else if (v == mPrivacyPolicyButton) {
            SquareUtil.openExternalBrowser(this, SquareNetwork.getInstance(getActivity()).getPrivacyPolicyURL());
        }
    }

    /**
     * Unlike the add-friend screen, this screen keeps the menu visible.
     */
    @Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	};

	@Override
    public int getScene() {
        return SquareManager.SCENE_OTHER;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_agreement;
    }
}
