/*
 * Backs a ListView of friends that the user picks by tapping rows, with the ListView's own
 * checked-item state holding the selection. getView makes one holder for each new row view, stores
 * it in the view's tag, and on every call rebinds that holder to the row's position. The member
 * holder makes a row tap toggle the checked state and an icon tap open that friend's room
 * fragment, and it starts a cached icon download. Before an icon tap pushes the new fragment, the
 * optional save listener is called so the current selection can be stored first.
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

import java.util.ArrayList;

class SquareSelectMemberAdapter extends BaseAdapter {
    private static final int VIEWTYPE_CAPTION = 0; // キャプション
    private static final int VIEWTYPE_MEMBER = 1;  // ユーザ情報

    /**
     * ListView needs every value from getItemViewType to fall between 0 and this count minus 1,
     * and both type constants do.
     */
    private static final int VIEWTYPE_COUNT = 2;

    private Context mContext;
    private SquareFragmentInterface mFragment = null;

    // ヘッダ箇所を除いたデータ
    private ArrayList<SquareFriendInfo> mFriendList;

    /**
     * Called just before an icon tap pushes another fragment; while it is null that save step is
     * skipped.
     */
    private SaveSelectedItemsListener mSaveItemsListener = null;

    public SquareSelectMemberAdapter(Context context, SquareFragmentInterface fragment,
            ArrayList<SquareFriendInfo> friendList) {
        super();
        mContext = context;
        mFragment = fragment;
        mFriendList = friendList;
    }

    /**
     * データの有効アイテム数を取得する
     *
     * @return アイテム数
     */
    public int getActiveItemCount() {
        // Gives the same number as getCount, because every position maps to one friend.
        return mFriendList.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Every position is reported as a member row, so getItem and createHolder always take the
        // member path.
        return VIEWTYPE_MEMBER;
    }

    @Override
    public Object getItem(int position) {
        // Stays null for any view type other than member; for a member, the position must lie
        // inside mFriendList or get throws.
        Object o = null;

        switch (getItemViewType(position)) {
        case VIEWTYPE_MEMBER:
            o = mFriendList.get(position);
            break;
        }
        return o;
    }

    /**
     * ViewHolder インタフェース
     *
     */
    private interface ListItemHolder {
        /**
         * Inflates the row layout and keeps its child views in the holder; getView calls it once
         * per new row view.
         */
        public View infrate(ViewGroup parent);

        /**
         * Binds the data at position into a view that this same holder's infrate returned.
         */
        public void setItemByPos(View view, int position, ListView listView);
    }

    /**
     * キャプション用 ViewHolder
     *
     */
    private class CaptionHolder implements ListItemHolder {
        public CaptionHolder() {
        }

        @Override
        public View infrate(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.jp_synotia_sdk_listitem_caption,
                    parent, false);
        }

        @Override
        public void setItemByPos(View view, int position, ListView listView) {
            TextView textView = (TextView) view;
            int textId = 0;
            // The caption text is the same fixed friend label whatever the position.
            textId = R.string.jp_synotia_sdk_square_label_friend;
            textView.setText(textId);
        }
    }

    /**
     * ユーザ情報用 ViewHolder
     *
     */
    private class MemberHolder implements ListItemHolder {
        /**
         * These are the views of the one row this holder was inflated for; getView keeps the
         * holder in that row's tag, so the pair stays matched when ListView recycles the row.
         */
        CheckBox mCheckBox;
        ImageView mIconView;
        TextView mNameView;

        public MemberHolder() {
        }

        @Override
        public View infrate(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_friend_edit,
                    parent, false);

            // 各ビュー情報取得
            mCheckBox = (CheckBox) v.findViewById(R.id.jp_synotia_sdk_friendEditItemCheckBox);
            mIconView = (ImageView) v.findViewById(R.id.jp_synotia_sdk_friendEditItemIconView);
            mNameView = (TextView) v.findViewById(R.id.jp_synotia_sdk_friendEditItemNameView);
            return v;
        }

        /**
         * 各リストアイテムにリストデータをセットする
         */
        @Override
        public void setItemByPos(View view, final int position, final ListView listView) {
            // ユーザー情報データ
            Object item = getItem(position);
            // ユーザ情報データをトランスレート
            if (item != null) {
                final SquareFriendInfo info = (SquareFriendInfo) item;
                String name = info.getNickName();
                final String iconUrl = info.getIconUrl();

                // ユーザアイコンタッチ時のハンドラ
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener there is nowhere to push the fragment, so the tap does
                        // nothing, not even the save.
                        if (mFragment.getListener() == null) {
                            return;
                        }

                        // The save runs before the push, so the listener sees the checked state as
                        // it is before navigating away.
                        if (mSaveItemsListener != null) {
                            mSaveItemsListener.saveSelectedItems(SquareSelectMemberAdapter.this);
                        }

                        SquareMyRoomFragment fragment = SquareMyRoomFragment.createFragment(info.getNickName(),
                                info.getSquareId());
                        mFragment.getListener().requestPushFragment(fragment);
                    }
                });
                // ユーザ名のセット
                mNameView.setText(name);

                // A new listener is set on each bind, so a recycled row always toggles its current
                // position. Example: tapping an unchecked row reads false, sets the item checked,
                // and marks the row view activated.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = listView.isItemChecked(position);
                        listView.setItemChecked(position, !isChecked);

                        // The activated state on the row view mirrors the new selection.
                        v.setActivated(!isChecked);
                    }
                });

                // チェックボタンの状態をセット
                mCheckBox.setChecked(listView.isItemChecked(position));

                // アイコンの非同期ダウンロードを開始
                mIconView.setImageDrawable(null);
                // 重複ダウンロードで上書きされてしまう事を防ぐため、
                // 一応アイコンURLをタグにセット
                mIconView.setTag(iconUrl);

                CachedIconDownloader iconDownloader = CachedIconDownloader
                        .getInstance(mContext);
                iconDownloader.downloadIcon(iconUrl,
                        new CachedIconDownloader.OnDownloadFinishedListener() {
                            @Override
                            public void onDownloadFinished(int error, String url,
                                    Bitmap icon) {
                                // タグが変わっていなければ、指定URLのアイコンが来ているはず
                                if (error == 0 && url.equals(mIconView.getTag())) {
                                    mIconView.setImageBitmap(icon);
                                }
                            }
                        });
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Viewの作成を必要とされたとき
        if (convertView == null) {
            // A holder is made only when ListView has no row to recycle, and its kind comes from
            // getItemViewType.
            ListItemHolder holder = createHolder(getItemViewType(position));

            convertView = holder.infrate(parent); // Holderのオブジェクトをinflate
            convertView.setTag(holder); // tagにセット
        }

        // holderのsetItemByPositionメソッド呼び出し
        ListItemHolder holder = (ListItemHolder) convertView.getTag();
        // The parent must be the ListView, because the holders read and write its checked-item
        // state; any other parent makes this cast throw.
        holder.setItemByPos(convertView, position, (ListView) parent);

        return convertView;
    }

    @Override
    public int getCount() {
        return mFriendList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * リストアイテムの種類数を取得
     *
     * @return 種類数
     */
    @Override
    public int getViewTypeCount() {
        return VIEWTYPE_COUNT;
    }

    /**
     * Maps a view type to a new holder; a type with no case gives null.
     */
    private ListItemHolder createHolder(int type) {
        ListItemHolder holder = null;
        switch (type) {
        case VIEWTYPE_CAPTION:
            holder = new CaptionHolder();
            break;
        case VIEWTYPE_MEMBER:
            holder = new MemberHolder();
            break;
        default:
            break;
        }
        return holder;
    }

    /**
     * アイテムの状態で一時保存のリクエストを行うリスナ
     *
     */
    public interface SaveSelectedItemsListener {
        /**
         * Receives this adapter just before an icon tap opens another fragment.
         */
        public void saveSelectedItems(SquareSelectMemberAdapter adapter);
    }

    public void setSaveSelectedItemsListener(SaveSelectedItemsListener listener) {
        mSaveItemsListener = listener;
    }
}
