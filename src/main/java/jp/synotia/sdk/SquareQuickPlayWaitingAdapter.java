/*
 * Lists the members of a SquarePlazaQuickPlayInfo, reading its member array on every call, so
 * notifyDataSetChanged after the info updates shows the new members. Rows reuse the friend-edit
 * list item layout through a holder kept in each row's tag. The check box is hidden and icons load
 * asynchronously through the shared icon downloader.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/*
 * Adapter for waiting member list
 */
class SquareQuickPlayWaitingAdapter extends BaseAdapter {

	private Context mContext;
	private SquarePlazaQuickPlayInfo mInfo;

	public SquareQuickPlayWaitingAdapter(Context context, SquarePlazaQuickPlayInfo info) {
		mContext = context;
		mInfo = info;
	}

	@Override
	public int getCount() {
		// The count is read from the info each time; the adapter keeps no copy of the members.
		return mInfo.getMemberData().length;
	}

	@Override
	public Object getItem(int position) {
		return mInfo.getMemberData()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder holder;
		if (convertView == null) {
			// inflate member item
			holder = new MemberHolder();
			// The holder caches the row's child views and is stored in the tag, so recycled rows
			// skip findViewById.
			convertView = holder.infrate(parent);
			convertView.setTag(holder);
		} else {
			// get holder from old view
			holder = (MemberHolder) convertView.getTag();
		}
		// bind data
		holder.setItemByPos(convertView, position, (ListView) parent);
		return convertView;
	}

	private class MemberHolder {

		CheckBox mCheckBox;
		ImageView mIconView;
		TextView mNameView;

		public View infrate(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_friend_edit, parent, false);
			mCheckBox = (CheckBox) v.findViewById(R.id.jp_synotia_sdk_friendEditItemCheckBox);
			mIconView = (ImageView) v.findViewById(R.id.jp_synotia_sdk_friendEditItemIconView);
			mNameView = (TextView) v.findViewById(R.id.jp_synotia_sdk_friendEditItemNameView);
			return v;
		}

		public void setItemByPos(View view, int position, ListView listView) {

			// The check box is hidden on every row, although its checked state is still set below.
			mCheckBox.setVisibility(View.INVISIBLE);

			SquarePlazaQuickPlayInfo.MemberData member = (SquarePlazaQuickPlayInfo.MemberData) getItem(position);
			if (member != null) {
				final String name = member.mUserName;
				final String iconUrl = member.mIconUrl;

				mNameView.setText(name);

				mCheckBox.setChecked(listView.isItemChecked(position));

				// Cleared before the download so a recycled row does not keep showing the previous
				// member's icon.
				mIconView.setImageDrawable(null);
				// set icon (might be different from previous data)
				mIconView.setTag(iconUrl);
				CachedIconDownloader iconDownloader = CachedIconDownloader.getInstance(mContext);
				iconDownloader.downloadIcon(iconUrl, new CachedIconDownloader.OnDownloadFinishedListener() {

					@Override
					public void onDownloadFinished(int errorCode, String imageUrl, Bitmap bitmap) {
						if (errorCode == 0) {
							// The tag holds the URL last bound to this row, so a download
							// finishing after the row was reused for another member is dropped. A
							// failed download leaves the icon empty.
							if (imageUrl.equals(mIconView.getTag())) {
								mIconView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}
	}
}
