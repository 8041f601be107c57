/*
 * Shows one account-related message from a string resource id and a back button that returns to
 * SquareMyRoomFragment. createFragment puts the id into the fragment arguments. onActivityCreated
 * reads it back and wires the view once the layout exists.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * アカウント関係処理後のメッセージ表示に使用するFragment
 */
public class SquareAccountMessageFragment extends SquareFragmentBase {
	/**
	 * 表示するメッセージID
	 */
	private static final String KEY_MESSAGE_ID = "message_id";
	
	/**
	 * SquareAccountMessageFragmentを生成
	 * @param messageId 表示するメッセージのリソースID
	 * @return 生成したFragment
	 */
	static SquareAccountMessageFragment createFragment(int messageId) {
		// The id travels in the arguments Bundle rather than a field, so the Fragment framework
		// keeps it when the fragment is recreated.
		Bundle args = new Bundle();
		args.putInt(KEY_MESSAGE_ID, messageId);
		SquareAccountMessageFragment f = new SquareAccountMessageFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.jp_synotia_sdk_fragment_message_account, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// If the argument is absent, the id read here defaults to 0 and is passed to setText
		// unchanged.
		super.onActivityCreated(savedInstanceState);
		// メッセージ設定
		int messageId = getArguments().getInt(KEY_MESSAGE_ID, 0);
		TextView messageView = (TextView) getView().findViewById(
				R.id.jp_synotia_sdk_accountMessageView);
		messageView.setText(messageId);
		// 戻るButton設定
		Button backButton = (Button) getView().findViewById(R.id.jp_synotia_sdk_accountMessageBackButton);
		// Navigation goes back by the class name of SquareMyRoomFragment. When no listener is
		// attached, the click does nothing.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					getListener().requestBackToFragment(SquareMyRoomFragment.class.getName());
				}
			}
		});
	}

	/**
	 * These overrides set up the screen around the fragment: a visible menu, the friend scene, and
	 * a back button on the header's left.
	 */
	@Override
	public int getMenuType() {
		return MENU_TYPE_VISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_FRIEND;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_BACK;
	}

	/**
	 * Returns 0 rather than a string resource id for the title.
	 */
	@Override
	public int getTitleResourceId() {
		return 0;
	}
	
}
