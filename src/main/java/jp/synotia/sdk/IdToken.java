/*
 * Parses a dot-separated token of three Base64url segments, header, payload and signature, into
 * typed claim fields. createFromString splits the token and decodes the header, then the payload,
 * and returns null if any step fails. validateSignature can then recompute an HMAC over the first
 * two raw segments and compare it with the third. Parse failures are logged through
 * failToParseWithLog instead of being thrown.
 */
package jp.synotia.sdk;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IdTokenを表すクラス
 */
class IdToken {

	private String mAlg; // ID トークンの署名に使用されるアルゴリズム
	private String mIss; // ID トークンを発行したIssuer
	private String mSub; // エンドユーザーを識別する値
	private String mAud; // ID トークンの使用対象
	private long mIat; // ID トークンが発行された時刻
	private long mExp; // ID トークンの有効期限
	private long mAuthTime; // 認証が行われた時刻
	private String mNonce; // 認証リクエストに含まれていた nonce の値をそのまま返す

	/**
	 * The three segments are kept exactly as received, because validateSignature hashes the raw
	 * header and payload text, not the decoded JSON.
	 */
	private String mHeader;
	private String mPayload;
	private String mSignature;

	/**
	 * Private, so createFromString is the only way to get an instance, and only a fully parsed
	 * one.
	 */
	private IdToken() {
	}

	/**
	 * IdTokenのデータからIdTokenクラスを生成
	 * @param idTokenString IdTokenのデータ
	 * @return 生成したIdTokenクラス（失敗時はnull）
	 */
	public static IdToken createFromString(String idTokenString) {
		if ((idTokenString == null) || (idTokenString.isEmpty())) {
			return null;
		}
		// split drops trailing empty strings. For example "a.b." yields two parts and is rejected
		// by the length check, while "a..c" yields three parts with an empty payload, which then
		// fails in JSON parsing.
		String[] separeted = idTokenString.split("\\.");
		if (separeted.length != 3) {
			return null;
		}
		IdToken idToken = new IdToken();
		idToken.mHeader = separeted[0];
		idToken.mPayload = separeted[1];
		idToken.mSignature = separeted[2];

		// The header is parsed before the payload, and either failure makes the whole result null.
		if (!idToken.parseIdTokenHeader()) {
			return null;
		}
		if (!idToken.parseIdTokenPayload()) {
			return null;
		}
		return idToken;
	}

	private boolean parseIdTokenHeader() {
		try {
			// An invalid Base64 input makes decode throw IllegalArgumentException, which the third
			// catch below turns into false.
			byte[] decodedData = Base64.decode(mHeader, Base64.URL_SAFE | Base64.NO_WRAP);
			String header = new String(decodedData, "UTF-8");
			JSONObject jsonObject = new JSONObject(header);
			// getString throws JSONException when "alg" is missing, so every parsed token has a
			// non-null mAlg.
			mAlg = jsonObject.getString("alg");
		} catch (JSONException e) {
			return failToParseWithLog(e);
		} catch (UnsupportedEncodingException e) {
			return failToParseWithLog(e);
		} catch (IllegalArgumentException e) {
			return failToParseWithLog(e);
		}
		return true;
	}

	private boolean parseIdTokenPayload() {
		try {
			byte[] decodedData = Base64.decode(mPayload, Base64.URL_SAFE | Base64.NO_WRAP);
			String payload = new String(decodedData, "UTF-8");
			JSONObject jsonObject = new JSONObject(payload);

			mIss = jsonObject.getString("iss");
			mSub = jsonObject.getString("sub");
			mAud = jsonObject.getString("aud");
			// iat, exp and auth_time are required, and getLong throws if any is absent or not
			// numeric. No check is made that the times are ordered or in range.
			mIat = jsonObject.getLong("iat");
			mExp = jsonObject.getLong("exp");
			mAuthTime = jsonObject.getLong("auth_time");
			// nonce is the only optional claim. It stays null when absent instead of becoming an
			// empty string.
			mNonce = jsonObject.optString("nonce", null);
		} catch (JSONException e) {
			return failToParseWithLog(e);
		} catch (UnsupportedEncodingException e) {
			return failToParseWithLog(e);
		} catch (IllegalArgumentException e) {
			return failToParseWithLog(e);
		}
		return true;
	}

	/**
	 * Hashes "header.payload" with the key's UTF-8 bytes via SquareUtil.hmacSha256. The result is
	 * encoded URL-safe, without padding or line breaks, so it has the same form as the signature
	 * segment. The two strings must then match exactly.
	 */
	public boolean validateSignature(String key) {
		String validateString = mHeader + "." + mPayload;
		String encodedHash = null;
		try {
			byte[] hash = SquareUtil.hmacSha256(validateString.getBytes("UTF-8"),
					key.getBytes("UTF-8"));
			encodedHash = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING
					| Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			return failToParseWithLog(e);
		} catch (NoSuchAlgorithmException e) {
			return failToParseWithLog(e);
		} catch (UnsupportedEncodingException e) {
			return failToParseWithLog(e);
		}
		// The computed value is logged before the comparison, so a mismatch can be compared by
		// hand against the signature segment.
		SquareLog.d(false, "ID Token ValidateData: " + encodedHash);
		return mSignature.equals(encodedHash);
	}

	/**
	 * Logs the exception and returns false, so each catch block can return its result in one
	 * statement.
	 */
	private boolean failToParseWithLog(Exception e) {
		SquareLog.e(false, e.getMessage(), e);
		return false;
	}

	public String getAlg() {
		return mAlg;
	}

	public String getIss() {
		return mIss;
	}

	public String getSub() {
		return mSub;
	}

	public String getAud() {
		return mAud;
	}

	public long getIat() {
		return mIat;
	}

	public long getExp() {
		return mExp;
	}

	public long getAuthTime() {
		return mAuthTime;
	}

	public String getNonce() {
		return mNonce;
	}

}
