/*
 * Backs a list view that shows one plaza's details: a header row, a caption row, one row per
 * member, and a delete button row when the viewer is the admin of a waiting plaza. The constructor
 * and setDeteil call updateStatus, which derives shared state from the plaza and user status: the
 * status icon, the header's action button, whether members appear as ranking rows, and whether the
 * delete row exists. getView asks getItemViewType for the row kind and builds a matching holder
 * that inflates and caches the row's views in the view tag. It then calls the holder's
 * setItemByPos on every bind. Click handlers go through the fragment given to setFragment, whose
 * button block stops repeated taps. Icons arrive asynchronously from the shared
 * CachedIconDownloader, and view tags let late results for a recycled row be dropped.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.synotia.sdk.CachedIconDownloader.OnDownloadFinishedListener;

/**
 * Rows are fixed by position. Position 0 is the detail header and 1 is the caption. Positions 2 to
 * 1 + memberCount are members, and 2 + memberCount is the delete button when mDeleteButtonCount is
 * 1.
 */
class SquarePlazaDetailAdapter extends BaseAdapter {

	/**
	 * Plaza kinds used as the first index of STATUS_LIST. getPlazaType picks one.
	 */
	private static final int TYPE_OPEN = 0;
	private static final int TYPE_FRIEND = 1;
	private static final int TYPE_OFFICIAL = 2;

	/**
	 * Display statuses held in mStatus. They index STATUS_ICON_RESOURCE directly, so their order
	 * must match that array's six entries.
	 */
	private static final int STATUS_OPEN = 0;
	private static final int STATUS_WAIT_TO_OPEN = 1;
	private static final int STATUS_WANTED = 2;
	private static final int STATUS_WAIT_TO_APPROVE = 3;
	private static final int STATUS_NOT_JOIN = 4;
	private static final int STATUS_CLOSE = 5;

	/**
	 * Which single action button the detail header shows. DetailHolder.setItemByPos switches on
	 * it.
	 */
	private static final int SHOW_BUTTON_TYPE_NOTHING = 0;
	private static final int SHOW_BUTTON_TYPE_PLAY = 1;
	private static final int SHOW_BUTTON_TYPE_INVITE = 2;
	private static final int SHOW_BUTTON_TYPE_JOIN = 3;

	/**
	 * Values returned by getItemViewType. They must stay in the range 0 to VIEWTYPE_COUNT - 1,
	 * because the list recycles views per type.
	 */
	private static final int VIEWTYPE_DETAIL = 0;
	private static final int VIEWTYPE_BUTTON = 1;
	private static final int VIEWTYPE_CAPTION = 2;
	private static final int VIEWTYPE_MEMBER_LIST = 3;
	private static final int VIEWTYPE_RANKING = 4;
	private static final int VIEWTYPE_COUNT = 5;

	/**
	 * Indexed as [plaza type][user status index][plaza status]. The last index is getPlazaStatus()
	 * used directly, so every plaza status value must be 0, 1 or 2. For example, TYPE_FRIEND with
	 * user index 2 gives STATUS_WAIT_TO_APPROVE for the first two plaza statuses and STATUS_CLOSE
	 * for the third.
	 */
	private static final int[][][] STATUS_LIST = {
			{ { STATUS_OPEN, STATUS_WAIT_TO_OPEN, STATUS_CLOSE },
					{ STATUS_OPEN, STATUS_WANTED, STATUS_CLOSE },
					{ STATUS_OPEN, STATUS_WANTED, STATUS_CLOSE } },
			{ { STATUS_OPEN, STATUS_WAIT_TO_OPEN, STATUS_CLOSE },
					{ STATUS_OPEN, STATUS_NOT_JOIN, STATUS_CLOSE },
					{ STATUS_WAIT_TO_APPROVE, STATUS_WAIT_TO_APPROVE, STATUS_CLOSE } },
			{ { STATUS_OPEN, STATUS_WAIT_TO_OPEN, STATUS_CLOSE },
					{ STATUS_OPEN, STATUS_WAIT_TO_OPEN, STATUS_CLOSE },
					{ STATUS_OPEN, STATUS_WAIT_TO_OPEN, STATUS_CLOSE } } };

