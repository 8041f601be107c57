/*
 * Supplies the rows of a list that shows one user's room: a profile row, caption rows and a grid
 * of games being played. getView asks getItemViewType for the row's type, and createItemHolder
 * builds the matching holder. The holder inflates its layout once, is kept as the view's tag, and
 * then fills the row through setItemByPos each time it is shown. Each click handler in the profile
 * row first checks and sets the shared button block flag on mFragmentIf. It then opens an input
 * fragment, a dialog or a picture picker, and results return to the owning fragment by request
 * code.
 */
package jp.synotia.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

class SquareMyRoomAdapter extends BaseAdapter
{
    /**
     * View type ids must run from 0 to VIEWTYPE_COUNT - 1, because the list view uses them as
     * indexes into its recycle pools.
     */
    private static final int VIEWTYPE_PROFILE = 0;
    private static final int VIEWTYPE_CAPTION = 1;
    private static final int VIEWTYPE_ACHIEVEMENTS = 2;
    private static final int VIEWTYPE_APPLICATIONS = 3;
    private static final int VIEWTYPE_COUNT = 4;

    /**
     * ビューホルダのインターフェース.
     */
    interface ViewHolder {
        /**
         * viewをInflateする.
         *
         * @param parent 親ViewGroup
         * @return InflateされたView
         */
        public View inflate(ViewGroup parent);

        /**
         * InflateされたViewにデータを設定する.
         *
         * @param view setItemByPosするView
         * @param position セットするデータの位置
         */
        public void setItemByPos(View view, int position);
    }

    /**
     * プロフィール表示を表すViewHolderクラス.
     */
    class ProfileViewHolder implements ViewHolder
    {
        /**
         * Filled by inflate; setItemByPos uses these fields rather than its view argument, so it
         * only works after inflate has run for this holder.
         */
        ImageView mIconView;
        TextView mNameView;
        TextView mIdView;
        TextView mCommentView;
        Button mReportButton;
        Button mAddButton;
        Button mIconEditButton;
        Button mNameButton;

        /**
         * Inflates without attaching to parent so the list view can add the row itself, then
         * caches each child view so binding does not search the tree again.
         */
        public View inflate(ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_myroom_profile, parent, false);

