/*
 * Fills the list on the plaza-creation confirmation screen. Position 0 is a summary row with the
 * type, the name with its feature icon, the rule outline and the friend caption. The last position
 * is a detail row with the time limit, the player counts and the board approval. Each position in
 * between shows one invited friend from the member list. getView builds a holder for the row's
 * view type when a view is first inflated, keeps it in the view's tag and reuses it when the list
 * recycles that view. Holders read the shared mData and mMemberList fields, which setInputData
 * replaces before a refresh.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * プラザの作成確認画面のアダプタ.
 */
class SquarePlazaCreateConfirmAdapter extends BaseAdapter {

	// ビューの種類
	private static final int VIEWTYPE_INFO = 0;
	private static final int VIEWTYPE_MEMBER = 1;
	private static final int VIEWTYPE_DETAIL = 2;
	/**
	 * Must equal the number of view types above; the list needs getItemViewType results in the
	 * range 0 to this count minus one.
	 */
	private static final int VIEWTYPE_COUNT  = 3;
	
	
	/**
	 * 各ビューに対応するビューホルダのインターフェース.
	 */
	private static interface ItemHolder {
		/**
		 * 引数のViewGroupに従ってインフレートする.
		 */
		public View infrate(ViewGroup parent);
		/**
		 * Positionに従ってアイテムをセットする.
		 */
		public void setItemByPos(View view, int position);
	}
	
	/**
	 * プラザ作成情報を表示する ViewHolder.
	 */
	private class InfoHolder implements ItemHolder {
		public TextView mTypeView;
		public TextView mNameAndFeatureView;
		public TextView mRuleView;
		public TextView mFriendCaption;
		
