package jp.co.quavilix.asdk.billing.core;

/**
 * In-app billing helper: only its log switch is used.
 */
public class IabHelper
{
	private static boolean mLogEnabled = false;

	public static void EnableLog(boolean enabled)
	{
		mLogEnabled = enabled;
	}
}