            mIconView = (ImageView)v.findViewById(R.id.jp_synotia_sdk_myroomProfileIconView);
            mNameView = (TextView)v.findViewById(R.id.jp_synotia_sdk_myroomProfileNameView);
            mIdView = (TextView)v.findViewById(R.id.jp_synotia_sdk_myroomProfileIdView);
            mCommentView = (TextView)v.findViewById(R.id.jp_synotia_sdk_myroomProfileCommentView);
            mReportButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomProfileReportButton);
            mAddButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomProfileAddFriendButton);
            mIconEditButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomProfileIconEditButton);
            mNameButton = (Button)v.findViewById(R.id.jp_synotia_sdk_myroomProfileNameButton);

            return v;
        }

        public void setItemByPos(View view, int position)
        {
            // profile view
            mNameView.setText(mInfo.getName());

            // The id label is a format string resource with the user id inserted into it.
            String id_text = mActivity.getString(R.string.jp_synotia_sdk_square_label_id, mInfo.getUserId());
            mIdView.setText(id_text);

            // comment
            mCommentView.setText(mInfo.getComment());
            // In the viewer's own room, the comment, icon and name become editable and the
            // add-friend and report buttons are hidden.
            if (mInfo.isSelf())
            {
                // 自身の場合
                // コメント入力
                mCommentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The block flag is checked and set before acting, so a second tap cannot
                        // push another fragment while the flag stays set.
                        if (!mFragmentIf.isBlockButton())
                        {
                            mFragmentIf.blockButton(true);
                            SquareInputFragment fragment = SquareInputFragment.createFragment(SquareInputFragment.TYPE_COMMENT, mFragmentIf.getScene(), mInfo.getComment());
                            mFragmentIf.getListener().requestPushFragment(fragment);
                        }
                    }
                });
                // アイコン変更
                mIconEditButton.setOnClickListener(new View.OnClickListener() {
                    // TargetApi only silences the lint check for ACTION_OPEN_DOCUMENT; the SDK_INT
                    // test below keeps older devices on ACTION_GET_CONTENT.
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onClick(View v) {
                        if (!mFragmentIf.isBlockButton())
                        {
                            mFragmentIf.blockButton(true);

                            Intent intent = new Intent();
                            intent.setType("image/*");

                            // APIによってintentのactionを変える
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            } else {
                                intent.addCategory( Intent.CATEGORY_OPENABLE );
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                            }

                            // Started from the fragment rather than the activity, so the chosen
                            // picture comes back to that fragment under
                            // REQUEST_CODE_SELECT_PICTURE.
                            mFragmentIf.fragment().startActivityForResult(intent, SquareMyRoomFragment.REQUEST_CODE_SELECT_PICTURE);
                        }
                    }
                });
                // 名前変更
                mNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mFragmentIf.isBlockButton())
                        {
                            mFragmentIf.blockButton(true);
                            SquareInputFragment fragment = SquareInputFragment.createFragment(SquareInputFragment.TYPE_USERNAME, mFragmentIf.getScene(), mInfo.getName());
                            // The target fragment and REQUEST_CODE_CHANGE_NAME let the input
                            // fragment hand the new name back to the room fragment.
                            fragment.setTargetFragment(mFragmentIf.fragment(), SquareMyRoomFragment.REQUEST_CODE_CHANGE_NAME);
                            mFragmentIf.getListener().requestPushFragment(fragment);
                        }
                    }
                });
                // 報告・フレンド申請ボタン非表示
                mAddButton.setVisibility(View.INVISIBLE);
                mReportButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                // 他人の場合
                // コメント
                mCommentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // フレンド申請ボタン
                if (mInfo.isFriend())
                {
                    // Existing friends get no add button; otherwise the button opens a yes/no
                    // confirmation.
                    mAddButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mAddButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mFragmentIf.isBlockButton()) {
                                mFragmentIf.blockButton(true);

                                // The confirmation text has the other user's name inserted into
                                // it.
                                String message = mActivity.getResources().getString(R.string.jp_synotia_sdk_square_dialog_request_friend, mInfo.getName());
                                SquareAlertDialog dialog = SquareAlertDialog.createAlertDialog(SquareAlertDialog.TYPE_YESNO, message);
                                Bundle extra = new Bundle();
                                // The square id travels in the dialog's user data under
                                // "requestSquareId", so the target fragment knows whom to send the
                                // request to when it gets REQUEST_CODE_FRIEND_REQUEST.
                                extra.putString("requestSquareId", mInfo.getSquareId());
                                dialog.setUserData(extra);
                                dialog.setTargetFragment(mFragmentIf.fragment(), SquareMyRoomFragment.REQUEST_CODE_FRIEND_REQUEST);
                                dialog.show(mActivity.getSupportFragmentManager(), null);
                            }
                        }
                    });
                }
                mIconEditButton.setVisibility(View.INVISIBLE);
                mNameButton.setVisibility(View.INVISIBLE);

                // 通報ボタン
                SquareUserProfile profile = mFragmentIf.getListener().getUserProfile();
                // The report button is hidden when this room's square id equals the signed-in
                // user's square id, so a user cannot report themselves; any other id wires the
                // report dialog.
                if (mInfo.getSquareId().equals(profile.getSquareId())) {
                    mReportButton.setVisibility(View.INVISIBLE);
                } else {
                    mReportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mFragmentIf.isBlockButton()) {
                                mFragmentIf.blockButton(true);
                                showReportDialog();
                            }
                        }
                    });
                }
            }

            // The URL is stored as the image view's tag before the asynchronous download, so a
            // late result can be matched against the URL the row wants now.
            final String icon_url = mInfo.getIconUrl(); // ダウンロードしようとしているuriを記憶する
            mIconView.setTag(icon_url);
            CachedIconDownloader icon_downloader = CachedIconDownloader.getInstance(mActivity);
            icon_downloader.downloadIcon(icon_url, new CachedIconDownloader.OnDownloadFinishedListener() {
                @Override
                public void onDownloadFinished(int result, String uri, final Bitmap bitmap) {
                    // A result of 0 is handled as success. A bitmap for a URL other than the
                    // current tag is dropped; for example, if the row was rebound to a new URL
                    // before the old download finished, the old bitmap will not show.
                    if (result == 0 && uri.equals(mIconView.getTag())) {
                        mIconView.setImageBitmap(bitmap);
                        // The click listener is added only after a bitmap arrives, so the enlarged
                        // view always has a picture to show.
                        mIconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!mFragmentIf.isBlockButton())
                                {
                                    mFragmentIf.blockButton(true);

                                    // アイコン拡大表示
                                    SquareImageFragment fragment = SquareImageFragment.createFragment(mInfo.getName(), bitmap);
                                    // Pushed with fade-in on enter and fade-out on pop; the zeros
                                    // mean no animation for the other two transitions.
                                    mFragmentIf.getListener().requestPushFragment(fragment,
                                            android.R.anim.fade_in, 0, 0, android.R.anim.fade_out);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * キャプション表示を表すViewHolderクラス.
     */
    class CaptionViewHolder implements ViewHolder
    {
        TextView mTextView;

        public View inflate(ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_myroom_caption, parent, false);

            mTextView = (TextView)v.findViewById(R.id.jp_synotia_sdk_myroomCaptionView);

            return v;
        }

        /**
         * Only positions 1 and 3 are caption rows. Position 1 says achievements when achievements
         * are on and playing games otherwise; position 3 is always playing games; any other
         * position returns without changing the text.
         */
        public void setItemByPos(View view, int position)
        {
            int textId;
            switch (position)
            {
                case 1:
                    if (mUseAchevements) textId = R.string.jp_synotia_sdk_square_label_achivement;
                    else textId = R.string.jp_synotia_sdk_square_label_playing_games;
                    break;
                case 3:
                    textId = R.string.jp_synotia_sdk_square_label_playing_games;
                    break;
                default:
                    return;
            }

            mTextView.setText(textId);
        }
    }

    /**
     * アプリケーションをグリッドで横並び表示するViewHolderクラス.
     */
    class ApplicationGridViewHolder implements ViewHolder
    {
        GridView mGridView;
        /**
         * Built when the holder is created, so it takes the list of playing games that mInfo holds
         * at that moment.
         */
        SquareApplicaionGridAdapter mAdapter = new SquareApplicaionGridAdapter(mActivity, mFragmentIf, mInfo.getPlayingGames());

        public View inflate(ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.jp_synotia_sdk_listitem_myroom_application_grid, parent, false);

            mGridView = (GridView)v.findViewById(R.id.jp_synotia_sdk_myroomPlayGamesGridView);

            return v;
        }

        public void setItemByPos(View view, int position)
        {
            // The adapter is attached only once, so rebinding a recycled grid row keeps the same
            // adapter and does not reset the grid.
            if (mGridView.getAdapter() == null) mGridView.setAdapter(mAdapter);
        }
    }

    private FragmentActivity mActivity;
    private SquareFragmentInterface mFragmentIf;
    private SquareMyRoomInfo mInfo;
    /**
     * Decides the row layout: false gives 3 rows (profile, caption, games grid); true gives 5
     * (profile, caption, achievements, caption, games grid).
     */
    private boolean mUseAchevements = false;

    /**
     * コンストラクタ.
     *
     * @param activity 親Activity
     * @param fragmentIf インターフェース等の情報
     * @param info マイルーム情報
     */
    public SquareMyRoomAdapter(FragmentActivity activity, SquareFragmentInterface fragmentIf, SquareMyRoomInfo info)
    {
        mInfo = info;
        mActivity = activity;
        mFragmentIf = fragmentIf;
    }

    @Override
    public int getCount()
    {
        // These counts match the positions handled by getItemViewType and CaptionViewHolder.
        return mUseAchevements ? 5 : 3;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows take their data from mInfo directly, so there is no item object to return.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        switch (position)
        {
            case 0:
                // プロフィール情報
                return VIEWTYPE_PROFILE;
            case 1:
            case 3:
                return VIEWTYPE_CAPTION;
            case 2:
                // Without achievements, position 2 falls through to the default case and becomes
                // the games grid.
                if (mUseAchevements) {
                    // 実績グリッド
                    return VIEWTYPE_ACHIEVEMENTS;
                }
            default:
                // プレイ中のゲーム
                return VIEWTYPE_APPLICATIONS;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // Reporting every type makes the list view recycle a row only into a row of the same type,
        // so the holder in convertView's tag always matches the position's type.
        return VIEWTYPE_COUNT;
    }

    /**
     * positionで表されるViewHolderを生成する.
     *
     * @param position ViewHolderを生成するためのposition値
     * @return 生成されたViewHolderインスタンス
     */
    private ViewHolder createItemHolder(int position)
    {
        // Starts as null, and only the three types matched below get a holder.
        ViewHolder holder = null;

        int type = getItemViewType(position);

        switch (type)
        {
            case VIEWTYPE_PROFILE:
                holder = new ProfileViewHolder();
                break;
            case VIEWTYPE_CAPTION:
                holder = new CaptionViewHolder();
                break;
            case VIEWTYPE_APPLICATIONS:
                holder = new ApplicationGridViewHolder();
                break;
        }

        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // New views get a holder that inflates the layout and is stored as the view's tag.
        // Recycled views reuse that holder, so only setItemByPos runs for them.
        if (convertView == null)
        {
            holder = createItemHolder(position);

            convertView = holder.inflate(parent);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Binding runs on every call, new or recycled, so the row shows the data for this
        // position.
        holder.setItemByPos(convertView, position);

        return convertView;
    }

    /**
     * Offers the report reasons from a string array resource, shown through the owning fragment's
     * fragment manager, and the chosen reason returns to that fragment under REQUEST_CODE_REPORT.
     */
    private void showReportDialog()
    {
        SquareSelectDialog dialog = SquareSelectDialog.createSelectDialog(R.array.jp_synotia_sdk_square_report_types);
        dialog.setTargetFragment(mFragmentIf.fragment(), SquareMyRoomFragment.REQUEST_CODE_REPORT);
        dialog.show(mFragmentIf.fragment().getFragmentManager(), null);
    }
}
