/*
 * Lets the user pick friends to add to a plaza being created, as one step of a multi-screen flow
 * whose shared state lives in inputData(). onActivityCreated attaches an adapter over mFriend's
 * list and registers a finish listener, then starts the load. After a successful load, or on
 * resume once nothing is left on the server, the checks are restored from inputData's member list
 * and the buttons are wired. Checks flow from the ListView into mCheckedFriendStatus, and from
 * that map into inputData's member list, which openFragment does before opening the confirm
 * screen. The all and random buttons refill the map directly instead of reading the list.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 広場作成時にメンバーを選択する際のフラグメント
 */
public class SquarePlazaCreateSelectMemberFragment extends SquarePlazaCreateFragmentBase{

	/** メンバーの一覧を表示するリスト */
	private ListView mListView = null;
	/** 全員を選択するボタン */
	private Button mAllButton = null;
	/** ランダムで選択するボタン */
	private Button mRandomButton = null;
	/** 決定ボタン */
	private Button mDecideButton = null;
	/** フッターのテキスト */
	private TextView mFooterTextView = null;
	/** フレンド情報を保持 */
	private SquareFriend mFriend = new SquareFriend();
	/** HashMapにフレンド情報とチェックリストの選択状況を保持 */
	private HashMap<SquareFriendInfo, Boolean> mCheckedFriendStatus = null;
	
	
	/**
	 * フラグメント生成
	 * @param current パラメータ
	 */
	public static SquarePlazaCreateSelectMemberFragment createFragment(Bundle current){
		SquarePlazaCreateSelectMemberFragment fragment = new SquarePlazaCreateSelectMemberFragment();
		fragment.setParams(current);
		return fragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
        		R.layout.jp_synotia_sdk_fragment_create_plaza_select_members, container, false);
        mListView = (ListView)v.findViewById(android.R.id.list);
        mAllButton = (Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectMembersAllButton);
        mRandomButton =
        		(Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectMembersRandomButton);
        mDecideButton =
        		(Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaSelectMembersDecideButton);
        mFooterTextView =
        		(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaFooterTextView);
        return v;
    }
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// リストの内容をフレンドリストにする
        ArrayList<SquareFriendInfo> infoList = mFriend.getInfoList();
        SquareSelectMemberAdapter adapter = new SquareSelectMemberAdapter(
        		getActivity(),this, infoList);
        // Whenever the adapter calls this listener, the ListView's checks are copied into
        // mCheckedFriendStatus and then into inputData's member list, in that order, because the
        // second step reads the map the first one fills.
        adapter.setSaveSelectedItemsListener(
        		new SquareSelectMemberAdapter.SaveSelectedItemsListener() {
        			public void saveSelectedItems(SquareSelectMemberAdapter adapter) {
        				updateCheckListStatus();
        				setCheckedListToInputData();
        			}
				});
        mListView.setAdapter(adapter);
        // Multiple choice mode lets isItemChecked and setItemChecked track several rows at once,
        // which updateCheckListStatus and updateCheckedListFromInputData rely on.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mFriend.setOnFinishedListener(
        		new OnFinishedListener<Boolean>() {
        			@Override
					public void onFinished(int status, Boolean isReload, String errorMessage) {
        				// The load finishes asynchronously, so a result arriving after the
        				// fragment is hidden is dropped without touching views or showing a
        				// dialog.
        				if (!isVisible()) {
        					return;
						}
        				switch (status) {
						// Status 0 is treated as success; any other status shows the network error
						// dialog with that status and message.
						case 0:
							// フレンドの一覧取得後の処理
							// アダプタがnullの場合は何もしない
							if (mListView.getAdapter() == null) {
								break;
							}
							// Checks are restored before initButtons so that button visibility
							// reflects the list as it stands after the load.
							updateCheckedListFromInputData();
							initButtons();
							break;
						default:
							// 取得に失敗した場合、エラーを表示
							SquareAlertDialog.showNetworkErrorDialog(
									getActivity(), getFragmentManager(), status, errorMessage);
							break;
						}
					}
				});
        // フレンドリストの読み込み
        loadFriendList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once every friend is loaded, loadFriendList starts no request and no finish callback
		// arrives, so checks and buttons are restored here instead; otherwise the finish listener
		// does it.
		if (!mFriend.hasNextItemOnServer()) {
			updateCheckedListFromInputData();
			initButtons();
		}
	}
	
	/**
	 * 下のボタンの設定を行う
	 */
	private void initButtons() {
		// One listener serves all three buttons: decide reads the current checks from the list,
		// while all and random rebuild the map from the rule's player cap. Every path except a
		// missing rule info ends in openFragment.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == mDecideButton) {
					updateCheckListStatus();
				} else {
					String ruleId = inputData().getRuleId();
					SquarePlazaRuleInfo info = findRuleInfo(ruleId);
					// Without rule info for the stored rule id, the tap does nothing and the
					// screen stays open.
					if (info == null) {
						return;
					}
					// A stored maximum of zero or less counts as unset, so the rule's default
					// maximum is used.
					int maxPlayers = inputData().getMaxPlayers();
					if (maxPlayers <= 0) {
						maxPlayers = info.getDefaultMaxPlayers();
					}
					// The friend limit is one less than the player maximum; for example, a maximum
					// of 4 allows at most 3 checked friends.
					selectRandomOrAll(maxPlayers - 1);
				}
				openFragment();
			}
		};
		
		mDecideButton.setOnClickListener(onClickListener);
		// With no friends, all and random are hidden and the footer text is shown; decide still
		// proceeds, leaving the member list empty.
		if(mFriend.getInfoList().size() == 0){
			mAllButton.setVisibility(View.GONE);
			mRandomButton.setVisibility(View.GONE);
			mFooterTextView.setVisibility(View.VISIBLE);
		}else{
			mAllButton.setVisibility(View.VISIBLE);
			mRandomButton.setVisibility(View.VISIBLE);
			mAllButton.setOnClickListener(onClickListener);
			mRandomButton.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * フレンドリストの読み込み
	 */
	private void loadFriendList() {
		if (!mFriend.hasNextItemOnServer()) {
			// 既に全て取得済の場合は何もしない
			SquareLog.d(false,
					"SelectMemberList: loadFriendList is canceled."
							+ " Already all datas have been gotten.");
			return;
		}
		// The result arrives through the finish listener set in onActivityCreated, so that
		// listener must be registered before this is called.
		mFriend.setLoadListType(SquareFriend.LISTTYPE_PLAZA);
		mFriend.setUpdateItems(0);
		mFriend.loadInfoList(getActivity(), false);
	}
	
	/**
	 * ルールに規定された以下の人数のメンバーをランダムもしくは全員選択する
	 * @param count 上限人数
	 */
	private void selectRandomOrAll(int count) {
		// マップ初期化
		if (mCheckedFriendStatus == null) {
			mCheckedFriendStatus = new HashMap<SquareFriendInfo, Boolean>();
		} else {
			mCheckedFriendStatus.clear();
		}
		ArrayList<SquareFriendInfo> infoList = mFriend.getInfoList();
		// With count 3, a list of 3 friends checks all of them, while a list of 5 checks 3 at
		// random. A count of 0 with a non-empty list checks nobody.
		if (infoList.size() <= count) {
			selectAll();
		} else {
			selectRandom(count);
		}
	}
	
	/**
	 * ルールで許された人数以内のリストに含まれるSquareFriendInfoをランダムで
	 * チェック済みにする
	 * @param count チェックを入れる上限数
	 */
	private void selectRandom(int count) {
		ArrayList<SquareFriendInfo> infoList = mFriend.getInfoList();
		@SuppressWarnings("unchecked")
		ArrayList<SquareFriendInfo> shuffleList = (ArrayList<SquareFriendInfo>)infoList.clone();
		Collections.shuffle(shuffleList);
		for (int i = 0; i < count; i++) {
			mCheckedFriendStatus.put(shuffleList.get(i), true);
		}
	}
	
	/**
	 * リストに含まれるSquareFriendInfoを全てチェック済みにする
	 */
	private void selectAll() {
		ArrayList<SquareFriendInfo> infoList = mFriend.getInfoList();
		for (int i = 0; i < infoList.size(); i++) {
			mCheckedFriendStatus.put(infoList.get(i), true);
		}
	}
	
	/**
	 * チェック済みにしたメンバーを入力データに設定
	 */
	private void setCheckedListToInputData() {
		ArrayList<SquareFriendInfo> memberList = inputData().getMemberList();
		// The member list is rebuilt from the map's true entries, in HashMap iteration order
		// rather than list order; if no map exists yet, it is left empty.
		memberList.clear();
		if (mCheckedFriendStatus != null) {
			for (Map.Entry<SquareFriendInfo, Boolean> e : mCheckedFriendStatus.entrySet()) {
				if (e.getValue()) {
					memberList.add(e.getKey());
				}
			}
		}
	}
	
	/**
	 * リストビューからチェック済みか否かの情報を持つマップを取得する
	 */
	private void updateCheckListStatus() {
		// Each adapter row writes its own true or false value, so a row unchecked in the list
		// overwrites an earlier true. Entries for friends not in the adapter are kept.
		SquareSelectMemberAdapter adapter = (SquareSelectMemberAdapter)mListView.getAdapter();
		if (mCheckedFriendStatus == null) {
			mCheckedFriendStatus = new HashMap<SquareFriendInfo, Boolean>();
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			Object info = adapter.getItem(i);
			if (info instanceof SquareFriendInfo) {
				SquareFriendInfo friendInfo = (SquareFriendInfo)info;
				mCheckedFriendStatus.put(friendInfo, mListView.isItemChecked(i));
			}
		}
	}
	
	/**
	 * リストビューにあるチェック済か否か情報の復帰（画面復帰時に呼ばれるので注意）
	 */
	private void updateCheckedListFromInputData() {
		ArrayList<SquareFriendInfo> memberList = inputData().getMemberList();
		SquareSelectMemberAdapter adapter = (SquareSelectMemberAdapter)mListView.getAdapter();
		// All checks are cleared first so rows absent from the member list end up unchecked; if
		// the list or adapter is missing, everything stays unchecked.
		mListView.clearChoices();
		if (memberList == null || adapter == null) {
			return;
		}
		
		for (int i = 0; i < memberList.size(); i++) {
			SquareFriendInfo member = memberList.get(i);
			for (int j = 0; j < adapter.getCount(); j++) {
				Object item = adapter.getItem(j);
				// Matching uses SquareFriendInfo.equals against each adapter row, and a member is
				// checked only at the first matching row.
				if (member.equals(item)) {
					mListView.setItemChecked(j, true);
					break;
				}
			}
		}
		// Notifying the adapter redraws the rows with the restored checks.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 次の画面を開く
	 */
	private void openFragment() {
		// The map is copied into inputData before the confirm screen opens, and the confirm screen
		// receives the same arguments bundle.
		setCheckedListToInputData();
		SquarePlazaCreateConfirmFragment fragment =
				SquarePlazaCreateConfirmFragment.createFragment(getArguments());
        openFragment(fragment);
	}
	
	@Override
	protected int getCaptionId() {
		return R.string.jp_synotia_sdk_square_plaza_caption_member;
	}
	
}
