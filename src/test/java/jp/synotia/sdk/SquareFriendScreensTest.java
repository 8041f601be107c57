/*
 * Exercises the friend screens of SquareActivity against the test server: the friend list with its
 * request and friend sections, accepting and rejecting requests, invitations, hiding and blocking
 * through the edit footer, showing hidden friends again, search by ID, invite intents and contacts
 * sync. Accounts come from user() and friendOf, and as(...) switches which account later calls act
 * for. Each test then opens the activity at a display type and clicks through rows, buttons and
 * dialogs with the ScreenSupport helpers. Results are checked both on screen with view and gone,
 * and on the server with names and notices.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.ScreenSupport.*;
import static jp.synotia.sdk.SquareScreenDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SquareFriendScreensTest {
    /**
     * The left footer button hides checked friends in the friend edit footer and shows them again
     * on the hidden-friends screen, so HIDE and SHOW name the same id.
     */
    static final int HIDE = R.id.jp_synotia_sdk_friendEditFooterLeftButton, SHOW = HIDE, BLOCK = R.id.jp_synotia_sdk_friendEditFooterRightButton;

    @Test
    public void friendListShowsProfileRequestsAndFriendsPagesAndRefreshes() throws Exception {
        JSONObject me = user(), requester = user();
        // The request is sent by requester, the account created last, to me.
        send(l -> SquareFriend.requestFriend(app(), sid(me), l));
        JSONObject player = friendOf(me, "game"), other = friendOf(me, "other");
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        view(a, nick(other));
        view(a, nick(requester));
        ListView list = a.findViewById(android.R.id.list);
        View layout = (View) list.getParent();
        // Rows are read as the texts of each row joined by "|": a friend playing this game
        // ("game") is marked Playing, another ("other") is offered Invite, and a pending request
        // offers Confirm.
        assertEquals(Arrays.asList("Profile", nick(me) + "|ID: " + me.getString("user_id"), "Friend Requests",
                nick(requester) + "|Online|Confirm", "Friends", nick(player) + "|Online|Playing", nick(other) + "|Online|Invite"), SquareScreenDriver.rows(list));

        // A friend added after the list opened appears only after the refresh gesture below.
        JSONObject later = friendOf(me, "game");
        as(me);
        // A downward swipe on the list's parent triggers a refresh that loads the new friend.
        swipe(layout, 300, 50);
        view(a, nick(later));
        // player blocks me from player's account; me's list drops player only after the next pull
        // to refresh.
        as(player);
        send(l -> SquareFriend.addBlockList(app(), Collections.singletonList(sid(me)), l));
        as(me);
        pull((SwipeRefreshLayout) layout);
        gone(a, nick(player));
        view(a, nick(later));
    }

    @Test
    public void confirmingARequestAcceptsIt() throws Exception {
        JSONObject me = user(), requester = user();
        send(l -> SquareFriend.requestFriend(app(), sid(me), l));
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        click(a, "Confirm");
        // The confirmation dialog names the requester; its positive button accepts, after which
        // the request section disappears because no requests are left.
        press(string(R.string.jp_synotia_sdk_square_message_applicant, nick(requester)), DialogInterface.BUTTON_POSITIVE);
        gone(a, "Friend Requests");
        view(a, nick(requester));
        assertEquals(Collections.singletonList(nick(requester)), names(0, 0));
        assertTrue(names(0, 4).isEmpty());
    }

    @Test
    public void requestDialogCancelKeepsTheRequestAndRejectDeniesIt() throws Exception {
        JSONObject me = user(), requester = user();
        send(l -> SquareFriend.requestFriend(app(), sid(me), l));
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        String ask = string(R.string.jp_synotia_sdk_square_message_applicant, nick(requester));
        click(a, "Confirm");
        // The neutral button only closes the dialog, leaving the request and its Confirm button in
        // place; the negative button then rejects it.
        press(ask, DialogInterface.BUTTON_NEUTRAL);
        click(a, "Confirm");
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        gone(a, "Friend Requests");
        assertTrue(names(0, 0).isEmpty());
        assertTrue(names(0, 4).isEmpty());
    }

    @Test
    public void inviteButtonSendsAGameInvitation() throws Exception {
        JSONObject me = user(), other = friendOf(me, "other");
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        // Invite shows a finished dialog and leaves other an "app_invite" notice that carries me's
        // square id.
        click(a, "Invite");
        dialog(string(R.string.jp_synotia_sdk_square_message_invite_finished));
        as(other);
        SquareNoticeInfo notice = notices().get(0);
        assertEquals("app_invite", notice.getType());
        assertEquals(sid(me), notice.getSquareId());
    }

    @Test
    public void editHidesAndBlocksTheCheckedFriends() throws Exception {
        JSONObject me = user(), hidden = friendOf(me, "game"), blocked = friendOf(me, "game");
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        edit(a, hidden, HIDE);
        // The confirmation text is formatted with the number of checked friends, 1 here.
        press(string(R.string.jp_synotia_sdk_square_dialog_confirm_invisible, 1), DialogInterface.BUTTON_POSITIVE);
        gone(a, nick(hidden));
        edit(a, blocked, BLOCK);
        press(string(R.string.jp_synotia_sdk_square_dialog_confirm_block, 1), DialogInterface.BUTTON_POSITIVE);
        gone(a, nick(blocked));
        // With both friends hidden or blocked, the list shows only the Add friend row.
        view(a, "Add friend");
        assertTrue(names(0, 0).isEmpty());
        assertEquals(Collections.singletonList(nick(hidden)), names(2, 0));
        as(blocked);
        assertTrue(names(1, 0).isEmpty());
    }

    /** Friend list, Edit, check the friend's row, then the footer button. */
    private static void edit(SquareActivity a, JSONObject friend, int button) throws Exception {
        // Waits for the friend's row first, so the edit mode is entered only once the list has
        // loaded.
        view(a, nick(friend));
        click(a, R.id.jp_synotia_sdk_friendEditButton);
        clickRow(a, nick(friend));
        click(a, button);
    }

    @Test
    public void editWithoutACheckAsksNothingAndCancelKeepsTheFriend() throws Exception {
        JSONObject me = user(), friend = friendOf(me, "game");
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        view(a, nick(friend));
        click(a, R.id.jp_synotia_sdk_friendEditButton);
        view(a, nick(friend));
        // With no row checked, neither footer button opens a dialog, so the latest dialog stays
        // the same object.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(a, HIDE);
        click(a, BLOCK);
        assertSame(before, ShadowDialog.getLatestDialog());
        clickRow(a, nick(friend));
        click(a, BLOCK);
        // The neutral button cancels the block, and the friend stays in the list.
        press(string(R.string.jp_synotia_sdk_square_dialog_confirm_block, 1), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Collections.singletonList(nick(friend)), names(0, 0));
    }

    @Test
    public void hiddenFriendsAreShownAgainFromSettings() throws Exception {
        JSONObject me = user(), friend = friendOf(me, "game");
        as(me);
        // The friend is hidden through the server call before the list opens, so it never shows in
        // the list.
        send(l -> SquareFriend.setInvisible(app(), Collections.singletonList(sid(friend)), l));
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        view(a, "Add friend");
        assertNull(withText(a.getWindow().getDecorView(), nick(friend)));
        click(a, "Other");
        click(a, "Settings");
        click(a, R.id.jp_synotia_sdk_otherSettingsInvisibleFriendsButton);
        clickRow(a, nick(friend));
        click(a, SHOW);
        press(string(R.string.jp_synotia_sdk_square_dialog_confirm_visible, 1), DialogInterface.BUTTON_POSITIVE);
        gone(a, nick(friend));
        click(a, R.id.jp_synotia_sdk_otherSettingsInvisibleFriendsButton);
        // After the only hidden friend is shown again, the hidden-friends screen shows its
        // not-found message.
        view(a, string(R.string.jp_synotia_sdk_square_message_invisible_friends_not_found));
        assertEquals(Collections.singletonList(nick(friend)), names(0, 0));
    }

    @Test
    public void searchByIdSendsAFriendRequest() throws Exception {
        JSONObject other = user(), me = user();
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        click(a, "Add friend");
        ((EditText) a.findViewById(R.id.jp_synotia_sdk_addFriendEditIDView)).setText(other.getString("user_id"));
        click(a, "Search");
        // The first dialog asks to send the request to the found user; the second reports it sent.
        press(string(R.string.jp_synotia_sdk_square_dialog_request_friend, nick(other)), DialogInterface.BUTTON_POSITIVE);
        press(string(R.string.jp_synotia_sdk_square_message_sent_friend_request), DialogInterface.BUTTON_POSITIVE);
        view(a, "Edit");
        as(other);
        assertEquals(Collections.singletonList(nick(me)), names(0, 4));
    }

    @Test
    public void idFieldTakesLettersAndDigitsOnlyAndAnUnknownIdIsNotFound() throws Exception {
        user();
        SquareActivity a = open(NoahParty.DISPLAY_INVITE);
        EditText id = (EditText) view(a, "Search").getRootView().findViewById(R.id.jp_synotia_sdk_addFriendEditIDView);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // An empty field makes Search do nothing; no dialog opens.
        click(a, "Search");
        assertSame(before, ShadowDialog.getLatestDialog());
        // The ID filter judges each appended chunk as a whole: "AB" and "0z" are kept, while "c-d"
        // is dropped entirely because of its '-', giving "AB0z".
        id.getText().append("AB");
        id.getText().append("c-d");
        id.getText().append("0z");
        assertEquals("AB0z", id.getText().toString());
        // A well-formed ID that belongs to no user brings up the not-found dialog.
        click(a, "Search");
        press(string(R.string.jp_synotia_sdk_square_message_friend_not_found), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void inviteButtonsBuildLineMailSmsAndFacebookIntents() throws Exception {
        JSONObject me = user();
        SquareActivity a = open(NoahParty.DISPLAY_INVITE);
        String url = me.getString("invite_url");
        // Each button starts an intent without opening a dialog, so all four can be collected
        // before any is checked.
        Intent line = invite(a, "Invite via LINE"), mail = invite(a, "Invite via e-mail"),
                sms = invite(a, "Invite via SMS"), fb = invite(a, "Invite via Facebook");
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text holds the user id and ends with the invite URL on its own line; LINE and
        // SMS reuse the same text, and Facebook gets the bare URL.
        assertTrue(text, text.contains(me.getString("user_id")) && text.endsWith("\n" + url));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(nick(me) + " invites you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/" + URLEncoder.encode(text, "UTF-8"), line.getDataString());
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals(url, fb.getDataString());

        // With activity checking on, starting an intent that no installed activity handles fails,
        // so the LINE button shows the failed-to-invoke dialog.
        shadowOf(app()).checkActivities(true);
        click(a, "Invite via LINE");
        dialog(string(R.string.jp_synotia_sdk_square_message_failed_to_invoke_app));
    }

    /**
     * Returns the intent that the button click started, as read through SdkTestSupport.started.
     */
    private static Intent invite(SquareActivity a, String button) throws Exception {
        click(a, button);
        return SdkTestSupport.started(a);
    }

    /** The host's contacts provider: an address book of phone numbers. */
    public static class AddressBook extends ContentProvider {
        /**
         * Set by the test before the provider is queried; query iterates it, so it must not be
         * null by then.
         */
        static List<String> numbers;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order and returns one row per stored number
         * in a single phone-number column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String n : numbers) c.addRow(new Object[] {n});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsSyncBefriendsTheUsersInTheAddressBook() throws Exception {
        JSONObject known = user();
        String number = phone();
        user();
        phone();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // An unknown number plus known's number reformatted with hyphens after its third and
        // seventh digits, for example "09012345678" becomes "090-1234-5678"; only known should
        // become a friend.
        AddressBook.numbers = Arrays.asList("03-1111-2222", number.substring(0, 3) + "-" + number.substring(3, 7) + "-" + number.substring(7));
        SquareActivity a = open(NoahParty.DISPLAY_INVITE);
        click(a, "Find friends from contacts");
        // The app asks before sending contacts and reports when they are sent.
        press(string(R.string.jp_synotia_sdk_square_message_confirm_send_contacts), DialogInterface.BUTTON_POSITIVE);
        dialog(string(R.string.jp_synotia_sdk_square_message_sent_contacts));
        assertEquals(Collections.singletonList(nick(known)), names(0, 0));
    }

    @Test
    public void withoutAPhoneNumberAddFriendAsksOnceToRegisterOneAndTheContactsButtonAsksAgain() throws Exception {
        user();
        SquareActivity a = open(NoahParty.DISPLAY_FRIENDS);
        String ask = string(R.string.jp_synotia_sdk_square_message_cooperation_contacts);
        click(a, "Add friend");
        // Without a registered phone number, the first Add friend asks to register one; declining
        // stops the ask on the next Add friend.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        click(a, R.id.jp_synotia_sdk_backButton);
        click(a, "Add friend");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // The contacts button asks again even after the earlier decline, so a new dialog object
        // appears.
        click(a, "Find friends from contacts");
        assertNotSame(before, dialog(ask));
        // Accepting opens the phone number registration screen.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        view(a, string(R.string.jp_synotia_sdk_square_title_register_phone_number));
    }
}
