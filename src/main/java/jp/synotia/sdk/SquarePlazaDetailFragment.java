/*
 * Shows one plaza's detail in a list and handles the results of the dialogs and screens it opens.
 * createFragment stores the plaza ID in the arguments; onActivityCreated reads it and calls
 * updateDetail, which loads the detail over the network and puts it into a
 * SquarePlazaDetailAdapter. Join, friend-request and delete-confirm dialogs, the member-select
 * screen and the load-error dialog all report back through onActivityResult, keyed by request
 * code. mInfo is null until the first load succeeds, and join and delete use its ID afterwards.
 */
package jp.synotia.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SquarePlazaDetailFragment extends SquareListFragmentBase {
    
    /**
     * Argument key read by onActivityCreated, and also the userdata key the join dialog returns
     * the plaza ID under.
     */
    public static final String KEY_PLAZA_ID = "plazaId";
    public static final String KEY_REQUEST_SQUARE_ID = "requestSquareId";

    /**
     * Package-visible request codes, so other classes in the package can open dialogs whose
     * results come back here.
     */
    static final int REQUEST_CODE_JOIN_IN_PLAZA = 2;
    static final int REQUEST_CODE_FRIEND_REQUEST = 3;
    static final int REQUEST_CODE_CONFIRM_DELETE_PLAZA = 4;
    
    private static final int REQUEST_CODE_PLAZA_MEMBER_SELECT = 1;
    private static final int REQUEST_CODE_ERROR_DIALOG = 5;
    
    /**
     * Latest loaded detail; replaced on each successful updateDetail.
     */
    private SquarePlazaDetail mInfo = null;
    
    
    public static SquarePlazaDetailFragment createFragment(String plazaId) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PLAZA_ID, plazaId);
        SquarePlazaDetailFragment fragment = new SquarePlazaDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_plaza_detail, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Arguments are expected to come from createFragment; without them args is null and this
        // line fails.
        Bundle args = getArguments();
        String plazaId = args.getString(KEY_PLAZA_ID);
        updateDetail(plazaId);
        
        SquarePref pref = getListener().requestPref();
        // The tutorial is queued alongside the load, and the detail request is not held back for
        // it.
        if (!pref.isShownGuidePlaza()) {
            SquareTutorialDialog dialog = SquareTutorialDialog.createDialog(SquareTutorialDialog.TYPE_PLAZA);
            getListener().requestPushDialog(dialog);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (requestCode) {
        case REQUEST_CODE_PLAZA_MEMBER_SELECT:
            if (resultCode == SquareSelectMemberFragment.RESULT_ERROR_PLAZA_DELETED) {
                // このレスポンスが返ったときは、プラザの表示を終了させる。
                getListener().requestCloseFragment(this);
            }
            break;
        case REQUEST_CODE_JOIN_IN_PLAZA: // 加入ダイアログの結果
        {
            // Every dialog result is read from the "button" extra; a missing extra counts as
            // neutral, which is handled like a cancel.
            int buttonIndex = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                Bundle userdata = data.getBundleExtra("userdata");
                final String plazaId = userdata.getString(KEY_PLAZA_ID);
                
                // On success the detail is reloaded with the ID from mInfo, not from the dialog,
                // so the screen shows the plaza it already displays with the new membership.
                SquarePlaza.requestToAddPlaza(getActivity(), plazaId, new OnFinishedListener<Void>() {
                    @Override
                    public void onFinished(int errorCode, Void result, String errorDetail) {
                        // The listener is null once the fragment is detached, and the callback
                        // then does nothing.
                        final SquareFragmentListener listener = getListener();
                        if (listener == null) {
                            return;
                        }
                        
                        switch (errorCode) {
                        case 0:
                            updateDetail(mInfo.getId());
                            break;
                        default:
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorDetail);
                            break;
                        }
                    }
                });
            }
            // Buttons are released here as soon as the dialog result is handled, whether or not
            // the join request was sent.
            blockButton(false);
        }
            break;
        case REQUEST_CODE_FRIEND_REQUEST:
        {
            int buttonIndex = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                Bundle bundle = data.getBundleExtra("userdata");
                String requestSquareId = bundle.getString(KEY_REQUEST_SQUARE_ID);
                SquareFriend.requestFriend(getActivity(), requestSquareId, new OnFinishedListener<Void>() {
                    @Override
                    public void onFinished(int errorCode, Void result, String errorDetail) {
                        // Released first, so buttons are unlocked even when the fragment has lost
                        // its activity by the time the reply arrives.
                        blockButton(false);
                        
                        if (getActivity() == null) {
                            return;
                        }
                        
                        switch (errorCode) {
                        case 0:
                            SquareAlertDialog.showAlertDialog(getActivity(),
                                    getFragmentManager(),
                                    SquareAlertDialog.TYPE_OK,
                                    R.string.jp_synotia_sdk_square_message_sent_friend_request);
                            break;
                        default:
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorDetail);
                            break;
                        }
                    }
                });
            }
            else {
                // Any answer but positive sends nothing, so the buttons are released at once.
                blockButton(false);
            }
        }
            break;
        case REQUEST_CODE_CONFIRM_DELETE_PLAZA:
        {
            int buttonIndex = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                // Deletes the plaza currently shown; on success the fragment closes itself, and on
                // error it stays open with an error dialog.
                SquarePlaza.deletePlaza(getActivity(), mInfo.getId(), new OnFinishedListener<Void>() {
                    @Override
                    public void onFinished(int errorCode, Void result, String errorDetail) {
                        blockButton(false);
                        
                        SquareFragmentListener listener = getListener();
                        // A reply that arrives after the fragment is hidden or detached is dropped
                        // without showing anything.
                        if (listener == null || !isVisible()) {
                            return;
                        }
                        
                        if (errorCode == 0) {
                            listener.requestCloseFragment(SquarePlazaDetailFragment.this);
                        } else if (getActivity() != null) {
                            SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorDetail);
                        }
                    }
                });
            }
            else {
                blockButton(false);
            }
        }
            break;
        case REQUEST_CODE_ERROR_DIALOG:
            // Reached after the load-error dialog from updateDetail is dismissed: a plaza that
            // failed to load is not left on screen.
            getListener().requestCloseFragment(this);
            break;
        }
    }
    
    /**
     * Targets this fragment with the member-select code, so a plaza-deleted result from that
     * screen closes this one.
     */
    void startInviteFragment() {
        SquareSelectMemberFragment fragment = SquareSelectMemberFragment.createFragment(SquareSelectMemberFragment.TYPE_INVITE_TO_PLAZA_ADD,
                mInfo.getId());
        fragment.setTargetFragment(this, REQUEST_CODE_PLAZA_MEMBER_SELECT);
        getListener().requestPushFragment(fragment);
    }
    
    /**
     * Same wiring as the invite screen, in unapproved-member mode.
     */
    void startUnapprovedFragment() {
        SquareSelectMemberFragment fragment = SquareSelectMemberFragment.createFragment(SquareSelectMemberFragment.TYPE_PLAZA_UNAPPROVED,
                mInfo.getId());
        fragment.setTargetFragment(this, REQUEST_CODE_PLAZA_MEMBER_SELECT);
        getListener().requestPushFragment(fragment);
    }
    
    /**
     * 渡されたIDのプラザ詳細に更新する。
     * @param plazaId 詳細を取得したいプラザId
     */
    private void updateDetail(String plazaId) {
        
        // Read before the request starts; the adapter later uses it when it is first created.
        final String squareId = getListener().getUserProfile().getSquareId();
        
        SquarePlaza.getPlazaDetail(getActivity(), plazaId, new OnFinishedListener<SquarePlazaDetail>() {
            @Override
            public void onFinished(int errorCode, SquarePlazaDetail result, String errorDetail) {
                
                final SquareFragmentListener listener = getListener();
                // A reply that arrives while the fragment is hidden or detached is dropped, so
                // nothing touches views that are gone.
                if (isVisible() && listener != null) {
                    if (errorCode != 0) {
                        // Targets this fragment with REQUEST_CODE_ERROR_DIALOG, so dismissing the
                        // dialog closes the screen.
                        SquareAlertDialog.showNetworkErrorDialogForResult(getActivity(), getFragmentManager(), SquarePlazaDetailFragment.this, REQUEST_CODE_ERROR_DIALOG, errorCode, errorDetail);
                        return;
                    }
                    
                    mInfo = result;
                    SquarePlazaDetailAdapter adapter = (SquarePlazaDetailAdapter) getListView().getAdapter();
                    // The first load creates the adapter and hands it this fragment; later loads
                    // reuse the adapter with the new detail.
                    if (adapter == null) {
                        adapter = new SquarePlazaDetailAdapter(getActivity(), result, squareId);
                        adapter.setFragment(SquarePlazaDetailFragment.this);
                        getListView().setAdapter(adapter);
                    } else {
                        adapter.setDeteil(mInfo);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    
    @Override
    public int getMenuType() {
        return MENU_TYPE_VISIBLE;
    }
    
    @Override
    public int getScene() {
        return SquareManager.SCENE_PLAZA;
    }


    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getTitleResourceId() {
      return R.string.jp_synotia_sdk_square_title_plaza;
    }
}
