/*
 * Runs the friends screen: it drives two SquareFriend loaders, one for friends and one for pending
 * requests, and hands their lists to SquareFriendListAdapter. Loads start in onActivityCreated, on
 * pull-to-refresh and when the list reaches its bottom. Each loader's completion clears its own
 * flag and goes through onLoadFinished, which stops the spinner once both loaders are idle and
 * then redraws the list or reports the error. Answers from the applicant dialog come back through
 * onActivityResult, go to the server and trigger a full reload; the shared button lock keeps taps
 * from firing twice while this is pending.
 */
package jp.synotia.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class SquareFriendListFragment extends SquareListFragmentBase  {


	/**
	 * The adapter stores the applicant under this Bundle key for the confirm dialog, and
	 * onActivityResult reads it back.
	 */
	static final String KEY_FRIEND_INFO = "friend_info";

	/**
	 * Passed to the confirm dialog as its request code, so onActivityResult knows an applicant
	 * answer has arrived.
	 */
	static final int REQUEST_CODE_APPLICANT = 1;

	
    // 友達
    private SquareFriend mFriend = new SquareFriend();

    // リクエスト中
    private SquareFriend mApplicant = new SquareFriend();

    // 各リスト読み込み状態
    private boolean mFriendLoadFlag = false;
    /**
     * Each flag is true from the start of its load until its listener runs; both must be false
     * before the spinner stops.
     */
    private boolean mApplicantLoadFlag = false;
    
	private SwipeRefreshLayout mRefreshLayout = null;
	
	private Button mAddButton = null;
	private Button mEditButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.jp_synotia_sdk_fragment_friendlist, container, false);
		
		mAddButton = (Button)v.findViewById(R.id.jp_synotia_sdk_friendAddButton);
		mEditButton = (Button)v.findViewById(R.id.jp_synotia_sdk_friendEditButton);
		mRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.jp_synotia_sdk_friendRefreshLayout);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final SquareFragmentListener listener = getListener();
		
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isBlockButton()) {
					blockButton(true);

					SquareAddFriendFragment addFriendFragment = new SquareAddFriendFragment();
					listener.requestPushFragment(addFriendFragment);	
				}
			}
		});
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isBlockButton()) {
					blockButton(true);

					SquareSelectMemberFragment selectMemberFragment = SquareSelectMemberFragment.createFragment(SquareSelectMemberFragment.TYPE_EDIT_FRIEND);
					listener.requestPushFragment(selectMemberFragment);	
				}
			}
		});
			    

        // The listeners are set before the first loadFriendList call so that no result arrives
        // without one.
        mFriend.setOnFinishedListener(new OnFinishedListener<Boolean>() {

			@Override
			public void onFinished(int errorCode, Boolean isReload, String message) {
				mFriendLoadFlag = false;
				 onLoadFinished(errorCode, isReload, message);
			}
        	
        });
        mApplicant.setOnFinishedListener(new OnFinishedListener<Boolean>() {
			@Override
			public void onFinished(int errorCode, Boolean isReload, String message) {
				mApplicantLoadFlag = false;
				 onLoadFinished(errorCode, isReload, message);
			}

        });
        // The first load fetches both lists from the start and turns the spinner on.
        loadFriendList(true, true);
        
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe gesture already shows its own spinner, so needToSetRefreshing is
				// false.
				loadFriendList(true, false);
			}
		});

        ListView listView = getListView();
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean mLoadFlag = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mLoadFlag && scrollState == SCROLL_STATE_IDLE) {
					SquareLog.d(false, "FriendList: loadFriendList");
					// Asks only for the next page; loadFriendList skips the request when neither
					// list has more items on the server.
					loadFriendList(false, true);
					mLoadFlag = false;
	            }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 最下部到達チェック
		        if (totalItemCount == visibleItemCount + firstVisibleItem) {   
		            mLoadFlag = true;
		        }
			}
		});
        
        ArrayList<SquareFriendInfo> friendInfoList = mFriend.getInfoList();
        ArrayList<SquareFriendInfo> applicantInfoList = mApplicant.getInfoList();
               
		// The adapter reads these lists on every redraw, so notifyDataSetChanged after a load
		// shows whatever they hold at that point.
		SquareFriendListAdapter adapter = new SquareFriendListAdapter(getActivity(), friendInfoList, applicantInfoList);
		
        // ListView アダプターをセット
		adapter.setFragment(this);
		adapter.setUserProfile(listener.getUserProfile());
        setListAdapter(adapter);

		// チュートリアルの表示チェック
		SquarePref pref = getListener().requestPref();
		if (!pref.isShownGuideFriend()) {
			SquareTutorialDialog dialog = SquareTutorialDialog.createDialog(SquareTutorialDialog.TYPE_FRIEND);
			getListener().requestPushDialog(dialog);
    	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_APPLICANT:
		    // A missing button extra is treated as cancel.
		    final int btnId = data.getIntExtra("button", DialogInterface.BUTTON_NEUTRAL);
		    switch (btnId) {
			case DialogInterface.BUTTON_NEUTRAL:
				// キャンセル
				blockButton(false);
				break;
			default:
				// 申請への回答
				Bundle bundle = data.getBundleExtra("userdata");
				SquareFriendInfo info = bundle.getParcelable(KEY_FRIEND_INFO);
				// The positive button accepts; any other button that is not neutral sends a
				// refusal.
				boolean isAccept = (btnId == DialogInterface.BUTTON_POSITIVE) ? true: false;;
				SquareFriend.replyFriendRequest(getActivity(), info.getSquareId(), isAccept, new OnFinishedListener<Void>() {
					@Override
					public void onFinished(int errorCode, Void data, String message) {
						// Releases the lock either way, since it has been held since the confirm
						// button was tapped.
						blockButton(false);
						SquareFragmentListener listener = getListener();
						// When no listener is returned, neither the reload nor the error dialog
						// runs.
						if (listener != null) {
							switch (errorCode) {
							case 0:
								// 一覧を再読み込み
								loadFriendList(true, true);
								break;
								
							default:
								SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, message);
								break;
							}
						}
					}
				});
				break;
			}
			break;
			
		default:
			break;
		}
	}

	// リスト要素読み込み完了
	private void onLoadFinished(int errorCode, boolean isReload, String message) {
		// Runs before the branch so that a failed load also stops the spinner once both loaders
		// are done.
		clearRefreshingStatusIfNeeded();
		
		switch (errorCode) {
		case 0:
			// 成功
			SquareFriendListAdapter adapter = (SquareFriendListAdapter)getListAdapter();
			adapter.notifyDataSetChanged();
			break;
		default:
			// ロードキャンセル + エラー
			cancelToLoad();
			SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, message);
			break;
		}
	}

	// リスト要素読み込み開始
	private void loadFriendList(boolean isReload, boolean needToSetRefreshing) {
		
		final boolean hasNextItemOnServer = mFriend.hasNextItemOnServer() || mApplicant.hasNextItemOnServer(); 
		
		// A reload always runs; paging runs only while at least one list still has items on the
		// server.
		if (isReload || hasNextItemOnServer) {
			
			if(needToSetRefreshing)
			{
				SwipeRefreshLayout mRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.jp_synotia_sdk_friendRefreshLayout);
				
				mRefreshLayout.setRefreshing(true);
			}
			
			// Each list is fetched separately, so when paging, the next page is requested only for
			// a list that has one.
			if (isReload || mFriend.hasNextItemOnServer()) {
				mFriend.setMode(SquareFriend.MODE_VISIBLE_ONLY);
				mFriend.loadInfoList(getActivity(), isReload);
				mFriendLoadFlag = true;
			}
			if (isReload || mApplicant.hasNextItemOnServer()) {
				mApplicant.setMode(SquareFriend.MODE_VISIBLE_ONLY);
				// This list type makes the second loader fetch pending requests instead of
				// friends.
				mApplicant.setLoadListType(SquareFriend.LISTTYPE_APPLICANT);
				mApplicant.loadInfoList(getActivity(), isReload);
				mApplicantLoadFlag = true;
			}
			
		} else {
			SquareLog.d(false, "FriendList: loadFriendList is canceled. Already all datas have been gotten.");
		}
	}

	// ロードキャンセル
	private void cancelToLoad() {
		mFriend.cancelToLoad();
		mApplicant.cancelToLoad();
	}
	
	// リフレッシュアニメーションクリア
	private void clearRefreshingStatusIfNeeded() {
		if (!mFriendLoadFlag && !mApplicantLoadFlag) {
			mRefreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mFriend != null) {
			mFriend.cancelToLoad();
		}
		SwipeRefreshLayout mRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.jp_synotia_sdk_friendRefreshLayout);
		// Stops the spinner without checking the load flags.
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onDestroyView() {
		// The request list may still be loading; its result must not reach a view that is gone.
		cancelToLoad();
		super.onDestroyView();
	}

	@Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	}

	@Override
	public int getScene() {
		// Identifies this screen to SquareManager as the friend scene.
		return SquareManager.SCENE_FRIEND;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_NOTICE;
	}


	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_friend;
	}
}
