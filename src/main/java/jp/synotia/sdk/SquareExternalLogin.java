/*
 * Fetches the external-browser login URL or the account registration URL in a SquareTask posted to
 * the SquareThread handler, and passes the URL to the listener. If no URL can be built, the task
 * reports code 3 through fail.
 */
package jp.synotia.sdk;

import android.content.Context;

/**
 * Squareの外部連携を利用したログインを行うクラス
 */
class SquareExternalLogin
{
    /**
     * Squareのログイン済みユーザに対する外部ブラウザログイン用Urlを取得します。
     *
     * @param context
     * @param switchAccount アカウント切り替えをするかのフラグ
     * @param listener URL発行完了時に呼ばれるリスナー
     */
    public static void getLoginUrl(Context context, boolean switchAccount, final OnFinishedListener<String> listener)
    {
        // With no listener nobody could receive the URL, so nothing runs and the nonce is left
        // unchanged.
        if (listener == null)
        {
            return;
        }
        // nonceを更新
        final String nonce = SquareLoginManager.getInstance(context).updateNonce();

        // The nonce is refreshed on the calling thread before posting, so the URL built in the
        // background carries the new value.
        SquareThread.getHandler().post(new SquareTask<String>(listener)
        {
            @Override
            public String doInBackGround()
            {
                String url = SquareNetwork.getInstance(context).createLoginUrl(switchAccount, nonce);
                if (url == null)// 取得できなかった場合はエラーとする
                {
                    // Code 3 is reported through fail when no URL could be built; null is still
                    // returned.
                    fail(3, "Failed to getting access token");
                }
                return url;
            }
        });
    }

    /**
     * Squareの外部ブラウザアカウント登録用Urlを取得します。
     *
     * @param context
     * @param listener URL発行完了時に呼ばれるリスナー
     */
    public static void getRegisterAccountUrl(Context context, final OnFinishedListener<String> listener)
    {
        // As with login, a missing listener means no task is posted.
        if (listener == null)
        {
            return;
        }

        SquareThread.getHandler().post(new SquareTask<String>(listener)
        {
            @Override
            public String doInBackGround()
            {
                String url = SquareNetwork.getInstance(context).createRegisterAccountUrl();
                if (url == null)// 取得できなかった場合はエラーとする
                {
                    fail(3, "Failed to getting access token");
                }
                return url;
            }
        });
    }
}
