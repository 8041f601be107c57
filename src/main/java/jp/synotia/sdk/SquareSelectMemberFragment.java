/*
 * Shows a selectable list of members loaded through a SquareFriend instance and lets the user act
 * on the checked ones. The behaviour is chosen by an integer type stored in the fragment
 * arguments. createFragment stores the type, an optional plaza id and optional pre-checked
 * members. onActivityCreated resolves the type into a TypeOperation, which supplies the header,
 * footer buttons, empty message and load settings, and then starts the first load. Check states
 * are kept in a map keyed by member so they survive reloads and paging, and button handlers read
 * that map to send checked ids to the server or hand checked members back to the target fragment.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * スクエア参加メンバーの一覧画面のフラグメントです。
 */
public class SquareSelectMemberFragment extends SquareListFragmentBase {

    /**
     * 処理中にスクエアが削除された場合のresultcodeです。
     */
    public static final int RESULT_ERROR_PLAZA_DELETED = 4017;

    /**
     * 本フラグメントの処理にて選択されたメンバーを取得するためのキーです。
     */
    public static final String RESULT_SELECTED_FRIEND = "selected_friend";

    /**
     * プラザへ招待する場合のフラグメント表示タイプです。
     */
    public static final int TYPE_INVITE_TO_PLAZA = 0;

    /**
     * プラザへ追加で招待する場合のフラグメント表示タイプです。
     */
    public static final int TYPE_INVITE_TO_PLAZA_ADD = 1;

    /**
     * 未承認者一覧をクリックした場合のフラグメント表示タイプです。
     */
    public static final int TYPE_PLAZA_UNAPPROVED = 2;

    /**
     * 友人を編集する一覧をクリックした場合のフラグメント表示タイプです。
     */
    public static final int TYPE_EDIT_FRIEND = 3;

    /**
     * 非表示と設定したメンバーの一覧をクリックした場合のフラグメント表示タイプです。
     */
    public static final int TYPE_SHOW_FRIEND = 5;

    /**
     * Argument key for the display type; getOperation reads it and maps it to one of the TYPE_
     * values.
     */
    private static final String KEY_TYPE = "type";

    /** プラザID  */
    private static final String KEY_ID = "id";

    /**
     * Argument key for the members that should start checked; it is only written when the caller
     * passes a non-null list.
     */
    private static final String KEY_DEFAULT_CHECK_MEMBERS = "default_check_members";

    /**
     * Source of the listed members. Its info list is handed to the adapter, and the current
     * TypeOperation sets its list type, plaza id and mode before each load.
     */
    private SquareFriend mFriend = new SquareFriend();
    
    /**
     * Members to check on first display, read from the arguments in onActivityCreated and null
     * when none were given; setCheckListItem matches them to rows by square id.
     */
    private ArrayList<SquareFriendInfo> mDefaultCheckMemebers = null;

    /**
     * Request codes for the OK/cancel confirmation dialogs. Each answer arrives in
     * onActivityResult, and a positive one sends the checked ids to the matching server call.
     */
    private static final int REQUEST_CODE_CONFIRM_INVISIBLE = 1;

    private static final int REQUEST_CODE_CONFIRM_BLOCK = 2;

    private static final int REQUEST_CODE_CONFIRM_VISIBLE = 3;

    /**
     * Request code for the error dialog shown when an invite or approval reports
     * RESULT_ERROR_PLAZA_DELETED; its result makes this fragment notify its target and close.
     */
    private static final int REQUEST_CODE_PLAZA_DELETED = 4;

    /**
     * Strategy for the current display type, assigned in onActivityCreated; from then on
     * getOperation returns it instead of building a new one.
     */
    private TypeOperation mOperation = null;

    /**
     * True from the start of a load request until its finish callback or onPause; the spinner and
     * footer updates only run while it is false.
     */
    private boolean mFriendLoadFlag = false;

    private TextView mHeaderView;

    /**
     * Footer layout that is hidden and replaced by the empty message in mFooterText when the
     * loaded list has no active items.
     */
    private View mFooterView;
    private TextView mFooterText;

    private Button mLeftButton;
    private Button mRightButton;

    /**
     * Last known checked state of each member, filled from the ListView by updateCheckListStatus
     * and kept across reloads and paging so checks can be restored onto new rows. Lookups go
     * through SquareFriendInfo equals and hashCode, so a reloaded row only matches when those
     * treat it as the same member. Null until the first snapshot.
     */
    private HashMap<SquareFriendInfo, Boolean> mCheckedFriendStatus = null;

    /**
     * Set while a confirmation dialog is open so that a second tap cannot stack another one;
     * cleared when a confirmation result arrives.
     */
    private boolean mIsShowingAlert = false;

    private SwipeRefreshLayout mRefreshLayout = null;

