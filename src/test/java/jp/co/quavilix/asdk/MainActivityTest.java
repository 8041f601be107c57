/*
 * Tests the host app's MainActivity under Robolectric: the static helpers Unity calls (version,
 * device id, locale, free storage), the indicator and alert dialogs, and the log switch. It also
 * covers push registration, activity results, incoming party links and push notifications.
 * Asynchronous work is driven by idling the main looper or by polling SdkTestSupport.waitFor. Link
 * tests end by checking that no further message reached UnityPlayer.
 */
package jp.co.quavilix.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import jp.synotia.sdk.NoahParty;
import jp.synotia.sdk.SdkTestSupport;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Sends the push as an ordered broadcast, then idles the main looper so the receiver runs
     * before the assertions.
     */
    private void receive(Intent push) {
        context.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void launchReadsVersionDeviceIdAndLocale() {
        // ANDROID_ID is set before launch so GetDeviceUniqueId can be compared with a known value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity activity = launch();
        // Launching sets both MainActivity.currentActivity and UnityPlayer.currentActivity to the
        // new activity.
        assertEquals(activity, MainActivity.currentActivity);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals("1.0", MainActivity.GetApplicationVersion());
        assertEquals("device-1", MainActivity.GetDeviceUniqueId());
        assertEquals(context.getResources().getConfiguration().locale.toString(), MainActivity.GetLocale());
    }

    @Test
    public void storageFreeSizeIsAvailableBlocksTimesBlockSizeWithoutOverflow() {
        // The arguments are the total, free and available block counts, and the free size uses the
        // available count. 4096 × 1,000,000 = 4,096,000,000 exceeds Integer.MAX_VALUE, so an int
        // product would overflow.
        ShadowStatFs.registerStats("/data/game", 2000000, 1500000, 1000000);
        assertEquals(4096L * 1000000, MainActivity.GetStorageFreeSize("/data/game"));
    }

    @Test
    public void indicatorShowsOnceAndHides() {
        MainActivity activity = launch();
        // Two ShowIndicator calls in a row must not fail; after idling, the latest dialog is
        // showing and HideIndicator dismisses it.
        activity.ShowIndicator();
        activity.ShowIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.HideIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alertShowsTitleBodyAndOneButton() {
        MainActivity activity = launch();
        activity.ShowAlertDialog("Title", "Body", "OK");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Body", shadowOf(dialog).getMessage());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The alert is not cancelable, so the back key does not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void enableLogSwitchesTheHostLog() {
        MainActivity activity = launch();
        MainActivity.EnableLog(false);
        // With logging off, HideIndicator leaves no entry under the asdk tag that Debug uses.
        activity.HideIndicator();
        assertTrue(ShadowLog.getLogsForTag("asdk").isEmpty());
        MainActivity.EnableLog(true);
        // With logging on, the first asdk entry from the same call must be a warning.
        activity.HideIndicator();
        MainActivity.EnableLog(false);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("asdk").get(0).type);
    }

    @Test
    public void pushRegistrationIsKeptUntilUnregistered() throws Exception {
        MainActivity activity = launch();
        // The "pnote" preferences and the registration_id key are the ones PnoteUtil writes.
        final SharedPreferences pref = context.getSharedPreferences("pnote", Context.MODE_PRIVATE);
        activity.RegisterPnote();
        // Registration completes asynchronously, so the stored id is polled; unregistering must
        // then remove the key and leave the activity open.
        SdkTestSupport.waitFor(() -> pref.getString("registration_id", null) != null);
        activity.UnregisterPnote();
        SdkTestSupport.waitFor(() -> !pref.contains("registration_id"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void billingResultIsRoutedWithoutFinishing() {
        MainActivity activity = launch();
        // A result for request code 1999 with RESULT_OK is passed to onActivityResult directly and
        // must not finish the activity.
        activity.onActivityResult(1999, MainActivity.RESULT_OK, new Intent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void inviteLinkMakesFriendsAndTellsUnity() throws Exception {
        // A first user signs in and reads its invite_url, and the redirect helper turns that page
        // into the app link the invitee would open.
        NoahParty.setup(context, "YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID");
        final JSONObject[] inviter = {null};
        NoahParty.retrieveProfile((code, profile) -> inviter[0] = profile.toJSON());
        SdkTestSupport.waitFor(() -> inviter[0] != null);
        Uri link = Uri.parse(SdkTestSupport.redirect(inviter[0].getString("invite_url"), null));

        SdkTestSupport.newDevice(context);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        // After newDevice, the activity is launched with that link as its starting intent and must
        // report "0" in OnOpenURL.
        assertEquals("0", SdkTestSupport.awaitMessage("OnOpenURL"));
        c.pause().resume(); // back from another app: the link was taken already
        assertNoLinkTaken();
    }

    @Test
    public void onlyWellFormedPartyLinksReachTheGame() throws Exception {
        // Each of these links lacks something: a non-party scheme, an unknown t, a missing v or an
        // empty u, an auth link without rurl or without code, or no scheme at all. None of them
        // may reach the game.
        for (String link : new String[] {"https://example.com/?t=invite&u=a&v=b", "x.party://x?t=other&u=a&v=b",
                "x.party://invite?t=invite&u=a", "x.party://invite?t=invite&u=&v=b", "x.party://auth?t=auth&code=c",
                "x.party://auth?t=auth&rurl=r", "/auth?t=auth&code=c&rurl=r"}) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        // An ACTION_VIEW with no data at all must also be ignored.
        launch(new Intent(Intent.ACTION_VIEW));
        // any scheme ending in .party is the app's; the server's refusal comes back to the game
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("other.party://invite?t=invite&u=NOSUCHID&v=b")));
        // Of all the links launched so far, only this one produces an OnOpenURL message, and its
        // body is the code the invite call returned.
        assertEquals("3004", SdkTestSupport.awaitMessage("OnOpenURL"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("other.party://auth?t=auth&code=unknown&rurl=x")));
        // An auth link with a code the server does not know also reports its failure code through
        // OnOpenURL.
        assertEquals("3", SdkTestSupport.awaitMessage("OnOpenURL"));
        assertNoLinkTaken();
    }

    /** A call queued after every link's: once it is answered, so would be any link taken; the game heard of none. */
    private void assertNoLinkTaken() throws Exception {
        boolean[] done = {false};
        NoahParty.retrieveNoticeCount((s, n) -> done[0] = true);
        SdkTestSupport.waitFor(() -> done[0]);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void pushShowsNotificationThatOpensTheGame() {
        // alert becomes the ticker and badge the notification number, while launch and mid are
        // copied onto the intent that opens MainActivity.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "Your friend is waiting").putExtra("badge", "3").putExtra("sound", "none")
                .putExtra("launch", "plaza").putExtra("mid", "m1");
        receive(push);
        // The receiver also starts GCMIntentService, which releases the wake lock.
        assertEquals(GCMIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Your friend is waiting", n.tickerText);
        assertEquals(3, n.number);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("plaza", open.getStringExtra("launch"));
        assertEquals("m1", open.getStringExtra("mid"));
    }

    @Test
    public void silentPushShowsReceiveTime() {
        // A content-available push with no alert shows a ticker with the receive time, number 0,
        // and an open intent without mid.
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content-available", "1"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertTrue(n.tickerText.toString().startsWith("Receive Silent Noti at "));
        assertEquals(0, n.number);
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mid"));
    }
}
