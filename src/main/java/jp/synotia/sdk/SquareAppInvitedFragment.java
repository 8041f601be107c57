/*
 * Shows the detail of one notice about a game invitation: the sender's message, the date, the
 * game's title and outline, both icons, and accept and reject buttons. The notice arrives as a
 * SquareNoticeDetail parcelable in the arguments under KEY_NOTICE_DETAIL, and every view reads
 * from it. Accept fetches the game's info from the server and opens its app URL with a view
 * intent. An error dialog appears when the game lacks Android support, has no URL, has no handling
 * activity, or the request fails. Reject asks the listener to close this fragment.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * アプリ未導入ユーザへの招待通知文の詳細表示画面
 */
/**
 * @exclude
 */
public class SquareAppInvitedFragment extends SquareFragmentBase
{
    /**
     * Arguments key for the SquareNoticeDetail read in onActivityCreated.
     */
    static final String KEY_NOTICE_DETAIL = "detail";

    /**
     * Screen settings: no menu, the notice scene and title, and a back button on the left of the
     * header.
     */
    @Override
    public int getMenuType()
    {
        return MENU_TYPE_INVISIBLE;
    }

    @Override
    public int getScene()
    {
        return SquareManager.SCENE_NOTICE;
    }

    @Override
    public int getTitleResourceId()
    {
        return R.string.jp_synotia_sdk_square_title_notice;
    }

    @Override
    public int getHeaderLeftMode()
    {
        return HEADERLEFT_TYPE_BACK;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.jp_synotia_sdk_fragment_app_invited, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        Bundle args = getArguments();
        // The detail must be present; each view filled below dereferences it.
        final SquareNoticeDetail detail = args.getParcelable(KEY_NOTICE_DETAIL);

        TextView messageView = (TextView)view.findViewById(R.id.jp_synotia_sdk_appInvitedMessageView);
        // The message and nickname go through createSpannedMessageIfNeeded, so the text may carry
        // spans rather than being plain.
        CharSequence charSequence = SquareUtil.createSpannedMessageIfNeeded(getActivity(), detail.getMessage(),
                detail.getNickName());
        messageView.setText(charSequence);

        TextView dateView = (TextView)view.findViewById(R.id.jp_synotia_sdk_appInvitedDateView);
        dateView.setText(SquareUtil.dateToStringForUI(getActivity().getResources(), detail.getDate()));

        TextView gameTitleView = (TextView)view.findViewById(R.id.jp_synotia_sdk_appInvitedGameTitleView);
        gameTitleView.setText(detail.getGameTitle());
        TextView gameOutlineView = (TextView)view.findViewById(R.id.jp_synotia_sdk_appInvitedGameOutlineView);
        gameOutlineView.setText(detail.getGameOutline());

        Button acceptButton = (Button)view.findViewById(R.id.jp_synotia_sdk_appInvitedAcceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fetch is asynchronous, and its callback may run after the fragment has left
                // its activity.
                SquareGameInfo.getInfoFromServer(getActivity(), detail.getGameId(), new OnFinishedListener<SquareGameInfo>()
                {
                    @Override
                    public void onFinished(int errorCode, SquareGameInfo result, String serverMessage)
                    {
                        // Once detached, the callback does nothing, because dialogs and
                        // startActivity both need an activity.
                        if (getActivity() == null)
                        {
                            return;
                        }
                        switch (errorCode)
                        {
                        // 0 means success. The app is opened only when the game supports Android,
                        // has an app URL, and some activity can handle the view intent.
                        case 0:
                            if (!result.isSupportAndroid() || result.getAppUrl() == null)
                            {
                                // An errorCode of 0 makes the dialog show only the resource text.
                                SquareAlertDialog.showErrorDialog(getActivity(), getFragmentManager(), 0,
                                        R.string.jp_synotia_sdk_square_message_failed_to_invoke_app);
                            }
                            else
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getAppUrl()));
                                if (SquareUtil.canOpenIntent(getActivity(), intent))
                                {
                                    startActivity(intent);
                                }
                                else
                                {
                                    SquareAlertDialog.showErrorDialog(getActivity(), getFragmentManager(), 0,
                                            R.string.jp_synotia_sdk_square_message_failed_to_invoke_app);
                                }
                            }
                            break;
                        // Any nonzero code shows the network error dialog, which uses
                        // serverMessage or maps the code to text.
                        default:
                            SquareAlertDialog
                                    .showNetworkErrorDialog(getActivity(), getFragmentManager(), errorCode, serverMessage);
                            break;
                        }
                    }
                });
            }
        });
        // The accept button is styled for the resource type the listener requests.
        SquareResource.setButtonResource(acceptButton, getListener().requestResourceType());

        Button rejectButton = (Button)view.findViewById(R.id.jp_synotia_sdk_appInvitedRejectButton);
        rejectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a listener the tap does nothing.
                if (getListener() != null)
                {
                    getListener().requestCloseFragment(SquareAppInvitedFragment.this);
                }
            }
        });

        final ImageView userIconImageView = (ImageView)view.findViewById(R.id.jp_synotia_sdk_appInvitedUserIconView);
        CachedIconDownloader.getInstance(getActivity()).downloadIcon(detail.getIconUrl(),
                new CachedIconDownloader.OnDownloadFinishedListener()
        {
            @Override
            public void onDownloadFinished(int result, String url, Bitmap bitmap)
            {
                // The bitmap is set whatever the result code reports.
                userIconImageView.setImageBitmap(bitmap);
            }
        });

        final ImageView gameIconImageView = (ImageView)view.findViewById(R.id.jp_synotia_sdk_appInvitedGameIconView);
        CachedIconDownloader.getInstance(getActivity()).downloadIcon(detail.getGameIconUrl(),
                new CachedIconDownloader.OnDownloadFinishedListener()
                {
                    @Override
                    public void onDownloadFinished(int result, String url, Bitmap bitmap)
                    {
                        gameIconImageView.setImageBitmap(bitmap);
                    }
                });

    }
}
