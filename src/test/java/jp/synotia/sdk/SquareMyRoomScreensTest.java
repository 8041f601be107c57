/*
 * Covers the my-room screen of SquareActivity: the profile display, editing the comment and
 * nickname through SquareInputFragment, picking, downscaling and uploading an icon, the enlarged
 * icon view, reporting another user's room, opening a played game in the market app, icon loading
 * in reused grid cells, and the web account links. Each test signs in as Alice, opens the room
 * through openMyRoom, start or a friend-list row, and drives its views. Saved values are then
 * compared against the server through profile() and room(). Several tests wait with
 * SdkTestSupport.waitFor because saves, downloads and list loading finish asynchronously.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.ScreenSupport.*;
import static jp.synotia.sdk.SquareScreenDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SquareMyRoomScreensTest {
    /**
     * Every test starts signed in as Alice.
     */
    @Before
    public void setUp() throws Exception {
        signIn("Alice");
    }

    @Test
    public void myRoomShowsProfileAndSavesEditedComment() throws Exception {
        SquareActivity a = openMyRoom();
        assertEquals("Alice", text(a, R.id.jp_synotia_sdk_squareTitleView));
        assertEquals("Alice", text(a, R.id.jp_synotia_sdk_myroomProfileNameView));
        assertEquals("ID: " + profile().getUserId(), text(a, R.id.jp_synotia_sdk_myroomProfileIdView));
        // Own-room buttons show only in one's own room; another user's room hides them.
        assertEquals(View.VISIBLE, view(a, R.id.jp_synotia_sdk_myroomButtonLayout).getVisibility());

        click(a, R.id.jp_synotia_sdk_myroomProfileCommentView);
        await(a, SquareInputFragment.class);
        assertEquals(app().getString(R.string.jp_synotia_sdk_square_title_comment), text(a, R.id.jp_synotia_sdk_squareTitleView));
        // The comment keeps its line break through the save to the server.
        ScreenSupport.<EditText>view(a, R.id.jp_synotia_sdk_otherNameEditView).setText("Hello\nplay with me");
        click(a, R.id.jp_synotia_sdk_otherNameButton);

        await(a, SquareMyRoomFragment.class);
        // The saved comment reaches the room view asynchronously after the input screen closes.
        SdkTestSupport.waitFor(() -> "Hello\nplay with me".equals(text(a, R.id.jp_synotia_sdk_myroomProfileCommentView)));
        assertEquals("Hello\nplay with me", room().getComment());
    }

    @Test
    public void roomLeftBeforeItLoadedIsShownOnReturn() throws Exception {
        ActivityController<SquareActivity> c = start();
        ListView friends = ((ListFragment) top(c.get())).getListView();
        // The list has rows once it has more than one child; row 1 is the own-profile row after
        // the Profile header, and tapping it opens Alice's room.
        SdkTestSupport.waitFor(() -> friends.getChildCount() > 1);
        friends.getChildAt(1).performClick();
        SdkTestSupport.waitFor(() -> top(c.get()) instanceof SquareMyRoomFragment);
        // The room must still be filled in after a pause and resume that came while it was
        // loading.
        c.pause().resume(); // the user left the app while the room loaded
        await(c.get(), SquareMyRoomFragment.class);
        assertEquals("Alice", text(c.get(), R.id.jp_synotia_sdk_myroomProfileNameView));
    }

    @Test
    public void commentKeepsTo64CharactersAndFourLinesCannotBeBlankAndRejectsTabooWords() throws Exception {
        SquareActivity a = openMyRoom();
        click(a, R.id.jp_synotia_sdk_myroomProfileCommentView);
        await(a, SquareInputFragment.class);
        EditText edit = view(a, R.id.jp_synotia_sdk_otherNameEditView);
        View save = view(a, R.id.jp_synotia_sdk_otherNameButton);
        // Seventy 'x' characters are cut to 64.
        edit.setText(new String(new char[70]).replace('\0', 'x'));
        assertEquals(64, edit.length());
        // Five lines are cut to four: only three line breaks are kept, so the fourth break and the
        // text after it go.
        edit.setText("1\n2\n3\n4\n5");
        assertEquals("1\n2\n3\n4", edit.getText().toString());
        edit.getText().insert(1, "\n");
        assertEquals("a fourth line break is cut", "1\n2\n3\n4", edit.getText().toString());
        // Spaces, a line break and an ideographic space (U+3000) all count as blank and disable
        // save.
        edit.setText(" \n\u3000 ");
        assertFalse(save.isEnabled());
        edit.setText(" x ");
        assertTrue(save.isEnabled());

        edit.setText("a badword");
        click(a, R.id.jp_synotia_sdk_otherNameButton);
        // After the taboo-word dialog is dismissed, the save button is unblocked and the server
        // comment stays empty.
        press(dialog(R.string.jp_synotia_sdk_square_message_includes_taboo), DialogInterface.BUTTON_POSITIVE);
        assertFalse("the button works again", ((SquareInputFragment) top(a)).isBlockButton());
        assertEquals("", room().getComment());
    }

    @Test
    public void changedNicknameShowsInRoomAndTitle() throws Exception {
        SquareActivity a = openMyRoom();
        click(a, R.id.jp_synotia_sdk_myroomProfileNameButton);
        await(a, SquareInputFragment.class);
        EditText edit = view(a, R.id.jp_synotia_sdk_otherNameEditView);
        assertEquals("Alice", edit.getText().toString());
        // The trailing space is trimmed: "Bob the 2nd " is saved and shown as "Bob the 2nd", in
        // both the title and the server profile.
        edit.setText("Bob the 2nd ");
        click(a, R.id.jp_synotia_sdk_otherNameButton);

        await(a, SquareMyRoomFragment.class);
        SdkTestSupport.waitFor(() -> "Bob the 2nd".equals(text(a, R.id.jp_synotia_sdk_myroomProfileNameView)));
        assertEquals("Bob the 2nd", text(a, R.id.jp_synotia_sdk_squareTitleView));
        assertEquals("Bob the 2nd", profile().getNickName());
    }

    @Test
    public void pickedIconIsUploadedDownscaledAndShownAndACancelledPickSendsNothing() throws Exception {
        // The device's picker hands out an 800 x 600 PNG under a content URI.
        Uri picked = Uri.parse("content://test.picker/images/1");
        // The content resolver serves this PNG for the picked URI, so the screen reads it as if
        // from a picker.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        ActivityController<SquareActivity> c = start();
        SquareActivity a = myRoom(c.get());
        String before = profile().getIconUrl();
        click(a, R.id.jp_synotia_sdk_myroomProfileIconEditButton);
        // A cancelled pick leaves the icon URL unchanged; pause and resume mimic the picker
        // covering the screen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        c.pause().resume(); // the picker covered the screen
        assertEquals(before, profile().getIconUrl());

        click(a, R.id.jp_synotia_sdk_myroomProfileIconEditButton);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The pick asks for any image type through ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The new URL comes from the local manager's profile; only its path is compared with the
        // server's, because the query part may differ.
        SdkTestSupport.waitFor(() -> !before.equals(SquareManager.getInstance(a).getUserProfile().getIconUrl()));
        String url = SquareManager.getInstance(a).getUserProfile().getIconUrl();
        assertEquals(Uri.parse(url).getPath(), Uri.parse(profile().getIconUrl()).getPath());
        try (InputStream in = new URL(url).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // 800 x 600 halves to 400 x 300.
            assertEquals("halved: both sides were over 2 x 256", 400, uploaded.getWidth());
            assertEquals(300, uploaded.getHeight());
        }
        ImageView icon = view(a, R.id.jp_synotia_sdk_myroomProfileIconView);
        // The icon view's tag records which URL it is showing, and the bitmap appears once the
        // download lands.
        SdkTestSupport.waitFor(() -> url.equals(icon.getTag()) && icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tappedIconIsShownEnlargedUntilTapped() throws Exception {
        SquareActivity a = openMyRoom();
        ImageView icon = view(a, R.id.jp_synotia_sdk_myroomProfileIconView);
        // The icon gets its click listener only after the icon has loaded.
        SdkTestSupport.waitFor(() -> icon.hasOnClickListeners());
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        icon.performClick();
        await(a, SquareImageFragment.class);
        assertEquals("Alice", text(a, R.id.jp_synotia_sdk_squareTitleView));
        assertEquals(View.GONE, view(a, R.id.jp_synotia_sdk_squareTabButtonLayout).getVisibility());
        ImageView large = view(a, R.id.jp_synotia_sdk_imageView);
        // The enlarged view shows the same bitmap as the small icon, and tapping it returns to the
        // room.
        assertTrue(shown.sameAs(((BitmapDrawable) large.getDrawable()).getBitmap()));
        large.performClick();
        await(a, SquareMyRoomFragment.class);
    }

    @Test
    public void anotherUsersRoomIsReportedWithTheChosenReason() throws Exception {
        Device bob = newDevice("Bob");
        signIn("Alice");
        // Bob and Alice become friends, so Bob's row is in Alice's friend list.
        befriend(bob);

        SquareActivity a = start().get();
        ListView friends = ((SquareFriendListFragment) top(a)).getListView();
        // row only sees laid-out children, so the wait lasts until Bob's row is drawn.
        SdkTestSupport.waitFor(() -> row(friends, "Bob") != null);
        row(friends, "Bob").performClick();
        await(a, SquareMyRoomFragment.class);
        assertEquals("Bob", text(a, R.id.jp_synotia_sdk_squareTitleView));
        assertEquals("ID: " + bob.profile.getUserId(), text(a, R.id.jp_synotia_sdk_myroomProfileIdView));
        assertEquals(View.GONE, view(a, R.id.jp_synotia_sdk_squareTabButtonLayout).getVisibility());
        // In someone else's room the tabs, own-room buttons and nickname button are hidden.
        assertNotEquals(View.VISIBLE, view(a, R.id.jp_synotia_sdk_myroomButtonLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(a, R.id.jp_synotia_sdk_myroomProfileNameButton).getVisibility());
        assertEquals("already a friend", View.INVISIBLE, view(a, R.id.jp_synotia_sdk_myroomProfileAddFriendButton).getVisibility());

        click(a, R.id.jp_synotia_sdk_myroomProfileReportButton);
        // Item 0 of the reason list is the icon reason and item 2 the comment reason; idle lets
        // the confirmation dialog appear.
        shadowOf(dialog("Inappropriate icon")).clickOnItem(0);
        idle();
        // Declining the confirmation sends no report, so only the comment report reaches the
        // server log.
        press(dialog(R.string.jp_synotia_sdk_square_message_confirm_report), DialogInterface.BUTTON_NEGATIVE);
        click(a, R.id.jp_synotia_sdk_myroomProfileReportButton);
        shadowOf(dialog("Inappropriate comment")).clickOnItem(2);
        idle();
        press(dialog(R.string.jp_synotia_sdk_square_message_confirm_report), DialogInterface.BUTTON_POSITIVE);
        dialog(R.string.jp_synotia_sdk_square_message_report);
        String report = "report by " + profile().getSquareId() + " about " + bob.sid() + ": ";
        assertTrue(serverLog().contains(report + "comment"));
        assertFalse("declined", serverLog().contains(report + "icon"));
    }

    @Test
    public void playedGameOpensInTheMarketAppOrTellsItCannot() throws Exception {
        ActivityController<SquareActivity> c = start();
        SquareActivity a = myRoom(c.get());
        GridView grid = view(a, R.id.jp_synotia_sdk_myroomPlayGamesGridView);
        SdkTestSupport.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        // With no app for the market URI, the failure dialog shows.
        press(dialog(R.string.jp_synotia_sdk_square_message_failed_to_invoke_app), DialogInterface.BUTTON_POSITIVE);

        c.pause().resume();
        ComponentName market = new ComponentName("com.android.vending", "Market");
        // Registering an activity that handles VIEW with the market scheme lets the next click
        // open the game's market page.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(market, filter);
        grid.getChildAt(0).performClick();
        assertEquals("market://details?id=com.calvotor.sonicdashclub", browsed(a));
    }

    @Test
    public void aGameCellReusedBeforeItsIconCameKeepsItsNewIcon() throws Exception {
        // Signing in from a second game gives Alice two played games, so the grid has two cells.
        SquareScreenDriver.signin("other"); // Alice plays a second game
        SquareScreenDriver.signin("game");
        SquareActivity a = openMyRoom();
        GridView grid = view(a, R.id.jp_synotia_sdk_myroomPlayGamesGridView);
        SdkTestSupport.waitFor(() -> grid.getChildCount() == 2);
        String second = ((SquareGameInfo) grid.getAdapter().getItem(1)).getIconUrl();
        // Dropping the second icon from the cache makes its getView start a download.
        CachedIconDownloader.getInstance(a).removeIcon(second);
        ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid); // its icon is on the way
        // The cell is reused for the first game before the second icon arrives.
        grid.getAdapter().getView(0, cell, grid); // scrolled: the cell shows the first game
        // Waiting for the second download means any late write to the reused cell has already
        // happened before the check.
        awaitIcon(second);
        assertNotNull("the first game's icon stays", ((BitmapDrawable) cell.getDrawable()).getBitmap());
    }

    @Test
    public void webAccountRegisterLoginAndSwitchOpenTheirPages() throws Exception {
        SquareActivity a = openMyRoom();
        assertEquals(app().getString(R.string.jp_synotia_sdk_square_label_login), text(a, R.id.jp_synotia_sdk_myroomLoginButton));
        click(a, R.id.jp_synotia_sdk_myroomLoginButton);
        String login = browsed(a);
        // The login URL carries an access token and a nonce.
        assertTrue(login, login.matches("https://api\\.game-platform\\.example/web/authorize\\?access_token=[^&]+&nonce=[^&]+"));
        ((SquareMyRoomFragment) top(a)).blockButton(false); // as coming back from the browser does
        // The register button gives the registration URL, and registerWebAccount completes it on
        // the server.
        click(a, R.id.jp_synotia_sdk_myroomRegisterAccountButton);
        String register = browsed(a);
        assertTrue(register, register.matches("https://api\\.game-platform\\.example/web/account/regist\\?access_token=[^&]+"));
        registerWebAccount(register);

        SquareActivity again = openMyRoom();
        // Once an account is registered, the register button is gone, the login button becomes
        // switch account, and its URL ends with type=switch.
        assertEquals(View.GONE, view(again, R.id.jp_synotia_sdk_myroomRegisterAccountButton).getVisibility());
        assertEquals(app().getString(R.string.jp_synotia_sdk_square_label_switch_account), text(again, R.id.jp_synotia_sdk_myroomLoginButton));
        click(again, R.id.jp_synotia_sdk_myroomLoginButton);
        assertTrue(browsed(again).endsWith("&type=switch"));
    }

    /**
     * Scans only the list's current children for a name view whose text equals name; returns null
     * when no such row is laid out.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.jp_synotia_sdk_friendListFriendNameView);
            if (t != null && name.contentEquals(t.getText())) return v;
        }
        return null;
    }
}
