/*
 * Runs the settings screen: a toggle for being found by ID, buttons that open the hidden-friends
 * and my-room screens, and, for registered accounts only, buttons that open the email and password
 * change pages in a browser. onCreateView looks up the views. onActivityCreated then builds the
 * list of shown rows, wires the clicks, and fetches the user setting from the server to set the
 * toggle. onPause writes the toggle back into that fetched setting and sends it, and it sends
 * nothing if no fetch has succeeded.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * 設定系() のフラグメントクラス
 *
 */
public class SquareSettingFragment extends SquareFragmentBase implements OnClickListener {
    /**
     * Setting fetched from the server; it stays null until a fetch succeeds, and while it is null
     * sendSetting sends nothing.
     */
    private SquareUserSetting mUserSetting = null;
    private CheckedTextView mIdSearchView = null;
    private Button mInvisibleFriendsButton;
    private Button mMyRoomSettingButton = null;

    // アカウント系ビュー
    private View mAccountSettingCaption = null; // アカウント設定キャプション
    private Button mChangeMailButton = null;
    private Button mChangePasswordButton = null;

    // 表示されているアイテムを保持しておくリスト
    private ArrayList<View> mVisibleItemList = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_other_settings, container, false);

        // ビューのインスタンス取得
        mInvisibleFriendsButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSettingsInvisibleFriendsButton);
        mIdSearchView = (CheckedTextView) v.findViewById(R.id.jp_synotia_sdk_otherSettingsIdSearchView);
        mMyRoomSettingButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSettingsMyRoomButton);
        // アカウントサービス系
        mAccountSettingCaption = v.findViewById(R.id.jp_synotia_sdk_otherSettingsAccountCaption);
        mChangeMailButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSettingsChangeMailAddressButton);
        mChangePasswordButton = (Button) v.findViewById(R.id.jp_synotia_sdk_otherSettingsChangePasswordButton);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ID検索チェック用リスナ
        // クリック時にトグル状態を変更する
        OnClickListener toggleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView checkedView = (CheckedTextView) v;
                // Toggling changes only the local checked state; the server hears of it only when
                // onPause sends the setting.
                checkedView.toggle();
            }
        };

        // Must run after onCreateView has set the view fields, and it adds rows in the order that
        // the background loop walks.
        initVisibleItemList();

        // 非表示リストの作成
        mInvisibleFriendsButton.setOnClickListener(this);
        // ID検索設定
        mIdSearchView.setOnClickListener(toggleListener);
        // マイルーム設定
        mMyRoomSettingButton.setOnClickListener(this);

        // ID検索設定値の反映
        SquareUserSetting.getFromServer(getActivity(), new OnFinishedListener<SquareUserSetting>() {
            @Override
            public void onFinished(int error, SquareUserSetting result, String message) {
                if (error != 0) {
                    SquareAlertDialog.showNetworkErrorDialog(
                            getActivity(), getFragmentManager(), error, message);
                    return;
                }

                // Reached only on success; the result is kept so that onPause can send it back
                // with the toggle value.
                mIdSearchView.setChecked(result.isArrowSerachById());
                mUserSetting = result;
            }
        });
    }

    /**
     * 表示されているアイテムリストを初期化する
     */
    private void initVisibleItemList() {
        mVisibleItemList.add(mIdSearchView);
        mVisibleItemList.add(mInvisibleFriendsButton);

        // アカウント系は未登録ユーザの事を考慮しての処理
        initAccountItems();

        mVisibleItemList.add(mMyRoomSettingButton);

        // 非表示になるアイテムも考慮して背景を設定
        for (int i = 1; i < mVisibleItemList.size(); i += 2) {
            // Every second shown row from index 1 gets the background, and hidden rows are not
            // counted. For a registered account the list is ID search, hidden friends, change
            // mail, change password, my room, so indices 1 and 3 get it; otherwise it is ID
            // search, hidden friends, my room, and only index 1 does.
            mVisibleItemList.get(i).setBackgroundResource(R.color.noahpass_party_etc_bg);
        }
    }

    /**
     * アカウント系ビューの初期化を行う
     * <p>
     * 人によって登録形態が異なるため、ビューの可視/不可視セットを合わせて行う。
     */
    private void initAccountItems() {
        // 登録済みの場合のみ表示とする
        boolean isMailRegistered = getListener().getUserProfile().isRegisteredAccount();
        // For unregistered users the caption and both buttons are hidden and left out of the shown
        // list, so they take no part in the background pattern.
        if (isMailRegistered) {
            // すでに登録済みの場合のみ登録変更ボタン表示
            // 外部ページに飛ばす
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SquareNetwork network = SquareNetwork.getInstance(getActivity());
                    String url = null;

                    // The clicked view is compared by identity against the two buttons; any other
                    // view does nothing.
                    if (v == mChangeMailButton) {
                        url = network.getEmailUpdateUrl();
                    } else if (v == mChangePasswordButton) {
                        url = network.getPasswordUpdateUrl();
                    } else {
                        return;
                    }

                    SquareUtil.openExternalBrowser(SquareSettingFragment.this, url);
                }
            };
            mChangeMailButton.setOnClickListener(listener);
            mChangePasswordButton.setOnClickListener(listener);

            // 表示リストに追加
            mVisibleItemList.add(mChangeMailButton);
            mVisibleItemList.add(mChangePasswordButton);
        } else {
            mAccountSettingCaption.setVisibility(View.GONE);
            mChangeMailButton.setVisibility(View.GONE);
            mChangePasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * サーバに設定をセットする
     */
    private void sendSetting() {
        if (mUserSetting != null) {
            // This is the same object as mUserSetting, so the toggle value is written into the
            // stored setting as well.
            SquareUserSetting setting = mUserSetting;
            setting.setArrowSerachById(mIdSearchView.isChecked());

            // The callback ignores the result and any error.
            setting.sendToServer(getActivity(), false, true,
                    new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(int error, Void result, String message) {
                            // nothing to do.
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while the buttons are blocked. The block is set before a fragment is
        // pushed, so a quick double tap cannot push twice, and a click on any other view lifts the
        // block again at once.
        if (isBlockButton()) {
            return;
        }
        blockButton(true);

        if (v == mInvisibleFriendsButton) {
            //「非表示リストの設定」クリック
            SquareSelectMemberFragment child = SquareSelectMemberFragment.createFragment(SquareSelectMemberFragment.TYPE_SHOW_FRIEND);
            getListener().requestPushFragment(child);
        } else if (v == mMyRoomSettingButton) {
            // マイルーム設定クリック
            SquareMyRoomSettingFragment child = new SquareMyRoomSettingFragment();
            getListener().requestPushFragment(child);
        } else {
            blockButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The toggle is sent each time the fragment pauses, including when a child screen is
        // pushed over it.
        sendSetting();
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
        return R.string.jp_synotia_sdk_square_title_setting;
    }

}
