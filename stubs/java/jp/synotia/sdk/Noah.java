// Stand-in for the vendor's ad / offer-wall SDK: connected once connect() ran; the offer wall is a web page.
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Noah
{
	private static boolean sConnected;

	public static void connect(Activity activity, String appId, String secretKey, int flag)
	{
		sConnected = true;
	}

	public static void onPause()
	{
	}

	public static boolean getOfferFlag()
	{
		return sConnected;
	}

	public static Intent getOfferIntent(String guid, int flag)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://offerwall.example/?guid=" + guid));
	}
}
