/*
 * Walks the Other tab of SquareActivity and the screens it leads to: settings, the list of games
 * shown in my room, the offer wall, support and agreement. Each test signs in as Alice, opens the
 * tab from the activity's Other button and waits for each fragment with await(). Settings the
 * screens save are then checked on the server through the SDK, and pages the screens open are
 * checked by the address browsed(a) reads back. One test signs in as a second user to see Alice's
 * setting from outside.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.ScreenSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SquareOtherScreensTest {
    @Before
    public void setUp() throws Exception {
        signIn("Alice");
    }

    /** The Other tab, as the user reaches it from the Friends screen. */
    private SquareActivity openOther() throws Exception {
        return openOther(start());
    }

    /**
     * Takes an existing controller so a test can pause and resume the same activity later; the
     * title check confirms the Other fragment itself is showing, not just its button.
     */
    private SquareActivity openOther(ActivityController<SquareActivity> c) throws Exception {
        SquareActivity a = c.get();
        click(a, R.id.jp_synotia_sdk_squareOtherButton);
        await(a, SquareOtherFragment.class);
        assertEquals(app().getString(R.string.jp_synotia_sdk_square_title_etc), text(a, R.id.jp_synotia_sdk_squareTitleView));
        return a;
    }

    @Test
    public void searchByIdPermissionIsSavedOnLeavingSettings() throws Exception {
        SquareActivity a = openOther();
        click(a, R.id.jp_synotia_sdk_otherSettingButton);
        await(a, SquareSettingFragment.class);
        CheckedTextView idSearch = view(a, R.id.jp_synotia_sdk_otherSettingsIdSearchView);
        // The box shows the server's setting only once it has loaded, so the test waits for it to
        // read checked before toggling it.
        SdkTestSupport.waitFor(idSearch::isChecked);
        assertEquals("no web account: no mail or password change", View.GONE,
                view(a, R.id.jp_synotia_sdk_otherSettingsChangeMailAddressButton).getVisibility());
        idSearch.performClick();
        // Leaving settings through back is what saves the change; the poll then waits until the
        // server reports search by ID off.
        click(a, R.id.jp_synotia_sdk_backButton);
        await(a, SquareOtherFragment.class);
        SdkTestSupport.waitFor(() -> !SdkTestSupport.<SquareUserSetting>call(l -> SquareUserSetting.getFromServer(app(), l)).isArrowSerachById());

        // The ID is read while Alice is still signed in, and Bob then searches for it.
        String myId = profile().getUserId();
        signIn("Bob");
        assertEquals("Alice can no longer be found by her ID", -2,
                SdkTestSupport.<SquareFriend.SearchResult>callCode(l -> SquareFriend.searchFriend(app(), myId, l))[0]);
    }

    @Test
    public void gamesHiddenFromMyRoomAreSavedOnLeaving() throws Exception {
        ActivityController<SquareActivity> c = start();
        SquareActivity a = openOther(c);
        click(a, R.id.jp_synotia_sdk_otherSettingButton);
        await(a, SquareSettingFragment.class);
        view(a, R.id.jp_synotia_sdk_otherSettingsMyRoomButton).performClick();
        SdkTestSupport.waitFor(() -> top(a) instanceof SquareMyRoomSettingFragment);
        c.pause().resume(); // the user left the app while the games loaded
        // The same settings screen for the games must still be on top after the pause and resume,
        // and its list must still fill.
        SquareMyRoomSettingFragment games = await(a, SquareMyRoomSettingFragment.class);
        ListView list = games.getListView();
        // The one game the account plays is listed with its switch on; turning it off and leaving
        // through back saves it, after which the room lists no playing games.
        SdkTestSupport.waitFor(() -> list.getChildCount() == 1);
        CheckedTextView game = list.getChildAt(0).findViewById(R.id.jp_synotia_sdk_listItemSwitchView);
        assertEquals("Game game", game.getText().toString());
        assertTrue(game.isChecked());
        game.performClick();
        assertFalse(game.isChecked());
        click(a, R.id.jp_synotia_sdk_backButton);
        await(a, SquareSettingFragment.class);
        SdkTestSupport.waitFor(() -> room().getPlayingGames().isEmpty());
    }

    @Test
    public void accountHolderOpensMailAndPasswordChangePages() throws Exception {
        // The mail and password buttons only show for an account with a web account, so one is
        // registered through the address the SDK hands out before the tab opens.
        String register = SdkTestSupport.<String>call(l -> SquareExternalLogin.getRegisterAccountUrl(app(), l));
        registerWebAccount(register);
        SquareActivity a = openOther();
        click(a, R.id.jp_synotia_sdk_otherSettingButton);
        await(a, SquareSettingFragment.class);
        // Each button opens its page outside the app, and browsed(a) reads back the address that
        // was opened.
        click(a, R.id.jp_synotia_sdk_otherSettingsChangeMailAddressButton);
        assertEquals("https://api.game-platform.example/web/account/email/update?gid=game&lang=en", browsed(a));
        click(a, R.id.jp_synotia_sdk_otherSettingsChangePasswordButton);
        assertEquals("https://api.game-platform.example/web/account/password/update?gid=game&lang=en", browsed(a));
    }

    @Test
    public void offerWallOpensThroughTheAdSdkForThisGamesUser() throws Exception {
        // The GUID set on NoahParty is what the offer wall address carries, so setting it before
        // the tab opens decides the expected address.
        NoahParty.setGUID("player-7");
        SquareActivity a = openOther();
        assertEquals(View.VISIBLE, view(a, R.id.jp_synotia_sdk_otherOfferButton).getVisibility());
        click(a, R.id.jp_synotia_sdk_otherOfferButton);
        assertEquals("https://offerwall.example/?guid=player-7", browsed(a));
    }

    @Test
    public void supportShowsVersionAndOpensHelpAndContactPages() throws Exception {
        SquareActivity a = openOther();
        click(a, R.id.jp_synotia_sdk_otherSupportButton);
        await(a, SquareSupportFragment.class);
        // The version shown is the SDK's own.
        assertEquals("1.4.0", text(a, R.id.jp_synotia_sdk_otherSupportVersionView));
        assertEquals("not in debug mode", View.GONE, view(a, R.id.jp_synotia_sdk_otherSupportAccessPointLayout).getVisibility());
        click(a, R.id.jp_synotia_sdk_otherSupportHelpButton);
        assertEquals("https://api.game-platform.example/api/pages/help", browsed(a));
        click(a, R.id.jp_synotia_sdk_otherSupportContactUsButton);
        // The contact address ends with an access token the test cannot predict, so only its
        // prefix is compared.
        String contact = browsed(a);
        assertTrue(contact, contact.startsWith("https://api.game-platform.example/api/pages/support?access_token="));
    }

    @Test
    public void agreementOpensTermsAndPrivacyPages() throws Exception {
        SquareActivity a = openOther();
        click(a, R.id.jp_synotia_sdk_otherAgreementButton);
        await(a, SquareAgreementFragment.class);
        // Both agreement buttons open pages whose addresses are fixed, so they are compared whole.
        click(a, R.id.jp_synotia_sdk_otherAgreementTermsButton);
        assertEquals("https://api.game-platform.example/api/policies/terms", browsed(a));
        click(a, R.id.jp_synotia_sdk_otherAgreementPrivacyPolicyButton);
        assertEquals("https://api.game-platform.example/api/policies/privacy", browsed(a));
    }
}
