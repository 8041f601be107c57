/*
 * Shows the notice list, loads further pages on scroll or pull-to-refresh, and opens the screen
 * that fits each tapped notice. onActivityCreated registers a listener on the shared SquareNotice
 * that fills or refreshes the adapter and stops the refresh spinner. It then wires the swipe and
 * scroll triggers and starts the first load. Some tapped notice types push a screen directly and
 * are marked read on the server. The rest first fetch the notice detail and choose the screen from
 * it. Every tap marks the item read locally.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * お知らせ画面 一覧で表示される項目や個別のお知らせ詳細画面へ遷移
 */
public class SquareNoticeFragment extends SquareListFragmentBase {
    @Override
    public int getTitleResourceId() {
        return R.string.jp_synotia_sdk_square_title_notice;
    }

    @Override
    public int getHeaderLeftMode() {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public int getScene() {
        return SquareManager.SCENE_NOTICE;
    }

    @Override
    public int getMenuType() {
        return MENU_TYPE_INVISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_noticelist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The notice list is a singleton shared with other callers; the listener set below
        // captures this fragment's refresh layout.
        final SquareNotice notice = SquareNotice.getInstance(getActivity());

        final SwipeRefreshLayout srl = (SwipeRefreshLayout) getView().findViewById(R.id.jp_synotia_sdk_noticeListSwipeRefreshLayout);
        final ListView listView = getListView();

        notice.setOnFinishedListener(new OnFinishedListener<Boolean>() {
            @Override
            public void onFinished(int errorCode, Boolean isReload, String errorMessage) {
                // Results that arrive while the fragment isn't visible skip the list update, but
                // the spinner is still stopped below.
                if (isVisible()) {
                    switch (errorCode) {
                        case 0: {
                            // The adapter is built once around the list returned here. Later
                            // results only call notifyDataSetChanged, so the adapter keeps showing
                            // the first list object it was given.
                            final ArrayList<SquareNoticeInfo> infoList = SquareNotice
                                    .getInstance(getActivity())
                                    .getInfoList();

                            SquareNoticeListAdapter adapter = (SquareNoticeListAdapter) getListAdapter();

                            if (adapter == null) {
                                setListAdapter(new SquareNoticeListAdapter(getActivity(), infoList));

                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            // 最新の情報を選択状態に
                            if (isReload) {
                                // On reload the list jumps back to the first item below any
                                // header, where the newest notice is.
                                getListView().setSelectionAfterHeaderView();
                            }
                        }
                            break;

                        default:
                            // Any nonzero code shows the network error dialog. That covers server
                            // codes, HTTP statuses and 1 for local errors.
                            SquareAlertDialog.showNetworkErrorDialog(SquareNoticeFragment.this
                                    .getActivity(), getFragmentManager(), errorCode, errorMessage);
                            break;
                    }
                }

                // Runs on success and failure alike, so the spinner is always turned off.
                srl.setRefreshing(false);
            }
        });

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the top without setting the spinner, since the
                // layout is already showing it.
                loadNoticeList(true, false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set once the last item is on screen. The load waits until scrolling stops, so a
            // single fling triggers one request.
            boolean mLoadFlag = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mLoadFlag && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    SquareLog.d(false, "NoticeFragment: loadNoticeList");
                    loadNoticeList(false, true);
                    mLoadFlag = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Example: with 20 items, first visible 15 and 5 visible, 15 + 5 = 20, so the end
                // is reached. With 0 items, 0 == 0 + 0 also sets the flag.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    mLoadFlag = true;
                }
            }
        });

