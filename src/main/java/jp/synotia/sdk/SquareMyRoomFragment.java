/*
 * Shows a user's room as a list and, when the room is the viewer's own, the account, login and
 * phone buttons. onActivityCreated loads the room for the square id in the arguments, where null
 * means the viewer's own room. The loaded room feeds a SquareMyRoomAdapter, and for one's own room
 * it also calls initButtons. Results from screens and dialogs that target this fragment come back
 * through onActivityResult, keyed by request code: friend request confirmation, picked icon,
 * changed name, report reason and report confirmation. Button handlers set the shared block flag
 * with blockButton(true), and the result handlers clear it when their flow ends, so further
 * presses are ignored while an action is pending.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

public class SquareMyRoomFragment extends SquareListFragmentBase {
    /**
     * Request codes that onActivityResult switches on; the values must stay distinct, since each
     * selects one flow.
     */
    static final int REQUEST_CODE_FRIEND_REQUEST = 1;
    static final int REQUEST_CODE_SELECT_PICTURE = 2;
    static final int REQUEST_CODE_CHANGE_NAME = 3;
    static final int REQUEST_CODE_REPORT = 4;
    static final int REQUEST_CODE_REPORT_CONFIRM = 5;

    /**
     * Argument keys. A null square id means the viewer's own room, and both getMenuType and
     * SquareMyRoomInfo's self flag depend on that.
     */
    private static final String KEY_SQUARE_ID = "square_id";
    private static final String KEY_TITLE = "title";

    /**
     * Key for the target square id inside the friend request dialog's "userdata" bundle, read back
     * under REQUEST_CODE_FRIEND_REQUEST.
     */
    public static final String KEY_REQUEST_SQUARE_ID = "requestSquareId";
    /**
     * Carries the chosen report reason from the REPORT result into the confirm dialog's user data,
     * so it is still known when REPORT_CONFIRM arrives.
     */
    private static final String KEY_REPORT_TYPE = "report_type";

    private SquareTask<?> mTask = null;
    /**
     * Null until the room load succeeds; the icon and name handlers check it before touching the
     * adapter.
     */
    private SquareMyRoomInfo mInfo = null;
    private Button mLoginButton;
    private Button mRegisterAccountButton;
    private Button mPhoneButton;
    private View mButtonLayout;

    /**
     * Opens the viewer's own room, because the square id is left null.
     */
    public static SquareMyRoomFragment createFragment(String title) {
        return createFragment(title, null);
    }

    public static SquareMyRoomFragment createFragment(String title, String squareId) {
        Bundle args = new Bundle();
        args.putString(KEY_SQUARE_ID, squareId);
        args.putString(KEY_TITLE, title);

        SquareMyRoomFragment fragment = new SquareMyRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The buttons are looked up here, before onActivityCreated starts the load, so initButtons
        // can rely on them when the result arrives.
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_myroom, container, false);

        mButtonLayout = (View)v.findViewById(R.id.jp_synotia_sdk_myroomButtonLayout);
        mPhoneButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomPhoneNumberButton);
        mRegisterAccountButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomRegisterAccountButton);
        mLoginButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomLoginButton);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        String squareId = bundle.getString(KEY_SQUARE_ID);
        // The task is kept so onDestroyView can cancel it. A success that arrives while the
        // fragment is not visible or has no listener is dropped, because the adapter and buttons
        // need both.
        mTask = SquareMyRoomInfo.getInfoFromServer(getActivity(), squareId,
                new OnFinishedListener<SquareMyRoomInfo>() {
                    public void onFinished(int errorCode, SquareMyRoomInfo result, String errorMessage) {
                        switch (errorCode) {
                        case 0: {
                            if (!isVisible() || getListener() == null) {
                                return;
                            }
                            mInfo = result;
                            // Only the viewer's own room gets initButtons, which makes the button
                            // layout visible and wires the buttons.
                            if (mInfo.isSelf()) {
                                initButtons();
                            }
                            SquareMyRoomAdapter adapter = new SquareMyRoomAdapter(getActivity(), SquareMyRoomFragment.this, result);
                            setListAdapter(adapter);
                            break;
                        }
                        default:
                            // Any nonzero code shows the network error dialog, with the server's
                            // code and message.
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                            break;
                        }
                    };
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_FRIEND_REQUEST: {
            // The dialog reports the pressed button in the "button" extra. A missing extra
            // defaults to BUTTON_NEUTRAL, and anything but POSITIVE cancels the flow and unblocks
            // the buttons.
            int result = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);

            if (result != DialogInterface.BUTTON_POSITIVE) {
                blockButton(false);
                break;
            }
            // The id of the user to befriend travels in the dialog's "userdata" bundle.
            Bundle userData = data.getBundleExtra("userdata");
            String requestFriendId = userData.getString(KEY_REQUEST_SQUARE_ID);

            SquareFriend.requestFriend(getActivity(), requestFriendId,
                    new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(int errorCode, Void result, String errorMessage) {
                            // If the fragment has lost its activity by the time the request
                            // finishes, no dialog is shown.
                            if (getActivity() == null) {
                                return;
                            }
                            switch (errorCode) {
                            case 0: {
                                SquareAlertDialog.showAlertDialog(getActivity(), getFragmentManager(),
                                        SquareAlertDialog.TYPE_OK,
                                        R.string.jp_synotia_sdk_square_message_sent_friend_request);
                                break;
                            }
                            default:
                                SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                                break;
                            }
                            // Unblocks after either outcome, so the buttons work again.
                            blockButton(false);
                        }
                    });

            break;
        }
        case REQUEST_CODE_SELECT_PICTURE: {
            // A cancelled pick does nothing here and leaves the block flag alone.
            if (resultCode == Activity.RESULT_OK) {
                SquareUserSetting.uploadIcon(getActivity(), data.getData(), data.getType(),
                        new OnFinishedListener<String>() {
                    @Override
                    public void onFinished(int status, String url, String errorMessage) {
                        if (getActivity() == null || getListener() == null
                                || !SquareMyRoomFragment.this.isVisible()) {
                            return;
                        }

                        if (status == 0) {
                            // update squareIcon
                            getListener().getUserProfile().setIconUrl(url);
                            // Drops any cached image stored under the new URL, so the row fetches
                            // it again instead of showing a stale icon.
                            CachedIconDownloader.getInstance(getActivity()).removeIcon(url);
                            // If the room has not loaded yet, only the shared profile gets the new
                            // icon.
                            if (mInfo != null) {
                                mInfo.setIconUrl(url);
                                ((SquareMyRoomAdapter)getListAdapter()).notifyDataSetChanged();
                            }
                        } else {
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), status, errorMessage);
                        }
                    }
                });
            }
            break;
        }
        case REQUEST_CODE_CHANGE_NAME:
            if (resultCode == Activity.RESULT_OK) {
                String nickname = data.getStringExtra("name");
                // The new name is written into the arguments, so getTitleString returns it from
                // now on.
                getArguments().putString(KEY_TITLE, nickname);
                if (mInfo != null) {
                    mInfo.setName(nickname);
                    ((SquareMyRoomAdapter)getListAdapter()).notifyDataSetChanged();
                }
                if (getListener() != null) {
                    // Asks the host to redraw the header with the new name.
                    getListener().requestChangeTitle(nickname);
                }
            }
            break;
        case REQUEST_CODE_REPORT:
            if (resultCode == Activity.RESULT_OK) {
                // Here "button" holds the index of the chosen reason, or -1 when it is missing;
                // REPORT_CONFIRM maps that index to a reason string.
                int type = data.getIntExtra("button", -1);
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_REPORT_TYPE, type);
                SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(getActivity(),
                        SquareAlertDialog.TYPE_YESNO, R.string.jp_synotia_sdk_square_message_confirm_report);
                // Routes the yes/no answer back here as REPORT_CONFIRM, with the reason riding
                // along in the dialog's user data.
                dialog.setTargetFragment(this, REQUEST_CODE_REPORT_CONFIRM);
                dialog.setUserData(bundle);
                dialog.show(getFragmentManager(), null);
            } else {
                blockButton(false);
            }
            break;
        case REQUEST_CODE_REPORT_CONFIRM:
            if (resultCode == Activity.RESULT_OK) {
                int ok = data.getIntExtra("button", -1);
                if (ok != DialogInterface.BUTTON_POSITIVE) {
                    blockButton(false);
                    break;
                }
                Bundle bundle = data.getBundleExtra("userdata");
                int type = bundle.getInt(KEY_REPORT_TYPE, -1);
                String reportType = null;
                // Index to reason: 0 gives "icon", 1 gives "nickname" and 2 gives "comment". Any
                // other value, including the -1 default, ends the flow and unblocks.
                switch (type) {
                case 0:
                    reportType = "icon";
                    break;
                case 1:
                    reportType="nickname";
                    break;
                case 2:
                    reportType="comment";
                    break;
                default:
                    blockButton(false);
                    return;
                }
                // Uses the loaded room's square id, so this path requires mInfo to be set.
                SquareMyRoomInfo.reportUser(getActivity(), reportType, mInfo.getSquareId(), new OnFinishedListener<Void>() {
                    public void onFinished(int errorCode, Void result, String errorMessage) {
                        if (getActivity() == null) {
                            return;
                        }
                        switch (errorCode) {
                        case 0:
                            SquareAlertDialog.showAlertDialog(getActivity(), getFragmentManager(), SquareAlertDialog.TYPE_OK, R.string.jp_synotia_sdk_square_message_report);
                            break;
                        default:
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                            break;
                        }
                        blockButton(false);
                    };
                });
            } else {
                blockButton(false);
            }
            break;
        }
    }

    /**
     * Runs after a successful load of the viewer's own room and reads the account state from the
     * listener's profile.
     */
    private void initButtons() {
        final SquareUserProfile profile = getListener().getUserProfile();
        final boolean hasAccount = profile.isRegisteredAccount();
        //view setting
        mButtonLayout.setVisibility(View.VISIBLE);
        // With an account, the register button is hidden and the login button becomes "switch
        // account". Without one, the register button is wired and the login button reads "login".
        if (hasAccount) {
            mRegisterAccountButton.setVisibility(View.GONE);
            mLoginButton.setText(R.string.jp_synotia_sdk_square_label_switch_account);
        } else {
            mRegisterAccountButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBlockButton()) {
                        return;
                    }
                    // The flag is set before the async URL request. On success the browser opens
                    // and the flag stays set here; only the error path clears it, and only while
                    // an activity is attached.
                    blockButton(true);
                    SquareExternalLogin.getRegisterAccountUrl(getActivity(), new OnFinishedListener<String>() {
                        public void onFinished(int errorCode, String result, String errorMessage) {
                            switch (errorCode) {
                            case 0:
                                SquareUtil.openExternalBrowser(SquareMyRoomFragment.this, result);
                                break;
                            default:
                                if (getActivity() == null) {
                                    break;
                                }
                                SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                                blockButton(false);
                                break;
                            }
                        };
                    });
                }
            });
            mLoginButton.setText(R.string.jp_synotia_sdk_square_label_login);
        }

        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBlockButton()) {
                    return;
                }
                blockButton(true);
                // hasAccount is captured when initButtons runs and passed along, so the request
                // follows the account state seen at that moment.
                SquareExternalLogin.getLoginUrl(getActivity(), hasAccount,
                        new OnFinishedListener<String>() {
                    public void onFinished(int errorCode, String result, String errorMessage) {
                        switch (errorCode) {
                        case 0: {
                            SquareUtil.openExternalBrowser(SquareMyRoomFragment.this, result);
                            break;
                        }
                        default: {
                            if (getActivity() == null) {
                                break;
                            }
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                            blockButton(false);
                            break;
                        }
                        }
                    };
                });
            }
        });

        // Captured once; later changes to the phone registration are not seen until initButtons
        // runs again.
        final boolean isRegisteredPhone = profile.isRegisteredPhoneNumber();
        mPhoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBlockButton()) {
                    return;
                }
                blockButton(true);
                // The flag stays set after the phone screen is pushed; nothing in this method
                // clears it.
                SquareRegisterPhoneNumberFragment fragment = SquareRegisterPhoneNumberFragment.createFragment(0, isRegisteredPhone);
                getListener().requestPushFragment(fragment);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops the pending room load when the view goes; a pause lets it finish. mTask is still
        // null if onActivityCreated has not run.
        if (mTask != null) {
            mTask.cancel();
        }

        super.onDestroyView();
    }

    @Override
    public int getMenuType() {
        Bundle bundle = getArguments();
        // The menu is shown only for the viewer's own room, that is, when no square id was given.
        return bundle.getString(KEY_SQUARE_ID) == null ?
                MENU_TYPE_VISIBLE :
                MENU_TYPE_INVISIBLE;
    }

    @Override
    public int getScene() {
        return SquareManager.SCENE_FRIEND;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_myroom;
    }

    @Override
    public String getTitleString() {
        // Returns the title passed at creation, or the nickname stored by a successful name
        // change.
        return getArguments().getString(KEY_TITLE);
    }
}