		@Override
		public View infrate(ViewGroup parent) {
			final LayoutInflater inflater = 
					(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_create_plaza_confirm_info, parent, false);
			mTypeView = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmTypeView);
			mNameAndFeatureView = 
				(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmNameAndFeatureView);
			mRuleView = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmRuleView);
			mFriendCaption = 
				(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmFriendCaptionView);
			return v;
		}
		
		@Override
		public void setItemByPos(View view, int position) {
			// テキストと右端のイメージを変更する
			int typeText = 0;
			int typeImage = 0;
			// Any target other than TYPE_ALL takes the friend branch, so it gets the friend label
			// and icon.
			if(mData.getTarget() == SquarePlazaInputData.TYPE_ALL) {
				typeText = R.string.jp_synotia_sdk_square_label_plaza_type_open;
				typeImage = R.drawable.noahpass_party_park_checkicon_all;
			}
			else {
				typeText = R.string.jp_synotia_sdk_square_label_plaza_type_friend;
				typeImage = R.drawable.noahpass_party_park_checkicon_friend;
			}
			mTypeView.setText(typeText);
			mTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, typeImage, 0);
			
			// プラザ名と右端のイメージ(特技のアイコン)をセットする
			final int iconId = SquareFeatureInfo.getFeatureIconId(mData.getFeatureId());
			mNameAndFeatureView.setText(mData.getName());
			mNameAndFeatureView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
			
			// ルールの概要を表示する
			SquarePlazaRuleInfo ruleInfo = mFragment.findRuleInfo(mData.getRuleId());
			// When findRuleInfo returns null, the rule text is not changed.
			if(ruleInfo != null) {
				mRuleView.setText(ruleInfo.getOutline());
			}
			
			// 招待する友達名の部分を表示するかを決定する
			if(mMemberList.size() > 0) {
				mFriendCaption.setVisibility(View.VISIBLE);
			}
			else {
				mFriendCaption.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * 招待する人の表示を行う ViewHolder.
	 */
	private class MemberHolder implements ItemHolder {

		public ImageView mIconView;
		public TextView mFriendView;
		
		@Override
		public View infrate(ViewGroup parent) {
			final LayoutInflater inflater = 
					(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(
					R.layout.jp_synotia_sdk_listitem_create_plaza_confirm_friend, parent, false);
			mIconView = (ImageView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmIconView);
			mFriendView = (TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmFriendView);
			return v;
		}
		
		@Override
		public void setItemByPos(View view, int position) {
			// getItem maps position p to member p - 1. It returns null only for the first and last
			// positions, which use the other holders.
			final SquareFriendInfo friendInfo = (SquareFriendInfo)getItem(position);
			if(friendInfo != null) {
				mFriendView.setText(friendInfo.getNickName());
				
				// アイコンのダウンロードを開始する
				final String iconUrl = friendInfo.getIconUrl();
				// The image is cleared and the view is tagged with this URL before the download
				// starts. The callback compares the tag with the URL it receives. If the row was
				// recycled for another friend in the meantime, the tag differs and the bitmap is
				// not shown.
				mIconView.setImageDrawable(null);
				mIconView.setTag(iconUrl);
				CachedIconDownloader.getInstance(mContext).downloadIcon(iconUrl,
					new CachedIconDownloader.OnDownloadFinishedListener() {
						@Override
						public void onDownloadFinished(int status, String url, Bitmap bitmap) {
							// The bitmap is applied only when the status is 0 and the URL still
							// matches the tag.
							if((status == 0)&&
							   (url.equals(mIconView.getTag()))) {
								mIconView.setImageBitmap(bitmap);
							}
						}
					}
				);
			}
		}
		
	}
	
	/**
	 * プラザの詳細情報を表示する ViewHolder.
	 */
	private class DetailHolder implements ItemHolder {
		public TextView mTimelimitView;
		public TextView mPersonView;
		public TextView mBbsApprovalView;
		
		@Override
		public View infrate(ViewGroup parent) {
			final LayoutInflater inflater = 
					(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(
				R.layout.jp_synotia_sdk_listitem_create_plaza_confirm_detail, parent, false);
			mTimelimitView = 
					(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmTimelimitView);
			mPersonView = 
					(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmPersonView);
			mBbsApprovalView = 
					(TextView)v.findViewById(R.id.jp_synotia_sdk_createPlazaConfirmBbsApprovalView);
			return v;
		}
		
		@Override
		public void setItemByPos(View view, int position) {
			// 有効期限について
			final String timelimit = mContext.getResources().getString(R.string.jp_synotia_sdk_square_plaza_label_detail_timelimit, 
					SquareUtil.createTimelimitString(mContext.getResources(), mData.getTimelimit()));
			
			// 同時参加可能人数について
			final String persons;
			// For TYPE_ALL, only the minimum player count is shown and the approval row is hidden.
			// Otherwise the minimum and maximum counts are shown, along with the approval row.
			// Visibility is set in both branches because a recycled view may carry the other
			// state.
			if(mData.getTarget() == SquarePlazaInputData.TYPE_ALL) {
				persons = mContext.getResources().getString(R.string.jp_synotia_sdk_square_plaza_label_detail_min_persons, mData.getMinPlayers());
				mBbsApprovalView.setVisibility(View.GONE);
			}
			else {
				persons = mContext.getResources().getString(R.string.jp_synotia_sdk_square_plaza_label_detail_min_max_persons, mData.getMinPlayers(), mData.getMaxPlayers());
				// 掲示板の書き込み可否を設定する
				final String bbsApproval = mContext.getResources().getString(R.string.jp_synotia_sdk_square_plaza_label_detail_bbs_approval, getOnOrOffText(mData.isApproval()));
				mBbsApprovalView.setText(bbsApproval);
				mBbsApprovalView.setVisibility(View.VISIBLE);
			}
			
			// ViewへのSetTextを行う
			mTimelimitView.setText(timelimit);
			mPersonView.setText(persons);
		}
		/**
		 * Turns the approval flag into the localized on or off label.
		 */
		private String getOnOrOffText(boolean isOn) {
			final int id = isOn ? R.string.jp_synotia_sdk_square_label_on : R.string.jp_synotia_sdk_square_label_off;
			return mContext.getResources().getString(id);
		}	
	}
	
	// メンバ変数群
	private SquarePlazaCreateConfirmFragment mFragment;
	private Context mContext;
	/**
	 * The same list that mData.getMemberList() returns. It is kept next to mData, and setInputData
	 * updates both together.
	 */
	private ArrayList<SquareFriendInfo> mMemberList;
	private SquarePlazaInputData mData;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param fragment 呼び出し元の Fragment
	 * @param data 入力されたデータ群
	 */
	public SquarePlazaCreateConfirmAdapter(SquarePlazaCreateConfirmFragment fragment, SquarePlazaInputData data) {
		
		mFragment = fragment;
		// The context comes from the fragment's activity, so the adapter must be built while the
		// fragment is attached. The fragment builds it in onActivityCreated.
		mContext = fragment.getActivity();
		
		mData = data;
		mMemberList = data.getMemberList();
	}
	
	/**
	 * 表示するデータのセットを行う.
	 * 戻ってきたりした場合に変化があることを想定している.
	 */
	public void setInputData(SquarePlazaInputData data) {
		mData = data;
		mMemberList = data.getMemberList();
	}
	
	/**
	 * 各アイテムのViewを取得する.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// A holder is created only for a newly inflated view. A recycled view already carries its
		// holder in the tag. Because the view types are declared, the list passes back only a view
		// of the same type.
		if(convertView == null) {
			holder = createHolder(getItemViewType(position));
			convertView = holder.infrate(parent);
			convertView.setTag(holder);
		}
		else {
			holder = (ItemHolder)convertView.getTag();
		}
		// Runs for both new and recycled views, so every field the holder shows must be set here
		// each time.
		holder.setItemByPos(convertView, position);
		return convertView;
	}

	/**
	 * リスト中の要素数を取得する.
	 */
	@Override
	public int getCount() {
		// One info row, one detail row, and one row per member. For example, two friends give 4
		// rows: 0 info, 1 and 2 members, 3 detail. No friends give 2 rows: info and detail.
		return mMemberList.size() + 2;
	}

	/**
	 * リスト中の要素を取得する.
	 * 先頭と末尾の項目はメンバーではないため、null が返される.
	 * 
	 */
	@Override
	public Object getItem(int position) {
		// With three members, getCount() is 5. Positions 0 and 4 return null, and position 2
		// returns member 1.
		if((position == 0)||(position == getCount() - 1)) {
			return null;
		}
		
		return mMemberList.get(position - 1);
	}

	/**
	 * アイテムの ID を取得する.
	 * ただし、このアダプターではアイテムの ID を扱っていないため、
	 * 引数 position をそのまま返す.
	 * 
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Position 0 is checked before the last position. With an empty member list getCount() is
		// 2, so position 0 is info and position 1 is detail.
		if(position == 0) {
			return VIEWTYPE_INFO;
		}
		
		if(position == getCount() - 1) {
			return VIEWTYPE_DETAIL;
		}
		
		return VIEWTYPE_MEMBER;		
	}
	
	/**
	 * ViewTypeに従ってHolderを生成する.
	 */
	private ItemHolder createHolder(int viewType) {
		ItemHolder holder = null;
		
		switch(viewType) {
		case VIEWTYPE_INFO:
			holder = new InfoHolder();
			break;
		case VIEWTYPE_MEMBER:
			holder = new MemberHolder();
			break;
		case VIEWTYPE_DETAIL:
			holder = new DetailHolder();
			break;
		}
		return holder;
	}
	
	
}
