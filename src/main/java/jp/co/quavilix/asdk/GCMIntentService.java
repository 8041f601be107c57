package jp.co.quavilix.asdk;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by GcmBroadcastReceiver under a wake lock. The receiver shows the notification itself, so
 * this only releases the wake lock.
 */
public class GCMIntentService extends IntentService
{
	public GCMIntentService()
	{
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