	// [所属][状態] -> 表示するボタン種別
	private static final int[][] SHOW_BUTTON_TYPE_LIST = {
			{ SHOW_BUTTON_TYPE_PLAY, SHOW_BUTTON_TYPE_INVITE,
					SHOW_BUTTON_TYPE_NOTHING },
			{ SHOW_BUTTON_TYPE_JOIN, SHOW_BUTTON_TYPE_JOIN,
					SHOW_BUTTON_TYPE_NOTHING },
			{ SHOW_BUTTON_TYPE_NOTHING, SHOW_BUTTON_TYPE_NOTHING,
					SHOW_BUTTON_TYPE_NOTHING } };

	/**
	 * Digit images indexed by a decimal digit 0 to 9. setRankResources uses them to draw two-digit
	 * ranks.
	 */
	private static final int[] NUM_ICON_RESOURCE = {
			R.drawable.noahpass_party_park_number0,
			R.drawable.noahpass_party_park_number1,
			R.drawable.noahpass_party_park_number2,
			R.drawable.noahpass_party_park_number3,
			R.drawable.noahpass_party_park_number4,
			R.drawable.noahpass_party_park_number5,
			R.drawable.noahpass_party_park_number6,
			R.drawable.noahpass_party_park_number7,
			R.drawable.noahpass_party_park_number8,
			R.drawable.noahpass_party_park_number9, };

	/**
	 * Status icons indexed by mStatus, in the same order as the STATUS_ constants.
	 */
	private static final int[] STATUS_ICON_RESOURCE = {
			R.drawable.noahpass_party_park_mode_open,
			R.drawable.noahpass_party_park_mode_openwaiting,
			R.drawable.noahpass_party_park_mode_enter,
			R.drawable.noahpass_party_park_mode_approvalwaiting,
			R.drawable.noahpass_party_park_mode_nojoin,
			R.drawable.noahpass_party_park_mode_finish, };

	/**
	 * Replaced by setDeteil. Every holder reads it at bind time rather than copying it, so a
	 * rebind after setDeteil shows the new data.
	 */
	private SquarePlazaDetail mInfo;
	private FragmentActivity mActivity;
	/**
	 * Compared with the admin id to grant the delete row and to hide match-mode buttons. Compared
	 * with member ids to mark the own row. Sent with the play result.
	 */
	private String mSquareId;

	private int mStatus = STATUS_OPEN;
	private int mShowButtonType = SHOW_BUTTON_TYPE_NOTHING;

	/**
	 * Null until setFragment is called. Click handlers use it to block repeated taps and to open
	 * follow-up screens, and most of them check it for null first.
	 */
	private SquarePlazaDetailFragment mFragment;

	/**
	 * Both flags are set by updateStatus. The member flag is false only for a waiting plaza and
	 * chooses ranking or plain member rows. The caption flag is false for a user who is awaiting
	 * approval, not joined or invited. Together they pick one of three caption texts.
	 */
	private boolean mIsCaptionTypeRanking;
	private boolean mIsMemberTypeRanking;

	/**
	 * Either 0 or 1: the number of delete button rows after the members.
	 */
	private int mDeleteButtonCount;

	/**
	 * updateStatus runs at once, so info must be non-null when the adapter is built.
	 */
	public SquarePlazaDetailAdapter(FragmentActivity activity,
			SquarePlazaDetail info, String squareId) {
		mActivity = activity;
		mInfo = info;
		mSquareId = squareId;
		updateStatus();
	}

	/**
	 * Recomputes the derived state for the new detail. It does not notify the list, so the caller
	 * must refresh the adapter for rows to redraw.
	 */
	public void setDeteil(SquarePlazaDetail detail) {
		mInfo = detail;
		updateStatus();
	}

