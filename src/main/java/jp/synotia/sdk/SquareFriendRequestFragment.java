/*
 * Shows one request notice, passed in the arguments bundle under KEY_NOTICE_DETAIL, as a screen
 * with message, date, icon and two buttons, and sends the user's answer to the server. The
 * notice's type string picks a RequestType strategy once. That strategy supplies both button
 * labels and is the single click listener for both buttons, telling them apart by comparing the
 * clicked view with mAcceptButton. Friend requests send accept or reject through
 * replyFriendRequest, while plaza requests call approvePlazaRequest on accept and just close on
 * reject. A result code of 0 closes the fragment through the listener; any other code shows a
 * network error dialog and logs the error summary.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SquareFriendRequestFragment extends SquareFragmentBase {

	/**
	 * Bundle key for the SquareNoticeDetail parcelable; it is package-visible so code that creates
	 * this fragment can store the detail under the same key that every read here uses.
	 */
	static final String KEY_NOTICE_DETAIL = "detail";

	/**
	 * Assigned in onActivityCreated; both strategies decide accept versus reject by comparing the
	 * clicked View with this reference, so it must be set before any click arrives.
	 */
	private Button mAcceptButton = null;
	private Button mRejectButton = null;

	/**
	 * Created lazily by getRequestType and reused, so the labels and the listener set on both
	 * buttons come from one instance.
	 */
	private RequestType mRequestType = null;

	/**
	 * Strategy per notice type: two string resource ids for the button labels plus the click
	 * handling shared by both buttons.
	 */
	private interface RequestType extends View.OnClickListener {
		int getAcceptButtonId();

		int getRejectButtonId();
	}

	public class FriendRequest implements RequestType {

		@Override
		public int getAcceptButtonId() {
			return R.string.jp_synotia_sdk_square_button_accept;
		}

		@Override
		public int getRejectButtonId() {
			return R.string.jp_synotia_sdk_square_button_reject;
		}

		@Override
		public void onClick(View v) {
			SquareNoticeDetail detail = getArguments().getParcelable(KEY_NOTICE_DETAIL);
			// Only the two buttons use this listener, so any click other than the accept button
			// sends accept=false.
			replyFriendRequest(detail.getSquareId(), mAcceptButton == v);
		}
	}

	public class PlazaRequest implements RequestType {

		@Override
		public int getAcceptButtonId() {
			return R.string.jp_synotia_sdk_square_button_accept_plaza;
		}

		@Override
		public int getRejectButtonId() {
			return R.string.jp_synotia_sdk_square_button_reject_plaza;
		}

		@Override
		public void onClick(View v) {
			if (mAcceptButton == v) {
				SquareNoticeDetail detail = getArguments().getParcelable(KEY_NOTICE_DETAIL);
				approvePlazaRequest(detail.getPlazaId(), detail.getSquareId());
			} else {
				getListener().requestCloseFragment(SquareFriendRequestFragment.this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jp_synotia_sdk_fragment_friend_request, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();

		// The detail must already be in the arguments; click handlers read it again from there
		// rather than from a field.
		final SquareNoticeDetail detail = getArguments().getParcelable(KEY_NOTICE_DETAIL);

		TextView textView = (TextView) view.findViewById(R.id.jp_synotia_sdk_friendRequestMessageView);

		CharSequence spannedMessage = SquareUtil.createSpannedMessageIfNeeded(getActivity(), detail.getMessage(), detail.getNickName());
		textView.setText(spannedMessage);

		TextView dateView = (TextView) view.findViewById(R.id.jp_synotia_sdk_friendRequestDateView);
		dateView.setText(SquareUtil.dateToStringForUI(getActivity().getResources(), detail.getDate()));

		mAcceptButton = (Button) view.findViewById(R.id.jp_synotia_sdk_friendReqestAcceptButton);
		// Only the accept button receives the styling chosen from the listener's resource type.
		SquareResource.setButtonResource(mAcceptButton, getListener().requestResourceType());
		// This first call to getRequestType fixes the strategy for the fragment's lifetime.
		mAcceptButton.setText(getRequestType().getAcceptButtonId());
		mAcceptButton.setOnClickListener(getRequestType());

		mRejectButton = (Button) view.findViewById(R.id.jp_synotia_sdk_friendRequestRejectButton);
		mRejectButton.setText(getRequestType().getRejectButtonId());
		mRejectButton.setOnClickListener(getRequestType());

		final ImageView imageView = (ImageView) view.findViewById(R.id.jp_synotia_sdk_friendRequestIconView);
		// The icon arrives asynchronously; the callback assigns whatever bitmap it receives,
		// regardless of the result code.
		CachedIconDownloader.getInstance(getActivity()).downloadIcon(detail.getIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
			@Override
			public void onDownloadFinished(int result, String tag, Bitmap bmp) {
				imageView.setImageBitmap(bmp);
			}
		});
	}

	/**
	 * On success the fragment closes; on failure it stays open behind an error dialog, so the user
	 * can press a button again.
	 */
	private void replyFriendRequest(String toSquareId, boolean accept) {
		SquareFriend.replyFriendRequest(getActivity(), toSquareId, accept, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int result, Void response, String errorSummary) {
				// If no listener is available when the response arrives, the result is dropped:
				// nothing closes and no dialog is shown.
				if (getListener() == null) {
					return;
				}

				switch (result) {
				case 0:
					getListener().requestCloseFragment(SquareFriendRequestFragment.this);
					break;
				default:
					SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), result, errorSummary);
					SquareLog.e(false, "replyFriendRequest: " + errorSummary);
					break;
				}
			}
		});
	}

	/**
	 * Same response handling as replyFriendRequest, but approves a plaza request using the plaza
	 * id and square id from the notice detail.
	 */
	private void approvePlazaRequest(String plazaId, String squareId) {
		SquarePlaza.approveRequest(getActivity(), plazaId, squareId, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int result, Void response, String errorSummary) {
				if (getListener() == null) {
					return;
				}

				switch (result) {
				case 0:
					getListener().requestCloseFragment(SquareFriendRequestFragment.this);
					break;
				default:
					SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), result, errorSummary);
					SquareLog.e(false, "approvePlazaRequest: " + errorSummary);
					break;
				}
			}
		});
	}

	private RequestType getRequestType() {
		if (mRequestType == null) {
			SquareNoticeDetail detail = getArguments().getParcelable(KEY_NOTICE_DETAIL);
			// Comparing on the literal means a null type does not throw; "friend_request" and any
			// unmatched type, null included, get FriendRequest, and only "hiroba_request" gets
			// PlazaRequest.
			if ("friend_request".equals(detail.getType())) {
				mRequestType = new FriendRequest();
			} else if ("hiroba_request".equals(detail.getType())) {
				mRequestType = new PlazaRequest();
			} else {
				mRequestType = new FriendRequest(); // TODO デフォルトの振る舞いでいいのか
			}
		}

		return mRequestType;
	}

	/**
	 * Fixed screen settings: hidden menu, notice scene, back button on the left of the header and
	 * the notice title.
	 */
	@Override
	public int getMenuType() {
		return MENU_TYPE_INVISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_NOTICE;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_BACK;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.jp_synotia_sdk_square_title_notice;
	}
}
