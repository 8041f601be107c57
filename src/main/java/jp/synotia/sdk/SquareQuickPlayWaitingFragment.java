/*
 * Shows the waiting screen after a quick join: a countdown from the info's time left, a member
 * list refreshed every few seconds, and a play button that hands the plaza and rule ids back to
 * the calling activity. Two runnables posted on the fragment's view reschedule themselves. The
 * active flags keep each one from being started twice, since onActivityCreated and onResume both
 * start them. When time runs out, the member callback shows the finished state, then either the
 * play button or a not-matched dialog, which is held back while paused.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/*
 * Fragment for quick play waiting screen
 */
public class SquareQuickPlayWaitingFragment extends SquareFragmentBase {

	/**
	 * The info travels in the arguments bundle and is read back in onActivityCreated.
	 */
	public static SquareQuickPlayWaitingFragment create(SquarePlazaQuickPlayInfo info) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_INFO, info);
		SquareQuickPlayWaitingFragment fragment = new SquareQuickPlayWaitingFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private static final String KEY_INFO = "info";
	private static final String KEY_COUNTDOUWN_TIME = "countdown_time";
	private static final int INTERVAL_MEMBER_UPDATE = 3000;	//ms

	private ListView mMemberListView;
	private SquarePlazaQuickPlayInfo mInfo;
	private Button mPlayButton;

	private View mLayout;

	private TextView mRemainView;
	private TextView mCountDownView;
	private TextView mMatchingView;

	private TextView mRuleView;

	// start time of countdown time
	private long mCountDownStartTime = 0;

	private boolean mIsPaused = false;
	/**
	 * Set when a not-matched result arrives while paused; onResume shows the dialog then and
	 * clears the flag.
	 */
	private boolean mWillShowMatchingFailedDialog = false;

	private Runnable mCountDownTask = new Runnable() {

		@Override
		public void run() {
			updateCount();
		}
	};

	private Runnable mUpdateMemberTask = new Runnable() {

		@Override
		public void run() {
			updateMembers();
		}
	};

	/**
	 * True while that task's chain is scheduled; cleared once the chain sees negative time left.
	 */
	private boolean mIsActiveCountTask = false;
	private boolean mIsActiveMemberTask = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_quick_play_waiting, container, false);

		// find views
		mMemberListView = (ListView) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingMemberListView);
		mPlayButton = (Button) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingPlayButton);

		mLayout = v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingLayout);

		mRemainView = (TextView) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingRemainView);
		mCountDownView = (TextView) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingCountDownView);
		mMatchingView = (TextView) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingMatchingView);
		mRuleView = (TextView) v.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingRuleView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get bundle data
		mInfo = getArguments().getParcelable(KEY_INFO);

		if (savedInstanceState != null) {
			// A restored start time keeps the countdown tied to its first start across recreation
			// instead of restarting it.
			mCountDownStartTime = savedInstanceState.getLong(KEY_COUNTDOUWN_TIME, System.currentTimeMillis());
		} else {
			// start countdown
			mCountDownStartTime = System.currentTimeMillis();
		}

		// create and set adapter
		SquareQuickPlayWaitingAdapter adapter = new SquareQuickPlayWaitingAdapter(getActivity(), mInfo);
		mMemberListView.setAdapter(adapter);

		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isBlockButton()) {
					blockButton(true);
					// The same three ids go to the listener and into the result extras before the
					// activity finishes.
					final String noahPartyId = getListener().getUserProfile().getSquareId();
					getListener().onPlay(noahPartyId, mInfo.getId(), mInfo.getRuleId());

					Intent intent = new Intent();
					intent.putExtra("noah_party_id", noahPartyId);
					intent.putExtra("hiroba_id", mInfo.getId());
					intent.putExtra("rule_id", mInfo.getRuleId());
					getActivity().setResult(NoahParty.RESULTCODE_PLAY_HIROBA, intent); // set play result when activity back to game.
					getActivity().finish();
				}
			}
		});

		mRuleView.setText(mInfo.getRuleOutline());

		startCountDown();
		startUpdateMembers();
	}

	private void startCountDown() {
		if (!mIsActiveCountTask) {
			mIsActiveCountTask = true;
			mRemainView.setVisibility(View.VISIBLE);
			mMatchingView.setVisibility(View.VISIBLE);
			mLayout.setBackgroundResource(R.drawable.noahpass_party_play_time_x); // set initial frame of animation
			// The cast relies on the background resource set just above being an animation
			// drawable.
			AnimationDrawable anim = (AnimationDrawable) mLayout.getBackground();
			anim.start();
			updateCount();
		}
	}

	private void startUpdateMembers() {
		if (!mIsActiveMemberTask) {
			mIsActiveMemberTask = true;
			updateMembers();
		}
	}

	/*
	 * Update countdown text and schedule next task.
	 * Please use only while active.
	 */
	private void updateCount() {
		if (getView() != null) {
			long count = count();
			// Example: a time left of 30 and 12,500 ms elapsed give a count of 17,500, which shows
			// 17; negative counts show 0.
			int viewCount = count > 0 ? (int) (count / 1000) : 0;	// second to show on the screen 

			mCountDownView.setText(getString(R.string.jp_synotia_sdk_square_message_second, viewCount));

			// Rescheduling continues while the count is 0 or more, so the last tick is the first
			// one that sees a negative count. The play button stays hidden during counting.
			if (count >= 0) {
				// schedule next task
				getView().postDelayed(mCountDownTask, 1000);
				mPlayButton.setVisibility(View.INVISIBLE);
			} else {
				// time out
				mIsActiveCountTask = false;
				// A start time of 0 makes count() hugely negative from then on, so later checks in
				// onResume and the saved state all see the time as over.
				mCountDownStartTime = 0;
			}

		}
	}

	/**
	 * Remaining milliseconds. Example: a time left of 30 at 31,000 ms after the start returns
	 * -1000.
	 */
	private long count() {
		// time left * 1000 - (now - start) = time (ms)
		return mInfo.getTimeLeft() * 1000 - (System.currentTimeMillis() - mCountDownStartTime);
	}

	/*
	 * Update member list and schedule next task.
	 * Please use only while active.
	 */
	private void updateMembers() {
		if (getActivity() != null) {
			mInfo.updateMemberList(getActivity(), new OnFinishedListener<SquarePlazaQuickPlayInfo>() {

				@Override
				public void onFinished(int errorCode, SquarePlazaQuickPlayInfo result, String errorMessage) {

					int plazaStatus = mInfo.getPlazaStatus();

					SquareQuickPlayWaitingAdapter adapter = (SquareQuickPlayWaitingAdapter) mMemberListView.getAdapter();
					adapter.notifyDataSetChanged();

					// The timeout outcome is decided only here, in the member callback, not by the
					// countdown task.
					if (count() >= 0) {
						// schedule next task
						if (getView() != null) {
							getView().postDelayed(mUpdateMemberTask, INTERVAL_MEMBER_UPDATE);
						}
					} else {
						// time out
						mIsActiveMemberTask = false;

						// The finished look is shown even when the last update failed.
						onCountDownFinished();
						// A failed update leaves the status stale, so the error is shown instead of an
						// outcome.
						if (errorCode != 0) {
							SquareAlertDialog.showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, errorMessage);
							return;
						}
						switch (plazaStatus) {
						case SquarePlaza.PLAZA_STATUS_OPEN: // matched: allow to play
							mPlayButton.setVisibility(View.VISIBLE);
							break;
						case SquarePlaza.PLAZA_STATUS_WAIT: // not matched
							// While paused, the dialog is held back through
							// mWillShowMatchingFailedDialog.
							if (mIsPaused) {
								mWillShowMatchingFailedDialog = true;
							} else {
								showMatchingFailedDialog();
							}
							break;
						default:
							break;

						}
					}
				}
			});
		}
	}

	private void showMatchingFailedDialog() {
		SquareAlertDialog.showAlertDialog(getActivity(), getFragmentManager(), SquareAlertDialog.TYPE_OK,
				R.string.jp_synotia_sdk_square_message_not_matched);
	}

	private void onCountDownFinished() {

		mCountDownView.setText(R.string.jp_synotia_sdk_square_message_count_down_finished);
		mRemainView.setVisibility(View.GONE);
		mLayout.setBackgroundResource(R.drawable.noahpass_party_play_time_finish);
		mMatchingView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPaused = false;
		// While time remains, this restarts any chain that is not active, and the flags stop a
		// running chain from doubling. After timeout, only the held-back dialog is shown.
		if (count() >= 0) {
			// time is left
			startCountDown();
			startUpdateMembers();
		} else {
			if (mWillShowMatchingFailedDialog) {
				mWillShowMatchingFailedDialog = false;
				showMatchingFailedDialog();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nothing is removed from the view's queue here; only the flag changes.
		mIsPaused = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the start time lets a recreated fragment continue the same countdown.
		outState.putLong(KEY_COUNTDOUWN_TIME, mCountDownStartTime);
	}

	@Override
	public int getMenuType() {
		return MENU_TYPE_INVISIBLE;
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
		return R.string.jp_synotia_sdk_square_title_quick_play;
	}

}
