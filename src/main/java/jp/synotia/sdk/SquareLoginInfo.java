/*
 * Holds one login session's access token and its expiry, refresh token, uuid, login type and nonce
 * in memory, and stores them in a private SharedPreferences file named by loginInfoName. load
 * builds an instance from that file and decrypts the string values; save writes every field back
 * and encrypts the strings. The setters change only memory, so callers must call save to keep
 * their changes. The access token counts as expired once its millisecond expiry time has passed,
 * and checking it through getAccessToken or isAccessTokenValid also removes the expired token from
 * the file.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class SquareLoginInfo {
    public static final int LOGIN_TYPE_UID = 0;
    public static final int LOGIN_TYPE_ID_PASS = 1;
    public static final int LOGIN_TYPE_EXTERNAL = 2;
    private String mAccessToken = null;
    /**
     * Absolute expiry time in epoch milliseconds, compared with System.currentTimeMillis(). A
     * value of 0 means no token and always counts as expired.
     */
    private long mAccessTokenExpires = 0;
    private String mRefreshToken = null;
    private String mUuid = null;
    /**
     * One of the LOGIN_TYPE_* constants. It is 0 (LOGIN_TYPE_UID) after discardTokens, or when
     * load finds no stored type.
     */
    private int mCurrentLoginType = 0;
    private Context mContext;
    private String mLoginInfoName;
    private String mNonce = null;

    /**
     * Its bytes are the key passed to Encryption for every stored string value, so the same key
     * must be used for writing and reading.
     */
    private static final String ENCRYPTION_SECRET_KEY = "PLACEHOLDER_KEY_";

    /**
     * These are the preference keys. Renaming any of them means load no longer finds values
     * written under the old name.
     */
    private static final String KEY_ACCESS_TOKEN = "acceess_token";
    private static final String KEY_TOKEN_EXPIRES = "token_expires";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_NONCE = "nonce";

    public SquareLoginInfo(Context context, String loginInfoName) {
        mLoginInfoName = loginInfoName;
        mContext = context;
    }

    /**
     * Checks the expiry first, so the result is null once the expiry has passed, not a stale
     * token.
     */
    public String getAccessToken() {
        discardAccessTokenIfExpired();
        return mAccessToken;
    }

    public long getAccessTokenExpires() {
        return mAccessTokenExpires;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public int getCurrentLoginType() {
        return mCurrentLoginType;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * Changes memory only; nothing reaches the file until save is called.
     */
    public void updateTokens(String accessToken, long accessTokenExpires, String refreshToken, int currentLoginType) {
        mAccessToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        mRefreshToken = refreshToken;
        mCurrentLoginType = currentLoginType;
    }

    /**
     * Keeps the current login type and replaces only the three token values.
     */
    public void updateTokens(String accessToken, long accessTokenExpires, String refreshToken) {
        updateTokens(accessToken, accessTokenExpires, refreshToken, mCurrentLoginType);
    }

    /**
     * With needsSave, the token keys are also removed from the file with a synchronous commit, so
     * a later load cannot bring the token back. The refresh token, uuid and nonce are left
     * untouched.
     */
    private void discardAccessToken(boolean needsSave) {
        mAccessToken = null;
        mAccessTokenExpires = 0;

        if (needsSave) {
            SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.remove(KEY_ACCESS_TOKEN);
            e.remove(KEY_TOKEN_EXPIRES);
            e.commit();
        }
    }

    public void discardAccessTokenIfExpired() {
        // A missing token has expiry 0, which is always in the past. So every call with no token
        // also runs discardAccessToken(true) and a preferences commit.
        if (mAccessTokenExpires < System.currentTimeMillis()) {
            discardAccessToken(true);
        }
    }

    /**
     * With needsSave, only the refresh-token key is removed from the file. Without it, the stored
     * value survives until the next save or discardTokens.
     */
    public void discardRefreshToken(boolean needsSave) {
        mRefreshToken = null;

        if (needsSave) {
            SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.remove(KEY_REFRESH_TOKEN);
            e.commit();
        }
    }

    public boolean isAccessTokenValid() {
        discardAccessTokenIfExpired();
        return mAccessToken != null;
    }

    /**
     * Clears memory without separate writes, then empties the whole file in one commit except the
     * uuid. The uuid is read and written back in its stored, encrypted form, so it is not
     * decrypted or encrypted again here. mUuid and mNonce stay in memory, so a later save writes
     * them back.
     */
    public void discardTokens() {
        discardAccessToken(false);
        discardRefreshToken(false);
        mCurrentLoginType = 0;

        SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
        String uuid = pref.getString(KEY_UUID, null);
        SharedPreferences.Editor e = pref.edit();
        e.clear();
        e.putString(KEY_UUID, uuid);
        e.commit();
    }

    /**
     * Writes every field. Null strings stay null instead of being encrypted, and commit blocks
     * until the file is written.
     */
    public void save() {
        SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(KEY_ACCESS_TOKEN, encrypt(mAccessToken));
        e.putLong(KEY_TOKEN_EXPIRES, mAccessTokenExpires);
        e.putString(KEY_REFRESH_TOKEN, encrypt(mRefreshToken));
        e.putInt(KEY_LOGIN_TYPE, mCurrentLoginType);
        e.putString(KEY_UUID, encrypt(mUuid));
        e.putString(KEY_NONCE, encrypt(mNonce));
        e.commit();
    }

    /**
     * Absent keys load as null strings, expiry 0 and type 0. The expiry check runs before the
     * nonce is read, and it may remove the expired token keys from the file. The nonce key is not
     * affected by that.
     */
    public static SquareLoginInfo load(Context context, String loginInfoName) {
        SharedPreferences pref = context.getSharedPreferences(loginInfoName, Context.MODE_PRIVATE);
        String encryptedAccessToken = pref.getString(KEY_ACCESS_TOKEN, null);
        String accessToken = decrypt(encryptedAccessToken);
        long expires = pref.getLong(KEY_TOKEN_EXPIRES, 0);
        String encryptedRefreshToken = pref.getString(KEY_REFRESH_TOKEN, null);
        String refreshToken = decrypt(encryptedRefreshToken);
        String encryptedUuid = pref.getString(KEY_UUID, null);
        String uuid = decrypt(encryptedUuid);
        int type = pref.getInt(KEY_LOGIN_TYPE, 0);

        SquareLoginInfo info = new SquareLoginInfo(context, loginInfoName);
        info.updateTokens(accessToken, expires, refreshToken, type);
        info.setUuid(uuid);

        info.discardAccessTokenIfExpired();

        String encryptedNonce = pref.getString(KEY_NONCE, null);
        info.mNonce = decrypt(encryptedNonce);

        return info;
    }

    /**
     * Replaces the nonce every time it is called and keeps the new value only in memory until
     * save. For 32 random bytes, URL-safe Base64 without padding gives 43 characters (256 bits / 6
     * bits per character, rounded up).
     */
    public String updateNonce() {
        // URL Safeな文字だけを使い、改行・パディングなしでエンコードする
        mNonce = Base64.encodeToString(SquareUtil.createRandomBytes(32),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        return mNonce;
    }

    /**
     * Creates a nonce on first use. Later calls return the same value until updateNonce is called.
     */
    public String getNonce() {
        return mNonce == null ? updateNonce() : mNonce;
    }

    /**
     * Null passes through unchanged in both directions, so an absent value is stored and loaded as
     * absent.
     */
    private static String encrypt(String value) {
        return (value == null) ? null : Encryption.encrypt(value.getBytes(), ENCRYPTION_SECRET_KEY.getBytes());
    }

    private static String decrypt(String value) {
        return (value == null) ? null : new String(Encryption.decrypt(value, ENCRYPTION_SECRET_KEY.getBytes()));
    }
}
