/*
 * Hosts the Unity player and adds native services that Unity calls: getters for device and app
 * information, a progress indicator and alert dialog shown through a UI-thread Handler, and push
 * registration. Billing results with request code 1999 are routed to BillingManager. onCreate
 * stores the activity in the static currentActivity and sets up the dialogs, app version and a
 * device ID, so the getters that read these need onCreate to have run. View intents, from launch
 * or onNewIntent, go to NoahParty.openUri, and the result code is sent to the Unity object
 * "NoahParty".
 */
package jp.co.quavilix.asdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;

import jp.co.quavilix.asdk.billing.BillingManager;
import jp.co.quavilix.asdk.billing.core.IabHelper;
import jp.synotia.sdk.NoahParty;

public class MainActivity extends UnityPlayerNativeActivity
{
	/**
	 * Credentials given to NoahParty.setup before each opened link.
	 */
	private String	mAppId 		 = "YOUR_APP_ID" ;
	private String	mSecretKey	 = "YOUR_SECRET_KEY" ;
	private String	mGameId 	 = "YOUR_GAME_ID" ;

	/** アプリバージョン */
	private static String mAppVersion = "1.0";
	/**
	 * Initialize sets this to ANDROID_ID, else the telephony device ID, else the empty string, so
	 * it is never null afterwards.
	 */
	private static String mUid;
	private Runnable	mAlertRunner;
	private Handler		mUIHandler;
	private Dialog		mIndicatorDialog;
	/**
	 * Records the last requested state. It changes on the calling thread before the show or hide
	 * is posted, so a repeated request is dropped even if the dialog has not yet reacted.
	 */
	private boolean 	mIndicatorShowing;
	private String		mAlertTitle;
	private String		mAlertBody;
	private String		mAlertOk;

	//GCM
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;
	/**
	 * Written by the register thread and read by the unregister thread; null until a registration
	 * in this process succeeds.
	 */
	private String registrationId;


