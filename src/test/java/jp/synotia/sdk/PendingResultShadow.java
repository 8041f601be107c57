package jp.synotia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test shadow: Robolectric gives Activity.createPendingResult no target, so a result sent through it (the SDK's
 * dialogs without a target fragment, e.g. the terms and start-up error dialogs) never reached onActivityResult.
 * Here the pending result is a broadcast that hands its intent and result code to onActivityResult, as Android
 * does. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {
    private static int sequence;
    @RealObject private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        String action = "jp.synotia.sdk.test.pending_result." + (++sequence);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.unregisterReceiver(this);
                shadowOf(activity).callOnActivityResult(requestCode, getResultCode(), intent);
            }
        }, new IntentFilter(action));
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(data).setAction(action), flags | PendingIntent.FLAG_MUTABLE);
    }
}
