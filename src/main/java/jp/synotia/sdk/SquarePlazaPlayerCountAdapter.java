/*
 * Spinner adapter over player-count choices. The closed spinner shows only the number of players,
 * and each drop-down row shows the number with its label text. Both views are inflated here, so
 * the resource id 0 passed to ArrayAdapter is never used.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

class SquarePlazaPlayerCountAdapter extends ArrayAdapter<SquarePlazaRuleInfo.PlayerCountInfo> {

    public SquarePlazaPlayerCountAdapter(Context context, List<SquarePlazaRuleInfo.PlayerCountInfo> list) {
        super(context, 0, list);
    }

    public SquarePlazaPlayerCountAdapter(Context context, SquarePlazaRuleInfo.PlayerCountInfo[] array) {
        // Arrays.asList gives a fixed-size list backed by the array, so adding or removing items
        // through this adapter throws UnsupportedOperationException.
        super(context, 0, Arrays.asList(array));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.jp_synotia_sdk_spinneritem_plaza_short, parent, false);
        }
        // The root view of the short spinner layout must be a TextView, because the recycled or
        // newly inflated view is cast to one directly.
        textView = (TextView) convertView;
        textView.setText(Integer.toString(getItem(position).mPlayers));
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.jp_synotia_sdk_spinneritem_plaza_member_count, parent, false);

            // The holder is cached in the row's tag, so recycled drop-down rows skip the
            // findViewById lookups.
            holder = new ViewHolder();
            holder.mPlayersView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_memberCountPlayersView);
            holder.mTextView = (TextView) convertView.findViewById(R.id.jp_synotia_sdk_memberCountTextView);

            convertView.setTag(holder);
        } else {
            holder= (ViewHolder) convertView.getTag();
        }
        holder.mPlayersView.setText(Integer.toString(getItem(position).mPlayers));
        holder.mTextView.setText(getItem(position).mText);

        return convertView;
    }

    private static class ViewHolder {
        TextView mPlayersView;
        TextView mTextView;
    }
}
