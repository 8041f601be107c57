/*
 * Runs the app the way a launcher and a game script would, in one test. It starts MainActivity and
 * prints what its static device queries return. It then drives NoahPartyPlugin step by step; after
 * each asynchronous plugin call it waits for the matching message to the game object before making
 * the next call. It opens the SDK screen from the intent the plugin started, completes the browser
 * login by following the server's redirect and feeding the resulting link back to the activity,
 * and finally tears the activity down.
 */
package jp.co.quavilix.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import jp.co.calvotor.noah.unity.NoahPartyPlugin;
import jp.synotia.sdk.NoahParty;
import jp.synotia.sdk.SdkTestSupport;
import jp.synotia.sdk.SquareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric as Android would, with the platform stand-in server up, and
 * plays the game's part: it calls MainActivity's and NoahPartyPlugin's public methods as the game's
 * scripts would and starts the activities they ask for. The Unity stand-in prints each UnitySendMessage.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Clears the SDK singletons and any queued game messages, so awaitMessage only sees
        // messages produced by this run.
        SdkTestSupport.reset();
        // setup() runs create, start and resume, so the game is in the foreground as after a
        // launcher tap.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity game = app.get();
        System.out.println("app " + MainActivity.GetApplicationVersion() + " on Android " + MainActivity.GetOsVersion()
                + ", " + MainActivity.GetDeviceName() + ", id " + MainActivity.GetDeviceUniqueId()
                + ", locale " + MainActivity.GetLocale() + ", free " + MainActivity.GetStorageFreeSize(null) + " bytes");
        game.ShowIndicator();

        NoahPartyPlugin plugin = new NoahPartyPlugin();
        plugin.setup("YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID");
        plugin.signin();
        // awaitMessage idles the main looper until the OnSignin message arrives, then removes it
        // from the list so a later wait cannot match it again.
        SdkTestSupport.awaitMessage("OnSignin");
        game.HideIndicator();
        System.out.println("isReady " + plugin.isReady());
        plugin.setGUID("guid-0001");
        plugin.setGameUserName("Player One");
        plugin.agreeToTerms();
        SdkTestSupport.awaitMessage("OnAgree");
        plugin.setPartyNickname("Dasher");
        SdkTestSupport.awaitMessage("OnNickname");
        plugin.retrieveProfile();
        SdkTestSupport.awaitMessage("OnRetrieve");
        plugin.retrieveNoticeCount();
        SdkTestSupport.awaitMessage("OnRetrieveNoticeCount");

        // The plugin starts the SDK screen through the game activity instead of returning an
        // intent, so the intent is read back from the activity's shadow.
        plugin.createNoahPartyIntent(NoahParty.DISPLAY_FRIENDS, null);
        Intent party = shadowOf(game).getNextStartedActivity();
        // Takes the SDK activity built from that intent through its whole lifecycle and closes it
        // before the login steps.
        Robolectric.buildActivity(SquareActivity.class, party).setup().pause().stop().destroy();
        // -1 is printed when the intent carries no start_scene extra.
        System.out.println("opened " + party.getComponent().getShortClassName() + " at display " + party.getIntExtra("start_scene", -1));

        plugin.webAccountLogin();
        // webAccountLogin makes the game open a browser page; redirect performs the browser's GET
        // and returns the Location header, which is the link back into the app.
        String page = SdkTestSupport.started(game).getDataString();
        String link = SdkTestSupport.redirect(page, null);
        // Masks the access token before printing the page URL.
        System.out.println("browser " + page.replaceAll("access_token=[^&]*", "access_token=...") + " -> " + link);
        // Delivers the link to the running MainActivity as a new intent, the way a tapped link
        // reaches an already open app.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        SdkTestSupport.awaitMessage("OnOpenURL");

        game.ShowAlertDialog("The game", "Signed in to NoahParty", "OK");
        game.RegisterPnote();
        app.pause().stop().destroy();
    }
}
