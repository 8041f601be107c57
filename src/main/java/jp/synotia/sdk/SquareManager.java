/*
 * A process-wide singleton that gives the host app one entry point to login, profile, notice
 * count, terms agreement, nickname and incoming-URI features. Most public methods first check the
 * Android version and do nothing, or return false or null, below API 14. Login and network work is
 * posted to the handler from SquareThread, and results come back through listener callbacks;
 * login's own result is posted to the main looper. The instance caches the user profile, the game
 * user id and name, and a SquarePref. onPause saves login state and drops the singleton, so the
 * next getInstance builds a fresh manager.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class SquareManager {
    private static SquareManager INSTANCE = null;
    private Context mContext;
    /**
     * Written by the caller's thread and by the background login task, and read by isLoggedIn on
     * any thread. volatile makes the latest write visible to those readers.
     */
    private volatile boolean mIsLoggingIn = false;
    private String mGuid = null;
    private String mGameUserName = null;
    private boolean mIsDebugMode = false;
    private SquarePref mPref = null;
    private NoahParty.OnPlayListener mOnPlayListener = null;

    private NoahParty.OnSigninListener mOnSigninListener = null;

    /**
     * Null until retrieveProfile first succeeds or setUserProfile is called. A successful code
     * login resets it to null so the next retrieval fetches it again.
     */
    private SquareUserProfile mUserProfile = null;

    /**
     * Consecutive scene ids from 0 (SCENE_HOME) to 10 (SCENE_QUICK_PLAY), passed to SquareActivity
     * as the start_scene extra. Inserting a scene in the middle shifts every value after it.
     */
    public static final int SCENE_HOME = 0;
    public static final int SCENE_FRIEND = SCENE_HOME + 1;
    public static final int SCENE_PLAZA = SCENE_FRIEND + 1;
    public static final int SCENE_MEDAL = SCENE_PLAZA + 1;
    public static final int SCENE_OTHER = SCENE_MEDAL + 1;
    public static final int SCENE_NOTICE = SCENE_OTHER + 1;
    public static final int SCENE_PLAZA_DETAIL = SCENE_NOTICE + 1;
    public static final int SCENE_INVITE = SCENE_PLAZA_DETAIL + 1;
    public static final int SCENE_CREATE_PLAZA = SCENE_INVITE + 1;
    public static final int SCENE_MY_PLAZA = SCENE_CREATE_PLAZA + 1;
    public static final int SCENE_QUICK_PLAY = SCENE_MY_PLAZA + 1;

    /**
     * The negative statuses are package-private; the public statuses run from 0 to 3.
     */
    static final int STATUS_FAILURE = -1;
    static final int STATUS_NOTFOUND = -2;
    static final int STATUS_DENIED = -3;
    static final int STATUS_UNSUPPORTED = -4;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NETWORK_ERROR = 1;
    public static final int STATUS_UNINITIALIZED = 2;
    public static final int STATUS_UNAUTHORIZED = 3;

    /**
     * Reported as the first argument of UriResultListener.onUriResult, so the caller can tell
     * which kind of URI produced the result.
     */
    public static final int URI_TYPE_INVITE = 1;
    public static final int URI_TYPE_AUTH = URI_TYPE_INVITE + 1;

    /**
     * Values for the type argument of getLoginIntent. Any value other than WEB_REGISTER gets the
     * login URL.
     */
    public static final int WEB_LOGIN = 0;
    public static final int WEB_REGISTER = 1;

    /** 対応OSか調べる
     * @return trueなら対応OS、falseなら非対応OS */
    public static boolean isSupport() {
        // ICE_CREAM_SANDWICH is API 14. The error goes through the logging overload without a
        // condition, so it prints only in debug mode.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (!supported) {
            SquareLog.e("Android SDK Version must be more than 14 (Android 4.0)");
        }
        return supported;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create one instance. The first
     * context passed is kept; later contexts are ignored until clear.
     */
    public static synchronized SquareManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SquareManager(context);
        }
        return INSTANCE;
    }

    /**
     * The next getInstance builds a new manager. Code that still holds this object keeps using its
     * own state.
     */
    public synchronized void clear() {
        INSTANCE = null;
    }

    private SquareManager(Context context) {
        mContext = context;
    }

    public void setAppInfo(String appId, String secretKey, String gameId) {
        if (!isSupport()) return;
        SquareNetwork.getInstance(mContext).setAppId(appId, secretKey, gameId);
    }

    public void login() {
        if (!isSupport()) return;

        // Set before posting, so isLoggedIn reports false from this call until the background task
        // ends.
        mIsLoggingIn = true;

        Handler handler = SquareThread.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, so a listener set after login() but before the task
                // starts is the one that gets called.
                final NoahParty.OnSigninListener listener = mOnSigninListener;

                int status;

                // Without a UID, no login request is made and the listener receives
                // STATUS_UNAUTHORIZED.
                String myUid = NoahID.getInstance(mContext).getUID(true);

                if (myUid == null) {
                    SquareLog.e("Login failed: failure to get uid");
                    status = STATUS_UNAUTHORIZED;
                } else {
                    // Any existing session is logged out before the new login runs on the same
                    // background thread.
                    SquareLoginManager.getInstance(mContext).logout();

                    status = SquareLoginManager.getInstance(mContext).login();
                }

                if (listener != null) {
                    // Posts the callback to the main looper so the listener runs on the UI thread,
                    // not on the background thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    final int finalStatus = status;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignin(finalStatus);
                        }
                    });
                }

                // Cleared once the callback has been posted, not after it has run. isLoggedIn can
                // therefore turn true before onSignin is delivered.
                mIsLoggingIn = false;
            }
        });
    }

    public void logout() {
        if (!isSupport()) return;

        Handler handler = SquareThread.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                SquareLoginManager.getInstance(mContext).logout();
            }
        });
    }

    public Intent getSquareIntent() {
        return getSquareIntent(SCENE_PLAZA, null);
    }

    public Intent getSquareIntent(int scene) {
        return getSquareIntent(scene, null);
    }

    /**
     * The options are copied in first, so a start_scene key inside options is overwritten by
     * scene.
     */
    public Intent getSquareIntent(int scene, Bundle options) {
        if (!isSupport()) return null;

        Intent intent = new Intent(mContext, SquareActivity.class);
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra("start_scene", scene);

        return intent;
    }

    /**
     * Wraps the URL from SquareExternalLogin in an ACTION_VIEW intent. On error the listener gets
     * the error code and a null intent. A null listener is rejected up front because the result
     * would have nowhere to go.
     */
    public void getLoginIntent(final NoahParty.OnCreateIntentListener listener, int type) {
        if (!isSupport()) return;

        if (listener == null) {
            SquareLog.e("create login/register intent: listener is null");
            return;
        }
        OnFinishedListener<String> finishedListener = new OnFinishedListener<String>() {
            @Override
            public void onFinished(int errorCode, String result, String errorMessage) {
                Intent intent = null;
                if (errorCode == STATUS_SUCCESS) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                }

                listener.onCreateIntent(errorCode, intent);
            }
        };

        switch (type) {
        case WEB_REGISTER:
            SquareExternalLogin.getRegisterAccountUrl(mContext, finishedListener);
            break;
        default:
            SquareExternalLogin.getLoginUrl(mContext, false, finishedListener);
            break;
        }
    }

    public boolean isLoggedIn() {
        // Parsed as (!isSupport() || mIsLoggingIn) ? false : ..., so it is false on unsupported
        // devices and while a login is running. Otherwise it reports whether SquareLoginManager
        // has a valid access token.
        return !isSupport() || mIsLoggingIn ? false : SquareLoginManager.getInstance(mContext).isAccessTokenValid();
    }

    public void onPause() {
        if (!isSupport()) return;

        // Saves login state, then drops the singleton. The next getInstance starts with no guid,
        // name, cached profile or listeners.
        SquareLoginManager.getInstance(mContext).save();
        clear();
    }

    public void setGuid(String guid) {
        if (!isSupport()) return;

        // Sends right away with the current name, which may still be null. setGameUserName sends
        // only once a guid is known.
        mGuid = guid;
        sendGameUserInfo(guid, mGameUserName);
    }

    public void setGameUserName(String gameUserName) {
        if (!isSupport()) return;

        mGameUserName = gameUserName;
        if (mGuid != null) {
            sendGameUserInfo(mGuid, gameUserName);
        }
    }

    String getGuid() {
        return mGuid;
    }

    String getGameUserName() {
        return mGameUserName;
    }

    /**
     * Updates both values without contacting the server.
     */
    void setGameUserInfo(String guid, String gameUserName) {
        mGuid = guid;
        mGameUserName = gameUserName;
    }

    private void sendGameUserInfo(final String guid, final String gameUserName) {
        final Context context = mContext;
        SquareThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    SquareNetwork.getInstance(context).setUserGameSetting(guid, gameUserName);
                } catch (Exception e) {
                    SquareLog.e(false, e.getMessage(), e);
                }
            }
        });
    }

    public void setOnSigninListener(NoahParty.OnSigninListener listener) {
        mOnSigninListener = listener;
    }

    public void retrieveProfile(final NoahParty.OnRetriveDataListener<NoahPartyUserProfile> listener) {
        if (!isSupport()) return;

        if (listener == null) {
            SquareLog.e("retrieveProfile failed: listener is null");
            return;
        }

        // A cached profile is returned without a network call, but still through a posted task, so
        // the callback never runs inside this call.
        if (mUserProfile != null) {
            final SquareUserProfile profile = mUserProfile;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The wrapper is built when the posted task runs, using pref() as it is at
                    // that moment.
                    NoahPartyUserProfile noahPlayProfile = new NoahPartyUserProfile(profile, pref());
                    listener.onRetrieve(STATUS_SUCCESS, noahPlayProfile);
                }
            });
            return;
        }

        SquareUserProfile.getProfile(mContext, new OnFinishedListener<SquareUserProfile>() {
            @Override
            public void onFinished(int errorCode, SquareUserProfile result, String errorMessage) {
                switch (errorCode) {
                case STATUS_SUCCESS:
                    // Cached so that later calls are answered from memory.
                    mUserProfile = result;
                    NoahPartyUserProfile noahPlayProfile = new NoahPartyUserProfile(mUserProfile, pref());
                    listener.onRetrieve(STATUS_SUCCESS, noahPlayProfile);
                    break;
                default:
                    SquareLog.e(errorMessage);
                    listener.onRetrieve(errorCode, null);
                    break;
                }
            }
        });
    }

    public void retrieveNoticeCount(final NoahParty.OnRetriveDataListener<Integer> listener) {
        if (!isSupport()) return;

        if (listener == null) {
            SquareLog.e("retrieveNoticeCount failed: listener is null");
            return;
        }

        SquareNotice.getInstance(mContext).getNoticeCountFromServer(new OnFinishedListener<Integer>() {
            @Override
            public void onFinished(int errorCode, Integer result, String errorMessage) {
                switch (errorCode) {
                case STATUS_SUCCESS:
                    listener.onRetrieve(STATUS_SUCCESS, result);
                    break;
                default:
                    SquareLog.e("retrieveNoticeCount failed: " + errorCode);
                    // On failure the count is reported as -1 along with the error code.
                    listener.onRetrieve(errorCode, -1);
                    break;
                }
            }
        });
    }

    /**
     * A null listener is allowed here. The agreement is still sent, and on success the cached
     * profile, if any, is marked as agreed.
     */
    public void agreeToTerms(final NoahParty.OnRetriveDataListener<Void> listener) {
        if (!isSupport()) return;

        SquareTerms.sendAgreementStatus(mContext, true, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int errorCode, Void result, String errorMessage) {
                switch (errorCode) {
                case STATUS_SUCCESS:
                    if (mUserProfile != null) {
                        mUserProfile.agreeAgreement();
                    }
                    break;
                default:
                    SquareLog.e("agreeToTerms failed: " + errorCode);
                    break;
                }

                if (listener != null) {
                    listener.onRetrieve(errorCode, null);
                }
            }
        });
    }

    void setUserProfile(SquareUserProfile profile) {
        mUserProfile = profile;
    }

    SquareUserProfile getUserProfile() {
        return mUserProfile;
    }

    /**
     * Created lazily on first use and reused afterwards.
     */
    SquarePref pref() {
        if (mPref == null) {
            mPref = new SquarePref(mContext);
        }
        return mPref;
    }

    public void setNickName(String name, final NoahParty.OnRetriveDataListener<Void> listener) {
        if (!isSupport()) return;

        final SquareUserSetting setting = new SquareUserSetting();

        // SquareUtil.trim runs before the empty check. A name that it reduces to empty is
        // rejected, and the listener is not called.
        if (name != null) {
            name = SquareUtil.trim(name).toString();
        }
        if (name != null && !name.isEmpty()) {
            setting.setName(name);
        } else {
            SquareLog.e("setPartyNickName failed: name is null or empty.");
            return;
        }

        // On success the cached profile takes the name held in setting, which is the trimmed one.
        setting.sendToServer(mContext, true, false, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int status, Void result, String message) {
                switch (status) {
                case STATUS_SUCCESS:
                    if (mUserProfile != null) {
                        mUserProfile.setNickName(setting.getName());
                    }
                    break;
                default:
                    SquareLog.e("setPartyNickName failed: " + status);
                    break;
                }

                if (listener != null) {
                    listener.onRetrieve(status, null);
                }
            }
        });
    }

    /**
     * Handles only URIs whose scheme ends with .party and whose t parameter is invite or auth. It
     * returns true when a request was started and false when the URI is not handled; the real
     * outcome arrives later through the listener.
     */
    public boolean openUri(Uri uri, NoahParty.UriResultListener listener) {
        if (!isSupport()) return false;

        if (uri == null) return false;
        if (uri.getScheme() == null) return false;
        if (!uri.getScheme().endsWith(".party")) return false;

        String type = uri.getQueryParameter("t");
        if ("invite".equals(type)) {
            return addFriend(uri, listener);
        } else if ("auth".equals(type)) {
            return loginWithCode(uri, listener);
        }

        return false;
    }

    private boolean addFriend(Uri uri, NoahParty.UriResultListener listener) {
        final NoahParty.UriResultListener finalListener = listener;

        // Both u and v must be present and non-empty. Otherwise the method returns false and sends
        // no request.
        String userId = uri.getQueryParameter("u");
        String verifyCode = uri.getQueryParameter("v");
        if (userId == null || userId.isEmpty()) return false;
        if (verifyCode == null || verifyCode.isEmpty()) return false;

        SquareFriend.addDirectly(mContext, userId, verifyCode, new OnFinishedListener<Void>() {
            @Override
            public void onFinished(int status, Void result, String errorMessage) {
                switch (status) {
                case STATUS_SUCCESS:
                    break;
                default:
                    SquareLog.e("openUri(invite) failed: " + errorMessage);
                    break;
                }

                if (finalListener != null) {
                    // The listener receives URI_TYPE_INVITE with the status whether or not the add
                    // succeeded.
                    finalListener.onUriResult(URI_TYPE_INVITE, status, null);
                }
            }
        });

        return true;
    }

    /**
     * Requires non-empty code and rurl parameters, then exchanges the code for tokens on the
     * background handler.
     */
    private boolean loginWithCode(Uri uri, final NoahParty.UriResultListener listener) {
        final String code = uri.getQueryParameter("code");
        final String redirectUri = uri.getQueryParameter("rurl");
        if (code == null || code.isEmpty()) return false;
        if (redirectUri == null || redirectUri.isEmpty()) return false;

        Handler handler = SquareThread.getHandler();
        handler.post(new SquareTask<Void>() {
            @Override
            public Void doInBackGround() {
                int status = SquareLoginManager.getInstance(mContext).requestTokensByAuthorizationCode(
                        code, redirectUri);
                if (status != STATUS_SUCCESS) {
                    fail(status, "Failed to authenticate.");
                }

                return null;
            }

            @Override
            public void onFinished(int errorCode, Void result, String errorMessage) {
                switch (errorCode) {
                case STATUS_SUCCESS:
                    // The new login makes the cached profile stale, so it is dropped and the next
                    // retrieveProfile fetches it again.
                    mUserProfile = null;

                    final SquarePref pref = pref();
                    pref.setShownTutorial(true);    // チュートリアルを表示済みにする

                    // チュートリアルのフラグ群をサーバーから取得
                    SquareTutorial.getTutorialFlag(mContext, new OnFinishedListener<SquareTutorial>() {
                        @Override
                        public void onFinished(int errorCode, SquareTutorial result, String errorMessage) {
                            // Tutorial flags are copied from the server only on success. The
                            // listener is told STATUS_SUCCESS either way, because authentication
                            // itself already succeeded.
                            if (errorCode == STATUS_SUCCESS) {
                                pref.setShownGuidePlaza(result.isShownGuidePlaza());
                                pref.setShownGuidePlazaList(result.isShownGuidePlazaList());
                                pref.setShownGuideFriend(result.isShownGuideFriend());
                                pref.setRegisteredName(result.isRegisteredName());
                            }

                            if (listener != null) {
                                listener.onUriResult(URI_TYPE_AUTH, STATUS_SUCCESS, null);
                            }
                        }
                    });
                    break;

                default:
                    SquareLog.e("openUri(auth) failed: " + errorMessage);
                    // Reports URI_TYPE_AUTH with the failing status, so the caller can tell a
                    // failed exchange from an unhandled URI, which openUri reports as false.
                    if (listener != null) {
                        listener.onUriResult(URI_TYPE_AUTH, errorCode, null);
                    }
                    break;
                }
            }
        });

        return true;
    }

    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * Besides storing the flag, this switches the network host and turns on global SquareLog
     * output, so the logging overloads without a condition start printing.
     */
    public void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
        SquareNetwork.getInstance(mContext).changeHost(isDebugMode);
        SquareLog.setDebugMode(isDebugMode);
    }

    public void setOnPlayListener(NoahParty.OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    NoahParty.OnPlayListener getOnPlayListener() {
        return mOnPlayListener;
    }
}