    /**
     * Per-type behaviour: each TYPE_ constant maps to one implementation that decides the scene,
     * texts, choice mode, footer buttons and how mFriend is set up before a load.
     */
    private interface TypeOperation {
        public int getScene();
        public int getTitleResourceId();
        public int getHeaderTextId();
        public int getChoiceMode();
        public ButtonOperation getLeftButtonOperaion();
        public ButtonOperation getRightButtonOperation();
        public void initFooterTextView();
        public String getEmptyString();
        public boolean isAlwaysShowFooterText();
        public void initFriendForLoad();
        public boolean usesGroup();
        public boolean usesScrollToUpdate();
    }

    /**
     * A footer button's look plus its click handling; initButton applies init and registers the
     * same object as the click listener.
     */
    private interface ButtonOperation extends View.OnClickListener {
        public void init(Button button);
    }

    /** フラグメントクラスの構築です。 */
    public SquareSelectMemberFragment() {
    }

    public static SquareSelectMemberFragment createFragment(int type) {
        return createFragment(type, null, null);
    }

    public static SquareSelectMemberFragment createFragment(int type, String id) {
        return createFragment(type, id, null);
    }

    public static SquareSelectMemberFragment createFragment(int type, ArrayList<SquareFriendInfo> defaultCheckList) {
        return createFragment(type, null, defaultCheckList);
    }

