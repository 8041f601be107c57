// Stand-in for the game's in-app billing helper: only its log switch is called.
package jp.co.quavilix.asdk.billing.core;

public class IabHelper
{
	public static void EnableLog(boolean enabled)
	{
	}
}
