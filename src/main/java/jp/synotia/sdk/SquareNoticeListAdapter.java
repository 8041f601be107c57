/*
 * Binds notice items to list rows. Each row is inflated once, its child views are cached in a
 * ViewHolder kept as the view's tag, and recycled rows reuse that holder. Rows alternate
 * background colors by position, and text color follows the read flag. Message and date text come
 * from SquareUtil, and the icon is fetched through CachedIconDownloader. The URL tag on the
 * ImageView decides whether a finished download still belongs to that row.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SquareNoticeListAdapter extends ArrayAdapter<SquareNoticeInfo>{
	
	public SquareNoticeListAdapter(Context context, List<SquareNoticeInfo> objects) {
		// Passing 0 as the layout resource works only because getView is overridden and inflates
		// its own row layout.
		super(context, 0, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if(convertView == null) {
			// 未初期化の場合は初期化を行う
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.jp_synotia_sdk_listitem_notice, parent, false);
			holder = new ViewHolder();
			holder.mMessageView = (TextView)convertView.findViewById(R.id.jp_synotia_sdk_noticeItemMessageView);
			holder.mDateView = (TextView)convertView.findViewById(R.id.jp_synotia_sdk_noticeItemDateView);
			holder.mIconView = (ImageView)convertView.findViewById(R.id.jp_synotia_sdk_noticeItemIconView);
			convertView.setTag(holder);
		} else {
			// 既に初期化されている場合はView参照を復帰させる。		
			holder = (ViewHolder)convertView.getTag();
		}
		// 行ごとに背景色を交互に切り替える
		if(0 == (position % 2)) {
			convertView.setBackgroundResource(R.color.noahpass_party_common_bg_main);
		} else {
			convertView.setBackgroundResource(R.color.noahpass_party_etc_bg);
		}
		
		SquareNoticeInfo info = getItem(position);
		
		// For a null item only the background is updated, and the recycled row keeps whatever text
		// and icon it last showed.
		if(info != null) {
			int color;
			if(info.isReadFlag()) {
				color = getContext().getResources().getColor(R.color.noahpass_party_common_text_main);
				holder.mMessageView.setTextColor(color);
				holder.mDateView.setTextColor(color);
			} else {
				color = getContext().getResources().getColor(R.color.noahpass_party_common_text_notice_unread);
				holder.mMessageView.setTextColor(color);
				holder.mDateView.setTextColor(color);
			}
			
			holder.mMessageView.setText(SquareUtil.createSpannedMessageIfNeeded(getContext(), info.getMessage(), info.getNickName()));
			holder.mDateView.setText(SquareUtil.dateToStringForUI(getContext().getResources(), info.getDate()));
			
			String url = info.getIconUrl();
			// The tag records the URL this row wants now; rebinding a recycled row overwrites it,
			// so a late callback for the old URL fails the check below.
			holder.mIconView.setTag(url);
			final ImageView imageView = holder.mIconView;
			
			CachedIconDownloader.getInstance(getContext()).downloadIcon(info.getIconUrl(),
			   	new CachedIconDownloader.OnDownloadFinishedListener() {
			   		
					@Override
					public void onDownloadFinished(int result, String url, Bitmap bitmap) {
			   			// Drops bitmaps whose URL no longer matches the row's tag, so a reused row
			   			// never shows another item's icon.
			   			if(url.equals(imageView.getTag())) {
			   				imageView.setImageBitmap(bitmap);
			   			}
			   		}
			   	});
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView mMessageView;
		TextView mDateView;
		ImageView mIconView;
	}
}