	/**
	 * Derives mStatus, mShowButtonType, the two ranking flags and the delete row count from mInfo.
	 * Every display decision made later reads these fields.
	 */
	private void updateStatus() {
		// Resets to defaults first, so values from a previous detail never survive a plaza status
		// outside the switch.
		mDeleteButtonCount = 0;
		mIsMemberTypeRanking = true;
		mIsCaptionTypeRanking = true;

		switch (mInfo.getPlazaStatus()) {
		case SquarePlaza.PLAZA_STATUS_WAIT: {
			mIsMemberTypeRanking = false;
			// The delete row is granted only to the admin of a plaza that is still waiting.
			if (mSquareId.equals(mInfo.getAdminId())) {
				mDeleteButtonCount = 1;
			}
			break;
		}
		case SquarePlaza.PLAZA_STATUS_OPEN:
		case SquarePlaza.PLAZA_STATUS_CLOSE: {
			mIsMemberTypeRanking = true;
			break;
		}
		}

		// User statuses other than the three below keep index 0 and the ranking caption.
		int userStatusIndex = 0;
		switch (mInfo.getUserStatus()) {
		case SquarePlaza.USER_STATUS_APPROVAL: {
			userStatusIndex = 2;
			mIsCaptionTypeRanking = false;
			break;
		}
		case SquarePlaza.USER_STATUS_NOT_JOIN:
		case SquarePlaza.USER_STATUS_INVITE: {
			userStatusIndex = 1;
			mIsCaptionTypeRanking = false;
			break;
		}
		}

		int type = getPlazaType();

		// For example, an official plaza (type 2) gives STATUS_OPEN for the first plaza status
		// whatever the user status, because every row of that slice starts with it.
		mStatus = STATUS_LIST[type][userStatusIndex][mInfo.getPlazaStatus()];

		if (mInfo.isMatchMode() && mInfo.getAdminId().equals(mSquareId)) {
			// The admin of a match-mode plaza sees no play, invite
			// or join button.
			mShowButtonType = SHOW_BUTTON_TYPE_NOTHING;
		} else {
			// Unlike STATUS_LIST, this lookup ignores plaza type. User index 1 gives JOIN for the
			// first two plaza statuses and NOTHING for the third.
			mShowButtonType = SHOW_BUTTON_TYPE_LIST[userStatusIndex][mInfo
					.getPlazaStatus()];
		}
	}

	@Override
	public int getCount() {
		int memberCount = mInfo.getMemberDataCount();
		// Two fixed rows, plus the optional delete row, plus one per member. For example, a
		// waiting plaza with 3 members viewed by its admin has 6 rows.
		return (2 + mDeleteButtonCount) + memberCount;
	}

