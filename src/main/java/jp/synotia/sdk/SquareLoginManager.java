/*
 * Signs the app in and keeps the SquareLoginInfo (tokens, UUID, nonce), which is loaded once and
 * saved after each change. login tries three sources in order: a still-valid access token, then
 * the refresh token, then the stored or newly issued UUID. The UUID must pass a device check and
 * an authorize call whose redirect carries the authorization code.
 * requestTokensByAuthorizationCode handles the external browser path. Both paths end in
 * requestTokens and updateTokens, and the synchronized methods share one lock around mInfo.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SquareのログインとSquareLoginInfo(トークン、UUID、nonce)の管理を行うクラス。<br>
 * login と requestTokensByAuthorizationCode は通信を行うので SquareThread から呼ぶ。
 */
class SquareLoginManager {
    private static SquareLoginManager INSTANCE = null;

    private static final String LOGIN_INFO_NAME = "jp.synotia.sdk.square_login";

    /**
     * HTTP status of /api/account/checkdevice for a device that is not supported.
     */
    private static final int HTTP_UNSUPPORTED_DEVICE = 403;

    private Context mContext;
    private SquareLoginInfo mInfo;
    /**
     * Volatile because login writes it on SquareThread while isUnsupportedDevice may be read from
     * other threads.
     */
    private volatile boolean mIsUnsupportedDevice = false;

    public static synchronized SquareLoginManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SquareLoginManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private SquareLoginManager(Context context) {
        mContext = context;
        // Loaded once here; the singleton then owns mInfo for the life of the process.
        mInfo = SquareLoginInfo.load(context, LOGIN_INFO_NAME);
    }

    /**
     * 有効なアクセストークンがなければ、リフレッシュトークン、なければUUIDで認可コードを取得してログインする。
     * @return NoahParty.STATUS_*、非対応端末の場合は SquareManager.STATUS_UNSUPPORTED
     */
    public int login() {
        if (isAccessTokenValid()) {
            return SquareManager.STATUS_SUCCESS;
        }
        SquareNetwork network = SquareNetwork.getInstance(mContext);
        // Without an app id no request can be made, so login stops before any network call.
        if (network.getAppId() == null) {
            return SquareManager.STATUS_UNINITIALIZED;
        }
        try {
            String refreshToken = mInfo.getRefreshToken();
            if (refreshToken != null) {
                SquareNetwork.ResponseData resp = read(network.tokenByRefreshToken(refreshToken));
                if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // A refresh keeps the current login type, so an external login stays external
                    // after a refresh.
                    return updateTokens(new JSONObject(resp.getContentString()), mInfo.getCurrentLoginType());
                }
                // 使えないリフレッシュトークンは捨ててUUIDでログインし直す
                mInfo.discardRefreshToken(true);
            }

            // The UUID is fetched only while none is stored, and it is saved at once so later
            // logins reuse it.
            if (mInfo.getUuid() == null) {
                SquareNetwork.ResponseData resp = read(network.getUUID());
                if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    return SquareManager.STATUS_NETWORK_ERROR;
                }
                synchronized (this) {
                    mInfo.setUuid(new JSONObject(resp.getContentString()).getString("uid"));
                    mInfo.save();
                }
            }
            String uuid = mInfo.getUuid();

            // The flag is rewritten on every check: 403 sets it and any other status clears it.
            int status = read(network.checkDevice(uuid)).getStatusCode();
            mIsUnsupportedDevice = (status == HTTP_UNSUPPORTED_DEVICE);
            if (mIsUnsupportedDevice) {
                return SquareManager.STATUS_UNSUPPORTED;
            } else if (status != HttpURLConnection.HTTP_OK) {
                return SquareManager.STATUS_NETWORK_ERROR;
            }

