/*
 * Plaza list screen base: it owns one SquarePlaza loader, reloads from the first page in onStart,
 * fetches further pages as the user scrolls to the end, and cancels pending loads in onPause. Each
 * finished load comes back through a listener. On success it passes the loader's full list to the
 * subclass through updateAdapter, and on error it shows a network error dialog. Subclasses pick
 * what to fetch through getTarget and getListType. Tapping a row pushes a detail fragment for that
 * plaza's id.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;

public abstract class SquarePlazaListFragmentBase extends SquareListFragmentBase {
    /**
     * This one loader is shared by the load callback, the row click handler and the paging calls,
     * and its info list decides what each row position means.
     */
    private SquarePlaza mPlaza = new SquarePlaza();
    protected boolean mNeedToCancelLoad;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPlaza.setOnFinishedListener(new OnFinishedListener<Boolean>() {
            @Override
            public void onFinished(int errorCode, Boolean isReload, String message) {
                // Results that arrive while the fragment is not visible are ignored, so neither
                // the adapter nor an error dialog is touched.
                if (isVisible()) {
                    switch (errorCode) {
                    case 0: {
                        updateAdapter(mPlaza.getInfoList());
                        break;
                    }
                    default: {
                        SquareAlertDialog.showNetworkErrorDialog(
                                        getActivity(),
                                        getFragmentManager(),
                                        errorCode,
                                        message);
                        break;
                    }
                    }// end switch
                }// end if (shown)
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the loader's list directly, so the adapter filled by
                // updateAdapter must keep the same order and add no rows.
                SquarePlazaInfo info = mPlaza.getInfoList().get(position);
                SquarePlazaDetailFragment fragment = SquarePlazaDetailFragment.createFragment(info.getId());
                getListener().requestPushFragment(fragment);
            }
        });
        // load the next page once scrolling stops at the end of the list
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set once the last row is on screen, and cleared only after the next-page load has
            // been started.
            boolean mLoadFlag = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (mLoadFlag && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadPlazaList(false);
                    mLoadFlag = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows, 15 as the first visible row and 5 rows visible, 15 + 5 ==
                // 20, so the end of the list is showing.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    mLoadFlag = true;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        loadPlazaList(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlaza != null) {
            mPlaza.cancelToLoad();
        }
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
        return HEADERLEFT_TYPE_NOTICE;
    }

    protected abstract void updateAdapter(ArrayList<SquarePlazaInfo> list);
    protected abstract int getTarget();
    protected int getListType() {
        return SquarePlaza.LIST_TYPE_OPEN;
    }

    public void loadPlazaList(boolean isReload) {
        // A reload always runs; a next-page request runs only while the server reports more items,
        // and otherwise it is only logged.
        if (isReload || mPlaza.hasNextItemOnServer()) {
            mNeedToCancelLoad = false;
            int target = getTarget();
            mPlaza.setTarget(getTarget());
            // The list type is only applied for TARGET_ME; other targets keep whatever list type
            // the loader already holds.
            if (target == SquarePlaza.TARGET_ME) {
                mPlaza.setListType(getListType());
            }
            mPlaza.loadInfoList(getActivity(), isReload);
        } else {
            SquareLog.d(false, "PlazaList: loadPlazaList is canceled. Already all datas have been gotten.");
        }
    }

    protected void cancelToLoad() {
        mPlaza.cancelToLoad();
    }
}
