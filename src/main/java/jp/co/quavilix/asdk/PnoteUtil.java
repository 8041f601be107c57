package jp.co.quavilix.asdk;

import android.content.Context;

/**
 * The device's personal push registration: keeps the registered id for this app.
 */
public class PnoteUtil
{
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	private static final String PREF_NAME = "pnote";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	public static void registDevice(Context context, String registrationId)
	{
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	// registrationId is null when register did not run in this process, so the kept id is removed whatever it is.
	public static void unregistDevice(Context context, String registrationId)
	{
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_REGISTRATION_ID).commit();
	}
}
