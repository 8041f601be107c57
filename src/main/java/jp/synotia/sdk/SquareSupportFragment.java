/*
 * Runs the support screen: help and contact buttons that open pages from SquareNetwork in an
 * external browser, a fixed version label, and an access-point row that is shown only in debug
 * mode. Views are looked up in onCreateView and wired in onActivityCreated, which relies on them
 * already being set.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * サポート系() のフラグメントクラス
 *
 */
public class SquareSupportFragment extends SquareFragmentBase implements OnClickListener {
    private Button mHelpButton;
    private Button mContactUsButton;
    private TextView mVersionView;
    private View mAccessPointLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_other_support, container, false);

        mHelpButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSupportHelpButton);
        mContactUsButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSupportContactUsButton);
        mVersionView = (TextView) v.findViewById(R.id.jp_synotia_sdk_otherSupportVersionView);
        mAccessPointLayout = v.findViewById(R.id.jp_synotia_sdk_otherSupportAccessPointLayout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ヘルプ
        mHelpButton.setOnClickListener(this);
        // お問い合わせ
        mContactUsButton.setOnClickListener(this);
        // バージョン情報
        mVersionView.setText("1.4.0");

        // アクセスポイント変更用セルはデバッグモード時のみ表示
        if (SquareManager.getInstance(getActivity()).isDebugMode()) {
            // Visibility is set in both branches, so the row depends only on the debug flag and
            // not on the layout's default.
            mAccessPointLayout.setVisibility(View.VISIBLE);
        } else {
            mAccessPointLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views other than the two buttons are ignored, and taps are not blocked against repeats
        // here.
        if (v == mHelpButton) {
            // ヘルプページを開く
            SquareNetwork network = SquareNetwork.getInstance(getActivity());
            SquareUtil.openExternalBrowser(this, network.getHelpUrl());
        } else if (v == mContactUsButton) {
            // お問い合わせページを開く
            SquareNetwork network = SquareNetwork.getInstance(getActivity());
            SquareUtil.openExternalBrowser(this, network.getSupportUrl());
        }
    }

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
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_support;
    }
}
