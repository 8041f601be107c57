// Stand-in for Google Play services' availability check, on a device that has Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	// Play services are available, so there is no error to recover from and no dialog for it.
	public static boolean isUserRecoverableError(int errorCode)
	{
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return null;
	}
}
