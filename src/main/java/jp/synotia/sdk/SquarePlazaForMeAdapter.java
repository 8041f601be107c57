/*
 * Binds the plaza list on the personal plaza screen, picking one of four row layouts by the
 * current list type. The owning fragment passes the list type and itself in through setListType
 * and setFragment. getView then builds a ViewHolder subclass for that type, inflates its layout
 * once per new row and stores the holder in the row's tag. Each holder fills its row from a
 * SquarePlazaInfo. All holders share setFeatureIcon, which loads remote icons asynchronously and
 * uses the icon view's tag to drop results for rows that have since been rebound. Only the
 * open-list row has a play button handler, which reports the choice and finishes the hosting
 * activity.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SquarePlazaForMeAdapter extends ArrayAdapter<SquarePlazaInfo> {
    
	/**
	 * Null until setFragment is called; the play button does nothing while it is null.
	 */
	private SquareFragmentInterface mFragment;
    /**
     * Shared by every row: it picks the holder class for new rows and is also the view type for
     * all positions. Defaults to the open list.
     */
    private int mListType;

    public SquarePlazaForMeAdapter(Context context, List<SquarePlazaInfo> objects) {
        super(context, 0, objects);
        mFragment = null;
        mListType = SquarePlaza.LIST_TYPE_OPEN;
    }
    
    public void setFragment(SquareFragmentInterface fragment) {
    	mFragment = fragment;
    }
    
    public void setListType(int type) {
    	mListType = type;
    }

    public void updateList(List<SquarePlazaInfo> objects) {
    	updateList(objects, false);
    }
    
    /**
     * Appends objects after the current items unless clearExisting is true, in which case the old
     * items are removed first; passing the same items twice without clearing shows each of them
     * twice.
     */
    public void updateList(List<SquarePlazaInfo> objects, boolean clearExisting) {
    	if (clearExisting) {
    		clear();
    	}
    	addAll(objects);
    }
    
    @Override
    public int getViewTypeCount() {
    	// Must stay above every value getItemViewType can return. The list type is matched against
    	// the LIST_TYPE_* values 0 to 3.
    	return SquarePlaza.LIST_TYPE_COUNT;
    }
    
    @Override
	public int getItemViewType(int position) {
    	// Every position reports the same type, so changing the list type moves all rows to a
    	// different recycling pool, and getView is not handed a row built by another holder class.
    	return mListType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a holder for the current list type; a recycled row reuses the holder kept
        // in its tag, which matches because recycling is split by view type.
        if (convertView == null) {
            holder = createViewHolder(mListType);
            convertView = holder.inflate(parent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SquarePlazaInfo item = getItem(position);
        // A null item leaves a recycled row showing whatever it was last bound to.
        if (item != null) {
        	holder.setItem(item);
        }

        return convertView;
    }

    // 表示中のリスト種別（開催中・待機中・招待・終了）に応じた表示用ViewHolderクラスを返します
    private ViewHolder createViewHolder(int viewType) {
        // Only the four LIST_TYPE_* values yield a holder; any other value returns null.
        ViewHolder holder = null;
        switch (viewType) {
	        case SquarePlaza.LIST_TYPE_OPEN: {
	            holder = new OpenViewHolder();
	            break;
	        }
	        case SquarePlaza.LIST_TYPE_WAIT: {
	        	holder = new WaitViewHolder();
	        	break;
	        }
	        case SquarePlaza.LIST_TYPE_INVITE: {
	        	holder = new InviteViewHolder();
	        	break;
	        }
			case SquarePlaza.LIST_TYPE_CLOSE: {
				holder = new ClosedViewHolder();
				break;
			}
        }

        return holder;
    }
    
    /**
     * Formats the rank into the ranking label resource; a plaza parsed without a rank carries -1,
     * which is formatted as is.
     */
    private String createRankingText(int rank) {
    	return getContext().getResources().getString(R.string.jp_synotia_sdk_square_label_plaza_list_ranking, rank);
    }

	/**
	 * Holds the row's child views so each bind skips findViewById. Subclasses choose the layout
	 * and which of these views they fill or hide.
	 */
	private abstract class ViewHolder {
		TextView mNameView;
		TextView mMessageView;
		TextView mRankingView;
		ImageView mIconView;
		TextView mInviterView;
		Button mPlayButton;
		ImageView mOfficialBadge;

		public View inflate(ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Passing the parent with attachToRoot false applies the parent's layout params
	        // without adding the row, since the list adds it itself.
	        View view = inflater.inflate(getResourceId(), parent, false);
	        mIconView = (ImageView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeFeatureIconView);
	        mOfficialBadge = (ImageView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeOfficialBadgeView);
	        mNameView = (TextView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeNameView);
	        mMessageView = (TextView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeStatusView);
	        mRankingView = (TextView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeRankingView);
	        mPlayButton = (Button) view.findViewById(R.id.jp_synotia_sdk_plazaForMePlayButton);
	        mInviterView = (TextView) view.findViewById(R.id.jp_synotia_sdk_plazaForMeInviterView);
	        return view;
		}
    	
    	public abstract int getResourceId();
    	public abstract void setItem(SquarePlazaInfo item);

		protected void setFeatureIcon(SquarePlazaInfo item) {
			if (item.isOfficial() || item.isMatchMode()) {
				mIconView.setImageBitmap(null);
				// The URL in the tag marks which download this row is waiting for. Clearing the
				// bitmap first stops a recycled row from showing the previous plaza's icon until
				// the new one arrives.
				mIconView.setTag(item.getOfficialIconUrl());
				CachedIconDownloader cid = CachedIconDownloader.getInstance(getContext());
				cid.downloadIcon(item.getOfficialIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
					@Override
					public void onDownloadFinished(int status, String url, Bitmap icon) {
						// 取得成功かつ、表示対象が変わっていない場合のみ反映
						if ((status == 0) && url.equals(mIconView.getTag())) {
							mIconView.setImageBitmap(icon);
						}
					}
				});
				
				// 公式バッジを表示
				mOfficialBadge.setVisibility(View.VISIBLE);
				// Match-mode plazas take the invitation badge even when they are also official.
				if (item.isMatchMode()) {
					mOfficialBadge.setImageResource(R.drawable.noahpass_party_park_invitationicon);
				}
				else {
					mOfficialBadge.setImageResource(R.drawable.noahpass_party_park_officialicon);
				}
			}
			else {
		        // フィーチャーIDからリソースIDを検索
		        mIconView.setTag(null);
		        // An icon id of 0 means no drawable matches the feature, so the image is cleared
		        // instead.
		        if (item.getFeatureIconId() != 0) {
		            mIconView.setImageResource(item.getFeatureIconId());
		        }
		        else {
		        	mIconView.setImageBitmap(null);
		        }
		        
				// 公式バッジを非表示
				mOfficialBadge.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private class OpenViewHolder extends ViewHolder {
		@Override
		public int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_for_me_open;
		}
		
		@Override
		public void setItem(final SquarePlazaInfo item) {
			mNameView.setText(item.getName());
			mMessageView.setText(item.getMessage());
			mRankingView.setText(createRankingText(item.getRank()));
			
			// ぷれいボタンが押された時の処理（ゲームを開始）を設定
			mPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFragment != null) {
						String mySquareId = mFragment.getListener().getUserProfile().getSquareId();
						String partyId = item.getId();
						String ruleId = item.getRuleId();
						// The listener is told first, then the same ids go back to the caller as
						// the activity result. The cast requires the adapter's context to be an
						// Activity, which the fragment supplies through getActivity.
						mFragment.getListener().onPlay(mySquareId, partyId, ruleId);

						// 結果を返してアクティビティを終了
						Intent intent = new Intent();
	            		intent.putExtra("noah_party_id", mySquareId);
	            		intent.putExtra("hiroba_id", partyId);
	            		intent.putExtra("rule_id", ruleId);
	            		
	            		Activity activity = (Activity) getContext();
	            		activity.setResult(NoahParty.RESULTCODE_PLAY_HIROBA, intent);
	            		activity.finish();
					}
				}
			});
			
			setFeatureIcon(item);
		}
	}
	
	private class WaitViewHolder extends ViewHolder {
		@Override
		public int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_for_me;
		}
		
		@Override
		public void setItem(SquarePlazaInfo item) {
			// Waiting rows use the shared layout and hide the ranking and inviter views; holders
			// are only reused within the same type, so the hidden views stay hidden.
			mRankingView.setVisibility(View.GONE);
			mInviterView.setVisibility(View.GONE);
			mNameView.setText(item.getName());
			mMessageView.setText(item.getMessage());
			setFeatureIcon(item);
		}
	}

	private class InviteViewHolder extends ViewHolder {
		@Override
		public int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_for_me;
		}

		@Override
		public void setItem(SquarePlazaInfo item) {
			mRankingView.setVisibility(View.GONE);
			// The name is set to 11sp on every bind, and the inviter line is formatted from the
			// item's inviter name, which is null when the plaza has no invitation data.
			mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			mNameView.setText(item.getName());
			mMessageView.setText(item.getMessage());
			
			final Resources resources = getContext().getResources();
			String msg = resources.getString(
					R.string.jp_synotia_sdk_square_label_plaza_inviter,
					item.getInviterName()
					);
			mInviterView.setText(msg);
			setFeatureIcon(item);
		}
	}
	
	private class ClosedViewHolder extends ViewHolder {
		@Override
		public int getResourceId() {
			return R.layout.jp_synotia_sdk_listitem_plaza_for_me;
		}

		@Override
		public void setItem(SquarePlazaInfo item) {
			// Closed rows hide the inviter and message views and show the ranking with the name at
			// 12sp.
			mInviterView.setVisibility(View.GONE);
			mMessageView.setVisibility(View.GONE);
			mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mNameView.setText(item.getName());
			mRankingView.setText(createRankingText(item.getRank()));
			setFeatureIcon(item);
		}
	}
	
}
