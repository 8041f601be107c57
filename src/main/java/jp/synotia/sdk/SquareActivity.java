/*
 * Runs the Square screen: a header with title, notice/back and close buttons, a footer of three
 * toggle tabs, and one container into which fragments are swapped by replace. Lifecycle callbacks,
 * clicks and activity results become event ids fed to a SquareActivityStates machine, which is
 * built with this activity and started at the end of onCreate; the package-private steps such as
 * checkAgreement, updateUserProfile, initView and back are not invoked from this class itself.
 * Profile, app image and popup data arrive by separate server callbacks, and each sends success
 * only once all three are present. Dialogs go through a SquarePopupQueue, and mIsBlockButton,
 * shared by every click path, ignores input while a fragment switch is pending. Saved state holds
 * credentials and user info so that restoring can push them back into the SquareNetwork and
 * SquareManager singletons.
 */
package jp.synotia.sdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Serves fragments through SquareFragmentListener, receives ready and dismissed dialogs from the
 * popup queue, and handles the tab and notice button clicks that initView registers.
 */
public class SquareActivity extends FragmentActivity implements
		SquareFragmentListener, SquarePopupQueue.SquarePopupQueueListener,
		View.OnClickListener {

	/**
	 * KEY_START_SCENE and KEY_LISTENER are read from the launching intent; KEY_LISTENER and the
	 * remaining keys are written by onSaveInstanceState and read back by restoreInstanceState.
	 */
	static final String KEY_LISTENER = "listener";
	static final String KEY_USER_PROFILE = "user_profile";
	static final String KEY_APP_IMAGE_INFO = "app_image_info";
	static final String KEY_FINISHED_AGREEMENT = "finished_agreement";
	static final String KEY_APP_ID = "app_id";
	static final String KEY_SECRET_KEY = "secret_key";
	static final String KEY_GAME_ID = "game_id";
	static final String KEY_GUID = "guid";
	static final String KEY_GAME_USER_NAME = "game_user_name";
	static final String KEY_DEBUG_MODE = "debug_mode";
	static final String KEY_RESTORE = "restore";
	static final String KEY_START_SCENE = "start_scene";
	/**
	 * Request codes that onActivityResult turns into state machine events; results with any other
	 * code are ignored.
	 */
	static final int REQUEST_CODE_AGREEMENT = 1;
	static final int REQUEST_CODE_ERROR = 2;
	static final int REQUEST_CODE_TUTORIAL = 3;
	static final int REQUEST_CODE_LOGIN = 4;
	static final int REQUEST_CODE_INPUT_NAME = 5;

	/**
	 * Set by setActiveButton for the three tab scenes and returned to fragments by
	 * requestResourceType.
	 */
	static final int RESOURCE_TYPE_SQUARE = 0;
	static final int RESOURCE_TYPE_FRIEND = 1;
	static final int RESOURCE_TYPE_OTHER = 2;

	private View mNoticeLayout;
	private TextView mTitleView;
	private Button mBackButton;
	/**
	 * A plain Button, not a tab, so onClick never makes it mActiveButton.
	 */
	private Button mNoticeButton = null;
	private ToggleButton mFriendButton;
	private ToggleButton mPlazaButton;
	private ToggleButton mOtherButton;
	private View mHeaderBar;
	private ImageView mHeaderLogo;
	
	private SquareNoticeFragment mNoticeFragment = null;
	private SquareFriendListFragment mFriendListFragment = null;
	private SquarePlazaTopFragment mPlazaListFragment = null;
	private SquareOtherFragment mOtherFragment = null;
	private NoahParty.OnPlayListener mOnPlayListener = null;
	/**
	 * Lazily filled header backgrounds: index 0 plaza, 1 friend, 2 shared by notice and other.
	 */
	private Drawable[] mHeaderDrawables = new Drawable[3];
	/**
	 * The tab currently checked; null until setActiveButton or a tab click first sets it.
	 */
	private ToggleButton mActiveButton = null;
	private SquareUserProfile mUserProfile = null;
	private SquareAppImageInfo mAppImageInfo = null;
	private SquarePopupInfo mPopupInfo = null;
	private boolean mHasCheckedAgreement = false;
	/**
	 * Records that the popup request succeeded, kept apart from mPopupInfo because a successful
	 * result may itself be null.
	 */
	private boolean mIsGotPopupInfo = false;
	/**
	 * Becomes true after the first stacking open, so that first fragment is never put on the back
	 * stack and backing out of it reaches the finish path in back.
	 */
	private boolean mHasAddedFragment = false;
	/**
	 * True only when state came from a saved Bundle; then initView leaves fragment setup to the
	 * restored FragmentManager and shows no popup.
	 */
	private boolean mIsRestore = false;
	/**
	 * Set when a tab is clicked and cleared by onFragmentChanged, onResume or a no-op open; while
	 * true, close, back and tab clicks are dropped.
	 */
	private boolean mIsBlockButton = false;
	private int mResourceType = 0;
	private SquarePref mPref = null;
	private SquareContacts mContacts = null;

	private SquarePopupQueue mPopupQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mContacts == null) {
			mContacts = new SquareContacts(this);
		}

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		
		mPopupQueue = new SquarePopupQueue(this);
		
		setContentView(R.layout.jp_synotia_sdk_activity_square);
		Intent intent = getIntent();

		// The manager's listener wins; the parcel in the intent is only a fallback.
		mOnPlayListener = SquareManager.getInstance(this).getOnPlayListener();
		if (mOnPlayListener == null) {
			SquareLog.w(false, "SquareManager.getOnPlayListener is null");
			mOnPlayListener = intent.getParcelableExtra(KEY_LISTENER);
		}
		mNoticeLayout = findViewById(R.id.jp_synotia_sdk_squareNoticeLayout);
		mTitleView = (TextView) findViewById(R.id.jp_synotia_sdk_squareTitleView);

		mBackButton = (Button) findViewById(R.id.jp_synotia_sdk_backButton);
		mNoticeButton = (Button) findViewById(R.id.jp_synotia_sdk_squareNoticeButton);
		mFriendButton = (ToggleButton) findViewById(R.id.jp_synotia_sdk_squareFriendButton);
		mPlazaButton = (ToggleButton) findViewById(R.id.jp_synotia_sdk_squarePlazaButton);
		mOtherButton = (ToggleButton) findViewById(R.id.jp_synotia_sdk_squareOtherButton);
		mHeaderBar = findViewById(R.id.jp_synotia_sdk_squareHeaderBarLayout);
		mHeaderLogo = (ImageView) findViewById(R.id.jp_synotia_sdk_squareHeaderLogoView);
		
		// A 5dp corner radius; the three tab backgrounds differ only in which pair of the eight
		// array values carries it, and the friend tab has none.
		float radius = BitmapUtil.dipToPixel(getResources().getDisplayMetrics(), 5);
		float numZero = 0.0f;
		Drawable plazaBg = SquareUtil.createRoundRectTextureDrawable(this.getResources(), R.drawable.noahpass_party_common_pattern_park,
										   new float[] {numZero, numZero, numZero, numZero, numZero, numZero, radius, radius});
		Drawable friendBg = SquareUtil.createRoundRectTextureDrawable(this.getResources(), R.drawable.noahpass_party_common_pattern_friend,
				   					new float[] {numZero, numZero, numZero, numZero, numZero, numZero, numZero, numZero});
		Drawable otherBg = SquareUtil.createRoundRectTextureDrawable(this.getResources(), R.drawable.noahpass_party_common_pattern_etc,
				   						new float[] {numZero, numZero, numZero, numZero, radius, radius, numZero, numZero});
		
		// On a restore the header is left for onFragmentChanged to set once a restored fragment
		// reports in.
		if (!mIsRestore) {
			Intent startIntent = this.getIntent();
			int startScene = startIntent.getIntExtra(KEY_START_SCENE, SquareManager.SCENE_PLAZA);
			changeHeaderBackground(startScene);
		}

		mPlazaButton.setBackgroundDrawable(plazaBg);
		mFriendButton.setBackgroundDrawable(friendBg);
		mOtherButton.setBackgroundDrawable(otherBg);

		// New instances on every onCreate; initView attaches these same objects to the tab buttons
		// as tags.
		mNoticeFragment = new SquareNoticeFragment();
		mFriendListFragment = new SquareFriendListFragment();
		mPlazaListFragment = new SquarePlazaTopFragment();
		mOtherFragment = new SquareOtherFragment();

		Button closeButton = (Button) findViewById(R.id.jp_synotia_sdk_closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close is ignored while a fragment switch is pending.
				if (mIsBlockButton == false) {
					sendEvent(SquareActivityStates.STATE_EVENT_ONFINISH, null);
				}
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsBlockButton == false) {
					sendBackEvent(false);
				}
			}
		});
		
		FragmentManager.enableDebugLogging(false);
		// Started last so every view, fragment and listener above exists before the first event;
		// states itself is assigned at construction, before onCreate.
		states.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Skips reconnecting and the resume event when the activity is already closing.
		if (this.isFinishing() == true) {
			SquareLog.d(false, "activity is finishing..");
			return;
		}

		// Initialize common settings.
		requestPref();

		String appId = SquareNetwork.getInstance(this).getAppId();
		String secretKey = SquareNetwork.getInstance(this).getSecretKey();
		// Credentials come from SquareNetwork, which restoreInstanceState may have just refilled.
		Noah.connect(this, appId, secretKey, 0);

		// Clears any block left over from before the pause so the buttons respond again.
		mIsBlockButton = false;

		sendEvent(SquareActivityStates.STATE_EVENT_ONRESUME, null);
	}

	@Override
	public void onBackPressed() {
		// Hardware back passes true so that backing out of the root fragment finishes; the header
		// back button passes false and does nothing there.
		sendBackEvent(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		Noah.onPause();
		SquareLoginManager.getInstance(this).save();
		// mPref is non-null here because onResume, which always precedes onPause, called
		// requestPref.
		mPref.save();

		sendEvent(SquareActivityStates.STATE_EVENT_ONPAUSE, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mOnPlayListener != null) {
			// Null fields are simply not written; restoreInstanceState then reads null for them.
			outState.putParcelable(KEY_LISTENER, mOnPlayListener);
		}
		if (mUserProfile != null) {
			outState.putParcelable(KEY_USER_PROFILE, mUserProfile);
		}
		if (mAppImageInfo != null) {
			outState.putParcelable(KEY_APP_IMAGE_INFO, mAppImageInfo);
		}
		outState.putBoolean(KEY_FINISHED_AGREEMENT, mHasCheckedAgreement);
		final SquareNetwork network = SquareNetwork.getInstance(this);
		// Credentials and game user info are saved so restoreInstanceState can hand them back to
		// the singletons.
		outState.putString(KEY_APP_ID, network.getAppId());
		outState.putString(KEY_SECRET_KEY, network.getSecretKey());
		outState.putString(KEY_GAME_ID, network.getGameId());

		final SquareManager manager = SquareManager.getInstance(this);
		outState.putString(KEY_GUID, manager.getGuid());
		outState.putString(KEY_GAME_USER_NAME, manager.getGameUserName());		
		outState.putBoolean(KEY_DEBUG_MODE, manager.isDebugMode());		
		
		// Always true in a saved Bundle; a fresh launch has no Bundle, so mIsRestore stays false.
		outState.putBoolean(KEY_RESTORE, true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This can run a second time after onCreate already restored; the null checks keep a
		// profile or image info already set, and the other values are rewritten with the same
		// data.
		restoreInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		final SquareManager manager = SquareManager.getInstance(this);

		mOnPlayListener = manager.getOnPlayListener();
		if (mOnPlayListener == null) {
			SquareLog.w(false, "SquareManager.getOnPlayListener is null");
			mOnPlayListener = savedInstanceState.getParcelable(KEY_LISTENER);
		}

		if (mUserProfile == null) {
			// A restored profile is also given to SquareManager so code reading it there sees the
			// same object.
			mUserProfile = savedInstanceState.getParcelable(KEY_USER_PROFILE);
			if (mUserProfile != null) {
				manager.setUserProfile(mUserProfile);
			}
		}
		if (mAppImageInfo == null) {
			mAppImageInfo = savedInstanceState.getParcelable(KEY_APP_IMAGE_INFO);
		}
		mHasCheckedAgreement = savedInstanceState.getBoolean(KEY_FINISHED_AGREEMENT);

		final String appId = savedInstanceState.getString(KEY_APP_ID);
		final String secretKey = savedInstanceState.getString(KEY_SECRET_KEY);
		final String gameId = savedInstanceState.getString(KEY_GAME_ID);
		SquareNetwork.getInstance(this).setAppId(appId, secretKey, gameId);
		SquareManager.getInstance(this).setDebugMode(savedInstanceState.getBoolean(KEY_DEBUG_MODE));

		final String guid = savedInstanceState.getString(KEY_GUID);
		final String gameUserName = savedInstanceState.getString(KEY_GAME_USER_NAME);
		SquareManager.getInstance(this).setGameUserInfo(guid, gameUserName);

		// Reads true for any Bundle written by onSaveInstanceState.
		mIsRestore = savedInstanceState.getBoolean(KEY_RESTORE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_AGREEMENT:
			// A cancelled agreement screen sends no event at all.
			if (resultCode == RESULT_OK) {
				// A missing extra gives -2, which differs from RESULT_OK and so counts as not
				// agreeing.
				int result = data.getIntExtra("button", -2);
				boolean isAgree = (result == RESULT_OK) ? true : false;
				// The status upload has no listener; the event is sent immediately without waiting
				// for it.
				SquareTerms.sendAgreementStatus(this, isAgree, null);
				if (isAgree) {
					sendEvent(SquareActivityStates.STATE_EVENT_AGREEED, null);
				} else {
					sendEvent(SquareActivityStates.STATE_EVENT_NOTAGREEED, null);
				}
			}
			break;
		case REQUEST_CODE_ERROR:
			// Any return from the error screen, whatever its result code, ends the Square screen.
			sendEvent(SquareActivityStates.STATE_EVENT_ONFINISH, null);
			break;
		case REQUEST_CODE_TUTORIAL:
			sendEvent(SquareActivityStates.STATE_EVENT_START, null);
			break;
		case REQUEST_CODE_INPUT_NAME:
			// Marks the name as registered whatever result the input screen returned.
			requestPref().setRegisteredName(true);
			sendEvent(SquareActivityStates.STATE_EVENT_INPUT_NAME_FINISHED, null);
			break;
		case REQUEST_CODE_LOGIN:
			sendEvent(SquareActivityStates.STATE_EVENT_LOGIN_FINISHED, null);
			break;
		}
	}

	boolean hasGotServerData() {
		// The gate each of the three server callbacks checks, so success fires once, from
		// whichever callback completes last.
		return hasGotProfile() && hasGotAppImageInfo() && hasGotPopupInfo();
	}
	boolean hasGotProfile() {
		return (mUserProfile != null);
	}
	boolean hasGotAppImageInfo() {
		return (mAppImageInfo != null);
	}
	boolean hasGotPopupInfo() {
		return mIsGotPopupInfo;
	}
	
	/**
	 * Home and both plaza scenes map to the same plaza top instance; scenes without a case, such
	 * as invite, return null.
	 */
	SquareFragmentInterface getFragmentByScene(final int scene) {
		SquareFragmentInterface sfi = null;
		switch (scene) {
		case SquareManager.SCENE_HOME:
		case SquareManager.SCENE_PLAZA:
			sfi = mPlazaListFragment;
			break;
		case SquareManager.SCENE_PLAZA_DETAIL:
			sfi = mPlazaListFragment;
			break;
		case SquareManager.SCENE_FRIEND:
			sfi = mFriendListFragment;
			break;
		case SquareManager.SCENE_OTHER:
			sfi = mOtherFragment;
			break;
		case SquareManager.SCENE_NOTICE:
			sfi = mNoticeFragment;
			break;
		}
		return sfi;
	}

	/**
	 * Only the three tab scenes change the tab; for example SCENE_NOTICE hits default and returns,
	 * leaving the previous tab checked and mResourceType unchanged.
	 */
	void setActiveButton(int scene) {
		ToggleButton newActiveButton = null;
		switch (scene) {
		case SquareManager.SCENE_PLAZA:
			mResourceType = RESOURCE_TYPE_SQUARE;
			newActiveButton = mPlazaButton;
			break;
			
		case SquareManager.SCENE_FRIEND:
			mResourceType = RESOURCE_TYPE_FRIEND;
			newActiveButton = mFriendButton;
			break;
		case SquareManager.SCENE_OTHER:
			mResourceType = RESOURCE_TYPE_OTHER;
			newActiveButton = mOtherButton;
			break;
			
		default:
			return;
		}
		
		if (mActiveButton != null) {
			mActiveButton.setChecked(false);
		}

		mActiveButton = newActiveButton;		
		mActiveButton.setChecked(true);
	}

	/**
	 * Keyed by class name, so two pushed instances of one class share a name and a pop by that
	 * name finds the most recent one.
	 */
	private String getBackStackName(SquareFragmentInterface fragmentIf) {		
		return fragmentIf.getClass().getName();
	}
	
	public void openFragment(SquareFragmentInterface fragmentIf, boolean addsToStack) {
		openFragment(fragmentIf, 0, 0, 0, 0, addsToStack);
	}
	
	private void openFragment(SquareFragmentInterface fragmentIf) {
		openFragment(fragmentIf, 0, 0, 0, 0, true);
	}	
	
	private void openFragment(SquareFragmentInterface fragmentIf, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation,
			boolean addsToStack) {
		Fragment fragment = fragmentIf.fragment();
		// Opening what is already shown releases the block set by onClick, since no transition
		// will follow to clear it.
		if (fragment.isVisible()) {
			mIsBlockButton = false;
			return;
		}

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
		// The first stacking open is the root and gets no back stack entry.
		if (mHasAddedFragment && addsToStack) {
			ft.addToBackStack(getBackStackName(fragmentIf));
		}
		ft.replace(R.id.jp_synotia_sdk_fragmentMainLayout, fragment);
		// commit only schedules the transaction, and the support library throws if it is called
		// after the activity state has been saved.
		ft.commit();
		// An open with addsToStack false leaves the flag alone, so the next stacking open is still
		// treated as the root.
		if (addsToStack) {
			mHasAddedFragment = true;
		}
	}
	
	/**
	 * A mode without a case leaves both views as they are.
	 */
	private void setHeaderLeft(int mode) {
		switch (mode) {
		case SquareFragmentInterface.HEADERLEFT_TYPE_NOTICE:
			mNoticeLayout.setVisibility(View.VISIBLE);
			mBackButton.setVisibility(View.GONE);
			break;
		case SquareFragmentInterface.HEADERLEFT_TYPE_BACK:
			mNoticeLayout.setVisibility(View.GONE);
			mBackButton.setVisibility(View.VISIBLE);
			break;
		case SquareFragmentInterface.HEADERLEFT_TYPE_NOTHING:
			mNoticeLayout.setVisibility(View.GONE);
			mBackButton.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public SquareUserProfile getUserProfile() {
		return mUserProfile;
	}

	@Override
	public SquareAppImageInfo getAppImageInfo() {
		return mAppImageInfo;
	}

	void updateUserProfile() {
		requestUpdateUserProfile(new OnFinishedListener<Void>() {

			@Override
			public void onFinished(int errorCode, Void result, String errorMessage) {
				// Error code 0 means success; any other code moves the machine to error and shows
				// a dialog carrying the code and message.
				if (errorCode == 0) {
					if (hasGotServerData()) {
						sendEvent(SquareActivityStates.STATE_EVENT_ONSUCCESS, null);
					}
				} else {
					sendEvent(SquareActivityStates.STATE_EVENT_ONERROR, null);
					sendEvent(SquareActivityStates.STATE_EVENT_SHOW_ERROR_DIALOG, new SquareActivityStates.ErrorArgs(errorCode, 0, errorMessage));
				}
			}			
		});
	}
	
	void getNameInputFlag() {
		SquareTutorial.getTutorialFlag(this, new OnFinishedListener<SquareTutorial>() {

			@Override
			public void onFinished(int errorCode, SquareTutorial result, String errorMessage) {
				// On failure the stored flag keeps its old value, yet success is still sent so
				// startup carries on.
				if (errorCode == 0) {
					requestPref().setRegisteredName(result.isRegisteredName());
				}
				sendEvent(SquareActivityStates.STATE_EVENT_ONSUCCESS, null);
			}			
		});
	}

	void updateTutorialFlag() {
		SquareTutorial tutorial = SquareTutorial.createFromPref(requestPref());
		// Builds the flag from local preferences and uploads it with no listener.
		tutorial.updateTutorialFlag(this, null);
	}

	void updateAppImageInfo() {
		SquareAppImageInfo.getInfoFromServer(this, new OnFinishedListener<SquareAppImageInfo>() {
			@Override
			public void onFinished(int errorCode, SquareAppImageInfo result, String errorMessage) {
				if (errorCode == 0) {
					mAppImageInfo = result;
					if (hasGotServerData()) {
						sendEvent(SquareActivityStates.STATE_EVENT_ONSUCCESS, null);
					}
				} else {
					sendEvent(SquareActivityStates.STATE_EVENT_ONERROR, null);
					sendEvent(SquareActivityStates.STATE_EVENT_SHOW_ERROR_DIALOG, new SquareActivityStates.ErrorArgs(errorCode, 0, errorMessage));
				}
			}
		});
	}
	
	void updatePopupInfo() {
		SquarePopup.getInfoFromServer(this, 0, new OnFinishedListener<SquarePopupInfo>() {

			@Override
			public void onFinished(int errorCode, SquarePopupInfo result, String errorMessage) {
				if (errorCode == 0) {
					mPopupInfo = result;
					mIsGotPopupInfo = true;
					if (hasGotServerData()) {
						sendEvent(SquareActivityStates.STATE_EVENT_ONSUCCESS, null);
					}
				} else {
					sendEvent(SquareActivityStates.STATE_EVENT_ONERROR, null);
					sendEvent(SquareActivityStates.STATE_EVENT_SHOW_ERROR_DIALOG, new SquareActivityStates.ErrorArgs(errorCode, 0, errorMessage));
				}
			}
		});
	}
	
	boolean isShownTutorial() {
		// True only when the tutorial has been shown and a name has been registered.
		return (requestPref().isShownTutorial()
				&& requestPref().isRegisteredName());
	}

	@Override
	public void requestUpdateUserProfile(final OnFinishedListener<Void> listener) {
		SquareUserProfile.getProfile(this, new OnFinishedListener<SquareUserProfile>() {

			@Override
			public void onFinished(int errorCode, SquareUserProfile result, String errorMesssage) {
				switch (errorCode) {
				case 0:
					// Only a successful result replaces the cached profile; on failure the
					// previous one stays.
					mUserProfile = result;
					SquareManager.getInstance(SquareActivity.this).setUserProfile(result);
					break;

				default:
					break;
				}
				
				// The caller gets only the code and message, never the profile itself, which it
				// reads through getUserProfile.
				if (listener != null) {
					listener.onFinished(errorCode, null, errorMesssage);
				}
			}
		});
	}

	void checkAgreement() {
		SquareTerms.getAgreementStatus(this, new OnFinishedListener<SquareTerms>() {

			@Override
			public void onFinished(int status, SquareTerms terms, String errorMessage) {
				if (status == 0) {
					if (terms.isAgreement()) {
						// Set only here, when the server reports agreement; a refusal leaves it
						// unchanged.
						mHasCheckedAgreement = true;
						sendEvent(SquareActivityStates.STATE_EVENT_AGREEED, null);
					} else {
						sendEvent(SquareActivityStates.STATE_EVENT_NOTAGREEED, null);
						sendEvent(SquareActivityStates.STATE_EVENT_SHOW_AGREEMENT_DIALOG, terms);
					}
				} else {
					// A failure on a device SquareLoginManager flags as unsupported shows a fixed
					// message with code 0 instead of the server's code.
					if (SquareLoginManager.getInstance(SquareActivity.this).isUnsupportedDevice()) {
						sendEvent(SquareActivityStates.STATE_EVENT_ONERROR, null);
						sendEvent(SquareActivityStates.STATE_EVENT_SHOW_ERROR_DIALOG, new SquareActivityStates.ErrorArgs(0, R.string.jp_synotia_sdk_square_message_unsupported, null));
					} else {
						sendEvent(SquareActivityStates.STATE_EVENT_ONERROR, null);
						sendEvent(SquareActivityStates.STATE_EVENT_SHOW_ERROR_DIALOG, new SquareActivityStates.ErrorArgs(status, 0, errorMessage));
					}
				}
			}
		});
	}
	
	boolean hasCheckedAgreement() {
		return mHasCheckedAgreement;
	}

	boolean hasAddedFragment() {
		return mHasAddedFragment;
	}
	
	private void sendBackEvent(boolean isFinish) {
		sendEvent(SquareActivityStates.STATE_EVENT_BACK, isFinish);
	}
	
	void back(boolean isFinish) {
		// 子階層のフラグメントでバックスタックがある場合はそちらを優先する
		FragmentManager fm = this.getSupportFragmentManager();
		// getFragments can return null slots, hence the null check; only visible fragments' child
		// stacks are considered.
		for (Fragment f : fm.getFragments()) {
			if (f != null && f.isVisible()) {
				FragmentManager childFm = f.getChildFragmentManager();
				if (childFm.getBackStackEntryCount() > 0) {
					childFm.popBackStack();
					return;
				}
			}
		}
		SquareLog.d(false, "popBackStackCount: " + fm.getBackStackEntryCount());
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			// With nothing left to pop, only hardware back finishes the screen.
			if (isFinish) {
				// Posted rather than sent so the finish event is dispatched after the current call
				// chain, including any event being handled, has returned.
				postEvent(SquareActivityStates.STATE_EVENT_ONFINISH, null);
			}
		}
	}

	/**
	 * Flag 0 pops down to the named entry and keeps it; POP_BACK_STACK_INCLUSIVE also pops the
	 * named entry.
	 */
	private void backToFragment(String backTo, int flag) {
		FragmentManager fm = this.getSupportFragmentManager();
		fm.popBackStack(backTo, flag);
	}
	
	
	private void changeHeaderBackground(int scene) {
		int index = 0;
		int logoId = R.drawable.noahpass_party_common_header_logo_park;
		// For example SCENE_FRIEND gives index 1 and the friend logo; scenes without a case keep
		// index 0 and the plaza logo.
		switch (scene) {
			case SquareManager.SCENE_PLAZA:
			{ index = 0; logoId = R.drawable.noahpass_party_common_header_logo_park; break; }
			case SquareManager.SCENE_FRIEND:
			{ index = 1; logoId = R.drawable.noahpass_party_common_header_logo_friend; break; }
			case SquareManager.SCENE_NOTICE:
			case SquareManager.SCENE_OTHER:
			{ index = 2; logoId = R.drawable.noahpass_party_common_header_logo_etc; break; }
		}
		// Built once per index, so notice and other share the drawable cached by whichever came
		// first.
		if (mHeaderDrawables[index] == null) {
			mHeaderDrawables[index] = createHeaderBackground(scene);
		}
		mHeaderBar.setBackgroundDrawable(mHeaderDrawables[index]);
		mHeaderLogo.setImageResource(logoId);
	}
	
	private Drawable createHeaderBackground(int scene) {
		int id = R.drawable.noahpass_party_common_pattern_park;
		switch (scene) {
			case SquareManager.SCENE_PLAZA: {
				id = R.drawable.noahpass_party_common_pattern_park;
				break;
			}
			case SquareManager.SCENE_FRIEND: {
				id = R.drawable.noahpass_party_common_pattern_friend;
				break;
			}
			case SquareManager.SCENE_NOTICE:
			case SquareManager.SCENE_OTHER: {
				id = R.drawable.noahpass_party_common_pattern_etc;
				break;
			}
		}
		
		float radius = BitmapUtil.dipToPixel(getResources().getDisplayMetrics(), 5);
		float numZero = 0.0f;
		return SquareUtil.createRoundRectTextureDrawable(getResources(), id,
				new float[] {radius, radius, radius, radius, numZero, numZero, numZero, numZero});
	}

	@Override
	public SquareContacts requestContacts() {
		return mContacts;
	}
	
	@Override
	public SquarePref requestPref() {
		// Fetched on first use and cached; onResume calls this first, so later uses in the
		// activity find it set.
		if (mPref == null) {
			mPref = SquareManager.getInstance(this).pref();
		}
		return mPref;
	}
	
	void initView() {

		mNoticeButton.setOnClickListener(this);
		// The tag is the fragment onClick opens for that button.
		mNoticeButton.setTag(mNoticeFragment);
		mFriendButton.setOnClickListener(this);
		mFriendButton.setTag(mFriendListFragment);
		mPlazaButton.setOnClickListener(this);
		mPlazaButton.setTag(mPlazaListFragment);
		mOtherButton.setOnClickListener(this);
		mOtherButton.setTag(mOtherFragment);		
		
		// On a restore the FragmentManager brings back its own fragments, so nothing is opened
		// here.
		if (!mIsRestore) {
			Intent intent = getIntent();		
			final int startScene = intent.getIntExtra(KEY_START_SCENE, SquareManager.SCENE_PLAZA);

			setActiveButton(startScene);
			
			switch (startScene) {
			case SquareManager.SCENE_NOTICE:
				// The plaza top opens first as the unstacked root, and notice is then pushed above
				// it, so back returns to the plaza.
				openFragment(mPlazaListFragment);
				openFragment(mNoticeFragment);				
				break;
			case SquareManager.SCENE_PLAZA_DETAIL: {
				// hiroba_id is accepted as a String or an int, with -1 meaning absent; an int
				// extra of 42 becomes "42", and with neither only the plaza top opens.
				String plazaId = intent.getStringExtra("hiroba_id");
				if (plazaId == null) {
					int plazaIdInt = intent.getIntExtra("hiroba_id", -1);
					if (plazaIdInt != -1) {
						plazaId = String.valueOf(plazaIdInt);
					}
				}
				if (plazaId != null) {
					openFragment(mPlazaListFragment);
					SquarePlazaDetailFragment fragment = SquarePlazaDetailFragment.createFragment(plazaId);
					openFragment(fragment);
				} else {
					openFragment(mPlazaListFragment);
				}

				break;
			}
			case SquareManager.SCENE_INVITE: {
				SquareAddFriendFragment addFriendFragment = new SquareAddFriendFragment();
				openFragment(mFriendListFragment);
				openFragment(addFriendFragment);
				break;
			}
			case SquareManager.SCENE_CREATE_PLAZA: {
				mPlazaListFragment.setScene(SquarePlazaTopFragment.SCENE_CREATE);
				openFragment(mPlazaListFragment);
				break;
			}
			case SquareManager.SCENE_MY_PLAZA: {
				mPlazaListFragment.setScene(SquarePlazaTopFragment.SCENE_MYPLAZA);
				openFragment(mPlazaListFragment);
				break;
			}
			case SquareManager.SCENE_QUICK_PLAY: {
				// Quick play opens alone as the root, so backing out of it finishes the screen.
				SquareQuickPlaySelectFragment quickPlayFragment = new SquareQuickPlaySelectFragment();
				openFragment(quickPlayFragment);
				break;
			}

			default:
				// For SCENE_FRIEND or SCENE_OTHER this opens that tab's fragment.
				openFragment(getFragmentByScene(startScene));
				break;
			}
			

		}
		
		updateNoticeCount();

		// A popup is shown only on a fresh start and only if the popup request returned data.
		if (!mIsRestore && mPopupInfo != null) {
			final SquarePopupDialog popup = SquarePopupDialog.create(mPopupInfo);
			requestPushDialog(popup);
		}
	}
	
	@Override
	public int requestResourceType() {
		return mResourceType;
	}
	
	@Override
	public boolean isBlockButton() {
		return mIsBlockButton;
	}
	
	@Override
	public void requestChangeTitle(String title) {
		requestUpdateTitle(title);
	}

	@Override
	public void requestBlockButton(boolean isBlock) {
		mIsBlockButton = isBlock;
	}
	
	/**
	 * Header and tab are updated together; for SCENE_NOTICE the header changes but the tab stays.
	 */
	public void requestToSetActiveScene(int scene) {
		changeHeaderBackground(scene);
		setActiveButton(scene);
	}
	
	private void showFooterMenuBar(boolean isShow) {
		int visibility = isShow ? View.VISIBLE : View.GONE;
		this.findViewById(R.id.jp_synotia_sdk_squareTabButtonLayout).setVisibility(visibility);		
	}

	private void updateNoticeCount() {
		SquareNotice.getInstance(this).getNoticeCountFromServer(new OnFinishedListener<Integer>() {

			@Override
			public void onFinished(int errorCode, Integer result, String errorMessage) {
				switch (errorCode) {
				case 0:
					final TextView noticeView = (TextView) findViewById(R.id.jp_synotia_sdk_squareNoticeCountView);
					// The notice button is activated for any count above zero.
					mNoticeButton.setActivated(result.intValue() > 0);
					// Counts 0 to 9 are shown as digits; 10 or more use a string resource parsed
					// as HTML. Failed requests leave the view unchanged.
					if (result < 10) {
						noticeView.setText(result.toString());
					} else {
						final String over9Text =
								SquareActivity.this.getResources().getString(R.string.jp_synotia_sdk_square_label_notification_count_over9);
						noticeView.setText(Html.fromHtml(over9Text));
					}
					break;
				}
			}			
		});
	}
	
	private void requestUpdateTitle(int titleId) {
		// 0 means no resource, so the title keeps its current text.
		if (titleId == 0) {
			return;
		}

		mTitleView.setText(titleId);
	}
	
	private void requestUpdateTitle(String title) {
		if (title == null) {
			return;
		}
		
		mTitleView.setText(title);
	}
	
	@Override
	public void onFragmentChanged(SquareFragmentInterface fragmentIf) {
		// A reported fragment change ends the block set by the click that caused it.
		mIsBlockButton = false;

		String titleString = fragmentIf.getTitleString();
		// A title string takes priority over the resource id.
		if (titleString == null) {
			requestUpdateTitle(fragmentIf.getTitleResourceId());
		} else {
			requestUpdateTitle(titleString);
		}

		Fragment fragment = fragmentIf.fragment();
		// Child fragments update only the title; header, tab and footer follow the top-level
		// fragment.
		if (fragment.getParentFragment() != null) {
			return;
		}

		requestToSetActiveScene(fragmentIf.getScene());
		setHeaderLeft(fragmentIf.getHeaderLeftMode());
		showFooterMenuBar(fragmentIf.getMenuType() != SquareFragmentInterface.MENU_TYPE_INVISIBLE);
		if (fragmentIf.getHeaderLeftMode() == SquareFragmentInterface.HEADERLEFT_TYPE_NOTICE) {
			updateNoticeCount();
		}
	}

	@Override
	public void onPlay(String squareId, String plazaId, String ruleId) {
		SquareLog.d(false, "onPlay is called.");
		// Without a listener a play request is only logged.
		if (mOnPlayListener != null) {
			mOnPlayListener.onPlay(squareId, plazaId, ruleId);
		}
	}
	
	@Override
	public void requestPushFragment(SquareFragmentInterface fragmentIf) {
		openFragment(fragmentIf);
	}

	@Override
	public void requestPushFragment(SquareFragmentInterface fragmentIf,
			int enterAnimation, int exitAnimation, int popEnterAnimation,
			int popExitAnimation) {
		openFragment(fragmentIf, enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation, true);
	}
	
	@Override
	public void requestCloseFragment(SquareFragmentInterface fragmentIf) {
		// Pops this fragment's own entry too, plus anything stacked above it under its class name.
		backToFragment(getBackStackName(fragmentIf), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void requestBackToFragment(String backTo) {
		backToFragment(backTo, 0);
	}

	@Override
	public void onClick(View view) {
		// A ToggleButton flips its own checked state when clicked, so a blocked click on another
		// tab is reverted here.
		if (this.mIsBlockButton) {
			if ((view instanceof ToggleButton) && (view != mActiveButton)) {
				((ToggleButton) view).setChecked(false);
			}
			return;
		} else {
			mIsBlockButton = true;
		}
		
		if (view != mNoticeButton) {
			if (view != mActiveButton) {
				// The old tab is unchecked; clicking the current tab re-checks it, undoing the
				// toggle's own flip.
				mActiveButton.setChecked(false);
			} else {
				mActiveButton.setChecked(true);
			}

			mActiveButton = (ToggleButton) view;
		}

		// The tag set in initView picks the fragment; opening one already visible clears the block
		// straight away.
		openFragment((SquareFragmentInterface) view.getTag());
	}

	@Override
	public SquareFragmentInterface requestFragmentByScene(int scene) {
		return getFragmentByScene(scene);
	}
	
	@Override
	public void requestPushDialog(SquareAbstractDialog dialog) {
		// Dialogs are queued rather than shown; the queue calls onPopupEnabled when one may
		// appear.
		mPopupQueue.entry(dialog);
	}

	@Override
	public void requestRemoveDialog(SquareAbstractDialog dialog) {
		mPopupQueue.remove(dialog);
	}
	
	@Override
	public void onPopupEnabled(SquareAbstractDialog dialog) {
		dialog.show(getSupportFragmentManager(), null);
	}
	
	@Override
	public void onPopupClosed(SquareAbstractDialog dialog) {
		// Tells the queue a dialog is gone so it can enable the next one.
		mPopupQueue.onDismissed(dialog);
	}
	
	/**
	 * Initialized at construction with this activity, so it exists before onCreate calls start.
	 */
	private SquareActivityStates states = new SquareActivityStates(this);

	private void sendEvent(final int eventId, final Object eventArgs) {
		SquareLog.d(false, "[STATE MACHINE] sendEvent: " + eventId);
		states.sendEvent(eventId, eventArgs);
	}
	/**
	 * Defers the event to the main looper instead of dispatching it within the caller.
	 */
	private void postEvent(final int eventId, final Object eventArgs) {
		post(new Runnable() {
			@Override
			public void run() {
				sendEvent(eventId, eventArgs);
			}
		});
	}
	void post(Runnable task) {
		// Bound to the main looper, so the task runs on the UI thread whichever thread posts it.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(task);
	}
}
