/*
 * Static entry point for the SDK. setup stores a Context in a static field and passes the app
 * credentials to SquareManager. Every other method forwards to the SquareManager instance obtained
 * from that Context. setup must therefore run first: before it, each method except isReady logs an
 * error and returns null, false or nothing, as its return type allows. Outcomes reach callers
 * through the nested listener interfaces, with status values taken from the STATUS_ constants.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * NoahPartyゲーム連携API公開用クラス
 */
public class NoahParty {
    /**
     * 処理正常終了
     */
    public static final int STATUS_SUCCESS = 0;
    /**
     * ネットワークエラーもしくはサーバーからのエラー
     */
    public static final int STATUS_NETWORK_ERROR = 1;
    /**
     * NoahPartySDKが初期化されていない
     */
    public static final int STATUS_UNINITIALIZED = 2;
    /**
     * 認証されていない
     */
    public static final int STATUS_UNAUTHORIZED = 3;

    /**
     * NoahParty画面表示用
     */
    public static final int DISPLAY_FRIENDS = 1; // ともだち
    /**
     * Display codes are passed unchanged to SquareManager.getSquareIntent. The values are not
     * contiguous, since 3 and 4 are not defined here.
     */
    public static final int DISPLAY_HIROBA_LIST = 2; // ひろば
    public static final int DISPLAY_NOTICE = 5; // お知らせ
    public static final int DISPLAY_HIROBA = 6; // プレイヒロバ
    public static final int DISPLAY_INVITE = 7; // しょうたい
    public static final int DISPLAY_CREATE_HIROBA = 8; // キーワードからひろばを作る
    public static final int DISPLAY_MY_HIROBA = 9; // 自分ひろばの編集
    public static final int DISPLAY_QUICK_PLAY = 10; // かんたんプレイ

    public static final int RESULTCODE_PLAY_HIROBA = 10000; // ひろばプレイ
    
    /**
     * These match the type argument documented on UriResultListener.onUriResult, which
     * distinguishes invite from auth URI handling.
     */
    public static final int URI_TYPE_INVITE = 1;
    public static final int URI_TYPE_AUTH = 2;

    /**
     * Shared by every method and null until setup runs, so it also serves as the "initialized"
     * flag. The Context is held in a static field for as long as the class stays loaded.
     */
    private static Context mContext = null;

    public static final String SDK_VERSION = "1.4.0";
    
    /**
     * 初期化処理
     * @param context アプリケーションのContext
     * @param gameCode NoahPartyから割り当てられたアプリケーション固有のID
     * @param passcode NoahPartyから割り当てられたアプリケーション固有のパスコード
     * @param gameKey NoahPartyから割り当てられたアプリケーション固有のゲームキー
     */
    public static void setup(Context context, String gameCode, String passcode, String gameKey) {
        // The Context is stored before SquareManager is configured, so later guards pass. Calling
        // setup again replaces both the Context and the app info.
        mContext = context;
        SquareManager.getInstance(mContext).setAppInfo(gameCode, passcode, gameKey);
    }