        // First load: reload from the top and show the spinner immediately.
        loadNoticeList(true, true);
    }

    private void loadNoticeList(boolean isReload, boolean needToSetRefreshing) {
        SquareNotice notice = SquareNotice.getInstance(getActivity());

        // Paging stops after a short last page. A reload always goes through, so a refresh can
        // pick up new notices.
        if (!isReload && !notice.hasNextItemOnServer()) {
            SquareLog.d(false, "NoticeFragmet: loadNoticeList is canceled. Already all datas have been gotten.");
            return;
        }

        if (needToSetRefreshing) {
            SwipeRefreshLayout srl = (SwipeRefreshLayout) getView().findViewById(R.id.jp_synotia_sdk_noticeListSwipeRefreshLayout);
            srl.setRefreshing(true);
        }

        // The outcome arrives through the listener set in onActivityCreated, not here.
        SquareNotice.getInstance(getActivity()).loadInfoList(getActivity(), isReload);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Only the directly handled types call read below. The detail path does not, though the
        // row is still shown read locally.
        boolean isNeedToCallRead = false;
        SquareNoticeListAdapter adapter = (SquareNoticeListAdapter) getListAdapter();
        final SquareNoticeInfo info = adapter.getItem(position);
        final String noticeType = info.getType();

        // 遷移先を変えるためtypeで分岐
        if (SquareNotice.TYPE_PLAZA_INVITE.equals(noticeType)
                || SquareNotice.TYPE_PLAZA_APPROVAL.equals(noticeType)
                || SquareNotice.TYPE_PLAZA_END.equals(noticeType)) {
            // Plaza notices open that plaza's detail using the plaza id from the list entry.
            SquarePlazaDetailFragment nextFragment = SquarePlazaDetailFragment
                    .createFragment(info.getPlazaId());
            getListener().requestPushFragment(nextFragment);
            isNeedToCallRead = true;
            
        } else if (SquareNotice.TYPE_FRIEND_APPROVAL.equals(noticeType)
                || SquareNotice.TYPE_FRIEND_AUTO.equals(noticeType)
                || SquareNotice.TYPE_FRIEND_AUTO_RECEIVE.equals(noticeType)) {

            SquareFragmentListener listener = getListener();
            SquareFragmentInterface nextFragment = listener
                    .requestFragmentByScene(SquareManager.SCENE_FRIEND);
            listener.requestPushFragment(nextFragment);
            isNeedToCallRead = true;
            
        } else if (SquareNotice.TYPE_TUTORIAL_FRIEND.equals(noticeType)) {
            SquareFragmentListener listener = getListener();
            SquareAddFriendFragment nextFragment = new SquareAddFriendFragment();
            listener.requestPushFragment(nextFragment);
            
            isNeedToCallRead = true;
            
        } else if (SquareNotice.TYPE_TUTORIAL_PLAZA.equals(noticeType)) {
            SquareFragmentListener listener = getListener();
            SquareFragmentInterface nextFragment = listener
                    .requestFragmentByScene(SquareManager.SCENE_PLAZA);
            listener.requestPushFragment(nextFragment);
            
            isNeedToCallRead = true;
            
        } else {
            // まず詳細情報を取得し、
            // 次にイベントごとにFragmentを呼び分け
            info.getNoticeDetail(getActivity(), new OnFinishedListener<SquareNoticeDetail>() {
                @Override
                public void onFinished(int errorCode, SquareNoticeDetail detail, String errorMessage) {
                    // The fetch can finish after the fragment is detached. getActivity is then
                    // null, and nothing is shown.
                    if (getActivity() == null) {
                        return;
                    }

                    if (errorCode != 0) {
                        SquareAlertDialog.showNetworkErrorDialog(
                                SquareNoticeFragment.this
                                        .getActivity(),
                                SquareNoticeFragment.this
                                        .getFragmentManager(),
                                errorCode, errorMessage);

                    } else {
                        SquareFragmentListener listener = getListener();
                        if (listener != null) {
                            Bundle args = new Bundle();
                            args.putParcelable("detail", detail);

                            SquareFragmentInterface nextFragment = null;
                            if (SquareNotice.TYPE_FRIEND_REQUEST.equals(detail.getType())
                                    || SquareNotice.TYPE_PLAZA_REQUEST.equals(detail.getType())) {
                                nextFragment = new SquareFriendRequestFragment();

                            } else if (SquareNotice.TYPE_APP_INVITE.equals(detail.getType())) {
                                nextFragment = new SquareAppInvitedFragment();

                            } else {
                                // Detail types other than friend/plaza request and app invite push
                                // no screen.
                                return;
                            }
                            // The detail goes to the next screen as a Parcelable under the
                            // "detail" key.
                            nextFragment.fragment().setArguments(args);
                            listener.requestPushFragment(nextFragment);
                        }
                    }
                }
            });
        }

        if (isNeedToCallRead) {
            SquareNotice.read(getActivity(), info.getId());
        }

        // Runs at once for every tap, before any detail fetch finishes, so the row shows read even
        // if that fetch fails.
        info.setReadFlag(true);
        adapter.notifyDataSetChanged();
    }
}
