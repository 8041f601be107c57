/*
 * Feeds a ListView with one flat row sequence built from the user's profile, a collapsible block
 * of pending friend requests and the friend list. getCount, getItemViewType, isApplicantItem and
 * the two index converters all share one position layout, which mIsShowApplicants and the size of
 * the applicant list shift. getView picks a holder by row type, keeps it on the view's tag for
 * reuse, and binds the row by position. Row taps push a room fragment through the fragment given
 * to setFragment; the right-hand button opens an accept/reject dialog, sends an invite, or does
 * nothing while the friend is playing.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class SquareFriendListAdapter extends BaseAdapter {

	/**
	 * The row types run from 0 to 2 and must stay below VIEWTYPE_COUNT, because ListView uses
	 * getItemViewType as an index into its pools of recycled views.
	 */
	private static final int VIEWTYPE_CAPTION = 0;
	private static final int VIEWTYPE_PROFILE = 1;
	private static final int VIEWTYPE_FRIENDITEM = 2;
	private static final int VIEWTYPE_COUNT = 3;
	
	private Context mContext;
	private SquareFragmentInterface mFragment;
	private ArrayList<SquareFriendInfo> mFriendList;
	private ArrayList<SquareFriendInfo> mApplicantList;
	  
	private SquareUserProfile mProfile = null;
	/**
	 * When false, applicantCount returns 0, so the applicant rows disappear while their caption
	 * stays; tapping that caption flips the flag.
	 */
	private boolean mIsShowApplicants = true;
	
	public SquareFriendListAdapter(Context context,
			ArrayList<SquareFriendInfo> friendList, ArrayList<SquareFriendInfo> applicantList)
	{
		mContext = context;
		mFriendList = friendList;
		mApplicantList = applicantList;
	}
	
	public void setFragment(SquareFragmentInterface fragment) {
		mFragment = fragment;
	}
	
	public void setUserProfile(SquareUserProfile profile) {
		mProfile = profile;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	@Override
	public int getCount() {
		// Example: with 2 applicants expanded and 5 friends the total is 1 + 1 + 1 + 2 + 1 + 5 =
		// 11 rows, and collapsed it is 9. With no applicants the caption count is 0, so position 2
		// becomes the friend caption.
		return 1 // プロフィール見出し
				+ 1 + applicantCaptionCount() + applicantCount()	// プロフィール + 申請中の見出し・友達
				+ 1 	// 友達見出し
				+ mFriendList.size();	// 友達一覧
	}

	// (for ListView)
	// どの表示のViewか(0-2)
	@Override
	public int getItemViewType(int pos) {
		int result = VIEWTYPE_FRIENDITEM;
		switch (pos) {
		case 0:
		case 2:
			// 見出し
			result = VIEWTYPE_CAPTION;
			break;
			
		case 1:
			// プロフィール画面
			result = VIEWTYPE_PROFILE;
			break;
			
		default:
			// The friend caption follows the applicant rows. With 2 applicants shown it sits at 1
			// + 2 + 2 = 5, and with the applicants collapsed it sits at 3. With no applicants it
			// is position 2, which the case above already catches, so this test only matches when
			// an applicant caption exists.
			if (pos == applicantCaptionCount() + 2 + applicantCount()) {
				// 友達の見出し
				result = VIEWTYPE_CAPTION;
			} else {
				// それ以外は友達
				result = VIEWTYPE_FRIENDITEM;
			}
			break;
		}
		
		return result;
	}
	
	// pos 番目の項目が申請中か？
	private boolean isApplicantItem(int pos) {
		// True for positions 3 through applicantCount()+2; a collapsed or empty applicant list
		// gives a count of 0, so no row counts as an applicant.
		return (2 < pos) && (pos < applicantCount() + 3);
	}
	
	// 申請中の見出しの数（0/1）
	private int applicantCaptionCount() {
		return (mApplicantList.size() > 0)? 1: 0;
	}
	
	// 指定の View Pos から SquareFriendInfo を取得する
	private SquareFriendInfo getFriendInfo(int pos) {
		// Only FriendHolder calls this, for friend-item rows; a caption or profile position would
		// give a negative or out-of-range index.
		return (isApplicantItem(pos))? mApplicantList.get(getApplilcantItemIndexByViewPos(pos)): mFriendList.get(getFriendItemIndexByViewPos(pos));
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// 表示する申請中の友達の数（折りたたみ時は 0）
	private int applicantCount() {
		// A null list counts as no applicants here, and so does the collapsed state.
		return (mApplicantList != null && mIsShowApplicants)? mApplicantList.size(): 0;
	}
	
	// 指定の View Pos から mApplicantList のインデックスに変換する
	private int getApplilcantItemIndexByViewPos(int viewPos)
	{
		// 0 : プロフィール見出し
		// 1 : プロフィール
		// 2 : 申請中の見出し（申請が無い場合は友達見出し）
		// 3〜3+applicantCount()-1 : 申請中の友達
		// 続いて友達見出し、その後に友達
		return viewPos - 1 - 2;	// プロフィール + 見出し2つ
	}
	// 指定の View Pos から mFriendList のインデックスに変換する
	private int getFriendItemIndexByViewPos(int viewPos)
	{
		// 0 : プロフィール見出し
		// 1 : プロフィール
		// 2 : 申請中の見出し（申請が無い場合は友達見出し）
		// 3〜3+applicantCount()-1 : 申請中の友達
		// 続いて友達見出し、その後に友達
		return viewPos - (applicantCaptionCount() + 3 + applicantCount());	// 見出し + プロフィール + 申請中の項目

	}
	
	// 表示種別に応じた ViewHolder を作る
	private FriendListItemHolder createFriendListItemHolder(int type)
	{
		// The type always comes from getItemViewType, so one of the three cases matches.
		FriendListItemHolder holder = null;
		switch (type) {
		case VIEWTYPE_CAPTION:
			holder = new CaptionHolder();
			break;
			
		case VIEWTYPE_PROFILE:
			holder = new ProfileHolder();
			break;
			
		case VIEWTYPE_FRIENDITEM:
			holder = new FriendHolder();
			break;
		}
		return holder;	
	}
	
	// 項目の View を作成・再利用する
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendListItemHolder holder;
		// ListView passes back only a convertView of the same view type as this position, so the
		// holder on its tag fits the row kind.
		if(convertView == null){
			// 未インフレート
			holder = createFriendListItemHolder(getItemViewType(position));
			// infrate also stores the child views in the holder, so each holder belongs to exactly
			// one inflated view.
			convertView = holder.infrate(parent);
			convertView.setTag(holder);
		}else{
			// インフレート済み
			holder = (FriendListItemHolder)convertView.getTag();
		}
		// 項目リストより取得した情報を設定
		holder.setItemByPos(convertView, position);
		return convertView;
	}

	private class CaptionHolder implements FriendListItemHolder {
		@Override
		public View infrate(ViewGroup parent) {	
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// レイアウトxmlのインフレート
				return inflater.inflate(
						R.layout.jp_synotia_sdk_listitem_caption,
						parent,
						false);
		}

		@Override
		public void setItemByPos(View view, int position) {
			// The root of the caption layout is cast straight to TextView.
			TextView textView = (TextView)view;
			
			// 背景色
			int bgColor = R.color.noahpass_party_friend_bg_caption;

			textView.setBackgroundResource(bgColor);			
			
			// 文字色
			int textColor = R.color.noahpass_party_common_text_headline;
			textView.setTextColor(mContext.getResources().getColor(textColor));
			// 文字列
			int textId;
			int iconId = 0;
			View.OnClickListener onClickListener = null;
			// With no applicants, position 2 is the friend caption; the caption that follows the
			// applicant rows also ends up in the else branch.
			if (position == 0) {
				// プロフィール
				textId = R.string.jp_synotia_sdk_square_label_profile;
			} else if (position == 2 && mApplicantList.size() > 0) {
				// 申請中の友達
				textId = R.string.jp_synotia_sdk_square_label_applicant;
				// The arrow shows whether the applicant rows are currently expanded.
				iconId = (mIsShowApplicants)? R.drawable.noahpass_party_friend_arrow_open: R.drawable.noahpass_party_friend_arrow_close; 
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggle
						mIsShowApplicants = ! mIsShowApplicants;
						// Makes the adapter recompute the count and the row types, so the
						// applicant rows appear or vanish under the same caption.
						notifyDataSetChanged();  
					}
				};

			} else {
				// 友達一覧
				textId = R.string.jp_synotia_sdk_square_label_friend;
			}
			textView.setText(textId);
			// An iconId of 0 removes the right-hand arrow and a null listener removes the toggle,
			// so a recycled view reused as the friend caption drops both.
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
			textView.setOnClickListener(onClickListener);
		}
	}

	private class ProfileHolder implements FriendListItemHolder {
		// アイコン
		ImageView mIconView = null;
		// ユーザー名
		TextView mNameView = null;
		// ユーザーID
		TextView mUserIdView = null;

		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// レイアウトxmlのインフレート
			View view = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_user_profile,
					parent,
					false);
			// Viewの参照を保持
			mIconView = (ImageView)view.findViewById(R.id.jp_synotia_sdk_profileIconView);
			mNameView = (TextView)view.findViewById(R.id.jp_synotia_sdk_profileUserNameView);
			mUserIdView = (TextView)view.findViewById(R.id.jp_synotia_sdk_profileUserIdView);
			return view;
		}

		@Override
		public void setItemByPos(View view, int position) {
			// With no profile set, the row keeps whatever the layout or an earlier bind left in
			// it.
			if (mProfile != null) {
				final String nickName = mProfile.getNickName();
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// blockButton(true) stops repeated taps from pushing several fragments;
						// the fragment's own buttons use the same lock.
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);

							SquareMyRoomFragment fragment = SquareMyRoomFragment.createFragment(nickName);
		 					mFragment.getListener().requestPushFragment(fragment);	
		 				}
					}
				});
				// ユーザー名
				mNameView.setText(nickName);	
				// ユーザーID
				String userId = mContext.getResources().getString(R.string.jp_synotia_sdk_square_label_id, mProfile.getUserId());
				mUserIdView.setText(userId);

				String newTag = mProfile.getIconUrl();
				// The tag records the URL this view now wants. A slower download started by an
				// earlier bind of a recycled view fails the equals check below and is dropped.
				mIconView.setTag(newTag);

				CachedIconDownloader iconDl = CachedIconDownloader.getInstance(mContext);
				iconDl.downloadIcon(mProfile.getIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
					@Override
					public void onDownloadFinished(int errorCode, String url, Bitmap bitmap) {
						if ((errorCode == 0) && url.equals(mIconView.getTag())) {
							mIconView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	/**
	 * Binds applicant rows and friend rows alike; isApplicantItem decides which action the
	 * right-hand button offers.
	 */
	private class FriendHolder implements FriendListItemHolder {
		// アイコン
		ImageView mIconView = null;
		// フレンド名
		TextView mNameView = null;
		// online/offline アイコン
		ImageView mOnlineIconView = null;
		// online/offline テキスト
		TextView mOnlineTextView = null;
		// ゲームプレイ状態
		Button mPlayStateButton = null;
        View mPlayStateLayout = null;
		
		@Override
		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// レイアウトxmlのインフレート
			View view = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_friendlist,
					parent,
					false);
			// Viewの参照を保持
			mIconView = (ImageView)view.findViewById(R.id.jp_synotia_sdk_friendListIconView);
			mNameView = (TextView)view.findViewById(R.id.jp_synotia_sdk_friendListFriendNameView);
			mOnlineIconView = (ImageView)view.findViewById(R.id.jp_synotia_sdk_friendListOnlineIconView);
			mOnlineTextView = (TextView)view.findViewById(R.id.jp_synotia_sdk_friendListOnlineTextView);
			mPlayStateButton  = (Button)view.findViewById(R.id.jp_synotia_sdk_playStateButtonView);
            mPlayStateLayout = view.findViewById(R.id.jp_synotia_sdk_playStateButtonLayout);
			return view;
		}

		@Override
		public void setItemByPos(View view, int position) {
			final SquareFriendInfo info = getFriendInfo(position);
			if (info != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mFragment != null && !mFragment.isBlockButton()) {
							mFragment.blockButton(true);

							// Friends open by nickname and square ID, while the user's own profile
							// row passes only the nickname.
							SquareMyRoomFragment fragment = SquareMyRoomFragment.createFragment(info.getNickName(), info.getSquareId());
							mFragment.getListener().requestPushFragment(fragment);	
		 				}
					}
				});
				// フレンド名
				mNameView.setText(info.getNickName());
				
				// オンライン状態
				boolean isOnline = info.isOnline();
				int onlineIcon = 0;
				int onlineTextColor = 0;
				int onlineString = 0;
				// The online flag picks the text color, label and icon together, so all three
				// always agree.
				if (isOnline) {
					onlineTextColor = R.color.noahpass_party_friend_text_online;
					onlineString = R.string.jp_synotia_sdk_square_label_online;
					onlineIcon = R.drawable.noahpass_party_friend_online;
				} else {
					onlineTextColor = R.color.noahpass_party_friend_text_offline;
					onlineString = R.string.jp_synotia_sdk_square_label_offline;
					onlineIcon = R.drawable.noahpass_party_friend_offline;
				}
				mOnlineTextView.setTextColor(mContext.getResources().getColor(onlineTextColor));
				mOnlineTextView.setText(onlineString);
				mOnlineIconView.setImageResource(onlineIcon);
				
				int playStateColor;
				int playStateString;
				int playStateIcon = 0;
				// The applicant check comes first, so a pending requester who is also playing
				// still gets the confirm button.
				if(isApplicantItem(position)) {
					// 申請を受けている
					playStateString = R.string.jp_synotia_sdk_square_button_confirm;
					playStateIcon = R.drawable.noahpass_party_friend_selecticon_confirm;
					playStateColor = R.drawable.noahpass_party_friend_selectright_check;
					
					mPlayStateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mFragment != null && !mFragment.isBlockButton()) {
								mFragment.blockButton(true);

								Bundle data = new Bundle();
								// The friend info travels in the dialog's user data so that
								// SquareFriendListFragment.onActivityResult can tell which request
								// to answer; the button lock stays on until that result arrives.
								data.putParcelable(SquareFriendListFragment.KEY_FRIEND_INFO, info);

								String nickName = info.getNickName();
								String message = mContext.getResources().getString(R.string.jp_synotia_sdk_square_message_applicant, nickName);
								SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(SquareAlertDialog.TYPE_CUSTOM3BUTTON, message);
								dialog.addCustomButtonText(
										mContext,
										R.string.jp_synotia_sdk_square_button_accept,
										R.string.jp_synotia_sdk_square_button_reject,
										android.R.string.cancel);
								// The target fragment and REQUEST_CODE_APPLICANT send the chosen
								// button back to the fragment's onActivityResult.
								dialog.setTargetFragment(mFragment.fragment(), SquareFriendListFragment.REQUEST_CODE_APPLICANT);
								dialog.setUserData(data);

								dialog.show(mFragment.fragment().getFragmentManager(), null);

							}
						}
					});
				} else if (info.isGamePlay()) {
					// ゲームをプレイ中
					playStateString = R.string.jp_synotia_sdk_square_button_playing;
					playStateIcon = R.drawable.noahpass_party_friend_selecticon_play;
					playStateColor = R.drawable.noahpass_party_friend_selectright_play;
					
					// Cleared because this view may be recycled from an applicant or invite row
					// and would otherwise keep that row's handler.
					mPlayStateButton.setOnClickListener(null);
				} else {
					// 招待する
					playStateString = R.string.jp_synotia_sdk_square_button_invite;
					playStateIcon = R.drawable.noahpass_party_friend_selecticon_invite;
					playStateColor = R.drawable.noahpass_party_friend_selectright_invite;
					
					mPlayStateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mFragment != null && !mFragment.isBlockButton()) {
								mFragment.blockButton(true);

								SquareFriend.inviteApp(mContext, info.getSquareId(), new OnFinishedListener<Void>() {
									@Override
									public void onFinished(int errorCode, Void data, String message) {
										// Unlocks on success and on error, because the invite's
										// outcome ends here.
										mFragment.blockButton(false);
										if (errorCode == 0) {
											// The cast needs mContext to be a FragmentActivity to
											// reach the support fragment manager.
											SquareAlertDialog.showAlertDialog(mContext, ((FragmentActivity)mContext).getSupportFragmentManager(), SquareAlertDialog.TYPE_OK, R.string.jp_synotia_sdk_square_message_invite_finished);
										} else {
											SquareAlertDialog.showNetworkErrorDialog(mContext, ((FragmentActivity)mContext).getSupportFragmentManager(), errorCode, message);
										}
									}
								});
							}
						}
					});
				}
                // playStateColor holds a drawable resource, set here as the background of the
                // button's layout.
                mPlayStateLayout.setBackgroundResource(playStateColor);
                mPlayStateButton.setText(playStateString);
				mPlayStateButton.setCompoundDrawablesWithIntrinsicBounds(0, playStateIcon, 0, 0);
				
				String newTag = info.getIconUrl();
				mIconView.setTag(newTag);

				CachedIconDownloader iconDl = CachedIconDownloader.getInstance(mContext);
				// The same URL-tag check as the profile row keeps a late icon out of a recycled
				// row.
				iconDl.downloadIcon(info.getIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
					@Override
					public void onDownloadFinished(int errorCode, String url, Bitmap bitmap) {
						if ((errorCode == 0) && url.equals(mIconView.getTag())) {
							mIconView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	//--------------------------- use in convertView ---------------------------//
	// アダプター内で使う項目ホルダー
	private interface FriendListItemHolder{
		// 項目をインフレートする
		public View infrate(ViewGroup parent);
		// View と pos を結びつける
		public void setItemByPos(View view, int position);
	}
}