    /**
     * デバッグモードを設定する
     * @param writeLog デバッグモードにするとき
     */
    public static void setDebugMode(boolean writeLog) {
        // Same guard as in the other methods: before setup, log and return without touching
        // SquareManager.
        if (mContext == null) {
            SquareLog.e("setDebugMode failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).setDebugMode(writeLog);
    }

    /**
     * ユーザー認証をする。
     * @param listener ログイン処理の結果を返す OnSigninListener
     * @see NoahParty#setGUID(String)
     */
    public static void signin(OnSigninListener listener) {
        if (mContext == null) {
            SquareLog.e("signin failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        // The listener is registered before login starts, so login has a listener to report its
        // status to.
        SquareManager.getInstance(mContext).setOnSigninListener(listener);
        SquareManager.getInstance(mContext).login();
    }

    /**
     * サインアウト
     * @return ログアウトできた
     */
    public static boolean signout() {
        // true only means setup had run and logout was requested. It does not report how the
        // logout itself turned out.
        if (mContext == null) {
            SquareLog.e("signout failed: Maybe NoahParty.setup() has not been called.");
            return false;
        }
        SquareManager.getInstance(mContext).logout();
        return true;
    }

    /**
     * GUIDを設定
     * @param guid ログイン時に使用するGUID
     * @see NoahParty#signin(OnSigninListener)
     */
    public static void setGUID(String guid) {
        if (mContext == null) {
            SquareLog.e("setGUID failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        // The GUID is documented as the one used at login, so it should be set before signin.
        SquareManager.getInstance(mContext).setGuid(guid);
    }

    /**
     * ゲーム内のユーザー名を設定
     */
    public static void setGameUserName(String userName) {
        if (mContext == null) {
            SquareLog.e("setGameUserName failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).setGameUserName(userName);
    }

    /**
     * ログイン後か調べる
     * @return ログイン後はtrue、ログイン前はfalse
     */
    public static boolean isReady() {
        // The only method that does not log before setup: it simply answers false.
        return (mContext == null) ? false : SquareManager.getInstance(mContext).isLoggedIn();
    }

    /** 
     * NoahParty画面を起動するためのIntent生成
     * @return NoahParty画面を起動するための Intent
     */
    public static Intent createNoahPartyIntent() {
        if (mContext == null) {
            SquareLog.e("createNoahPartyIntent failed: Maybe NoahParty.setup() has not been called.");
            return null;
        }
        // Defaults to the hiroba list screen with no arguments.
        return createNoahPartyIntent(NoahParty.DISPLAY_HIROBA_LIST, null);
    }

    /**
     * NoahParty画面を起動するためのIntentを生成
     * @param displayType 開く画面の種類
     * @return NoahParty画面を起動するための Intent
     */
    public static Intent createNoahPartyIntent(int displayType) {
        if (mContext == null) {
            SquareLog.e("createNoahPartyIntent failed: Maybe NoahParty.setup() has not been called.");
            return null;
        }
        return createNoahPartyIntent(displayType, null);
    }

    /**
     * NoahParty画面を起動するためのIntentを生成
     * @param displayType 開く画面の種類
     * @param args 遷移先の画面で使用する値
     * @return NoahParty画面を起動するための Intent
     */
    public static Intent createNoahPartyIntent(int displayType, Bundle args) {
        if (mContext == null) {
            SquareLog.e("createNoahPartyIntent failed: Maybe NoahParty.setup() has not been called.");
            return null;
        }
        // The Intent is built by SquareManager from displayType and args, which may be null, as
        // the two shorter overloads pass.
        return SquareManager.getInstance(mContext).getSquareIntent(displayType, args);
    }

    /**
     * UserProfileの取得
     * 取得後には{@link NoahParty.OnRetriveDataListener}で取得したProfileを通知する。
     * @param listener データ取得後の通知
     * @see NoahParty.OnRetriveDataListener
     */
    public static void retrieveProfile(OnRetriveDataListener<NoahPartyUserProfile> listener) {
        // Before setup the listener is never called, so a caller waiting on it gets no callback at
        // all. The same holds for the other listener-taking methods below.
        if (mContext == null) {
            SquareLog.e("retrieveProfile failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).retrieveProfile(listener);
    }

    /**
     * 受信したお知らせの数を取得する
     * @param listener 結果の通知を行う{@link NoahParty.OnRetriveDataListener}
     */
    public static void retrieveNoticeCount(OnRetriveDataListener<Integer> listener) {
        if (mContext == null) {
            SquareLog.e("retrieveNoticeCount failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).retrieveNoticeCount(listener);
    }

    /**
     * 利用規約に同意した結果を通知する
     * @param listener 結果の通知を行う{@link NoahParty.OnRetriveDataListener}
     */
    public static void agreeToTerms(OnRetriveDataListener<Void> listener) {
        if (mContext == null) {
            SquareLog.e("agreeToTerms failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).agreeToTerms(listener);
    }

    /**
     * NoahPartyのニックネームを変更する
     * @param partyNickName 変更後のニックネーム
     * @param listener 結果の通知を行う{@link NoahParty.OnRetriveDataListener}
     */
    public static void setPartyNickName(String partyNickName, final OnRetriveDataListener<Void> listener) {
        if (mContext == null) {
            SquareLog.e("setPartyNickName failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        // Forwards as setNickName, with the listener receiving a Void result.
        SquareManager.getInstance(mContext).setNickName(partyNickName, listener);
    }

    /**
     * NoahPartyのURIを開く
     * @param uri 開くURI
     * @param listener URIを開いた後に呼ばれるイベントリスナー
     * @return URIを開くことができたかどうか
     */
    public static boolean openUri(Uri uri, UriResultListener listener) {
        if (mContext == null) {
            SquareLog.e("openUri failed: Maybe NoahParty.setup() has not been called.");
            return false;
        }
        // false before setup. Otherwise the result of SquareManager.openUri, whose outcome also
        // reaches the listener.
        return SquareManager.getInstance(mContext).openUri(uri, listener);
    }

    /**
     * ウェブアカウントのログイン画面へのIntentを作る
     * @param listener 処理後の通知をするOnCreateIntentListener
     */
    public static void createWebAccountLoginIntent(OnCreateIntentListener listener) {
        if (mContext == null) {
            SquareLog.e("createWebAccountLoginIntent failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        // Both web-account methods use getLoginIntent and differ only in the mode constant,
        // WEB_LOGIN here and WEB_REGISTER below.
        SquareManager.getInstance(mContext).getLoginIntent(listener, SquareManager.WEB_LOGIN);
    }

    /**
     * ウェブアカウントの登録画面へのIntentを作る
     * @param listener 処理後の通知をするOnCreateIntentListener
     */
    public static void createWebAccountRegisterIntent(OnCreateIntentListener listener) {
        if (mContext == null) {
            SquareLog.e("createWebAccountRegisterIntent failed: Maybe NoahParty.setup() has not been called.");
            return;
        }
        SquareManager.getInstance(mContext).getLoginIntent(listener, SquareManager.WEB_REGISTER);
    }

    /**
     * ゲームのプレイ通知を受け取るリスナーを設定する
     * @param listener プレイ通知のコールバック
     * @see NoahParty.OnPlayListener
     */
    public static void setOnPlayListener(OnPlayListener listener) {
        if (mContext == null) {
            SquareLog.e("Maybe NoahParty.setup() has not been called.");
            return;
        }
        // OnPlayListener extends Parcelable, so any listener passed here must be implementable as
        // a Parcelable.
        SquareManager.getInstance(mContext).setOnPlayListener(listener);
    }

    /**
     * ログイン完了後に実行されるCallbackを実装
     */
    public interface OnSigninListener {
        /**
         * ログイン完了時に呼ばれる
         * @param status ログイン処理の結果
         */
        void onSignin(int status);
    }

    /**
     * 情報取得後に実行されるCallbackを実装
     * @param <T> サーバーから取得するデータ
     */
    public interface OnRetriveDataListener<T> {
        /**
         * 情報取得後に呼ばれる
         * @param status 情報取得の結果
         * @param data 取得/結果のデータ
         */
        void onRetrieve(int status, T data);
    }

    /**
     * Intentの作成完了後に実行されるCallbackを実装
     */
    public interface OnCreateIntentListener {
        /**
         * Intent作成完了時に呼ばれる
         * @param status Intent作成の結果
         * @param intent 作成したIntent
         */
        void onCreateIntent(int status, Intent intent);
    }

    /**
     * URIを開く処理を完了したときに実行される
     */
    public interface UriResultListener {
        /**
         * URIを開く処理が終わると呼ばれる
         * @param type URI処理の種別（招待、認証等）
         * @param status URIを開く処理の結果
         * @param bundle 取得できたデータ
         */
        void onUriResult(int type, int status, Bundle bundle);
    }

    /**
     * NoahPartyのゲームプレイ通知を受け取る
     */
    public interface OnPlayListener extends Parcelable {
        /**
         * NoahPartyのゲームプレイ通知を受けた場合に呼ばれる
         * @param key 通知結果を識別するキー
         * @param playId プレイID
         * @param playerList プレイヤーリスト
         */
        void onPlay(String key, String playId, String playerList);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private NoahParty() {
    }
}
