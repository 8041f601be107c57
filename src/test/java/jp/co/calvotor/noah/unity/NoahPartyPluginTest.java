/*
 * Drives NoahPartyPlugin the way game scripts do: setup and sign-in, then profile, notices, terms,
 * nickname, the party screen, and web login or registration. It checks the answers that arrive as
 * UnitySendMessage calls. Each test starts from SdkTestSupport.reset and a fresh MainActivity.
 * Calls are asynchronous, so results are awaited by message name or polled with waitFor. Web flows
 * follow the plugin's started intent through a redirect helper and hand the resulting link back to
 * the activity.
 */
package jp.co.calvotor.noah.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.quavilix.asdk.MainActivity;
import jp.synotia.sdk.NoahParty;
import jp.synotia.sdk.SdkTestSupport;
import jp.synotia.sdk.SquareActivity;

/**
 * The game's side of each job: it calls NoahPartyPlugin as its scripts do, on the app's MainActivity,
 * against the platform stand-in, and reads what comes back through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class NoahPartyPluginTest {
    /** The host app calls NoahParty.setup with these on every link it opens, so the game uses them too. */
    private static final String CLIENT_ID = "YOUR_APP_ID", SECRET = "YOUR_SECRET_KEY", GAME_ID = "YOUR_GAME_ID";

    private ActivityController<MainActivity> host;
    private NoahPartyPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Reset first so no sign-in or profile from an earlier test carries over.
        SdkTestSupport.reset();
        host = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = new NoahPartyPlugin();
    }

    private static String await(String method) throws Exception {
        return SdkTestSupport.awaitMessage(method);
    }

    private void signIn() throws Exception {
        plugin.setup(CLIENT_ID, SECRET, GAME_ID);
        plugin.signin();
        // The helper only continues once OnSignin reports "0".
        assertEquals("0", await("OnSignin"));
    }

    private JSONObject profile() throws Exception {
        plugin.retrieveProfile();
        return new JSONObject(await("OnRetrieve"));
    }

    private Intent startedByPlugin() throws Exception {
        return SdkTestSupport.started(host.get());
    }

    /** The browser: loads the page (and sends its form) and follows the redirect to the link for the app. */
    private static Uri browse(String url, String form) throws Exception {
        return Uri.parse(SdkTestSupport.redirect(url, form));
    }

    /** Android hands a link for the app's scheme to the running MainActivity. */
    private String openInApp(Uri link) throws Exception {
        // Only links in the host app's .party scheme are delivered, so a link with another scheme
        // fails here before anything is awaited.
        assertEquals("com.calvotor.sonicdashclub.party", link.getScheme());
        // newIntent delivers the link to the activity that is already running, as Android does for
        // a link opened while the app is up.
        host.newIntent(new Intent(Intent.ACTION_VIEW, link));
        return await("OnOpenURL");
    }

    @Test
    public void setupSigninIsReadyAndSignout() throws Exception {
        plugin.setup(CLIENT_ID, SECRET, GAME_ID);
        assertFalse(plugin.isReady());
        plugin.signin();
        assertEquals("0", await("OnSignin"));
        assertTrue(plugin.isReady());
        plugin.signout();
        // Sign-out completes asynchronously, so isReady is polled rather than checked once.
        SdkTestSupport.waitFor(() -> !plugin.isReady());
    }

    @Test
    public void debugModeTalksToTheSandboxHost() throws Exception {
        plugin.setup(CLIENT_ID, SECRET, GAME_ID);
        // Debug mode is set after setup and before signin, and it must route requests to the
        // sandbox host, which shows in the profile's icon_url.
        plugin.setDebugMode(true);
        plugin.signin();
        assertEquals("0", await("OnSignin"));
        assertTrue(profile().getString("icon_url").startsWith("https://sb1-api.game-platform.example/app_sb.php/"));
    }

    @Test
    public void profileComesWithResponseCode() throws Exception {
        signIn();
        JSONObject p = profile();
        // response_code is added to the profile JSON alongside the fields of NoahPartyUserProfile.
        assertEquals(0, p.getInt("response_code"));
        assertFalse(p.getString("noahparty_id").isEmpty());
        assertFalse(p.getBoolean("is_registered_account"));
    }

    @Test
    public void guidAndGameUserNameReachTheProfile() throws Exception {
        signIn();
        plugin.setGUID("guid-1");
        plugin.setGameUserName("Runner");
        assertEquals("Runner", profile().getString("game_user_name"));
    }

    @Test
    public void noticeCount() throws Exception {
        signIn();
        plugin.retrieveNoticeCount();
        // The whole message is compared, so key order and both values must match exactly.
        assertEquals("{\"count\":0,\"response_code\":0}", await("OnRetrieveNoticeCount"));
    }

    @Test
    public void agreeToTerms() throws Exception {
        signIn();
        assertFalse(profile().getBoolean("has_agreed_agreement"));
        plugin.agreeToTerms();
        assertEquals("0", await("OnAgree"));
        assertTrue(profile().getBoolean("has_agreed_agreement"));
    }

    @Test
    public void partyNicknameIsTrimmedAndTheServersRefusalComesBack() throws Exception {
        signIn();
        // Leading and trailing spaces are trimmed before sending; the over-long second name comes
        // back with the server's code as the OnNickname body.
        plugin.setPartyNickname("  Climber ");
        assertEquals("0", await("OnNickname"));
        assertEquals("Climber", profile().getString("nickname"));
        plugin.setPartyNickname("far too long a nickname");
        assertEquals("1001", await("OnNickname"));
    }

    @Test
    public void withoutAClientIdTheGameGetsUninitialized() throws Exception {
        // With a null client id, sign-in reports 2, and the notice count reports 2 with count -1.
        plugin.setup(null, SECRET, GAME_ID);
        plugin.signin();
        assertEquals("2", await("OnSignin"));
        plugin.retrieveNoticeCount();
        assertEquals("{\"count\":-1,\"response_code\":2}", await("OnRetrieveNoticeCount"));
        int[] codes = {-1, -1};
        NoahParty.retrieveProfile((c, p) -> codes[0] = c);
        NoahParty.createWebAccountRegisterIntent((c, i) -> codes[1] = c);
        // Both NoahParty callbacks run asynchronously, so the array is polled until neither slot
        // still holds -1.
        SdkTestSupport.waitFor(() -> codes[0] != -1 && codes[1] != -1);
        assertEquals("[2, 3]", java.util.Arrays.toString(codes));
    }

    @Test
    public void displayTypeOpensSquareActivityAndPlayReachesTheGame() throws Exception {
        signIn();
        plugin.createNoahPartyIntent(NoahParty.DISPLAY_FRIENDS, null);
        // The display type reaches SquareActivity as the start_scene extra.
        assertEquals(NoahParty.DISPLAY_FRIENDS, startedByPlugin().getIntExtra("start_scene", -1));
        plugin.createNoahPartyIntent(NoahParty.DISPLAY_HIROBA, "{\"hiroba_id\":42}");
        Intent started = startedByPlugin();
        assertEquals(SquareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NoahParty.DISPLAY_HIROBA, started.getIntExtra("start_scene", -1));
        // hiroba_id given as the JSON number 42 arrives as the string extra "42".
        assertEquals("42", started.getStringExtra("hiroba_id"));
        SquareActivity square = Robolectric.buildActivity(SquareActivity.class, started).create().get();
        // The three strings passed to onPlay reach the game as one OnPlay JSON object with
        // noahparty_id, hiroba_id and rule_id.
        square.onPlay("1001", "42", "3");
        assertEquals("{\"noahparty_id\":\"1001\",\"hiroba_id\":\"42\",\"rule_id\":\"3\"}", await("OnPlay"));
    }

    @Test
    public void webLoginPageLeadsBackToTheAppAndSignsIn() throws Exception {
        signIn();
        String before = profile().getString("noahparty_id");
        plugin.webAccountLogin();
        // Web login starts an ACTION_VIEW intent whose data URL is the login page.
        Intent view = startedByPlugin();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri link = browse(view.getDataString(), null);
        // The redirect back to the app carries t=auth, which marks it as a login link.
        assertEquals("auth", link.getQueryParameter("t"));
        assertEquals("0", openInApp(link));
        assertTrue(plugin.isReady());
        // Logging in through the web keeps the same NoahParty id as the UUID sign-in before it.
        assertEquals(before, profile().getString("noahparty_id"));
    }

    @Test
    public void webRegisterPageLeadsBackToTheApp() throws Exception {
        signIn();
        plugin.webAccountRegister();
        Intent view = startedByPlugin();
        // A new address on each run, built from nanoTime, so each run registers an address of its
        // own.
        String mail = "p" + System.nanoTime() + "@example.com";
        Uri link = browse(view.getDataString(), "mail_address=" + Uri.encode(mail) + "&password=secret1");
        assertEquals("0", openInApp(link));
        // After the app opens the returned link, the profile reports a registered account.
        assertTrue(profile().getBoolean("is_registered_account"));
    }

}
