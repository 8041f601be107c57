/*
 * Adapts a list of game infos to a grid of icon images. Each cell downloads its icon through the
 * shared CachedIconDownloader and, when tapped, opens the game's app URL from the fragment exposed
 * by SquareFragmentInterface. The interface's button-block flag lets a tap act only while buttons
 * are not blocked.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

class SquareApplicaionGridAdapter extends ArrayAdapter<SquareGameInfo>
{
    /**
     * Gives access to the owning fragment and its shared button-block flag.
     */
    SquareFragmentInterface mFragmentIf;

    public SquareApplicaionGridAdapter(Context context, SquareFragmentInterface fragmetIf, List<SquareGameInfo> objects)
    {
        super(context, 0, objects);
        mFragmentIf = fragmetIf;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The item layout's root must be an ImageView, since it is cast directly below.
            convertView = inflater.inflate(R.layout.jp_synotia_sdk_griditem_application_icon, parent, false);
        }
        final ImageView view = (ImageView)convertView;
        final SquareGameInfo info = getItem(position);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first tap sets the block flag, so further taps on any cell sharing this
                // interface are ignored until the flag is cleared.
                if (!mFragmentIf.isBlockButton())
                {
                    mFragmentIf.blockButton(true);
                    openMarketApp(info);
                }
            }
        });

        // Clears a recycled view's old icon and tags the view with the URL it now waits for.
        view.setImageBitmap(null);
        view.setTag(info.getIconUrl());
        CachedIconDownloader.getInstance(getContext()).downloadIcon(info.getIconUrl(),
                new CachedIconDownloader.OnDownloadFinishedListener()
                {
                    @Override
                    public void onDownloadFinished(int result, String url, Bitmap bitmap)
                    {

                        // 再利用されたビューに別のアイコンが表示されないようタグのURLと照合する
                        if (result == 0 && url.equals(view.getTag()))
                        {
                            view.setImageBitmap(bitmap);
                        }
                        else if (url.equals(view.getTag()))
                        {
                            view.setImageBitmap(null);
                        }
                    }

                });

        return view;
    }

    private void openMarketApp(SquareGameInfo info)
    {
        Fragment ourFragment = mFragmentIf.fragment();
        // The app opens only with Android support, a non-empty URL and a handling activity; every
        // other case shows the same failure dialog.
        if (info.isSupportAndroid() && info.getAppUrl() != null && !info.getAppUrl().isEmpty())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getAppUrl()));
            if (SquareUtil.canOpenIntent(getContext(), intent))
            {
                ourFragment.startActivity(intent);
            }
            else
            {
                // 失敗した場合にエラーダイアログを表示
                SquareAlertDialog.showErrorDialog(getContext(), ourFragment.getFragmentManager(), 0,
                        R.string.jp_synotia_sdk_square_message_failed_to_invoke_app);
            }
        }
        else
        {
            // 失敗した場合にエラーダイアログを表示
            SquareAlertDialog.showErrorDialog(getContext(), ourFragment.getFragmentManager(), 0,
                    R.string.jp_synotia_sdk_square_message_failed_to_invoke_app);
        }
    }

}