            // 認可コードはリダイレクト先(Location)のcodeパラメータで返る
            String redirectUri = mContext.getPackageName() + ".party://auth";
            HttpURLConnection connection = network.authorize(uuid, redirectUri);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            String code = (location == null) ? null : Uri.parse(location).getQueryParameter("code");
            if (code == null) {
                return SquareManager.STATUS_UNAUTHORIZED;
            }
            return requestTokens(network, code, redirectUri, SquareLoginInfo.LOGIN_TYPE_UID);
        } catch (IOException | JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_NETWORK_ERROR;
        }
    }

    /**
     * 外部ブラウザでのログインで得た認可コードをトークンに交換する。IdTokenの検証に通らなければトークンは変えない。
     */
    public int requestTokensByAuthorizationCode(String code, String redirectUri) {
        SquareNetwork network = SquareNetwork.getInstance(mContext);
        if (network.getAppId() == null) {
            return SquareManager.STATUS_UNINITIALIZED;
        }
        try {
            return requestTokens(network, code, redirectUri, SquareLoginInfo.LOGIN_TYPE_EXTERNAL);
        } catch (IOException | JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_NETWORK_ERROR;
        }
    }

    private int requestTokens(SquareNetwork network, String code, String redirectUri, int loginType)
            throws IOException, JSONException {
        SquareNetwork.ResponseData resp = read(network.tokenByAuthorizationCode(code, redirectUri));
        // Any non-200 token response is treated as a refused code.
        if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return SquareManager.STATUS_UNAUTHORIZED;
        }
        JSONObject json = new JSONObject(resp.getContentString());
        if (loginType == SquareLoginInfo.LOGIN_TYPE_EXTERNAL) {
            // nonceはログインページ(/web/authorize)にだけ送るので、それを含むIdTokenだけ照合する。
            // アカウント登録ページから戻ったコードのIdTokenにはnonceがない。
            IdToken idToken = IdToken.createFromString(json.optString("id_token", null));
            // The IdToken must parse, be signed with the secret key, carry this app id as aud and
            // not have expired. exp is in seconds and is multiplied by 1000 to compare it with the
            // millisecond clock.
            if (idToken == null || !idToken.validateSignature(network.getSecretKey())
                    || idToken.getNonce() != null && !mInfo.getNonce().equals(idToken.getNonce())
                    || !network.getAppId().equals(idToken.getAud())
                    || idToken.getExp() * 1000 <= System.currentTimeMillis()) {
                SquareLog.e(false, "invalid id token");
                return SquareManager.STATUS_UNAUTHORIZED;
            }
        }
        return updateTokens(json, loginType);
    }

    private synchronized int updateTokens(JSONObject json, int loginType) throws JSONException {
        String accessToken = json.getString("access_token");
        // expires_in is in seconds from now: 3600 gives an expiry 3,600,000 ms after the current
        // time.
        long expires = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
        // Saved right after the update, so the new tokens survive the process; a missing
        // access_token or refresh_token throws before mInfo changes.
        mInfo.updateTokens(accessToken, expires, json.getString("refresh_token"), loginType);
        mInfo.save();
        return SquareManager.STATUS_SUCCESS;
    }

    private static SquareNetwork.ResponseData read(HttpURLConnection connection) throws IOException {
        try {
            // disconnect runs in finally, so the connection is closed whether reading succeeds or
            // throws.
            return SquareNetwork.ResponseData.createFromConnection(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * トークンを破棄する(UUIDは残す)。サーバーへの通知はない。
     */
    public synchronized void logout() {
        mInfo.discardTokens();
    }

    public synchronized String getAccessToken() {
        return mInfo.getAccessToken();
    }

    public synchronized boolean isAccessTokenValid() {
        return mInfo.isAccessTokenValid();
    }

    /**
     * 直近のデバイスチェックで非対応端末と判定されたか
     */
    public boolean isUnsupportedDevice() {
        // Not synchronized; the volatile field gives the latest value that login wrote.
        return mIsUnsupportedDevice;
    }

    /**
     * 外部ブラウザログイン用のnonceを新しくする。ブラウザから戻るまでにプロセスが終わっても残るよう保存する。
     */
    public synchronized String updateNonce() {
        String nonce = mInfo.updateNonce();
        mInfo.save();
        return nonce;
    }

    public synchronized void save() {
        mInfo.save();
    }
}