	@Override
	public Object getItem(int position) {
		// Only member rows have an item. The header, caption and delete rows return null.
		int firstMemeberPos = 2;
		Object ret = null;
		SquarePlazaDetail.MemberData[] member = mInfo.getMemberData();
		if (firstMemeberPos <= position
				&& position < firstMemeberPos + member.length) {
			ret = member[position - firstMemeberPos];
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the position is used as the id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		int ret;
		if (position == 0) {
			ret = VIEWTYPE_DETAIL;
		} else if (position == 1) {
			ret = VIEWTYPE_CAPTION;
		} else {
			int memberCount = mInfo.getMemberDataCount();
			// Member rows are checked before the delete row, so the delete row always comes right
			// after the last member.
			if (2 <= position && position < 2 + memberCount) {
				if (mIsMemberTypeRanking) {
					ret = VIEWTYPE_RANKING;
				} else {
					ret = VIEWTYPE_MEMBER_LIST;
				}
			} else if (mDeleteButtonCount != 0
					&& position == 2 + memberCount) {
				ret = VIEWTYPE_BUTTON;
			} else {
				// Any other position falls back to a member row type.
				if (mIsMemberTypeRanking) {
					ret = VIEWTYPE_RANKING;
				} else {
					ret = VIEWTYPE_MEMBER_LIST;
				}
			}
		}
		return ret;
	}

	public void setFragment(SquarePlazaDetailFragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Maps a list position to a member index. The first member sits at position 2, so it maps to
	 * index 0.
	 */
	private int getRankingItemIndexByViewPos(int viewPos) {
		return viewPos - 2;
	}

	/**
	 * Official status overrides the publish target. Any target other than everyone counts as a
	 * friend plaza.
	 */
	private int getPlazaType() {
		int ret;
		if (mInfo.isOfficial()) {
			ret = TYPE_OFFICIAL;
		} else {
			switch (mInfo.getPublishTarget()) {
			case SquarePlazaDetail.PUBLISH_TARGET_EVERYONE: {
				ret = TYPE_OPEN;
				break;
			}
			default: {
				ret = TYPE_FRIEND;
				break;
			}
			}
		}
		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		PlazaDetailListItemHolder holder;
		// A new row gets a holder chosen by its view type. The list reuses convertView only within
		// the same type, so the tag cast matches the row.
		if (convertView == null) {
			holder = createItemHolder(position);
			view = holder.infrate(parent);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (PlazaDetailListItemHolder) view.getTag();
		}

		// Rebinds on every call, because a recycled view still shows the data of whatever row it
		// displayed before.
		holder.setItemByPos(view, position);

		return view;
	}

	/**
	 * Maps the row's view type to the holder that knows that row's layout. Inflation happens
	 * afterward in getView.
	 */
	private PlazaDetailListItemHolder createItemHolder(int pos) {
		PlazaDetailListItemHolder holder;
		int type = getItemViewType(pos);
		switch (type) {
		case VIEWTYPE_DETAIL: {
			holder = new DetailHolder();
			break;
		}
		case VIEWTYPE_RANKING: {
			holder = new RankingHolder();
			break;
		}
		case VIEWTYPE_MEMBER_LIST: {
			holder = new MemberHolder();
			break;
		}
		case VIEWTYPE_BUTTON: {
			holder = new ButtonHolder();
			break;
		}
		case VIEWTYPE_CAPTION: {
			holder = new CaptionHolder();
			break;
		}
		default:
			holder = null;
		}
		return holder;
	}

	/**
	 * Replaces any listener on target. A tap blocks further buttons and asks the fragment's
	 * listener to push a room fragment for the given name and id. Taps do nothing while mFragment
	 * is null or blocked.
	 */
	private void setOnClickListenerForMember(View target, final String name,
			final String squareId) {
		target.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFragment != null && !mFragment.isBlockButton()) {
					mFragment.blockButton(true);
					SquareMyRoomFragment myRoomFragment = SquareMyRoomFragment
							.createFragment(name, squareId);
					mFragment.getListener().requestPushFragment(myRoomFragment);
				}
			}

		});
	}

	/**
	 * infrate runs once per new row view and keeps the child views it finds. setItemByPos then
	 * fills them for each position bound to that view.
	 */
	interface PlazaDetailListItemHolder {
		View infrate(ViewGroup parent);

		void setItemByPos(View view, int position);
	}

	class CaptionHolder implements PlazaDetailListItemHolder {

		TextView mTextView;

		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_plaza_detail_caption,
					parent, false);
			mTextView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailCaptionView);
			return view;
		}

		@Override
		public void setItemByPos(View hView, int position) {

			String text;
			// With both flags set, the caption shows rank, player count and score, plus the raid
			// score after a space. With ranking members only, it shows the label without rank,
			// plus the raid score on a new line. Otherwise it shows the member label.
			if (mIsMemberTypeRanking && mIsCaptionTypeRanking) {
				StringBuilder builder = new StringBuilder(mInfo.getScore());
				if (mInfo.isRaid()) {
					appendRaidScore(builder.append(' '));
				}
				text = mActivity.getResources().getString(
						R.string.jp_synotia_sdk_square_label_plaza_ranking,
						mInfo.getRank(), mInfo.getPlayerNum(),
						builder.toString());
			} else if (mIsMemberTypeRanking) {
				text = mActivity
						.getResources()
						.getString(
								R.string.jp_synotia_sdk_square_label_plaza_ranking_without_rank);
				if (mInfo.isRaid()) {
					text = appendRaidScore(
							new StringBuilder(text).append('\n')).toString();
				}
			} else {
				text = mActivity
						.getResources()
						.getString(
								R.string.jp_synotia_sdk_square_label_plaza_member);
			}
			mTextView.setText(text);
		}

		/**
		 * Appends the total score for a count-up raid, and the remaining score otherwise. A null
		 * builder is replaced by a new one, and the same builder is returned for chaining.
		 */
		private StringBuilder appendRaidScore(StringBuilder builder) {
			if (builder == null) {
				builder = new StringBuilder();
			}
			if (mInfo.isCountUpRaid()) {
				builder.append(mInfo.getTotalScore());
			} else {
				builder.append(mInfo.getRemainingScore());
			}
			return builder;
		}
	}

	class ButtonHolder implements PlazaDetailListItemHolder {

		Button mButton;

		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_plaza_detail_button,
					parent, false);
			mButton = (Button) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailButtonView);
			return view;
		}

		@Override
		public void setItemByPos(View hView, int position) {
			// Sizes are given in dp and converted to pixels for this screen: 30dp high, 10dp top
			// and side padding.
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			int height = BitmapUtil.dipToPixel(dm, 30);
			int paddingTop = BitmapUtil.dipToPixel(dm, 10);
			int paddingBottom = 0;
			int text = R.string.jp_synotia_sdk_square_button_delete_plaza;
			int bg = R.drawable.noahpass_party_common_button_a_x;

			// Set again on each bind. The tap opens an OK/cancel confirmation targeted at the
			// fragment, and the fragment handles the delete request code.
			mButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mFragment.isBlockButton()) {
						mFragment.blockButton(true);
						SquareAlertDialog.showAlertDialogForResult(mActivity,
								mActivity.getSupportFragmentManager(),
								mFragment, SquarePlazaDetailFragment.REQUEST_CODE_CONFIRM_DELETE_PLAZA, SquareAlertDialog.TYPE_OKCANCEL,
								R.string.jp_synotia_sdk_square_message_delete_plaza);
					}
				}

			});

			int paddingSide = BitmapUtil.dipToPixel(dm, 10);
			// The button takes the full width at the fixed height. The padding is applied to the
			// row's root view, not to the button.
			mButton.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height));
			hView.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);
			mButton.setBackgroundResource(bg);
			mButton.setText(text);
		}
	}

	class DetailHolder implements PlazaDetailListItemHolder {
		TextView mMessageView;
		TextView mTypeView;
		TextView mNameView;
		ImageView mFeatureIconView;
		ImageView mStatusView;
		ImageView mAdminIconView;
		ImageView mOfficialBadge;
		TextView mAdminNameView;
		Button mPlayButton;
		Button mActionButton;
		Button mJoinButton;
		Button mUnapprovedButton;
		TextView mIdView;
		TextView mRuleDetailView;

		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_plaza_detail_info,
					parent, false);

			mStatusView = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailStatusView);
			mMessageView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailMessageView);
			mTypeView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailTypeView);
			mNameView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailNameView);
			mFeatureIconView = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailFeatureIconView);
			mAdminIconView = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailAdminIconView);
			mOfficialBadge = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailOfficialBadgeView);
			mAdminNameView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailAdminTextView);
			mPlayButton = (Button) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailPlayButton);
			mActionButton = (Button) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailInviteButton);
			mUnapprovedButton = (Button) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailUnapprovedButton);
			mJoinButton = (Button) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailJoinButton);
			mIdView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailIdView);
			mRuleDetailView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaDetailRuleDetailView);

			return view;
		}

		@Override
		public void setItemByPos(View hView, int position) {
			// The icon comes from mStatus as computed by updateStatus.
			mStatusView.setImageResource(STATUS_ICON_RESOURCE[mStatus]);

			if (mInfo.hasUnapproved()) {
				mUnapprovedButton.setVisibility(View.VISIBLE);
				mUnapprovedButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);
							mFragment.startUnapprovedFragment();
						}
					}

				});
			} else {
				mUnapprovedButton.setVisibility(View.GONE);
			}

			// All three buttons are hidden and the layout is shown before the switch, so a
			// recycled header keeps no button from an earlier bind.
			mPlayButton.setVisibility(View.GONE);
			mActionButton.setVisibility(View.GONE);
			mJoinButton.setVisibility(View.GONE);
			hView.findViewById(R.id.jp_synotia_sdk_plazaDetailButtonLayout).setVisibility(View.VISIBLE);

			switch (mShowButtonType) {
			case SHOW_BUTTON_TYPE_PLAY: {
				mPlayButton.setVisibility(View.VISIBLE);
				mPlayButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// When a fragment exists, the tap is ignored if buttons are blocked and
						// blocks them otherwise. Without a fragment, play still proceeds.
						if (mFragment != null) {
							if (mFragment.isBlockButton()) {
								return;
							} else {
								mFragment.blockButton(true);
							}
						}

						if (mFragment != null && mFragment.getListener() != null) {
							mFragment.getListener().onPlay(mSquareId,
									mInfo.getId(), mInfo.getRuleId());
						}

						// Returns the ids to the caller as the activity result, then closes the
						// activity.
						Intent data = new Intent();
						data.putExtra("noah_party_id", mSquareId);
						data.putExtra("hiroba_id", mInfo.getId());
						data.putExtra("rule_id", mInfo.getRuleId());
						mActivity.setResult(NoahParty.RESULTCODE_PLAY_HIROBA, data);
						mActivity.finish();
					}

				});
				break;
			}
			case SHOW_BUTTON_TYPE_INVITE: {
				mActionButton.setVisibility(View.VISIBLE);

				mActionButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);
							mFragment.startInviteFragment();
						}
					}

				});

				break;
			}
			case SHOW_BUTTON_TYPE_JOIN: {
				mJoinButton.setVisibility(View.VISIBLE);

				mJoinButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);
							// 広場に参加しますか？
							SquareAlertDialog dialog = SquareAlertDialog
									.createAlertDialog(
											mActivity,
											SquareAlertDialog.TYPE_OKCANCEL,
											R.string.jp_synotia_sdk_square_message_join_in_plaza);
							// The plaza id travels with the dialog so the fragment can read it
							// when the dialog returns REQUEST_CODE_JOIN_IN_PLAZA.
							Bundle bundle = new Bundle();
							bundle.putString("plazaId", mInfo.getId());
							dialog.setUserData(bundle);
							dialog.setTargetFragment(mFragment, SquarePlazaDetailFragment.REQUEST_CODE_JOIN_IN_PLAZA);
							dialog.show(mFragment.getFragmentManager(), null);
						}
					}
				});
				break;
			}
			default:
				// The button layout, shown again above for each rebind, is hidden only when the
				// plaza has no button to show and no BBS.
				if (!mInfo.usesBbs()) {
					View buttonLayout = hView
							.findViewById(R.id.jp_synotia_sdk_plazaDetailButtonLayout);
					buttonLayout.setVisibility(View.GONE);
				}
			}

			// Held in a final local so the admin icon click can use it later.
			final String name = mInfo.getAdminName();
			mMessageView.setText(mInfo.getMessage());

			// Match-mode plazas hide the plaza name.
			if (mInfo.isMatchMode()) {
				mNameView.setVisibility(View.GONE);
			} else {
				mNameView.setVisibility(View.VISIBLE);
				mNameView.setText(mInfo.getName());
			}
			mTypeView.setText(mInfo.getPublishTargetStringId());

			// The icon is cleared and tagged with its URL before the download. The callback then
			// sets the bitmap only while the tag still matches, dropping results meant for an
			// earlier bind.
			if (mInfo.isOfficial() || mInfo.isMatchMode()) {
				mFeatureIconView.setImageBitmap(null);
				mFeatureIconView.setTag(mInfo.getOfficialIconUrl());

				CachedIconDownloader downloader = CachedIconDownloader
						.getInstance(mActivity);
				downloader
						.downloadIcon(
								mInfo.getOfficialIconUrl(),
								new CachedIconDownloader.OnDownloadFinishedListener() {

									@Override
									public void onDownloadFinished(int result,
											String url, Bitmap bitmap) {
										// Only a result of 0 whose URL still equals the tag sets
										// the bitmap.
										if (result == 0
												&& url.equals(mFeatureIconView
														.getTag())) {
											mFeatureIconView
													.setImageBitmap(bitmap);
										}
									}
								});
				mOfficialBadge.setVisibility(View.VISIBLE);
				// Match mode and official plazas share the badge view but use different images.
				if (mInfo.isMatchMode()) {
					mOfficialBadge
							.setImageResource(R.drawable.noahpass_party_park_invitationicon);
				} else {
					mOfficialBadge
							.setImageResource(R.drawable.noahpass_party_park_officialicon);
				}
			} else {
				mFeatureIconView.setImageResource(mInfo.getFeatureIconId());
				// INVISIBLE rather than GONE, so the badge keeps its space in the layout.
				mOfficialBadge.setVisibility(View.INVISIBLE);
			}

			mAdminNameView.setText(name);
			mRuleDetailView.setText(mInfo.getRuleOutline());

			String adminIconUrl = mInfo.getAdminIconUrl();
			// The listener is cleared on each bind and added only after the admin icon loads, so a
			// recycled header never opens a previous admin's room.
			mAdminIconView.setTag(adminIconUrl);
			mAdminIconView.setOnClickListener(null);

			mIdView.setText(hView.getResources().getString(
					R.string.jp_synotia_sdk_square_label_id, mInfo.getId()));
			final String squareId = mInfo.getAdminId();

			CachedIconDownloader downloader = CachedIconDownloader
					.getInstance(mActivity);
			downloader
					.downloadIcon(
							adminIconUrl,
							new CachedIconDownloader.OnDownloadFinishedListener() {
								@Override
								public void onDownloadFinished(int result,
										String url, Bitmap bitmap) {
									if (result == 0
											&& url.equals(mAdminIconView
													.getTag())) {
										mAdminIconView.setImageBitmap(bitmap);
										// The admin icon leads to the admin's room only for
										// non-official plazas whose admin id is not "0".
										if (!mInfo.isOfficial()
												&& !"0".equals(squareId)) {
											setOnClickListenerForMember(
													mAdminIconView, name,
													squareId);
										}
									}
								}
							});
		}
	};

	/**
	 * Reuses the member binding with a ranking layout and adds the rank and score views.
	 * getResourceId selects the layout.
	 */
	class RankingHolder extends MemberHolder {
		View mDigitLayout;
		ImageView mRankIconView;
		ImageView mDigit1View;
		ImageView mDigit2View;
		TextView mScoreView;

		@Override
		protected int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_detail_rank;
		}

		@Override
		public View infrate(ViewGroup parent) {
			// The super call runs first: it inflates this class's layout through getResourceId and
			// finds the member views shared with MemberHolder.
			View view = super.infrate(parent);
			mRankIconView = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingIconView);
			mScoreView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingScoreView);
			mDigitLayout = view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingDigitLayout);
			mDigit1View = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingDigitView1);
			mDigit2View = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingDigitView2);
			return view;
		}

		@Override
		public void setItemByPos(View hView, int position) {
			// The rank and score are set, then the super call binds the name, icon and action
			// button.
			int memberPos = getRankingItemIndexByViewPos(position);
			SquarePlazaDetail.MemberData member = mInfo.getMemberData()[memberPos];
			setRankResources(member.mRank);
			mScoreView.setText(member.mScore);
			super.setItemByPos(hView, position);
		}

		/**
		 * Ranks 1 to 3 show a medal icon and hide the digits. Ranks 4 to 99 show digit images and
		 * hide the icon. For example, rank 42 draws 4 then 2.
		 */
		private void setRankResources(int rank) {
			int iconResource;
			int num1;
			int num2;
			if (rank < 100) {
				if (rank < 4) {
					switch (rank) {
					case 1: {
						iconResource = R.drawable.noahpass_party_park_ranking_a;
						break;
					}
					case 2: {
						iconResource = R.drawable.noahpass_party_park_ranking_b;
						break;
					}
					case 3: {
						iconResource = R.drawable.noahpass_party_park_ranking_c;
						break;
					}
					default: {
						return;
					}
					}

					mRankIconView.setVisibility(View.VISIBLE);
					mRankIconView.setImageResource(iconResource);
					mDigitLayout.setVisibility(View.GONE);
				} else {
					// num1 is the tens digit and num2 the units digit. Rank 7 gives 0 and 7.
					num1 = rank / 10;
					num2 = rank % 10;

					mRankIconView.setVisibility(View.GONE);
					mDigitLayout.setVisibility(View.VISIBLE);
					mDigit2View.setImageResource(NUM_ICON_RESOURCE[num2]);

					// Single-digit ranks hide the tens digit, so rank 7 shows one image.
					if (rank < 10) {
						mDigit1View.setVisibility(View.GONE);
					} else {
						mDigit1View.setVisibility(View.VISIBLE);
						mDigit1View.setImageResource(NUM_ICON_RESOURCE[num1]);
					}
				}
			}
		}

	}

	/**
	 * Plain member row; subclasses swap the layout through getResourceId.
	 */
	class MemberHolder implements PlazaDetailListItemHolder {
		View mLayout;
		View mButtonLayout;
		ImageView mUserIconView;
		TextView mNameView;
		TextView mActionButton;

		protected int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_detail_member;
		}

		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(getResourceId(), parent, false);
			mUserIconView = (ImageView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingUserIconView);
			mNameView = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingUserNameView);
			mLayout = view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingLayout);
			mButtonLayout = view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingActionButtonLayout);
			mActionButton = (TextView) view
					.findViewById(R.id.jp_synotia_sdk_plazaRankingActionView);
			return view;
		}

		/**
		 * Chooses the action button's look, with this precedence: own row, friend, official plaza,
		 * then everyone else. Only the last case gets its own listener, a friend request dialog.
		 * The others open the member's room.
		 */
		private void setMemberButton(SquarePlazaDetail.MemberData member) {
			OnClickListener onClickListener = null;
			final String memberId = member.mSquareId;
			final String memberName = member.mUserName;

			int backgroundResource;
			int actionIcon;
			int actionTextId;

			if (mSquareId.equals(member.mSquareId)) {
				backgroundResource = R.drawable.noahpass_party_park_selectright_own;
				actionIcon = R.drawable.noahpass_party_park_selecticon_own;
				actionTextId = R.string.jp_synotia_sdk_square_button_own;
			} else if (member.mIsFriend) {
				backgroundResource = R.drawable.noahpass_party_park_selectright_friend;
				actionIcon = R.drawable.noahpass_party_park_selecticon_friend;
				actionTextId = R.string.jp_synotia_sdk_square_button_friend;
			} else if (mInfo.isOfficial()) {
				backgroundResource = R.drawable.noahpass_party_park_selectright_official;
				// An icon of 0 means no drawable, and a text id of 0 means no text.
				actionIcon = 0;
				actionTextId = 0;
			} else {
				backgroundResource = R.drawable.noahpass_party_park_selectright_add;
				actionIcon = R.drawable.noahpass_party_park_selecticon_add;
				actionTextId = R.string.jp_synotia_sdk_square_button_add;
				onClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);
							String message = mActivity
									.getResources()
									.getString(
											R.string.jp_synotia_sdk_square_dialog_request_friend,
											memberName);
							// A yes/no dialog whose bundle carries the requested member id back to
							// the fragment under REQUEST_CODE_FRIEND_REQUEST.
							SquareAlertDialog dialog = SquareAlertDialog
									.createAlertDialog(SquareAlertDialog.TYPE_YESNO, message);
							Bundle userData = new Bundle();
							userData.putString("requestSquareId", memberId);
							dialog.setUserData(userData);
							dialog.setTargetFragment(mFragment, SquarePlazaDetailFragment.REQUEST_CODE_FRIEND_REQUEST);
							dialog.show(mActivity.getSupportFragmentManager(),
									null);
						}
					}
				};
			}

			mButtonLayout.setBackgroundResource(backgroundResource);
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(0, actionIcon, 0,
					0);
			// 0 is not a string resource, so the text is cleared instead.
			if (actionTextId == 0) {
				mActionButton.setText(null);
			} else {
				mActionButton.setText(actionTextId);
			}

			// The listener is replaced on every bind, so a recycled row never keeps an earlier
			// member's handler.
			if (onClickListener == null) {
				setOnClickListenerForMember(mButtonLayout, memberName, memberId);
			} else {
				mButtonLayout.setOnClickListener(onClickListener);
			}
		}

		@Override
		public void setItemByPos(View hView, int position) {

			int memberPos = getRankingItemIndexByViewPos(position);
			SquarePlazaDetail.MemberData member = mInfo.getMemberData()[memberPos];

			setMemberButton(member);

			mNameView.setText(member.mUserName);
			// Tag before downloading so the callback can drop a bitmap that belongs to a member
			// this recycled row showed earlier; the old member's icon is cleared first.
			mUserIconView.setImageBitmap(null);
			mUserIconView.setTag(member.mIconUrl);

			// Tapping anywhere on the row opens that member's room, separately from the action
			// button.
			setOnClickListenerForMember(hView, member.mUserName,
					member.mSquareId);

			CachedIconDownloader downloader = CachedIconDownloader
					.getInstance(mActivity);
			downloader.downloadIcon(member.mIconUrl,
					new OnDownloadFinishedListener() {

						@Override
						public void onDownloadFinished(int result, String url,
								Bitmap bitmap) {
							// Same guard as the header icons: only a result of 0 with a URL that
							// still matches the tag is shown.
							if (result == 0
									&& url.equals(mUserIconView.getTag())) {
								mUserIconView.setImageBitmap(bitmap);
							}
						}
					});
		}

	}

}
