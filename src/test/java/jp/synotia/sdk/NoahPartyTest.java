/*
 * Checks the rules the NoahParty static API keeps, against a running server under Robolectric. The
 * tests cover: no effect before setup, rejecting a blank nickname locally, renewing an expired
 * token, falling back to the device login, signing out, parsing and checking signatures on id
 * tokens, and accepting a web login only with its nonce. setUp resets the SDK singletons before
 * each test. Listeners append "name:status" strings to calls, and await polls the main looper
 * until the expected entry appears. signIn and squareId sign in and read the user's noahparty_id,
 * while loginInfo reads the login manager's private mInfo by reflection so that tests can alter
 * tokens directly.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules the public API's jobs rest on, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoahPartyTest {
    private static final String CLIENT_ID = "client-np", SECRET = "secret-np", GAME_ID = "game-np";

    private Context context;
    /** Every listener call, as "name:status". */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Fails through waitFor after 20 seconds if the entry never appears.
     */
    private void await(String call) throws Exception {
        SdkTestSupport.waitFor(() -> calls.contains(call));
    }

    private void signIn() throws Exception {
        NoahParty.setup(context, CLIENT_ID, SECRET, GAME_ID);
        NoahParty.signin(status -> calls.add("signin:" + status));
        await("signin:0");
    }

    private String squareId() throws Exception {
        // Clears the profile SquareManager holds, so the id read below comes from a new
        // retrieveProfile call under the current login.
        SquareManager.getInstance(context).setUserProfile(null);
        String[] id = new String[1];
        NoahParty.retrieveProfile((status, profile) -> { id[0] = profile.toJSON().optString("noahparty_id"); calls.add("profile:" + status); });
        await("profile:0");
        // Removing the entry makes a second squareId call wait for a new profile result instead of
        // matching this one.
        calls.remove("profile:0");
        return id[0];
    }

    private static SquareLoginInfo loginInfo(Context context) throws Exception {
        Field f = SquareLoginManager.class.getDeclaredField("mInfo");
        f.setAccessible(true);
        return (SquareLoginInfo) f.get(SquareLoginManager.getInstance(context));
    }

    @Test
    public void beforeSetupEveryCallIsANoOpAndNoListenerIsCalled() throws Exception {
        // Debug mode is set before setup to show that even this call leaves the other calls
        // without effect.
        NoahParty.setDebugMode(true);
        NoahParty.signin(status -> calls.add("signin"));
        assertFalse(NoahParty.signout());
        assertFalse(NoahParty.isReady());
        assertNull(NoahParty.createNoahPartyIntent());
        assertNull(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_FRIENDS));
        NoahParty.retrieveProfile((status, data) -> calls.add("profile"));
        NoahParty.retrieveNoticeCount((status, data) -> calls.add("count"));
        NoahParty.agreeToTerms((status, data) -> calls.add("agree"));
        NoahParty.setPartyNickName("Flyer", (status, data) -> calls.add("nick"));
        NoahParty.createWebAccountLoginIntent((status, intent) -> calls.add("login"));
        assertFalse(NoahParty.openUri(Uri.parse("com.calvotor.sonicdashclub.party://invite?t=invite&u=a&v=b"),
                (type, status, bundle) -> calls.add("uri")));
        // The sleep and looper idle give any callback posted by the calls above time to run; calls
        // still being empty proves none was made.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void blankNicknameIsRefusedWithoutACall() throws Exception {
        signIn();
        // The name consists only of a space, an ideographic space and a tab.
        NoahParty.setPartyNickName(" \u3000\t", (status, data) -> calls.add("nick:" + status));
        // agreeToTerms is a later call to wait on; once its result is in, no nickname result has
        // been recorded.
        NoahParty.agreeToTerms((status, data) -> calls.add("agree:" + status));
        await("agree:0");
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("nick")));
    }

    @Test
    public void expiredAccessTokenIsRenewedWithTheRefreshTokenForTheSameUser() throws Exception {
        signIn();
        String user = squareId();
        SquareLoginInfo info = loginInfo(context);
        String refresh = info.getRefreshToken();
        // Keeps the same access token but sets its expiry 1 ms in the past, so the next call must
        // renew it.
        info.updateTokens(info.getAccessToken(), System.currentTimeMillis() - 1, refresh);
        info.setUuid(null); // a device login now would make a new user
        assertFalse(NoahParty.isReady());
        // The same id after renewal shows the refresh token was used, since with the uuid cleared
        // a device login would have created another user.
        assertEquals(user, squareId());
        assertTrue(NoahParty.isReady());
        // The server issued a new refresh token during the renewal.
        assertNotEquals(refresh, info.getRefreshToken());
        assertNull(info.getUuid());
    }

    @Test
    public void unknownRefreshTokenFallsBackToTheDeviceLogin() throws Exception {
        signIn();
        String user = squareId();
        SquareLoginInfo info = loginInfo(context);
        // Drops the access token and stores a refresh token the server does not know; the kept
        // uuid lets the device login restore the same user.
        info.updateTokens(null, 0, "rt.unknown");
        assertEquals(user, squareId());
        assertNotEquals("rt.unknown", info.getRefreshToken());
        assertTrue(NoahParty.isReady());
    }

    @Test
    public void signoutDropsTheTokensButKeepsTheDevice() throws Exception {
        signIn();
        String user = squareId();
        assertTrue(NoahParty.signout());
        // Signout clears the tokens asynchronously, so the test waits until the refresh token is
        // gone.
        SdkTestSupport.waitFor(() -> loginInfo(context).getRefreshToken() == null);
        assertFalse(NoahParty.isReady());
        calls.clear();
        signIn();
        // Signing in again on the same device yields the same user.
        assertEquals(user, squareId());
    }

    /**
     * Builds an HS256 token: header and claims are base64url-encoded without padding and joined by
     * a dot, then an HMAC-SHA256 of that string under key is appended as the third part.
     */
    private static String jwt(String claims, String key) throws Exception {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String signed = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return signed + "." + b.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void idTokenNeedsThreePartsAllClaimsAndTheClientSecretsSignature() throws Exception {
        // The closing brace is left off so each case can append a nonce or just close the object;
        // exp is given as the string "2" and getExp still returns 2.
        String claims = "{\"iss\":\"https://api\",\"sub\":\"100001\",\"aud\":\"c\",\"iat\":1,\"exp\":\"2\",\"auth_time\":1";
        IdToken token = IdToken.createFromString(jwt(claims + ",\"nonce\":\"n-1\"}", "s3cret"));
        assertEquals("c", token.getAud());
        assertEquals(2, token.getExp());
        assertEquals("n-1", token.getNonce());
        assertTrue(token.validateSignature("s3cret"));
        assertFalse(token.validateSignature("other"));
        assertNull(IdToken.createFromString(jwt(claims + "}", "s3cret")).getNonce());

        String[] parts = jwt(claims + "}", "s3cret").split("\\.");
        // Replaces the sub claim in the payload but keeps the original signature, so the signature
        // check must fail.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((claims.replace("100001", "100002") + "}").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertFalse(IdToken.createFromString(forged).validateSignature("s3cret"));
        // A token with only two parts, one missing aud, an empty string and a payload that is not
        // base64url all yield null.
        assertNull(IdToken.createFromString(parts[0] + "." + parts[1]));
        assertNull(IdToken.createFromString(jwt(claims.replace("\"aud\":\"c\",", "") + "}", "s3cret")));
        assertNull(IdToken.createFromString(""));
        assertNull(IdToken.createFromString(parts[0] + ".not*base64." + parts[2]));
    }

    @Test
    public void webLoginCodeCountsOnlyWithTheNonceThisAppSent() throws Exception {
        signIn();
        SquareLoginInfo info = loginInfo(context);
        String token = info.getAccessToken();
        String web = "https://api.game-platform.example/web/authorize?access_token=" + token + "&nonce=";
        // The redirect's Location is the app link the server sends back for a nonce this app never
        // issued.
        Uri foreign = Uri.parse(SdkTestSupport.redirect(web + "someone-else", null));
        NoahParty.openUri(foreign, (type, status, bundle) -> calls.add("foreign:" + type + ":" + status));
        // openUri reports such a link as type 2 with status 3 and leaves the access token
        // unchanged.
        await("foreign:2:3");
        assertEquals(token, info.getAccessToken());

        // updateNonce returns the nonce the login manager will accept, so this link is taken as
        // this app's own login: status 0, new tokens and the external login type.
        Uri own = Uri.parse(SdkTestSupport.redirect(web + SquareLoginManager.getInstance(context).updateNonce(), null));
        NoahParty.openUri(own, (type, status, bundle) -> calls.add("own:" + type + ":" + status));
        await("own:2:0");
        assertNotEquals(token, info.getAccessToken());
        assertEquals(SquareLoginInfo.LOGIN_TYPE_EXTERNAL, info.getCurrentLoginType());
    }

}