	/**
	 * Static handle used by GetLocale; null until onCreate has run.
	 */
	public static Activity currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Initialize() ;
	}

	/**
	 * Only request code 1999 is handled. BillingManager sees the result first, and the superclass
	 * gets it only when BillingManager returns false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1999:
				if (!BillingManager.GetInstance().onActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break ;
		}
	}
	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent is not called, so getIntent() in onResume still returns the original launch
		// intent, already processed, not this one.
		getLaunchParams(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();

		// The launch intent is processed at the first resume only; its action is then cleared, so
		// a later resume does not open the same link again.
		getLaunchParams(getIntent());
		getIntent().setAction(null);
	}

	/**
	 * Acts only on ACTION_VIEW intents. setup runs before every openUri, so a link works even if
	 * Unity has not called setup yet. Only the result code is forwarded, not uriType or the result
	 * Bundle.
	 */
	private void	getLaunchParams(Intent intent)
	{
		String intentAction = intent.getAction();
		if(intentAction != null && intentAction.equals(Intent.ACTION_VIEW))
		{
			NoahParty.setup(this, mAppId, mSecretKey, mGameId);
			NoahParty.openUri(intent.getData(), new NoahParty.UriResultListener() {

				@Override
				public void onUriResult(int uriType, int resultCode, Bundle result) {
					UnityPlayer.UnitySendMessage("NoahParty", "OnOpenURL", ""+resultCode);
				}
			});
		}
	}

	/**
	 * The Handler is created here, on the UI thread, so everything later posted to mUIHandler runs
	 * on that thread.
	 */
	private void Initialize()
	{
		currentActivity = this;
		mUIHandler = new Handler() ;
		InitializeAlert() ;
		InitializeIndicator() ;

		try
		{
			String pkgName = this.getPackageName();
			// If the lookup fails, mAppVersion keeps its earlier value, which is "1.0" on first
			// start.
			mAppVersion = this.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// エラーが発生した場合でも、対処不能なため無視する


		// Androidから ユニークID を取得
		mUid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mUid == null || mUid.equals(""))
		{
			// ANDROID_ID を取得できなかったので、端末IDから取得を試みる
			TelephonyManager tm;
			tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
			mUid = tm.getDeviceId();
		}

		if (mUid == null || mUid.equals(""))
		{
			// ユニークID がNULLのままだとサーバーとの整合性が取れなくなる可能性が
			// あるため、空文字にする
			mUid = "";
		}
	}

	/**
	 * The dialog is built once and reused. With no title and cancel turned off, it is closed by
	 * HideIndicator rather than the back key.
	 */
	private void InitializeIndicator()
	{
		mIndicatorShowing = false ;
		LinearLayout ll	= new LinearLayout(this);
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		ll.addView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		mIndicatorDialog = new Dialog(this);
		mIndicatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mIndicatorDialog.setCancelable(false);
		mIndicatorDialog.setContentView(ll);
	}

	private void InitializeAlert()
	{
		// One runner is reused, and it reads title, body and ok when it runs. ShowAlertDialog sets
		// them on the UI thread just before, so each call shows its own text.
		mAlertRunner = new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(mAlertTitle);
				builder.setMessage(mAlertBody);
				// The listener does nothing; the button's default action dismisses the dialog.
				builder.setPositiveButton(mAlertOk, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		};
	}

	/**
	 * The flag check happens at once on the calling thread, and the dialog is shown later on the
	 * UI thread.
	 */
	public void ShowIndicator()
	{
		if (mIndicatorDialog == null)
		{
			return ;
		}
		if (mIndicatorShowing == true)
		{
			Debug.LogWarning("ShowIndicator : Already show");
			return;
		}

		mIndicatorShowing = true ;
		mUIHandler.post(new Runnable() {
			public void run() {
				Debug.LogInfo("ShowIndicator");
				mIndicatorDialog.show() ;
			}});
	}

	/**
	 * hide keeps the dialog, so the next ShowIndicator can show it again.
	 */
	public void HideIndicator()
	{
		if (mIndicatorDialog == null)
		{
			return ;
		}
		if (mIndicatorShowing == false)
		{
			Debug.LogWarning("HideIndicator : Already hide");
			return;
		}
		mIndicatorShowing = false ;

		mUIHandler.post(new Runnable() {
			public void run() {
				Debug.LogInfo("HideIndicator");
				mIndicatorDialog.hide() ;
			}});
	}

	/**
	 * Posted tasks run in order, so two quick calls give two dialogs, each with its own text.
	 */
	public void ShowAlertDialog(final String title, final String body, final String ok)
	{
		mUIHandler.post(new Runnable() {
			public void run() {
				mAlertTitle = title ;
				mAlertBody  = body ;
				mAlertOk 	= ok ;
				mAlertRunner.run();
			}});
	}

	/**
	 * 【アプリバージョン】
	 *
	 * @return バージョン文字列
	 */
	public static String GetApplicationVersion()
	{
		return mAppVersion;
	}

	/**
	 * 【システムバージョン】
	 *
	 * @return バージョン文字列
	 */
	public static String GetOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * 【端末名】
	 *
	 * @return 端末名
	 */
	public static String GetDeviceName()
	{
		return Build.MODEL;
	}

	/**
	 * 【ユニークID】
	 *
	 * @return ユニークID
	 */
	public static String GetDeviceUniqueId()
	{
		return mUid;
	}

	/**
	 * 【ロケール】
	 *
	 * @return ロケール文字列
	 */
	public static String GetLocale()
	{
		// Needs currentActivity from onCreate; returns the locale's text form, such as "ja_JP".
		return currentActivity.getResources().getConfiguration().locale.toString();
	}

	/**
	 * ログの出力設定.<br>
	 * trueにするとログの出力レベルを上げる。falseにすると全く出力しない。
	 *
	 * @param enabled
	 *            trueを設定した場合、ログレベルを上向きに設定する。falseの場合、全く出力しない。
	 */
	public static void EnableLog(boolean enabled)
	{
		// The one flag is applied to all three loggers.
		Debug.EnableLog(enabled) ;
		IabHelper.EnableLog(enabled) ;
		BillingManager.EnableLog(enabled) ;
	}

	public void RegisterPnote() {
		Debug.LogDebug("RegisterPnote");
		// Registration starts only when Play services are usable; otherwise checkPlayServices has
		// already shown a dialog or closed the activity.
		if(checkPlayServices() == true) {
			registerInBackground(getApplicationContext(), PnoteUtil.SENDER_ID);
		}
	}

	public void UnregisterPnote() {
		Debug.LogDebug("UnregisterPnote");
		unregisterInBackground(getApplicationContext(), PnoteUtil.SENDER_ID);
	}

	/***
	 * 外部ストレージの空をチェック
	 * @param path nullの時はsdのrootで
	 * @return 空
	 */
	public static long GetStorageFreeSize(String path) {
		// Returns the bytes available to the app on the given path, or on external storage when
		// path is null.
		Debug.LogDebug("GetStorageFreeSize---------------");
		if (path == null) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		Debug.LogDebug("path = " + path);
		StatFs stat = new StatFs(path);

		Debug.LogDebug("getFreeBlock = " + stat.getFreeBlocks());
		Debug.LogDebug("getAvailableBlocks = " + stat.getAvailableBlocks());
		Debug.LogDebug("getBlockCount = " + stat.getBlockCount());
		Debug.LogDebug("getBlockSize = " + stat.getBlockSize());

		// Block size is cast to long before multiplying so a large volume does not overflow int.
		// For example, 4096-byte blocks times 1,000,000 available blocks give 4,096,000,000 bytes,
		// logged as 3906MB.
		long size = (long) stat.getBlockSize() * stat.getBlockCount();
		long avail = (long) stat.getBlockSize() * stat.getAvailableBlocks();


		Debug.LogDebug(String.valueOf(avail) + "byte / " + String.valueOf(size) + "byte");
		Debug.LogDebug(String.valueOf(avail / 1024 / 1024) + "MB / " + String.valueOf(size / 1024 / 1024) + "MB");

		Debug.LogDebug("--------------------------------");

		// getAvailableBlocks leaves out blocks reserved for the system, unlike getFreeBlocks, so
		// the result can be smaller than the free space.
		return avail;
	}

	/**
	 * gcm.register blocks on the network, so it runs on a new thread. Only IOException is caught,
	 * and the outcome is just logged.
	 */
	private void registerInBackground(final Context context, final String senderID) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					registrationId = gcm.register(senderID);
					msg = "Device registered, registration ID=" + registrationId;

					//パーソナライズ登録
					PnoteUtil.registDevice(context, registrationId);


				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				Debug.LogInfo(msg);
			}}).start();
	}


	/**
	 * The ID passed to PnoteUtil is the one kept from the last register call in this process.
	 */
	private void unregisterInBackground(final Context context, final String senderID) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcm.unregister();
					msg = "Device registered, registration ID=" + registrationId;

					//パーソナライズ登録を解除
					PnoteUtil.unregistDevice(context, registrationId);

					Debug.LogDebug(msg);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				Debug.LogDebug(msg);
			}}).start();
	}

	/**
	 * A user-recoverable problem shows the Play services resolution dialog; any other failure logs
	 * an error and finishes the activity. Both cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Debug.LogError("This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
}