    /**
     * Stores the type and the id even when the id is null, but adds the default-check list only
     * when present, so onActivityCreated reads null for it otherwise. Keeping these in the
     * arguments Bundle lets them survive recreation of the fragment.
     */
    private static SquareSelectMemberFragment createFragment(int type, String id, ArrayList<SquareFriendInfo> defaultCheckList) {
        SquareSelectMemberFragment f = new SquareSelectMemberFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_ID, id);
        if (defaultCheckList != null) {
            args.putParcelableArrayList(KEY_DEFAULT_CHECK_MEMBERS, defaultCheckList);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Delegates to the type strategy; until onActivityCreated has cached it, getOperation builds a
     * fresh one from the arguments on each call.
     */
    @Override
    public int getScene() {
        return getOperation().getScene();
    }

    @Override
    public int getTitleResourceId() {
        return getOperation().getTitleResourceId();
    }

    @Override
    public int getMenuType() {
        return MENU_TYPE_VISIBLE;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only looks up the views here; they are filled and wired in onActivityCreated.
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_friend_edit, container, false);
        mRefreshLayout =
                (SwipeRefreshLayout) v.findViewById(R.id.jp_synotia_sdk_friendEditRefreshLayout);
        mHeaderView = (TextView) v.findViewById(R.id.jp_synotia_sdk_friendEditHeaderView);
 
        mFooterView = v.findViewById(R.id.jp_synotia_sdk_friendEditFooterLayout);
        mFooterText = (TextView) v.findViewById(R.id.jp_synotia_sdk_friendEditFooterTextView);
 
        mLeftButton = (Button) v.findViewById(R.id.jp_synotia_sdk_friendEditFooterLeftButton);
        mRightButton = (Button) v.findViewById(R.id.jp_synotia_sdk_friendEditFooterRightButton);
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Caches the strategy first, because every later step in this method and in the load path
        // calls through mOperation.
        mOperation = getOperation();
        mDefaultCheckMemebers = args.getParcelableArrayList(KEY_DEFAULT_CHECK_MEMBERS);

        mHeaderView.setText(mOperation.getHeaderTextId());

        // Each type supplies its own left and right buttons, for example OK and Cancel when
        // inviting, or hide and block when editing friends.
        initButton(mLeftButton, mOperation.getLeftButtonOperaion());
        initButton(mRightButton, mOperation.getRightButtonOperation());

        // Only the add-to-plaza type puts text in the footer here; the other types leave the
        // footer as inflated.
        mOperation.initFooterTextView();

        // All five types use multiple choice, so isItemChecked and getCheckedItemCount reflect the
        // user's selection.
        getListView().setChoiceMode(mOperation.getChoiceMode());

        // インスタンスの生成
        SquareSelectMemberAdapter adapter =
                new SquareSelectMemberAdapter(getActivity(),this,
                        mFriend.getInfoList());
        
        // The adapter calls back here to snapshot the list's current checks into
        // mCheckedFriendStatus.
        adapter.setSaveSelectedItemsListener(new SquareSelectMemberAdapter.SaveSelectedItemsListener() {
            
            @Override
            public void saveSelectedItems(SquareSelectMemberAdapter adapter) {
                updateCheckListStatus(adapter);
            }
        });
        
        // リストの表示
        setListAdapter(adapter);

        // Applies saved or default checks. It returns at once while the adapter is still empty, so
        // the real work happens after the first load finishes.
        setCheckListItem(adapter);
        
        // リスナの設定
        mFriend.setOnFinishedListener(new OnFinishedListener<Boolean>() {
            @Override
            public void onFinished(int errorCode, Boolean notifyDataSetChanged, String errorMessage) {
                // Clears the flag before anything else so that clearRefreshingStatusIfNeeded and
                // onFinishedLoading, which both require it false, run their bodies for this
                // result. The flag is cleared even when the fragment is no longer visible.
                mFriendLoadFlag = false;

                // Results that arrive after the fragment is hidden are dropped, so no views or
                // dialogs are touched.
                if (!isVisible()) {
                    return;
                }
                clearRefreshingStatusIfNeeded();
                switch (errorCode) {
                case 0:
                    // On success, restores checks onto the rows just loaded before redrawing, then
                    // switches the footer between the buttons and the empty message.
                    if (getListAdapter() != null) {
                        SquareSelectMemberAdapter adapter =
                                (SquareSelectMemberAdapter)getListAdapter();
                        setCheckListItem(adapter);
                        adapter.notifyDataSetChanged();
                        onFinishedLoading();
                    }
                    break;
                // Any non-zero code shows the generic network error dialog with the server's
                // message.
                default:
                    // エラー表示
                    SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                }
            }
        });

        // データの取得
        loadFriendList(true, true);

        // Paging is driven by scrolling: onScroll sets a flag whenever the last row is on screen,
        // and the next idle scroll state loads the next page. For example, firstVisibleItem 10
        // plus visibleItemCount 5 equals totalItemCount 15, so the end is reached; loadFriendList
        // then returns early if the server has no more items.
        if (mOperation.usesScrollToUpdate()) {
            // リスト最終項目に達したら追加読み込み
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                boolean mLoadFlag = false;
                
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Loading only once the scroll settles avoids firing a request on every scroll
                    // event; the flag is reset only after a load has been requested.
                    if (mLoadFlag && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        SquareLog.d(false, "NoticeFragment: loadNoticeList");
                        loadFriendList(false, true);
                        mLoadFlag = false;
                    }
                }
    
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (totalItemCount == lastItem) {
                        // リスト最終項目なのでフラグを立てる
                        mLoadFlag = true;
                    }
                }
            });
        }

        // 引っ張ってリロードの設定
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // A swipe refresh reloads from the start without calling setRefreshing, since the
                // swipe gesture already shows the indicator.
                loadFriendList(true, false);
            }
        });
    }

    /**
     * Handles the results of dialogs this fragment targeted. The three confirmation codes read the
     * tapped button from the "button" extra, which defaults to BUTTON_NEUTRAL when absent, so only
     * a positive answer sends the request; other answers only clear mIsShowingAlert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_INVISIBLE: {
                int button = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<String> idList = new ArrayList<String>();
                    addCheckedIdList(idList);
                    sendInvisibleList(idList);
                }
                // Cleared after any answer so that the next button tap can show a new
                // confirmation.
                mIsShowingAlert = false;
                break;
            }
            case REQUEST_CODE_CONFIRM_BLOCK: {
                int button = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<String> idList = new ArrayList<String>();
                    addCheckedIdList(idList);
                    sendBlockList(idList);
                }
                mIsShowingAlert = false;
                break;
            }
            case REQUEST_CODE_CONFIRM_VISIBLE: {
                int button = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<String> idList = new ArrayList<String>();
                    addCheckedIdList(idList);
                    sendVisibleList(idList);
                }
                mIsShowingAlert = false;
                break;
            }
            // After the plaza-deleted error is dismissed, passes RESULT_ERROR_PLAZA_DELETED with
            // no data to the target under its own request code, then closes.
            case REQUEST_CODE_PLAZA_DELETED:
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    targetFragment.onActivityResult(getTargetRequestCode(), RESULT_ERROR_PLAZA_DELETED, null);

                }
                close();
                break;
            default:
                break;
        }
    }

    /**
     * init styles the button first; the same object is then stored as the tag and registered as
     * the click listener.
     */
    private void initButton(Button button, ButtonOperation operation) {
        operation.init(button);
        button.setTag(operation);
        button.setOnClickListener(operation);
    }

    /**
     * Starts a load through mFriend. isReload true requests data from the start, while false asks
     * for the next page and is dropped when mFriend reports nothing more on the server.
     * shouldShowRefreshingDialog turns the swipe spinner on for loads not started by a swipe.
     */
    private void loadFriendList(boolean isReload, boolean shouldShowRefreshingDialog) {
        if (!isReload && !mFriend.hasNextItemOnServer()) {
            SquareLog.d(false, "SelectMemberList: loadFriendList is canceled. Already all datas have been gotten.");
            return;
        }

        // Snapshots the current checks before the adapter's rows change, so setCheckListItem can
        // restore them when the load finishes.
        updateCheckListStatus((SquareSelectMemberAdapter)getListAdapter());
        
        // Reapplies the type's list settings before each load so that mFriend asks for the right
        // list, such as a plaza's unapproved members for its id.
        mOperation.initFriendForLoad();

        if (shouldShowRefreshingDialog) {
            mRefreshLayout.setRefreshing(true);
        }
        mFriend.loadInfoList(getActivity(), isReload);
        // Marks a load as in flight; the finish callback clears it.
        mFriendLoadFlag = true;
    }

    /**
     * フレンド一覧の読み込みが完了した時の処理を行います。
     */
    private void onFinishedLoading() {
        // Runs only when no load is marked in flight; when called from the finish callback, the
        // flag has just been cleared.
        if (!mFriendLoadFlag) {
            SquareSelectMemberAdapter adapter = (SquareSelectMemberAdapter)getListAdapter();
            // With no active items, shows the type's empty message in the footer text and hides
            // the footer layout.
            if (adapter.getActiveItemCount() == 0) {
                // 表示メッセージの切り替え
                String footerMessage = mOperation.getEmptyString();
                mFooterText.setText(footerMessage);
                mFooterText.setVisibility(TextView.VISIBLE);
                mFooterView.setVisibility(View.GONE);
            } else {
                mFooterView.setVisibility(View.VISIBLE);
                // Otherwise shows the footer layout. The footer text is hidden except for the
                // add-to-plaza type, which keeps its invited-friend notice visible.
                if (!mOperation.isAlwaysShowFooterText()) {
                    mFooterText.setVisibility(TextView.GONE);
                }
            }
        }
    }

    /**
     * Sends the checked ids as invitations to the plaza with the given id. The callback does
     * nothing once the fragment is detached or hidden. Success closes the fragment;
     * RESULT_ERROR_PLAZA_DELETED shows an error dialog whose result arrives as
     * REQUEST_CODE_PLAZA_DELETED; any other code shows the generic error dialog.
     */
    private void invitePlazaList(String id, List<String> selectedIds) {
        SquarePlaza.inviteFriendsToPlaza(getActivity(), id, null, selectedIds, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int errorCode, Void v, String errorMessage) {
                if (getActivity() == null) {
                    return;
                }
                if (!isVisible()) {
                    return;
                }
                switch (errorCode) {
                    case 0:
                        close();
                        break;
                    case RESULT_ERROR_PLAZA_DELETED:
                        SquareAlertDialog.showNetworkErrorDialogForResult(getActivity(), getFragmentManager(),
                                SquareSelectMemberFragment.this, REQUEST_CODE_PLAZA_DELETED, errorCode, null);
                        break;
                    default:
                        SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                        break;
                }
            }
        });
    }

    /**
     * Hides the given members and closes on success; any non-zero code shows the network error
     * dialog.
     */
    private void sendInvisibleList(List<String> selectedIds) {
        SquareFriend.setInvisible(getActivity(), selectedIds, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int errorCode, Void v, String errorMessage) {
                if (errorCode == 0) {
                    close();
                } else {
                    SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Adds the given members to the block list, with the same success and error handling as
     * sendInvisibleList.
     */
    private void sendBlockList(List<String> selectedIds) {
        SquareFriend.addBlockList(getActivity(), selectedIds, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int errorCode, Void v, String errorMessage) {
                if (errorCode == 0) {
                    close();
                } else {
                    SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Makes the given members visible again, with the same success and error handling as
     * sendInvisibleList.
     */
    private void sendVisibleList(List<String> selectedIds) {
        SquareFriend.setVisible(getActivity(), selectedIds, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int errorCode, Void v, String errorMessage) {
                if (errorCode == 0) {
                    close();
                } else {
                    SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Refreshes the snapshot from the current rows, then collects the square id of every member
     * marked true. Because the map keeps members from earlier loads, checks made before a reload
     * or on earlier pages are included, and the order follows HashMap iteration rather than list
     * order.
     */
    private void addCheckedIdList(ArrayList<String> idList) {
        updateCheckListStatus ((SquareSelectMemberAdapter) getListAdapter());
        if (mCheckedFriendStatus != null && idList != null) {
            for(Map.Entry<SquareFriendInfo, Boolean> e: mCheckedFriendStatus.entrySet()) {
                if (e.getValue().booleanValue()) {
                    idList.add(e.getKey().getSquareId());
                }
            }
        }
    }

    /**
     * Same collection as addCheckedIdList, but it yields the SquareFriendInfo objects themselves
     * for returning to the target fragment.
     */
    private void addCheckedList(ArrayList<SquareFriendInfo> infoList) {
        updateCheckListStatus ((SquareSelectMemberAdapter) getListAdapter());
        if (mCheckedFriendStatus != null && infoList != null) {
            for(Map.Entry<SquareFriendInfo, Boolean> e: mCheckedFriendStatus.entrySet()) {
                if (e.getValue().booleanValue()) {
                    infoList.add(e.getKey());
                }
            }
        }
    }

    /**
     * Re-applies checks to the current rows. For each member row, a state saved in
     * mCheckedFriendStatus wins; otherwise the row is checked if its square id matches an entry in
     * the default list. Rows whose item is not a SquareFriendInfo are skipped.
     */
    private void setCheckListItem(SquareSelectMemberAdapter adapter) {
        if (adapter.getCount() == 0) { // アダプタがデータ無しの状態は初期化しても意味がない
            return;
        }
        ListView listView = getListView();
        // Starts from no checks, so a row whose position now holds a different member after a
        // reload keeps no stale check from the old index.
        listView.clearChoices();
        
        // 対象のリストを複製します。
        ArrayList<SquareFriendInfo> checkedMemberList = null;
        if (mDefaultCheckMemebers != null) {
            // Works on a shallow copy so that matched defaults can be removed without changing
            // mDefaultCheckMemebers; each default entry then checks at most one row. Example:
            // defaults [A, B] and rows [X, A, B] check rows 1 and 2 and leave the copy empty.
            checkedMemberList = (ArrayList<SquareFriendInfo>)mDefaultCheckMemebers.clone();
        }

        for (int i = 0; i < adapter.getCount(); ++i) {
            Object infoObject = adapter.getItem(i);
            if (!(infoObject instanceof SquareFriendInfo)) {
                continue;
            }

            SquareFriendInfo info = (SquareFriendInfo)infoObject;
            String selectedId = info.getSquareId();

            // A saved state, true or false, overrides the defaults, so a default member the user
            // unchecked stays unchecked after a reload.
            if (mCheckedFriendStatus != null) {
                Boolean status = mCheckedFriendStatus.get(info);
                if (status != null) {
                    listView.setItemChecked(i, status);
                    continue;
                }
            }

            if (checkedMemberList != null) {
                for(int j = checkedMemberList.size() - 1; j >= 0; --j) {
                    if (selectedId.equals(checkedMemberList.get(j).getSquareId())) {
                        listView.setItemChecked(i, true);
                        checkedMemberList.remove(j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * この処理時点のListViewのチェック状態を反映させます。
     * @param adapter 対象のアダプタ
     */
    private void updateCheckListStatus(SquareSelectMemberAdapter adapter) {
        // Without an adapter there are no rows to record.
        if (adapter == null) {
            return;
        }

        ListView listView = getListView();
        if (mCheckedFriendStatus == null) {
            mCheckedFriendStatus = new HashMap<SquareFriendInfo, Boolean>();
        }

        for(int i = 0; i < adapter.getCount(); ++i) {
            Object info = adapter.getItem(i);
            if (info instanceof SquareFriendInfo) {
                SquareFriendInfo friendInfo = (SquareFriendInfo)info;
                // Records every member row, checked or not, so an explicit uncheck also overrides
                // the default list later. Entries from earlier loads that are no longer shown keep
                // their last value.
                mCheckedFriendStatus.put(friendInfo, listView.isItemChecked(i));
            }
        }
    }

    /**
     * Asks the listener from the base class to remove this fragment; does nothing when no listener
     * is set.
     */
    private void close() {
        if (getListener() != null) {
            getListener().requestCloseFragment(this);
        }
    }

    /**
     * Confirms the selection by handing every checked member back to the target fragment as
     * RESULT_OK under RESULT_SELECTED_FRIEND, then closing. The background resource is chosen by
     * the caller.
     */
    private class OkButton implements ButtonOperation {
        private int mResouceId;

        OkButton(int resouceId) {
            mResouceId = resouceId;
        }

        @Override
        public void init(Button button) {
            button.setText(android.R.string.ok);
            button.setBackgroundResource(mResouceId);
        }

        @Override
        public void onClick(View v) {
            Fragment target = getTargetFragment();
            if (target != null) {
                Intent intent = new Intent();

                ArrayList<SquareFriendInfo> checkedList = new ArrayList<SquareFriendInfo>();
                addCheckedList(checkedList);
                intent.putParcelableArrayListExtra(RESULT_SELECTED_FRIEND, checkedList);

                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            // Closes even when there is no target to receive the selection.
            close();
        }
    }

    /**
     * Reports RESULT_CANCELED with no data to the target, if there is one, then closes.
     */
    private class CancelButton implements ButtonOperation {

        @Override
        public void init(Button button) {
            button.setText(android.R.string.cancel);
            button.setBackgroundResource(R.drawable.noahpass_party_common_button_a_x);
        }

        @Override
        public void onClick(View v) {
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
            close();
        }
    }

    /**
     * OK button for the add-to-plaza type. Instead of returning the selection, it invites the
     * checked members to the plaza whose id came in the arguments, and it just closes when nothing
     * is checked.
     */
    private class AddOkButton extends OkButton {

        AddOkButton() {
            super(R.drawable.noahpass_party_park_button_a_x);
        }

        @Override
        public void onClick(View v) {
            ListView listView = getListView();
            int count = listView.getCheckedItemCount();
            Bundle args = getArguments();
            String id = args.getString(KEY_ID);
            // getCheckedItemCount counts only the rows checked on screen now, while the id list is
            // built from the saved map and can include members from earlier loads.
            if (count > 0) {
                ArrayList<String> idList = new ArrayList<String>();
                addCheckedIdList(idList);
                invitePlazaList(id, idList);
            } else {
                close();
            }
        }
    }

    /**
     * Approves the checked members' requests for the plaza id from the arguments, with the same
     * callback handling as invitePlazaList; with nothing checked, it just closes.
     */
    private class ApproveButton implements ButtonOperation {

        @Override
        public void init(Button button) {
            button.setText(R.string.jp_synotia_sdk_square_button_accept_plaza);
            button.setBackgroundResource(R.drawable.noahpass_party_park_button_a_x);
        }

        @Override
        public void onClick(View v) {
            ListView listView = getListView();
            int count = listView.getCheckedItemCount();
            Bundle args = getArguments();
            String id = args.getString(KEY_ID);
            if (count > 0) {
                final ArrayList<String> idList = new ArrayList<String>();
                addCheckedIdList(idList);
                SquarePlaza.approveRequest(getActivity(), id, idList, new OnFinishedListener<Void>() {
                    @Override
                    public void onFinished(int errorCode, Void v, String errorMessage) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (!isVisible()) {
                            return;
                        }
                        switch (errorCode) {
                            case 0:
                                close();
                                break;
                            case RESULT_ERROR_PLAZA_DELETED:
                                SquareAlertDialog.showNetworkErrorDialogForResult(getActivity(), getFragmentManager(),
                                        SquareSelectMemberFragment.this, REQUEST_CODE_PLAZA_DELETED, errorCode, null);
                                break;
                            default:
                                SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
                                break;
                        }
                    }
                });
            } else {
                close();
            }
        }
    }

    /**
     * Asks for confirmation before hiding the checked members, with the count formatted into the
     * message; a positive answer arrives in onActivityResult as REQUEST_CODE_CONFIRM_INVISIBLE.
     * With nothing checked, a tap does nothing.
     */
    public class InvisibleButton implements ButtonOperation {

        @Override
        public void init(Button button) {
            button.setText(R.string.jp_synotia_sdk_square_button_invisible);
            button.setBackgroundResource(R.drawable.noahpass_party_common_button_b_x);
        }

        @Override
        public void onClick(View v) {
            ListView listView = getListView();
            int count = listView.getCheckedItemCount();
            if (count > 0) {
                Resources res = getActivity().getResources();
                String message = res.getString(R.string.jp_synotia_sdk_square_dialog_confirm_invisible, count);
                showAlertDialog(message, REQUEST_CODE_CONFIRM_INVISIBLE);
            }
        }
    }

    /**
     * Same confirmation flow for blocking, answered under REQUEST_CODE_CONFIRM_BLOCK.
     */
    public class BlockButton implements ButtonOperation {

        @Override
        public void init(Button button) {
            button.setText(R.string.jp_synotia_sdk_square_button_block);
            button.setBackgroundResource(R.drawable.noahpass_party_common_button_a_x);
        }

        @Override
        public void onClick(View v) {
            ListView listView = getListView();
            int count = listView.getCheckedItemCount();
            if (count > 0) {
                Resources res = getActivity().getResources();
                String message = res.getString(R.string.jp_synotia_sdk_square_dialog_confirm_block, count);
                showAlertDialog(message, REQUEST_CODE_CONFIRM_BLOCK);
            }
        }
    }

    /**
     * Same confirmation flow for making hidden members visible, answered under
     * REQUEST_CODE_CONFIRM_VISIBLE.
     */
    public class VisibleButton implements ButtonOperation {

        @Override
        public void init(Button button) {
            button.setText(R.string.jp_synotia_sdk_square_button_visible);
            button.setBackgroundResource(R.drawable.noahpass_party_etc_button_a_x);
        }

        @Override
        public void onClick(View v) {
            ListView listView = getListView();
            int count = listView.getCheckedItemCount();
            if (count > 0) {
                Resources res = getActivity().getResources();
                String message = res.getString(R.string.jp_synotia_sdk_square_dialog_confirm_visible, count);
                showAlertDialog(message, REQUEST_CODE_CONFIRM_VISIBLE);
            }
        }
    }

    /**
     * Returns the cached strategy once onActivityCreated has stored it; until then, it builds a
     * new one from the type argument on every call.
     */
    private TypeOperation getOperation() {
        if (mOperation != null) {
            return mOperation;
        }

        Bundle args = getArguments();
        int type = args.getInt(KEY_TYPE);

        switch (type) {
            case TYPE_INVITE_TO_PLAZA:
                return new TypePlazaOperation();
            case TYPE_INVITE_TO_PLAZA_ADD:
                return new TypeAddPlazaOperation();
            case TYPE_PLAZA_UNAPPROVED:
                return new TypeUnapprovedOperaion();
            case TYPE_EDIT_FRIEND:
                return new TypeEditFriendOperation();
            case TYPE_SHOW_FRIEND:
                return new TypeShowFriendOperation();
            default:
                return null;
        }
    }

    /**
     * Inviting friends to a plaza: loads the friend list with scroll paging, offers OK and Cancel,
     * and returns the checked members to the target rather than calling the server.
     */
    private class TypePlazaOperation implements TypeOperation {

        @Override
        public int getScene() {
            return SquareManager.SCENE_PLAZA;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_plaza;
        }

        @Override
        public int getHeaderTextId() {
            return R.string.jp_synotia_sdk_square_title_select_participant;
        }

        @Override
        public int getChoiceMode() {
            return ListView.CHOICE_MODE_MULTIPLE;
        }

        @Override
        public ButtonOperation getLeftButtonOperaion() {
            return new OkButton(R.drawable.noahpass_party_park_button_a_x);

        }
        @Override
        public ButtonOperation getRightButtonOperation() {
            return new CancelButton();
        }

        @Override
        public void initFooterTextView() {
        }

        @Override
        public String getEmptyString() {
            return getActivity() == null ? null : getActivity().getResources().getString(R.string.jp_synotia_sdk_square_message_invitable_friends_not_found);
        }

        @Override
        public boolean isAlwaysShowFooterText() {
            return false;
        }

        @Override
        public void initFriendForLoad() {
            mFriend.setLoadListType(SquareFriend.LISTTYPE_FRIEND);
        }

        @Override
        public boolean usesGroup() {
            return true;
        }

        @Override
        public boolean usesScrollToUpdate() {
            return true;
        }
    }

    /**
     * Inviting more friends to an existing plaza. It keeps the title, header and Cancel button of
     * TypePlazaOperation, but loads the plaza list for the id in the arguments, sends invitations
     * through AddOkButton, and keeps a notice about invited friends in the footer.
     */
    private class TypeAddPlazaOperation extends TypePlazaOperation {

        @Override
        public int getScene() {
            return SquareManager.SCENE_PLAZA;
        }

        @Override
        public ButtonOperation getLeftButtonOperaion() {
            return new AddOkButton();
        }

        @Override
        public int getChoiceMode() {
            return ListView.CHOICE_MODE_MULTIPLE;
        }

        @Override
        public void initFooterTextView() {
            mFooterText.setText(R.string.jp_synotia_sdk_square_label_notice_invited_friend);
            mFooterText.setVisibility(TextView.VISIBLE);
        }

        @Override
        public String getEmptyString() {
            if (getActivity() == null) {
                return null;
            }
            Resources res = getActivity().getResources();
            StringBuilder message = new StringBuilder(res.getString(R.string.jp_synotia_sdk_square_message_invitable_friends_not_found));
            // The blank line separates the empty message from the invited-friend notice, which
            // this type shows even when the list is empty.
            message.append("\n");
            message.append("\n");
            message.append(res.getString(R.string.jp_synotia_sdk_square_label_notice_invited_friend));
            return message.toString();
        }

        @Override
        public boolean isAlwaysShowFooterText() {
            return true;
        }

        @Override
        public void initFriendForLoad() {
            Bundle args = getArguments();
            String id = args.getString(KEY_ID);
            mFriend.setLoadListType(SquareFriend.LISTTYPE_PLAZA);
            mFriend.setPlazaId(id);
        }

        @Override
        public boolean usesGroup() {
            return true;
        }

        @Override
        public boolean usesScrollToUpdate() {
            return true;
        }
    }

    /**
     * Unapproved members of a plaza: loads that plaza's pending list without scroll paging and
     * offers Approve and Cancel.
     */
    private class TypeUnapprovedOperaion implements TypeOperation {

        @Override
        public int getScene() {
            return SquareManager.SCENE_PLAZA;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_plaza;
        }

        @Override
        public int getHeaderTextId() {
            return R.string.jp_synotia_sdk_square_title_unapproved_list;
        }

        @Override
        public int getChoiceMode() {
            return ListView.CHOICE_MODE_MULTIPLE;
        }

        @Override
        public ButtonOperation getLeftButtonOperaion() {
            return new ApproveButton();
        }

        @Override
        public ButtonOperation getRightButtonOperation() {
            return new CancelButton();
        }

        @Override
        public void initFooterTextView() {
        }

        @Override
        public String getEmptyString() {
            return getActivity() == null ? null : getActivity().getResources().getString(R.string.jp_synotia_sdk_square_message_approvable_members_not_found);
        }

        @Override
        public boolean isAlwaysShowFooterText() {
            return false;
        }

        @Override
        public void initFriendForLoad() {
            Bundle args = getArguments();
            String id = args.getString(KEY_ID);
            mFriend.setLoadListType(SquareFriend.LISTTYPE_PLAZA_UNAPPROVED);
            mFriend.setPlazaId(id);
        }

        @Override
        public boolean usesGroup() {
            return false;
        }

        @Override
        public boolean usesScrollToUpdate() {
            return false;
        }
    }

    /**
     * Editing friends: pages through the friend list and offers hiding or blocking the checked
     * friends after a confirmation.
     */
    private class TypeEditFriendOperation implements TypeOperation {

        @Override
        public int getScene() {
            return SquareManager.SCENE_FRIEND;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_edit_friend;
        }

        @Override
        public int getHeaderTextId() {
            return R.string.jp_synotia_sdk_square_title_edit_friends;
        }

        @Override
        public int getChoiceMode() {
            return ListView.CHOICE_MODE_MULTIPLE;
        }

        @Override
        public ButtonOperation getLeftButtonOperaion() {
            return new InvisibleButton();
        }

        @Override
        public ButtonOperation getRightButtonOperation() {
            return new BlockButton();
        }

        @Override
        public void initFooterTextView() {
        }

        @Override
        public String getEmptyString() {
            return getActivity() == null ? null : getActivity().getResources().getString(R.string.jp_synotia_sdk_square_message_editable_friends_not_found);
        }

        @Override
        public boolean isAlwaysShowFooterText() {
            return false;
        }

        @Override
        public void initFriendForLoad() {
            mFriend.setLoadListType(SquareFriend.LISTTYPE_FRIEND);
        }

        @Override
        public boolean usesGroup() {
            return false;
        }

        @Override
        public boolean usesScrollToUpdate() {
            return true;
        }
    }

    /**
     * Hidden friends: loads only invisible friends and offers making them visible again or
     * blocking them.
     */
    private class TypeShowFriendOperation implements TypeOperation {

        @Override
        public int getScene() {
            return SquareManager.SCENE_OTHER;
        }

        @Override
        public int getTitleResourceId() {
            return R.string.jp_synotia_sdk_square_title_inivisible_list;
        }

        @Override
        public int getHeaderTextId() {
            return R.string.jp_synotia_sdk_square_title_invisible_friends;
        }

        @Override
        public int getChoiceMode() {
            return ListView.CHOICE_MODE_MULTIPLE;
        }

        @Override
        public ButtonOperation getLeftButtonOperaion() {
            return new VisibleButton();
        }

        @Override
        public ButtonOperation getRightButtonOperation() {
            return new BlockButton();
        }

        @Override
        public void initFooterTextView() {
        }

        @Override
        public String getEmptyString() {
            return getActivity() == null ? null : getActivity().getResources().getString(R.string.jp_synotia_sdk_square_message_invisible_friends_not_found);
        }

        @Override
        public boolean isAlwaysShowFooterText() {
            return false;
        }

        @Override
        public void initFriendForLoad() {
            mFriend.setLoadListType(SquareFriend.LISTTYPE_FRIEND);
            // Set on every load so that reloads and next pages also stay restricted to hidden
            // friends.
            mFriend.setMode(SquareFriend.MODE_INVISIBLE_ONLY);
        }

        @Override
        public boolean usesGroup() {
            return false;
        }

        @Override
        public boolean usesScrollToUpdate() {
            return true;
        }
    }

    /**
     * Stops the swipe spinner unless a load is still marked in flight.
     */
    private void clearRefreshingStatusIfNeeded() {
        if (!mFriendLoadFlag) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Cancels any running load and resets the flag and spinner, so the screen is not left in a
     * loading state when it returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mFriend != null) {
            mFriend.cancelToLoad();
        }
        mFriendLoadFlag = false;
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Shows an OK/Cancel dialog that targets this fragment with the given request code, so the
     * answer comes back through onActivityResult; while one is open, further calls are ignored.
     */
    private void showAlertDialog(String message, int requestCode) {
        if (!mIsShowingAlert) {
            SquareAlertDialog dialog =
                    SquareAlertDialog.createAlertDialog(SquareAlertDialog.TYPE_OKCANCEL, message);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(getFragmentManager(), null);
            mIsShowingAlert = true;
        }
    }
}
