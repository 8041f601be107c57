/*
 * Shows the plaza-creation confirmation screen. onCreateView binds the list and two buttons.
 * onActivityCreated reads the input data, clears the friend-only settings for the open type,
 * attaches the adapter and wires the buttons. The create button sends the data through
 * SquarePlaza.registerPlaza; on success it reports the plaza status to a parent fragment that
 * implements SquarePlazaFragmentListener. The detail button opens the detail-settings fragment
 * with this fragment's arguments. When a REQUEST_CODE_PLAZA_CREATE result comes back with
 * RESULT_BACK, the adapter gets the current input data and redraws.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

/**
 * プラザの作成確認時に呼び出される Fragment.
 */
public class SquarePlazaCreateConfirmFragment extends
		SquarePlazaCreateFragmentBase {

	// コントロール
	private ListView mListView = null;
	private Button mSubmitButton = null;
	private Button mDetailButton = null;
	// プラザ作成をしたかどうか
	private boolean mIsCreated = false;
	
	/**
	 * SquarePlazaCreateConfirmFragment のファクトリメソッド.
	 */
	public static SquarePlazaCreateConfirmFragment createFragment(Bundle current) {
		final SquarePlazaCreateConfirmFragment fragment = 
				new SquarePlazaCreateConfirmFragment();
		fragment.setParams(current);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Viewの生成及びコントロールの紐づけを行う
		View v = inflater.inflate(
				R.layout.jp_synotia_sdk_fragment_create_plaza_confirm, container, false);
		
		mListView = (ListView)v.findViewById(android.R.id.list);
		mSubmitButton = (Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmSubmitButton);
		mDetailButton = (Button)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmDetailButton);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 入力データの取得とリストのアダプタ生成に移る
		final SquarePlazaInputData data = inputData();
		
		// 「オープン」の場合は値をリセットする
		if(data.getTarget() == SquarePlazaInputData.TYPE_ALL) {
			// This changes the shared input data itself before the adapter is built. As a result,
			// the adapter shows no friend rows, and the detail row shows only the minimum count.
			data.getMemberList().clear();
			data.setMaxPlayers(0);
			data.setIsApproval(false);
		}
		
		// インデックス 0 と末尾はメンバーリストと異なる項目のビューを使うことになる
		final SquarePlazaCreateConfirmAdapter adapter = new SquarePlazaCreateConfirmAdapter(
				this, data);
		mListView.setAdapter(adapter);
		
		// 「作成」ボタンを押下した場合の処理
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks gate the request. blockButton(true) stops another tap from sending
				// while the request runs. mIsCreated is set only on success and never reset here,
				// so a created plaza is not registered again.
				if((!isBlockButton())&&(!mIsCreated)) {
					blockButton(true);
					
					// 通信し、成功したらFragmentへのメッセージ通信を行う
					SquarePlaza.registerPlaza(getActivity(),
							inputData(), new OnFinishedListener<SquarePlazaInfo>() {

						@Override
						public void onFinished(int errorId,
								SquarePlazaInfo plazaInfo, String message) {
							switch(errorId) {
							case 0:
								
								// プラザの作成完了通知を生成し、処理を戻す
								mIsCreated = true;
								final Fragment parent = getParentFragment();
								// If the parent does not implement the listener, nothing is
								// reported, but mIsCreated stays set.
								if(parent instanceof SquarePlazaFragmentListener) {
									final SquarePlazaFragmentListener listener =
											(SquarePlazaFragmentListener)parent;
									listener.onFinishedCreatePlaza(plazaInfo.getPlazaStatus());	
								}
								break;
								
							default:
								// On any nonzero errorId, the network error dialog is shown and
								// mIsCreated stays false, so the user can retry.
								SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorId, message);
								break;
							}
							
							// Runs after both the success and the error branch, so the buttons are
							// unblocked either way.
							blockButton(false);
						}
					});
				}
			}
		});
		
		// 「詳細設定」ボタンを押下した場合の処理
		mDetailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isBlockButton()) {
					
					// 詳細設定画面へ遷移する
					final SquarePlazaCreateDetailFragment fragment = 
							SquarePlazaCreateDetailFragment.createFragment(getArguments());
					openFragment(fragment);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case REQUEST_CODE_PLAZA_CREATE:
			if(resultCode == RESULT_BACK) {
				// リストのビューに影響があるため、通知する
				final SquarePlazaCreateConfirmAdapter adapter = 
						(SquarePlazaCreateConfirmAdapter)mListView.getAdapter();
				// The adapter keeps its own references to the data and the member list. The fresh
				// inputData() result is passed in first so that notifyDataSetChanged redraws from
				// it.
				adapter.setInputData(inputData());
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	protected int getCaptionId() {
		return R.string.jp_synotia_sdk_square_plaza_caption_confirm;
	}

}
