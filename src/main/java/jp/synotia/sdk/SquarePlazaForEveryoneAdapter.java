/*
 * Renders each plaza summary as one row of the public plaza list, reusing row views through a
 * ViewHolder kept in the view tag. Each row is drawn in three steps: match-mode or normal name and
 * message, then the open or waiting status, then the icon and badge. Official and match-mode
 * plazas download their icon and tag the view with the URL, so a late download does not land on a
 * reused row. Other plazas use local resources.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SquarePlazaForEveryoneAdapter extends ArrayAdapter<SquarePlazaInfo> {
    
    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        ImageView mIconView;
        ImageView mFriendPictView;
        ImageView mOfficialBadge;
        TextView mNameView;
        TextView mRuleView;
        TextView mStatusOpenView;
        TextView mStatusWantedView;
        TextView mMessageView;
        TextView mLimitView;
    }
    
    public SquarePlazaForEveryoneAdapter(Context context, List<SquarePlazaInfo> list) {
        // Resource ID 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, list);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        // A null convertView means no row is there to reuse: inflate one and attach a new holder;
        // otherwise the holder comes from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.jp_synotia_sdk_listitem_plaza_for_everyone, parent, false);

            holder = new ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneFeatureIcon);
            holder.mFriendPictView = (ImageView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneFriendPictView);
            holder.mOfficialBadge = (ImageView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneOfficialBadge);
            holder.mNameView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneNameView);
            holder.mRuleView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneRuleView);
            holder.mStatusOpenView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneStatusOpenView);
            holder.mStatusWantedView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneStatusWantedView);
            holder.mMessageView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneMessageView);
            holder.mLimitView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneLimitView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        SquarePlazaInfo info = getItem(position);
        if (info != null) {
            // Match-mode rows show an invitation title and the inviter's name instead of the plaza
            // name, rule and message.
            if (info.isMatchMode()) {
                holder.mNameView.setText(R.string.jp_synotia_sdk_square_label_invitation);
                holder.mRuleView.setVisibility(View.GONE);
                String inviteString = convertView.getResources().getString(R.string.jp_synotia_sdk_square_message_invitation, info.getInviterName());
                holder.mMessageView.setText(inviteString);
            } else {
                holder.mNameView.setText(info.getName());
                // Made visible again because a reused row may have hidden it for a match-mode
                // item.
                holder.mRuleView.setVisibility(View.VISIBLE);
                holder.mRuleView.setText(createRuleString(info.getRuleName()));
                holder.mMessageView.setText(info.getMessage());
            }
            
            switch (info.getPlazaStatus()) {
            case SquarePlaza.PLAZA_STATUS_OPEN:
                holder.mLimitView.setVisibility(View.GONE);
                holder.mStatusWantedView.setVisibility(View.GONE);
                holder.mStatusOpenView.setVisibility(View.VISIBLE);
                break;
            // A waiting plaza shows a time limit, plus a label whose text and colour depend on the
            // official flag: official plazas wait to open, others are recruiting.
            case SquarePlaza.PLAZA_STATUS_WAIT:
                holder.mStatusOpenView.setVisibility(View.GONE);
                holder.mLimitView.setVisibility(View.VISIBLE);
                
                int colorId;
                int statusStringId;
                if (info.isOfficial()) {
                    colorId = R.color.noahpass_party_park_text_status_wait_to_open;
                    statusStringId = R.string.jp_synotia_sdk_square_label_plaza_wait_to_open;
                } else {
                    colorId = R.color.noahpass_party_park_text_status_wanted;
                    statusStringId = R.string.jp_synotia_sdk_square_label_plaza_wanted;
                }
                holder.mStatusWantedView.setVisibility(View.VISIBLE);
                holder.mStatusWantedView.setText(statusStringId);
                holder.mStatusWantedView.setTextColor(getContext().getResources().getColor(colorId));
                
                holder.mLimitView.setText(createTimelimitString(info.getTimelimit()));
                break;
            }
            
            // Official and match-mode plazas share the downloaded icon and visible badge, and
            // differ only in header background and badge image.
            if (info.isOfficial() || info.isMatchMode()) {
                final ImageView iconView = holder.mIconView;
                iconView.setImageBitmap(null); // ダウンロードが終わる前のイメージ
                iconView.setTag(info.getOfficialIconUrl()); // ダウンロードと現在のViewの対象が正しいかを判定するための鍵
                CachedIconDownloader.getInstance(getContext()).downloadIcon(info.getOfficialIconUrl(), new CachedIconDownloader.OnDownloadFinishedListener() {
                    @Override
                    public void onDownloadFinished(int errorCode, String url, Bitmap bitmap) {
                        // The check drops failed downloads, and drops results for a URL the row no
                        // longer shows after being reused for another item.
                        if (errorCode == 0 && url.equals(iconView.getTag())) {
                            iconView.setImageBitmap(bitmap);
                        }
                    }
                });
                holder.mOfficialBadge.setVisibility(View.VISIBLE);
                
                if (info.isMatchMode()) {
                    holder.mNameView.setBackgroundResource(R.drawable.noahpass_party_park_selecttop_invitation);
                    holder.mOfficialBadge.setImageResource(R.drawable.noahpass_party_park_invitationicon);
                } else {
                    holder.mNameView.setBackgroundResource(R.drawable.noahpass_party_park_selecttop_official);
                    holder.mOfficialBadge.setImageResource(R.drawable.noahpass_party_park_officialicon);
                }
            } else {
                // Other plazas take their icon and header from local resources, with no download.
                // The tag is cleared so a download still pending for the row's previous item is
                // ignored.
                holder.mIconView.setTag(null);
                holder.mIconView.setImageResource(info.getFeatureIconId());
                holder.mNameView.setBackgroundResource(info.getFeatureHeaderId());
                holder.mOfficialBadge.setVisibility(View.INVISIBLE);
            }
            
            // INVISIBLE rather than GONE keeps the friend icon's space, so row layout does not
            // shift between friend-only and open plazas.
            switch (info.getPublishTarget()) {
            case SquarePlazaInputData.TYPE_FRIEND:
                holder.mFriendPictView.setVisibility(View.VISIBLE);
                break;
            default:
                holder.mFriendPictView.setVisibility(View.INVISIBLE);
                break;
            }
        }
        
        return convertView;
    }
    
    private String createRuleString(String ruleName) {
        return getContext().getResources().getString(
                R.string.jp_synotia_sdk_square_label_plaza_list_rule, ruleName);
    }
    
    /**
     * Formats the raw time limit with SquareUtil, then puts that text into the time-limit label.
     */
    private String createTimelimitString(long timelimit) {
        Resources res = getContext().getResources();
        String limit = SquareUtil.createTimelimitString(res, timelimit);
        return getContext().getResources().getString(R.string.jp_synotia_sdk_square_label_plaza_timelimit, limit);
    }

}
