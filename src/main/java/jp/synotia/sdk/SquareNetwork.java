/*
 * Builds the HTTP requests for the platform server's login, account, friend, group, plaza, notice,
 * game, phone and popup endpoints, and returns each open connection for the caller to read. One
 * lazily created instance holds the three base hosts, the app id, secret and game id set through
 * setAppId, the app version read from the package manager, and a WebView user agent captured at
 * construction. Most endpoint methods fill a TreeMap of parameters and hand it to requestAPI (GET
 * on the API host), postAPI (POST on the API or login host) or the multipart requestAPI overload
 * (upload host). Each of those helpers adds the version keys and an access token, logs in through
 * SquareLoginManager when no token is held, and turns a final 401 into a SquareException. The
 * login, token, device-check and UUID calls go straight to SquareHttp without a token, and the URL
 * builders only assemble page addresses. Callers that want the body use getContentString, which
 * reads it into a ResponseData and then disconnects.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

class SquareNetwork {
	/**
	 * The one shared instance, set by getInstance and never reset here, so the Context passed on
	 * the first call is the one kept from then on.
	 */
	private static SquareNetwork INSTANCE = null;
	private Context mContext = null;
	/**
	 * Base for the web authorize and account pages, the authorize and token calls, and postAPI
	 * calls made with isSecure true. changeHost rewrites it together with the other two hosts.
	 */
	private String mLoginHost = "https://api.game-platform.example";
	/**
	 * Base for requestAPI GETs, non-secure postAPI calls, checkDevice, getUUID and the help,
	 * terms, privacy and support page URLs.
	 */
	private String mApiHost = "https://api.game-platform.example";
	/**
	 * Read only by the multipart requestAPI overload, which sends icon and group uploads here
	 * instead of to the API host.
	 */
	private String mUploadHost = "https://imgupload.game-platform.example";
	/**
	 * Null until setAppId runs. It is read at request time and sent as client_id by the authorize
	 * and token calls.
	 */
	private String mAppId = null;
	/**
	 * Sent as client_secret, and only by tokenByAuthorizationCode.
	 */
	private String mSecretKey = null;
	/**
	 * Sent as game_id by most endpoint methods, and as gid in the account page URLs.
	 */
	private String mGameId = null;
	/**
	 * The package versionName, or "0" when the package lookup fails. It is sent as app_ver next to
	 * ver on each versioned request.
	 */
	private String mAppVersion = null;
	/**
	 * Filled during construction from a WebView's default settings and passed as the user agent to
	 * each SquareHttp and Upload request.
	 */
	private String mUserAgent = null;
	/**
	 * Result of the most recent login that getAccessToken attempted, where 0 means success.
	 * createSquareException reuses it as the error code for generic failures, so it can still be 0
	 * when no login failed.
	 */
	private int mLastLoginError = 0;

	/**
	 * Sent as ver by the password authorize call, by checkDevice and by each requestAPI and
	 * postAPI call.
	 */
	private static final String API_VERSION = "1.4.0";

	/**
	 * Pairs a status code with the whole decoded body, so the body can be read once and the
	 * connection closed before the result is used.
	 */
	public static class ResponseData {
		private int mStatusCode;
		private String mContent;

		/**
		 * Reads the status first, then drains whichever stream the connection offers. The reader
		 * is closed afterwards, but the connection itself is left for the caller to disconnect.
		 */
		public static ResponseData createFromConnection(HttpURLConnection connection) throws IOException {
			int statusCode = connection.getResponseCode();
			// The Content-Encoding header value is used as the charset name for the reader. When
			// the header is missing or empty, UTF-8 is assumed.
			String encoding = connection.getContentEncoding();
			if ((encoding == null) || (encoding.isEmpty())) {
				encoding = "UTF-8";
			}

			InputStream stream;
			// HttpURLConnection.getInputStream throws for error statuses such as 401 or 500.
			// Falling back to getErrorStream lets error bodies, like the JSON that
			// createSquareException parses, still be captured.
			try {
				stream = connection.getInputStream();
			} catch (IOException e) {
				stream = connection.getErrorStream();
			}

			StringBuilder builder = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(stream, encoding));
				// Reads in chunks of up to 1024 chars until read returns -1. An empty body
				// therefore yields "", and a 2500-char body is read as 1024, 1024 and 452.
				char[] buf = new char[1024];
				int len = 0;
				while ((len = reader.read(buf)) >= 0) {
					builder.append(buf, 0, len);
				}
			} finally {
				// Runs in finally, so a failed read still closes the reader and its underlying
				// stream while the IOException propagates.
				if (reader != null) {
					reader.close();
				}
			}

			return new ResponseData(statusCode, builder.toString());
		}

		public ResponseData(int statusCode, String content) {
			mStatusCode = statusCode;
			mContent = content;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public String getContentString() {
			return mContent;
		}
	}

	/**
	 * The two grant_type values the token endpoint accepts here: one trades an authorization code,
	 * the other a refresh token.
	 */
	private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
	private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

	/**
	 * Parameter names. Because every request map is a TreeMap, pairs leave in alphabetical key
	 * order whatever the order of the put calls, so the query string always ends in
	 * ...&app_ver=...&ver=....
	 */
	private static final String KEY_APP_VERSION = "app_ver";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ADID = "adid";
	private static final String KEY_ADDRESS_DATA = "address_data";
	private static final String KEY_ADMIN_APPROVAL = "admin_approval";
	private static final String KEY_AGREEMENT = "agreement";
	private static final String KEY_BASE_DATE = "base_date";
	private static final String KEY_BBS_FLAG = "bbs_flg";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_CLIENT_SECRET = "client_secret";
	private static final String KEY_CODE = "code";
	private static final String KEY_COMMENT = "comment";
	private static final String KEY_COUNTRY_NUMBER = "country_number";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_DISP_GAME_PLAY = "disp_game_play_activity";
	private static final String KEY_DISP_GUIDE_FRIEND = "disp_guide_friend";
	private static final String KEY_DISP_GUIDE_HIROBA = "disp_guide_hiroba";
	private static final String KEY_DISP_GUIDE_HIROBA_LIST = "disp_guide_hiroba_list";
	private static final String KEY_DISP_HIROBA_CREATE = "disp_hiroba_create_activity";
	private static final String KEY_DISP_HIROBA_JOIN = "disp_hiroba_join_activity";
	private static final String KEY_DISP_MEDAL_GET = "disp_medal_get_activity";
	private static final String KEY_DISP_TIMING = "disp_timing";
	private static final String KEY_END_TUTORIAL = "end_tutorial";
	private static final String KEY_FEATURE_ID = "feature_id";
	private static final String KEY_GAME_ID = "game_id";
	private static final String KEY_GAME_USER_NAME = "game_user_name";
	private static final String KEY_GID = "gid";
	private static final String KEY_GPS_SEARCH = "gps_search";
	private static final String KEY_GRANT_TYPE = "grant_type";
	private static final String KEY_GROUP_ICON = "group_icon";
	private static final String KEY_GROUP_ID = "group_id";
	private static final String KEY_GROUP_LIST = "group_list";
	private static final String KEY_GROUP_NAME = "group_name";
	private static final String KEY_GUID = "guid";
	private static final String KEY_HIROBA_ID = "hiroba_id";
	private static final String KEY_HIROBA_NAME = "hiroba_name";
	private static final String KEY_ICON = "icon";
	private static final String KEY_ICON_FILE = "icon_file";
	private static final String KEY_INCLUDE_HIDE = "include_hide";
	private static final String KEY_INVITE_MEANS = "invite_means";
	private static final String KEY_IV = "iv";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LIMIT = "limit";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_MAIL_ADDRESS = "mail_address";
	private static final String KEY_MAIL_ADDRESS_CONFIRM = "mail_address_confirm";
	private static final String KEY_MAX_PLAYER_COUNT = "max_player_count";
	private static final String KEY_MIN_PLAYER_COUNT = "min_player_count";
	private static final String KEY_NEW_PASSWORD = "new_password";
	private static final String KEY_NEW_PASSWORD_CONFIRM = "new_password_confirm";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_NONCE = "nonce";
	private static final String KEY_NOTICE_ID = "notice_id";
	private static final String KEY_NOTICE_SELF_ACTIVITY = "notice_self_activity";
	private static final String KEY_NOT_DISP_TODAY = "not_disp_today";
	private static final String KEY_OLD_PASSWORD = "old_password";
	private static final String KEY_OS_VERSION = "os_ver";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PASSWORD_CONFIRM = "password_confirm";
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_PLAY_GAME_LIST = "play_game_list";
	private static final String KEY_PLAYER_LIST = "player_list";
	private static final String KEY_POPUP_ID = "popup_id";
	private static final String KEY_PRIVACY_AGREE = "privacy_agree";
	private static final String KEY_PUBLISH_TARGET = "publish_target";
	private static final String KEY_REDIRECT_URI = "redirect_uri";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_REPORT_CONTENT = "report_content";
	private static final String KEY_RESPONSE_TYPE = "response_type";
	private static final String KEY_RULE_ID = "rule_id";
	private static final String KEY_SCOPE = "scope";
	private static final String KEY_SQUARE_ID = "square_id";
	private static final String KEY_SQUARE_ID_LIST = "square_id_list";
	private static final String KEY_START_ID = "start_id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_SUSPECT_SQUARE_ID = "suspect_square_id";
	private static final String KEY_TARGET = "target";
	private static final String KEY_TIMELIMIT = "timelimit";
	private static final String KEY_TIMEZONE = "timezone";
	private static final String KEY_TYPE = "type";
	private static final String KEY_UID = "uid";
	private static final String KEY_USER_ID_SEARCH = "user_id_search";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_LIST = "user_list";
	private static final String KEY_VERIFY_CODE = "verify_cd";
	private static final String KEY_VERSION = "ver";
	private static final String KEY_ACTIVATE_CODE = "activate_cd";

	/**
	 * Page paths that are only turned into URLs for display. Help, privacy and terms are appended
	 * to the API host bare, and support gets an optional access_token.
	 */
	private static final String PATH_HELP = "/api/pages/help";
	private static final String PATH_PRIVACE_POLICY = "/api/policies/privacy";
	private static final String PATH_TERMS = "/api/policies/terms";
	private static final String PATH_SUPPORT = "/api/pages/support";

	/**
	 * Web pages on the login host. authorize and regist carry the access token, while the password
	 * and email pages carry gid and lang.
	 */
	private static final String PATH_WEB_AUTHORIZE = "/web/authorize";
	private static final String PATH_WEB_ACCOUNT_REGISTER = "/web/account/regist";
	private static final String PATH_WEB_ACCOUNT_PASSWORD_RESET = "/web/account/password/reset";
	private static final String PATH_WEB_ACCOUNT_PASSWORD_UPDATE = "/web/account/password/update";
	private static final String PATH_WEB_ACCOUNT_EMAIL_UPDATE = "/web/account/email/update";

	/**
	 * Endpoint paths. The host comes from the helper that sends them, not from the path, so the
	 * same path style serves the API, login and upload hosts.
	 */
	private static final String API_TOKEN = "/api/token";
	private static final String API_AUTHORIZE = "/api/authorize";
	private static final String API_ACCOUNT = "/api/account";
	private static final String API_ACCOUNT_UID = "/api/account/uid";
	private static final String API_ACCOUNT_CHECKDEVICE = "/api/account/checkdevice";
	private static final String API_ACCOUNT_REGISTER = "/api/account/regist";
	private static final String API_ACCOUNT_UPDATE_MAIL = "/api/account/update/mail";
	private static final String API_ACCOUNT_UPDATE_PASSWORD = "/api/account/update/password";
	private static final String API_ACCOUNT_RESET_PASSWORD_MAIL = "/api/account/reset/password/mail";
	private static final String API_USERPROFILE = "/api/userprofile";
	private static final String API_USERPROFILE_SETTING = "/api/userprofile/setting";
	private static final String API_USERPROFILE_ICON_UPLOAD = "/api/userprofile/icon/upload";
	private static final String API_FRIEND_LIST = "/api/friend/list";
	private static final String API_FRIEND_LIST_GROUP = "/api/friend/list/group";
	private static final String API_FRIEND_LIST_HIROBA = "/api/friend/list/hiroba";
	private static final String API_FRIEND_LIST_APPROVAL = "/api/friend/list/approval";
	private static final String API_FRIEND_APPROVAL = "/api/friend/approval";
	private static final String API_FRIEND_APPROVAL_DIRECT = "/api/friend/approval/direct";
	private static final String API_FRIEND_DENY = "/api/friend/deny";
	private static final String API_FRIEND_SEARCH = "/api/friend/search";
	private static final String API_FRIEND_REQUEST = "/api/friend/request";
	private static final String API_FRIEND_SETTING = "/api/friend/setting";
	private static final String API_HIROBA = "/api/hiroba";
	private static final String API_HIROBA_LIST = "/api/hiroba/list";
	private static final String API_HIROBA_LIST_COUNT = "/api/hiroba/list/count";
	private static final String API_HIROBA_REGISTER = "/api/hiroba/regist";
	private static final String API_HIROBA_PLAYERLIST = "/api/hiroba/playerlist";
	private static final String API_HIROBA_INVITE = "/api/hiroba/invite";
	private static final String API_HIROBA_DELETE = "/api/hiroba/delete";
	private static final String API_HIROBA_APPROVAL_LIST = "/api/hiroba/approval/list";
	private static final String API_HIROBA_APPROVAL = "/api/hiroba/approval";
	private static final String API_HIROBA_REQUEST = "/api/hiroba/request";
	private static final String API_HIROBA_LAST_TIME = "/api/hiroba/lasttime";
	private static final String API_HIROBA_FILTER_LIST = "/api/hiroba/filter/list";
	private static final String API_GROUP_LIST = "/api/group/list";
	private static final String API_GROUP_REGISTER = "/api/group/regist";
	private static final String API_GROUP_UPDATE = "/api/group/update";
	private static final String API_GROUP_DELETE = "/api/group/delete";
	private static final String API_NOTICE = "/api/notice";
	private static final String API_NOTICE_READ = "/api/notice/read";
	private static final String API_NOTICE_COUNT = "/api/notice/count";
	private static final String API_NOTICE_LIST = "/api/notice/list";
	private static final String API_TIMELINE_LIST = "/api/timeline/list";
	private static final String API_TERMS_USERSTATUS = "/api/policies/terms/userstatus";
	private static final String API_TERMS_AGREE = "/api/policies/terms/agree";
	private static final String API_USERSETTING = "/api/usersetting";
	private static final String API_USERGAME_SETTING = "/api/usergame/setting";
	private static final String API_GAME = "/api/game";
	private static final String API_GAME_INVITE = "/api/game/invite";
	private static final String API_GAME_IMAGE_INFO = "/api/game/imageinfo";
	private static final String API_INVITE_INFO = "/api/invite/info";
	private static final String API_TEL_REGISTER = "/api/tel/regist";
	private static final String API_TEL_ACTIVATE = "/api/tel/activate";
	private static final String API_TEL_FRIEND_AUTOREGISTER = "/api/tel/friend/autoregist";
	private static final String API_TEL_DELETE = "/api/tel/delete";
	private static final String API_MYROOM = "/api/myroom";
	private static final String API_MYROOM_COMMENT_UPDATE = "/api/myroom/comment/update";
	private static final String API_MYROOM_SETTING_PLAYGAME = "/api/myroom/setting/playgame";
	private static final String API_MYROOM_SETTING_PLAYGAME_UPDATE = "/api/myroom/setting/playgame/update";
	private static final String API_MYROOM_REPORT_MAIL = "/api/myroom/report/mail";
	private static final String API_TUTORIAL_GUIDE = "/api/tutorial/guide";
	private static final String API_TUTORIAL_GUIDE_UPDATE = "/api/tutorial/guide/update";
	private static final String API_POPUP = "/api/popup";
	private static final String API_POPUP_USERSTATUS = "/api/popup/userstatus";
	private static final String API_POPUP_LIST = "/api/popup/list";
	private static final String API_HIROBA_QUICK_JOIN = "/api/hiroba/quick/join";
	private static final String API_HIROBA_QUICK_PLAYERLIST = "/api/hiroba/quick/playerlist";

	/**
	 * Used only by the upload overload, which sends the token as "Bearer " plus the token, for
	 * example "Bearer abc", instead of as a parameter.
	 */
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String HTTP_HEADER_BEARER = "Bearer ";

	/**
	 * Extra attempts allowed after a 401. At 0, retryCount-- > 0 is false at the first check, so
	 * each helper sends exactly once. A value of 2 would allow up to three sends, each re-reading
	 * the token first.
	 */
	private static final int MAX_RETRY_COUNT = 0;

	/**
	 * Private so that getInstance is the only way to build the instance; the stored Context is
	 * later used for SquareLoginManager, NoahID and the main looper.
	 */
	private SquareNetwork(Context context) {
		mContext = context;
		// Looks up this app's own package. GET_META_DATA is requested, but only versionName is
		// read.
		try {
			String packagename = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
			mAppVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is logged rather than thrown, and the version falls back to
			// "0" so construction still completes.
			SquareLog.e(false, e.getMessage(), e);
			mAppVersion = "0";
		}
		// Resolved eagerly, so the first getInstance call can block until the main thread has
		// produced the user agent.
		initUserAgentString();
	}

	/**
	 * Builds a WebView only to read its default user agent string; the view itself is not kept.
	 * WebView has to be created on the main thread, which initUserAgentString arranges.
	 */
	private void updateUserAgentString() {
		WebView webview = new WebView(mContext);
		WebSettings settings = webview.getSettings();
		mUserAgent = settings.getUserAgentString();
	}

	private void initUserAgentString() {
		// Compares the current thread with the main looper's thread to choose between building the
		// WebView directly and posting the work to the UI thread.
		if (Thread.currentThread().equals(mContext.getMainLooper().getThread())) {
			// UIスレッドの場合は直接生成
			updateUserAgentString();
		} else {
			// UIスレッドでない場合はハンドラを使用して生成
			final CountDownLatch latch = new CountDownLatch(1);
			// The posted task runs on the main looper, and the latch, created with count 1, is
			// released only after mUserAgent is assigned, so the waiting thread never reads a
			// half-finished result.
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					updateUserAgentString();
					latch.countDown();
				}
			});

			try {
				// Blocks the calling background thread until the main thread has run the task, so
				// the constructor returns with the user agent already set.
				latch.await();
			} catch (InterruptedException e) {
				// 割り込まれた場合はこのスレッドで再度取得を試みる
				updateUserAgentString();
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance. Once it exists, the
	 * context argument of later calls is ignored.
	 */
	public static synchronized SquareNetwork getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new SquareNetwork(context);
		}
		return INSTANCE;
	}

	/**
	 * true points all three hosts at one sandbox entry point, and false restores the values the
	 * fields start with. Only URLs built and requests sent after the call see the change.
	 */
	public void changeHost(boolean isDebugMode) {
		if (isDebugMode) {
			mApiHost = "https://sb1-api.game-platform.example/app_sb.php";
			mLoginHost = "https://sb1-api.game-platform.example/app_sb.php";
			mUploadHost = "https://sb1-api.game-platform.example/app_sb.php";
		} else {
			mApiHost = "https://api.game-platform.example";
			mLoginHost = "https://api.game-platform.example";
			mUploadHost = "https://imgupload.game-platform.example";
		}
	}

	/**
	 * Stores the values without checks. Because requests read these fields when they are sent,
	 * this must run before any call that needs client_id, client_secret or game_id.
	 */
	public void setAppId(String appID, String secretKey, String gid) {
		mAppId = appID;
		mSecretKey = secretKey;
		mGameId = gid;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getSecretKey() {
		return mSecretKey;
	}

	public String getGameId() {
		return mGameId;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * Plain concatenation with no query string, so it changes only when changeHost swaps the API
	 * host.
	 */
	public String getPrivacyPolicyURL() {
		return mApiHost + PATH_PRIVACE_POLICY;
	}

	public String getTermsURL() {
		return mApiHost + PATH_TERMS;
	}

	public String getHelpUrl() {
		return mApiHost + PATH_HELP;
	}

	/**
	 * Reads the token straight from SquareLoginManager and never triggers a login. Without a token
	 * the URL has no query; with token "abc" it ends in "?access_token=abc".
	 */
	public String getSupportUrl() {
		SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
		String token = loginManager.getAccessToken();
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (token != null && !token.isEmpty()) {
			params.put(KEY_ACCESS_TOKEN, token);
		}
		return createUrl(mApiHost, PATH_SUPPORT, params);
	}

	/**
	 * getAccessToken may run a blocking login first, and null is returned when no token exists
	 * even afterwards. Keys come out sorted, so token "abc", isSwitch true and nonce "n1" give the
	 * authorize page plus "?access_token=abc&nonce=n1&type=switch". A null nonce or false isSwitch
	 * just drops that pair.
	 */
	public String createLoginUrl(boolean isSwitch, String nonce) {
		String url;
		String token = getAccessToken();
		if (token != null && !token.isEmpty()) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put(KEY_ACCESS_TOKEN, token);
			if (isSwitch) {
				params.put(KEY_TYPE, "switch");
			}

			if (nonce != null) {
				params.put(KEY_NONCE, nonce);
			}

			url = createUrl(mLoginHost, PATH_WEB_AUTHORIZE, params);

		} else {
			url = null;
		}
		return url;
	}

	/**
	 * Same token rule as createLoginUrl: null when no token can be obtained, otherwise the
	 * register page with access_token as its only parameter.
	 */
	public String createRegisterAccountUrl() {
		String url;
		String token = getAccessToken();
		if (token != null && !token.isEmpty()) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put(KEY_ACCESS_TOKEN, token);
			url = createUrl(mLoginHost, PATH_WEB_ACCOUNT_REGISTER, params);
		} else {
			url = null;
		}
		return url;
	}

	/**
	 * The three account page getters share createAccountUrl and differ only in path; none of them
	 * needs a token.
	 */
	public String getPasswordResetUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_PASSWORD_RESET);
	}

	public String getPasswordUpdateUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_PASSWORD_UPDATE);
	}

	public String getEmailUpdateUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_EMAIL_UPDATE);
	}

	/**
	 * Puts '?' before the first pair and '&' before each later one, so an empty map yields host
	 * plus path alone. Keys and values are URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c".
	 * null is returned only if that encoding throws.
	 */
	private String createUrl(String host, String path, Map<String, String> params) {
		StringBuilder url = new StringBuilder(host).append(path);
		try {
			char separater = '?';
			for (Map.Entry<String, String> entry : params.entrySet()) {
				appendParam(url, entry.getKey(), entry.getValue(), separater);
				separater = '&';
			}
		} catch (UnsupportedEncodingException e) {
			SquareLog.e(false, e.getMessage(), e);
			return null;
		}
		return url.toString();
	}

	/**
	 * Adds gid from mGameId and lang from the default locale, for example "ja", so the account
	 * pages get "?gid=...&lang=ja" in sorted order on the login host.
	 */
	private String createAccountUrl(String api) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		String localLanguage = Locale.getDefault().getLanguage();
		if (localLanguage == null) {
			localLanguage = "";
		}
		params.put(KEY_GID, mGameId);
		params.put(KEY_LANGUAGE, localLanguage);
		return createUrl(mLoginHost, api, params);
	}

	/**
	 * Appends the separator, the encoded key, '=' and the encoded value to the given builder in
	 * place, which is why createUrl can ignore the return value.
	 */
	private StringBuilder appendParam(StringBuilder builder, String key, String value, char separater) throws UnsupportedEncodingException {
		if (builder == null) {
			builder = new StringBuilder();
		}
		return builder.append(separater).append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Login系
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// ログイン画面のオートログイン用
	public HttpURLConnection authorize(String uuid, String redirectUri) throws IOException {
		// GET on the login host with no version keys and no token. adid, taken from
		// NoahID.getUID(true), is added only when non-empty, and response_type code with scope all
		// asks for an authorization code sent to redirectUri.
		String url = mLoginHost + API_AUTHORIZE;
		Map<String, String> params = new TreeMap<String, String>();
		String adid = NoahID.getInstance(mContext).getUID(true);

		params.put(KEY_UID, uuid);
		if (!adid.isEmpty()) {
			params.put(KEY_ADID, adid);
		}
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_RESPONSE_TYPE, "code");
		params.put(KEY_SCOPE, "all");
		params.put(KEY_REDIRECT_URI, redirectUri);

		return SquareHttp.get(mUserAgent, url, params, false);
	}

	// ログイン画面から認証
	public HttpURLConnection authorize(String userId, String password, String redirectUri) throws IOException {
		String url = mLoginHost + API_AUTHORIZE;
		TreeMap<String, String> params = new TreeMap<String, String>();
		// A fresh 16-byte random IV per call. Base64 NO_WRAP keeps it on one line for form
		// encoding, and it travels as iv so that the encrypted password can be paired with it.
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPass = encryptPassword(password, iv);

		params.put(KEY_VERSION, API_VERSION);
		params.put(KEY_APP_VERSION, mAppVersion);
		params.put(KEY_MAIL_ADDRESS, userId);
		params.put(KEY_PASSWORD, encPass);
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_RESPONSE_TYPE, "code");
		params.put(KEY_SCOPE, "all");
		params.put(KEY_REDIRECT_URI, redirectUri);
		params.put(KEY_IV, base64Iv);

		// POST sent straight through SquareHttp rather than postAPI, so it carries no access token
		// and a 401 here is returned to the caller instead of thrown.
		return SquareHttp.post(mUserAgent, url, params, false);
	}

	// 認可コードをアクセストークンとリフレッシュトークンに交換
	public HttpURLConnection tokenByAuthorizationCode(String authorizationCode, String redirectUri) throws IOException {
		// Trades the code from authorize for tokens. It is the one request in this class that
		// sends client_secret, and it goes to the login host without version keys or token.
		String url = mLoginHost + API_TOKEN;
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE);
		params.put(KEY_CODE, authorizationCode);
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_CLIENT_SECRET, mSecretKey);
		params.put(KEY_REDIRECT_URI, redirectUri);

		return SquareHttp.post(mUserAgent, url, params);
	}

	// リフレッシュトークンでアクセストークン(とリフレッシュトークン)を更新する
	public HttpURLConnection tokenByRefreshToken(String refreshToken) throws IOException {
		// The refresh grant sends client_id and the refresh token, with no secret and no redirect
		// URI.
		String url = mLoginHost + API_TOKEN;
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN);
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_REFRESH_TOKEN, refreshToken);

		return SquareHttp.post(mUserAgent, url, params);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 以下APIコール系
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// レスポンスの結果をそのまま返すAPI群
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// タイムライン一覧取得
	public HttpURLConnection timelineList(int limit, String startId) throws IOException, SquareException {
		// limit is sent only when positive, so 0 or a negative value leaves it out, and a null
		// startId is omitted. The result is the raw connection from requestAPI.
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		if (limit > 0) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (startId != null) {
			params.put(KEY_START_ID, startId);
		}

		return requestAPI(API_TIMELINE_LIST, params);
	}

	// お知らせ件数取得
	public HttpURLConnection noticeCount() throws IOException, SquareException {
		// Sends an empty map; requestAPI still adds ver, app_ver and access_token to it.
		return requestAPI(API_NOTICE_COUNT, new TreeMap<String, String>());
	}

	public HttpURLConnection noticeList(int limit, String startId) throws IOException, SquareException {
		// Same paging rule as timelineList, but without game_id.
		Map<String, String> params = new TreeMap<String, String>();
		if (limit > 0) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (startId != null) {
			params.put(KEY_START_ID, startId);
		}
		return requestAPI(API_NOTICE_LIST, params);
	}

	public HttpURLConnection notice(String noticeId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		// A single notice_id selects one notice; noticeRead sends the same key to the read
		// endpoint, also as a GET.
		params.put(KEY_NOTICE_ID, noticeId);
		return requestAPI(API_NOTICE, params);
	}

	public HttpURLConnection noticeRead(String noticeId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_NOTICE_ID, noticeId);
		return requestAPI(API_NOTICE_READ, params);
	}

	public HttpURLConnection friendList(int type, int limit, int offset, Date baseDate) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		// type is sent as a number under include_hide exactly as given. limit and offset are sent
		// only when positive, so offset 0 is omitted, and baseDate goes through
		// SquareUtil.dateToStringForServer.
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_INCLUDE_HIDE, Integer.toString(type));

		if (0 < limit) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (0 < offset) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}
		return requestAPI(API_FRIEND_LIST, params);
	}

	public HttpURLConnection approvalList(int limit, int offset, Date baseDate) throws IOException, SquareException {
		// Same paging and base date rules as friendList, but without include_hide.
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);

		if (0 < limit) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (0 < offset) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}
		return requestAPI(API_FRIEND_LIST_APPROVAL, params);
	}

	public HttpURLConnection friendListForPlaza(String plazaId, int limit, int offset, Date baseDate) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		// The plaza id travels under hiroba_id. The paging rules match friendList.
		params.put(KEY_HIROBA_ID, plazaId);

		if (0 < limit) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (0 < offset) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}
		return requestAPI(API_FRIEND_LIST_HIROBA, params);
	}

	// 指定グループ内のフレンド取得
	public HttpURLConnection friendListForGroup(String groupId, int limit, int offset, Date baseDate) throws IOException, SquareException {
		// group_id is left out when null or empty, and the other paging rules match friendList.
		Map<String, String> params = new TreeMap<String, String>();
		if ((groupId != null) && (!groupId.isEmpty())) {
			params.put(KEY_GROUP_ID, groupId);
		}

		if (0 < limit) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		if (0 < offset) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}
		return requestAPI(API_FRIEND_LIST_GROUP, params);
	}

	// ユーザプロフィール情報取得
	public HttpURLConnection userProfile() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Only game_id is added here; the token that requestAPI adds identifies the user.
		params.put(KEY_GAME_ID, mGameId);

		return requestAPI(API_USERPROFILE, params);
	}

	// フレンド直接承認
	public HttpURLConnection addFriendDirectly(String userId, String verifyCode) throws IOException, SquareException {
		// Sends the target user_id together with the verify_cd code the caller was given.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_USER_ID, userId);
		params.put(KEY_VERIFY_CODE, verifyCode);

		return requestAPI(API_FRIEND_APPROVAL_DIRECT, params);
	}

	// ユーザ設定の取得
	public HttpURLConnection getUserSetting() throws IOException, SquareException {
		// No parameters beyond the version keys and token that requestAPI adds.
		TreeMap<String, String> params = new TreeMap<String, String>();

		return requestAPI(API_USERSETTING, params);
	}

	// ゲームユーザ設定の更新
	public HttpURLConnection setUserGameSetting(String guid, String gameUserName) throws IOException, SquareException {
		// Sent by POST on the API host. game_user_name is omitted when null, while guid is always
		// put.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_GUID, guid);
		if (gameUserName != null) {
			params.put(KEY_GAME_USER_NAME, gameUserName);
		}

		return postAPI(API_USERGAME_SETTING, params);
	}

	// アカウント情報取得
	public HttpURLConnection getAccount() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		return requestAPI(API_ACCOUNT, params);
	}

	// アカウント仮登録メール送信
	public HttpURLConnection register(String mail, String mailValidate, String pass, String passValidate, boolean isAgreePolicy) throws IOException,
			SquareException {
		// One IV serves both password fields. Each is encrypted separately with it and the IV is
		// sent once as iv, so the server decrypts both with the same value.
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPass = encryptPassword(pass, iv);
		String encPassValidate = encryptPassword(passValidate, iv);

		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mail);
		params.put(KEY_MAIL_ADDRESS_CONFIRM, mailValidate);
		params.put(KEY_PASSWORD, encPass);
		params.put(KEY_PASSWORD_CONFIRM, encPassValidate);
		params.put(KEY_PRIVACY_AGREE, (isAgreePolicy ? "1" : "0"));
		params.put(KEY_IV, base64Iv);

		// isSecure true sends this to the login host. postAPI still adds a token, so a login may
		// be attempted first.
		return postAPI(API_ACCOUNT_REGISTER, params, true);
	}

	// アカウントメールアドレス更新リクエスト
	public HttpURLConnection updateMail(String mail, String mailValidate, String pass) throws IOException, SquareException {
		// Only the password is encrypted; both mail fields are sent as plain text.
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPass = encryptPassword(pass, iv);

		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mail);
		params.put(KEY_MAIL_ADDRESS_CONFIRM, mailValidate);
		params.put(KEY_PASSWORD, encPass);
		params.put(KEY_IV, base64Iv);

		return postAPI(API_ACCOUNT_UPDATE_MAIL, params, true);
	}

	// パスワード変更
	public HttpURLConnection updatePassword(String oldPassword, String newPassword, String newPasswordValidate) throws IOException, SquareException {
		// All three passwords share one fresh IV, sent once as iv.
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encNewPass = encryptPassword(newPassword, iv);
		String encNewPassValidate = encryptPassword(newPasswordValidate, iv);
		String encOldPass = encryptPassword(oldPassword, iv);

		params.put(KEY_OLD_PASSWORD, encOldPass);
		params.put(KEY_NEW_PASSWORD, encNewPass);
		params.put(KEY_NEW_PASSWORD_CONFIRM, encNewPassValidate);
		params.put(KEY_IV, base64Iv);

		return postAPI(API_ACCOUNT_UPDATE_PASSWORD, params, true);
	}

	// パスワードリセットメール送信
	public HttpURLConnection sendPasswordResetMail(String mailAddress) throws IOException, SquareException {
		// No encryption is involved; mail_address and game_id go by POST to the login host.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mailAddress);
		return postAPI(API_ACCOUNT_RESET_PASSWORD_MAIL, params, true);
	}

	// ユーザ設定情報の更新
	public HttpURLConnection setUserSetting(SquareUserSetting setting) throws IOException, SquareException {
		// Sends both the nickname and every flag.
		return setUserSetting(setting, true, true);
	}

	/**
	 * The two flags select which groups are sent. With both false, only the version keys and token
	 * reach the server. Each setting becomes "1" or "0", read through the getters as they are
	 * named.
	 */
	public HttpURLConnection setUserSetting(SquareUserSetting setting, boolean isSendName, boolean isSendSetting) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (isSendName) {
			params.put(KEY_NICKNAME, setting.getName());
		}
		if (isSendSetting) {
			params.put(KEY_USER_ID_SEARCH, (setting.isArrowSerachById() ? "1" : "0"));
			params.put(KEY_GPS_SEARCH, (setting.isArrowSerachByLocation() ? "1" : "0"));
			params.put(KEY_NOTICE_SELF_ACTIVITY, (setting.isNoticeActivity() ? "1" : "0"));
			params.put(KEY_DISP_GAME_PLAY, (setting.isShowGameActivity() ? "1" : "0"));
			params.put(KEY_DISP_HIROBA_CREATE, (setting.isShowPlazaCreateActivity() ? "1" : "0"));
			params.put(KEY_DISP_HIROBA_JOIN, (setting.isShowJoinToPlazaActivity() ? "1" : "0"));
			params.put(KEY_DISP_MEDAL_GET, (setting.isShowGettingMedalActivity() ? "1" : "0"));
		}

		return postAPI(API_USERPROFILE_SETTING, params);
	}

	// ユーザアイコン画像のアップロード
	public HttpURLConnection uploadUserIcon(String fileName, byte[] data, String contentType) throws IOException, SquareException {
		// Sends no extra parameters. The file part is named icon_file and goes to the upload host
		// with a Bearer header.
		return requestAPI(API_USERPROFILE_ICON_UPLOAD, KEY_ICON_FILE, fileName, data, contentType, new TreeMap<String, String>());
	}

	// フレンド承認
	public HttpURLConnection friendApproval(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Approval, deny and request identify the other user by square_id, while friendSearch
		// sends its argument as user_id.
		params.put(KEY_SQUARE_ID, friendId);

		return requestAPI(API_FRIEND_APPROVAL, params);
	}

	// フレンド拒否
	public HttpURLConnection friendDeny(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, friendId);

		return requestAPI(API_FRIEND_DENY, params);
	}

	// フレンド検索
	public HttpURLConnection friendSearch(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_USER_ID, friendId);

		return requestAPI(API_FRIEND_SEARCH, params);
	}

	// フレンド申請
	public HttpURLConnection friendRequest(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, friendId);

		return requestAPI(API_FRIEND_REQUEST, params);
	}

	// フレンド設定変更
	public HttpURLConnection friendSetting(List<String> friendIdList, String status) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The IDs are joined with commas, so ["a","b"] becomes "a,b", and status applies to all of
		// them in one request.
		params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(friendIdList, ","));
		params.put(KEY_STATUS, status);

		return requestAPI(API_FRIEND_SETTING, params);
	}

	// グループ一覧を取得
	public HttpURLConnection groupList() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		return requestAPI(API_GROUP_LIST, params);
	}

	// グループ新規登録
	public HttpURLConnection registerGroup(String groupName, List<String> userList) throws IOException, SquareException {
		// Passes null for the icon; the upload overload then skips the file part but still sends
		// the request as an upload.
		return registerGroup(groupName, null, null, null, userList);
	}

	public HttpURLConnection registerGroup(String groupName, String fileName, byte[] data, String contentType, List<String> userList) throws IOException,
			SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GROUP_NAME, groupName);
		// user_list is put only for a non-null, non-empty list.
		if ((userList != null) && (userList.size() > 0)) {
			params.put(KEY_USER_LIST, SquareUtil.createStringWithSepareterStringFromArray(userList, ","));
		}

		return requestAPI(API_GROUP_REGISTER, KEY_GROUP_ICON, fileName, data, contentType, params);
	}

	// グループ更新
	public HttpURLConnection updateGroup(String groupId, String groupName, String fileName, byte[] data, String contentType, List<String> userList)
			throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Unlike registerGroup, user_list is always put here, whatever the list holds.
		params.put(KEY_GROUP_ID, groupId);
		params.put(KEY_GROUP_NAME, groupName);
		params.put(KEY_USER_LIST, SquareUtil.createStringWithSepareterStringFromArray(userList, ","));

		return requestAPI(API_GROUP_UPDATE, KEY_GROUP_ICON, fileName, data, contentType, params);
	}

	// グループ削除
	public HttpURLConnection deleteGroup(String groupId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Deletes by group_id alone.
		params.put(KEY_GROUP_ID, groupId);

		return requestAPI(API_GROUP_DELETE, params);
	}

	// 広場一覧表取得
	public HttpURLConnection hirobaList(boolean isEveryone, String status, int limit, int offset, Date baseDate) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		String target;
		// isEveryone selects target "all" and sends no status; otherwise target is "me" and the
		// given status is sent.
		if (isEveryone) {
			target = "all";
		} else {
			target = "me";
			params.put(KEY_STATUS, status);
		}
		params.put(KEY_TARGET, target);
		if (0 < limit) {
			params.put(KEY_LIMIT, Integer.toString(limit));
		}
		// Here offset is sent when it is 0 or more, so 0 is sent, unlike the friend lists; a
		// negative value leaves it out.
		if (0 <= offset) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}
		return requestAPI(API_HIROBA_LIST, params);
	}

	public HttpURLConnection hirobaListCount(Date baseDate) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Counts with target "me". baseDate is formatted unconditionally, so callers must supply
		// one.
		params.put(KEY_TARGET, "me");
		params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		return requestAPI(API_HIROBA_LIST_COUNT, params);
	}

	// 広場詳細取得
	public HttpURLConnection hirobaDetail(String plazaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Plaza detail, player list, request, delete and the unapproved-member list each send only
		// hiroba_id.
		params.put(KEY_HIROBA_ID, plazaId);
		return requestAPI(API_HIROBA, params);
	}

	// 広場検索条件一覧取得
	public HttpURLConnection hirobaFilterList() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		// Filter list and last-input lookups send only game_id.
		return requestAPI(API_HIROBA_FILTER_LIST, params);
	}

	// 広場新規作成
	public HttpURLConnection hirobaRegister(SquarePlazaInputData data) throws IOException, SquareException {
		// The plaza is open only when the target equals TYPE_ALL; that choice sets publish_target
		// to "all" or "friend".
		boolean isOpen = (data.getTarget() == SquarePlazaInputData.TYPE_ALL);

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_NAME, data.getName());
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_RULE_ID, data.getRuleId());
		params.put(KEY_MIN_PLAYER_COUNT, Integer.toString(data.getMinPlayers()));
		params.put(KEY_TIMELIMIT, Integer.toString(data.getTimelimit()));
		params.put(KEY_PUBLISH_TARGET, (isOpen ? "all" : "friend"));
		params.put(KEY_FEATURE_ID, Integer.toString(data.getFeatureId()));
		params.put(KEY_BBS_FLAG, (data.usesBbs() ? "1" : "0"));
		// Only friend-only plazas send max players, the admin approval flag and the comma-joined
		// member list.
		if (!isOpen) {
			params.put(KEY_MAX_PLAYER_COUNT, Integer.toString(data.getMaxPlayers()));
			params.put(KEY_ADMIN_APPROVAL, (data.isApproval() ? "1" : "0"));
			params.put(KEY_PLAYER_LIST, SquareUtil.createStringWithSepareterStringFromArray(data.getMemberIdList(), ","));
		}

		return postAPI(API_HIROBA_REGISTER, params);
	}

	// 広場参加者一覧取得
	public HttpURLConnection hirobaPlayerList(String id) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, id);
		return requestAPI(API_HIROBA_PLAYERLIST, params);
	}

	// 広場招待
	public HttpURLConnection hirobaInvite(String plazaId, List<String> groupList, List<String> playerList) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);
		// Each list is added only when non-null; a non-null empty list is still put.
		if (groupList != null) {
			params.put(KEY_GROUP_LIST, SquareUtil.createStringWithSepareterStringFromArray(groupList, ","));
		}
		if (playerList != null) {
			params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(playerList, ","));
		}
		return requestAPI(API_HIROBA_INVITE, params);
	}

	// 広場参加申請
	public HttpURLConnection hirobaRequest(String plazaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);
		return requestAPI(API_HIROBA_REQUEST, params);
	}

	// 広場参加承認
	public HttpURLConnection hirobaApproval(String plazaId, List<String> squareIdList) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);
		// The approved members are sent comma-joined under square_id_list.
		params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(squareIdList, ","));

		return requestAPI(API_HIROBA_APPROVAL, params);
	}

	// 広場削除
	public HttpURLConnection hirobaDelete(String plazaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);

		return requestAPI(API_HIROBA_DELETE, params);
	}

	// 承認待ちメンバー一覧取得
	public HttpURLConnection hirobaUnapprovedMembers(String plazaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);

		return requestAPI(API_HIROBA_APPROVAL_LIST, params);
	}

	// 広場作成時前回入力情報取得
	public HttpURLConnection hirobaLastInputData() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);

		return requestAPI(API_HIROBA_LAST_TIME, params);
	}

	// すぐ開く広場参加
	public HttpURLConnection hirobaQuickJoin(String id, double latitude, double longitude) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Sent by POST; the id argument travels under the icon key.
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_ICON, id);
		// %f formats with six decimals and a dot in every device locale, so 35.6812 becomes
		// "35.681200".
		params.put(KEY_LATITUDE, String.format(Locale.US, "%f", latitude));
		params.put(KEY_LONGITUDE, String.format(Locale.US, "%f", longitude));
		return postAPI(API_HIROBA_QUICK_JOIN, params);
	}

	// すぐ開く広場参加メンバー取得
	public HttpURLConnection hirobaQuickJoinPlayerList(String id) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, id);
		return requestAPI(API_HIROBA_QUICK_PLAYERLIST, params);
	}

	// 約款ステータス取得
	public HttpURLConnection termsStatus() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Reads the terms status; termsAgree sends agreement as "1" or "0", both as GETs.
		return requestAPI(API_TERMS_USERSTATUS, params);
	}

	// 約款同意
	public HttpURLConnection termsAgree(boolean isAgree) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_AGREEMENT, (isAgree ? "1" : "0"));
		return requestAPI(API_TERMS_AGREE, params);
	}

	// ゲーム情報取得
	public HttpURLConnection gameInfo(String gameId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Uses the gameId argument, not mGameId, so any game can be looked up.
		params.put(KEY_GAME_ID, gameId);
		return requestAPI(API_GAME, params);
	}

	// ゲームお誘い通知
	public HttpURLConnection gameInvite(String squareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Sends the invited user's square_id together with this app's game_id.
		params.put(KEY_SQUARE_ID, squareId);
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_GAME_INVITE, params);
	}

	// ゲーム画像情報取得
	public HttpURLConnection gameImageInfo() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_GAME_IMAGE_INFO, params);
	}

	public HttpURLConnection invite(String means) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The means string is passed under invite_means unchanged.
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_INVITE_MEANS, means);
		return requestAPI(API_INVITE_INFO, params);
	}

	public HttpURLConnection registerPhoneNumber(String phoneNumber, String countryCode) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The phone number goes through the same encryption as passwords with its own fresh IV.
		// country_number stays plain, and the request is a POST on the API host.
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPhoneNumber = encryptPassword(phoneNumber, iv);

		params.put(KEY_PHONE_NUMBER, encPhoneNumber);
		params.put(KEY_IV, base64Iv);
		params.put(KEY_COUNTRY_NUMBER, countryCode);

		return postAPI(API_TEL_REGISTER, params);
	}

	public HttpURLConnection activatePhoneNumber(String activateCode) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The activation code is sent as activate_cd with no encryption.
		params.put(KEY_ACTIVATE_CODE, activateCode);
		return postAPI(API_TEL_ACTIVATE, params);
	}

	public HttpURLConnection autoRegisterFriends(String addressData) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The whole address data string becomes one ciphertext, paired with a fresh IV sent as iv.
		byte[] iv = SquareUtil.createRandomBytes(16);
		String base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encAddressData = encryptPassword(addressData, iv);
		params.put(KEY_ADDRESS_DATA, encAddressData);
		params.put(KEY_IV, base64Iv);

		return postAPI(API_TEL_FRIEND_AUTOREGISTER, params);
	}

	public HttpURLConnection unregisterPhoneNumber() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Only the version keys and token are sent.
		return postAPI(API_TEL_DELETE, params);
	}

	public HttpURLConnection getMyRoom(String squareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// square_id is omitted when null.
		if (squareId != null) {
			params.put(KEY_SQUARE_ID, squareId);
		}
		return requestAPI(API_MYROOM, params);
	}

	public HttpURLConnection updateMyRoomComment(String comment) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_COMMENT, comment);
		return postAPI(API_MYROOM_COMMENT_UPDATE, params);
	}

	public HttpURLConnection getMyRoomPlayingGamesSetting() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_MYROOM_SETTING_PLAYGAME, params);
	}

	public HttpURLConnection updateMyRoomPlayingGamesSetting(String gameSettingList) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The setting list is sent as one preformatted string under play_game_list.
		params.put(KEY_PLAY_GAME_LIST, gameSettingList);
		return postAPI(API_MYROOM_SETTING_PLAYGAME_UPDATE, params);
	}

	public HttpURLConnection reportUser(String type, String squareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// type travels under report_content and the reported user under suspect_square_id.
		params.put(KEY_REPORT_CONTENT, type);
		params.put(KEY_SUSPECT_SQUARE_ID, squareId);
		return postAPI(API_MYROOM_REPORT_MAIL, params);
	}

	public HttpURLConnection getTutorealGuideFlag() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_TUTORIAL_GUIDE, params);
	}

	public HttpURLConnection updateTutorialGuideFlag(Boolean isShownPlazaGuide, Boolean isShownPlazaListGuide, Boolean isShownFriendGuide, Boolean isShownTutorial)
			throws IOException, SquareException {
		// Each Boolean has three states: null omits its key, TRUE sends "1" and FALSE "0". So
		// (true, null, false, null) sends disp_guide_hiroba=1 and disp_guide_friend=0 only.
		TreeMap<String, String> params = new TreeMap<String, String>();

		if (isShownPlazaGuide != null) {
			params.put(KEY_DISP_GUIDE_HIROBA, (isShownPlazaGuide.booleanValue() ? "1" : "0"));
		}

		if (isShownPlazaListGuide != null) {
			params.put(KEY_DISP_GUIDE_HIROBA_LIST, (isShownPlazaListGuide.booleanValue() ? "1" : "0"));
		}

		if (isShownFriendGuide != null) {
			params.put(KEY_DISP_GUIDE_FRIEND, (isShownFriendGuide.booleanValue() ? "1" : "0"));
		}

		if (isShownTutorial != null) {
			params.put(KEY_END_TUTORIAL, (isShownTutorial.booleanValue() ? "1" : "0"));
		}

		return postAPI(API_TUTORIAL_GUIDE_UPDATE, params);
	}

	public HttpURLConnection popup(String displayTiming) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Sends game_id and the timing string unchanged.
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_DISP_TIMING, displayTiming);
		return requestAPI(API_POPUP, params);
	}

	public HttpURLConnection popupList() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_POPUP_LIST, params);
	}

	public HttpURLConnection popupStatus(String popupId, boolean isIgnoreToday) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Sent by POST; not_disp_today is "1" when isIgnoreToday is true.
		params.put(KEY_POPUP_ID, popupId);
		params.put(KEY_NOT_DISP_TODAY, (isIgnoreToday ? "1" : "0"));

		return postAPI(API_POPUP_USERSTATUS, params);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ログイン画面系
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// デバイス存在チェック
	public HttpURLConnection checkDevice(String uuid) throws IOException {
		// GET on the API host with no token. It sends the device model, OS release, time zone ID
		// (for example "Asia/Tokyo") and language, turning a null zone or language into "".
		String url = mApiHost + API_ACCOUNT_CHECKDEVICE;
		TreeMap<String, String> params = new TreeMap<String, String>();
		String localTimezone = TimeZone.getDefault().getID();
		String localLanguage = Locale.getDefault().getLanguage();
		if (localTimezone == null) {
			localTimezone = "";
		}
		if (localLanguage == null) {
			localLanguage = "";
		}

		params.put(KEY_UID, uuid);
		params.put(KEY_VERSION, API_VERSION);
		params.put(KEY_APP_VERSION, mAppVersion);
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_DEVICE, Build.MODEL);
		params.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
		params.put(KEY_TIMEZONE, localTimezone);
		params.put(KEY_LANGUAGE, localLanguage);

		return SquareHttp.get(mUserAgent, url, params);
	}

	// UUID発行・取得
	public HttpURLConnection getUUID() throws IOException {
		// A bare GET with only the user agent: no parameters, version keys or token.
		String url = mApiHost + API_ACCOUNT_UID;

		return SquareHttp.get(mUserAgent, url);
	}

	/**
	 * Non-secure form, so the request goes to the API host.
	 */
	private HttpURLConnection postAPI(String api, Map<String, String> params) throws IOException, SquareException {
		return postAPI(api, params, false);
	}

	private HttpURLConnection postAPI(String api, Map<String, String> params, boolean isSecure) throws IOException, SquareException {
		// isSecure picks the login host for the account calls; everything else posts to the API
		// host.
		String host = (isSecure ? mLoginHost : mApiHost);

		int retryCount = MAX_RETRY_COUNT;
		// These puts write into the caller's map, so after the call it also holds ver, app_ver and
		// usually access_token.
		params.put(KEY_VERSION, API_VERSION);
		params.put(KEY_APP_VERSION, mAppVersion);

		HttpURLConnection conn;
		do {
			// The token is re-read on every attempt, so a login done during a retry is picked up.
			updateParamsForToken(params);
			conn = SquareHttp.post(mUserAgent, host + api, params);
		} while ((conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && (retryCount-- > 0));

		// リトライしても401の場合は例外
		if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Reached only when the last attempt still got 401. The error body is read before
			// disconnecting, and other statuses such as 500 are returned for the caller to handle.
			SquareException exception = createSquareException(conn, "API " + api + " failed");
			if (conn != null) {
				conn.disconnect();
			}
			throw exception;
		}
		return conn;
	}

	private HttpURLConnection requestAPI(String api, String key, String fileName, byte[] data, String contentType, TreeMap<String, String> params) throws IOException,
			SquareException {
		int retryCount = MAX_RETRY_COUNT;
		HttpURLConnection conn;
		params.put(KEY_VERSION, API_VERSION);
		params.put(KEY_APP_VERSION, mAppVersion);
		do {
			// The token goes in the Authorization header, not the parameters. getAccessToken may
			// log in first.
			SquareHttp.Header[] headers = createTokenHeader(getAccessToken());

			// A new Upload is built on every attempt because a sent connection cannot be reused.
			Upload upload = new Upload(mUserAgent, mUploadHost + api);
			upload.setHeaders(headers);
			upload.setParams(params);
			// The file part is added only when fileName is non-null; data and contentType are then
			// passed on as given.
			if (fileName != null) {
				upload.addUploadData(key, fileName, data, contentType);
			}

			conn = upload.doUpload();
		} while ((conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && (retryCount-- > 0));

		// リトライしても401の場合は例外
		if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			SquareException exception = createSquareException(conn, "API " + api + " failed");
			if (conn != null) {
				conn.disconnect();
			}
			throw exception;
		}
		return conn;
	}

	private HttpURLConnection requestAPI(String api, Map<String, String> params) throws IOException, SquareException {
		// GET form of the helper, always on the API host; its loop and 401 rule match postAPI.
		int retryCount = MAX_RETRY_COUNT;
		HttpURLConnection conn;
		params.put(KEY_VERSION, API_VERSION);
		params.put(KEY_APP_VERSION, mAppVersion);
		do {
			updateParamsForToken(params);
			conn = SquareHttp.get(mUserAgent, mApiHost + api, params);
		} while ((conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && (retryCount-- > 0));

		// リトライしても401の場合は例外
		if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			SquareException exception = createSquareException(conn, "API " + api + " failed");
			if (conn != null) {
				conn.disconnect();
			}
			throw exception;
		}
		return conn;
	}

	private SquareException createSquareException(HttpURLConnection connection, String defaultMessage) {
		SquareErrorResponse error = null;
		try {
			// Reads the whole error body. An IOException is logged and leaves error null rather
			// than escaping.
			ResponseData data = ResponseData.createFromConnection(connection);
			error = SquareErrorResponse.parseJSONString(data.getContentString());
		} catch (IOException e) {
			SquareLog.e(false, e.getMessage(), e);
		}

		// Only server error code 1098 keeps its own code and message. Any other code, an empty
		// body or a failed read gives defaultMessage with mLastLoginError as the code.
		if ((error == null) || (error.getCode() != 1098)) {
			return new SquareException(mLastLoginError, defaultMessage);
		} else {
			return new SquareException(1098, error.getMessage());
		}
	}

	/**
	 * The helper picks the endpoint, for example ntwk -> ntwk.noticeCount(). The body is read
	 * whole and logged at verbose level. The finally block disconnects even when reading throws;
	 * exceptions from callAPI itself escape before any connection is held.
	 */
	public ResponseData getContentString(APICallHelper apiCallHelper) throws IOException, SquareException {
		HttpURLConnection connection = apiCallHelper.callAPI(this);
		try {
			ResponseData data = ResponseData.createFromConnection(connection);
			SquareLog.v(false, "HTTP BODY:" + data.getContentString());
			return data;
		} finally {
			connection.disconnect();
		}
	}

	private void updateParamsForToken(Map<String, String> params) throws SquareException {
		// With a null token the map gets no access_token, and any value already in a reused map
		// stays.
		String token = getAccessToken();
		if (token != null) {
			params.put(KEY_ACCESS_TOKEN, token);
		}
	}

	private String getAccessToken() {
		String token;
		// A cached token is returned at once. Otherwise login() runs synchronously and returns an
		// int, where 0 means success; only that path updates mLastLoginError.
		SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
		token = loginManager.getAccessToken();
		if (token == null) {
			mLastLoginError = loginManager.login();
			if (mLastLoginError != 0) {
				SquareLog.e(false, "updateParamsForToken: Login Failed");
				token = null;
			} else {
				token = loginManager.getAccessToken();
			}
		}
		return token;
	}

	private SquareHttp.Header[] createTokenHeader(String token) {
		// Builds the single header that the upload helper sends on each attempt.
		SquareHttp.Header header = new SquareHttp.Header(HTTP_HEADER_AUTHORIZATION, HTTP_HEADER_BEARER + token);

		return new SquareHttp.Header[] { header };
	}

	private String encryptPassword(String password, byte[] iv) {
		// Turns the string into bytes with the platform default charset, which is UTF-8 on
		// Android. SquareUtil.encrypt then combines those bytes, the caller's IV and the fixed key
		// bytes from this literal. The caller sends the same IV as iv.
		return SquareUtil.encrypt(password.getBytes(), iv, "YOUR_32_BYTE_ENCRYPTION_KEY_HERE".getBytes());
	}

	/**
	 * Callback that lets getContentString run any endpoint method on this instance, then read and
	 * close the connection that method returns.
	 */
	public interface APICallHelper {
		public HttpURLConnection callAPI(SquareNetwork ntwk) throws IOException, SquareException;
	}
}
