package jp.co.quavilix.asdk;

import android.util.Log;

/**
 * Log switch for the host app: off prints nothing, on logs through android.util.Log.
 */
public class Debug
{
	private static final String TAG = "asdk";
	private static boolean mEnabled = false;

	public static void EnableLog(boolean enabled)
	{
		mEnabled = enabled;
	}

	// String.valueOf, because android.util.Log throws on a null message.
	public static void LogDebug(String msg)
	{
		if (mEnabled) Log.d(TAG, String.valueOf(msg));
	}

	public static void LogInfo(String msg)
	{
		if (mEnabled) Log.i(TAG, String.valueOf(msg));
	}

	public static void LogWarning(String msg)
	{
		if (mEnabled) Log.w(TAG, String.valueOf(msg));
	}

	public static void LogError(String msg)
	{
		if (mEnabled) Log.e(TAG, String.valueOf(msg));
	}
}
