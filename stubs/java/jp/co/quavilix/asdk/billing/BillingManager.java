// Stand-in for the game's billing: nothing in the app starts a purchase, so it answers "not consumed".
package jp.co.quavilix.asdk.billing;

import android.content.Intent;

/**
 * Routes billing results from MainActivity. No purchase is started, so no result is consumed here.
 */
public class BillingManager
{
	private static final BillingManager sInstance = new BillingManager();

	public static BillingManager GetInstance()
	{
		return sInstance;
	}

	/**
	 * @return true when billing consumed the result; with no purchase in flight it consumes nothing.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public static void EnableLog(boolean enabled)
	{
	}
}
