/*
 * Renders each game setting entry as a checked text row. Tapping a row flips the entry's
 * visibility in place and updates the check mark, so the underlying entries always hold the latest
 * choice.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

class SquareMyRoomSettingAdapter extends ArrayAdapter<SquareMyRoomSettingInfo> {

    public SquareMyRoomSettingAdapter(Context context, List<SquareMyRoomSettingInfo> infoList) {
        // Passes resource 0 because getView inflates its own row layout.
        super(context, 0, infoList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SquareMyRoomSettingInfo info = getItem(position);
        ViewHolder holder;
        // A recycled row carries its ViewHolder in its tag, so the lookup by id happens only once
        // per inflated row.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_switch, parent, false);
            holder.mCheckedTextView = (CheckedTextView)v.findViewById(
                    R.id.jp_synotia_sdk_listItemSwitchView);
            v.setTag(holder);
            convertView = v;
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Alternating shading: rows 0 and 2 get no background, rows 1 and 3 get the shaded color.
        // Both branches set a value because a recycled row keeps its previous background.
        if (position % 2 == 0) {
            convertView.setBackgroundDrawable(null);
        } else {
            convertView.setBackgroundResource(R.color.noahpass_party_etc_bg);
        }
        holder.mCheckedTextView.setText(info.getGameTitle());
        holder.mCheckedTextView.setChecked(info.isVisible());
        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind, so a recycled row toggles the entry it shows
        // now, not the one it showed before.
        holder.mCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = !info.isVisible();
                info.setVisible(visible);
                finalHolder.mCheckedTextView.setChecked(visible);
            }
        });

        return convertView;

    }

    private class ViewHolder {
        CheckedTextView mCheckedTextView;
    }
}
