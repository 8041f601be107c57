/*
 * Drives the notice screen of SquareActivity under Robolectric, with users, friendships,
 * invitations and requests built on the server through the SDK before the screen opens. Each test
 * builds that server state first, switches to the receiving user with as(), opens the
 * DISPLAY_NOTICE screen and then finds or taps rows by their visible text. The tap and answer
 * helpers turn a text match into a list item click and run the main looper, so later lookups see
 * the screen the click led to. What a screen changed on the server is checked afterwards through
 * SDK calls.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.ScreenSupport.*;
import static jp.synotia.sdk.SquareScreenDriver.idle;
import static jp.synotia.sdk.SquareScreenDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The very tall screen qualifier lets the list lay out a whole page of twenty notices as children
 * at once, which the child count check in the paging test relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SquareNoticeScreensTest {

    /** Taps the notice row that shows this text, as the list does for a tap. */
    static void tap(SquareActivity a, String text) throws Exception {
        View row = view(a, text);
        ListView list = a.findViewById(android.R.id.list);
        while (row.getParent() != list) row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Running the looper here puts the screen the click opens in place before the caller looks
        // for it.
        idle();
    }

    static void invite(JSONObject to, int times) throws Exception {
        // Each pass sends one app invitation from whoever is the current user to the given user,
        // so times=20 leaves twenty invitation notices waiting for that user.
        for (int i = 0; i < times; i++) send(l -> SquareFriend.inviteApp(app(), sid(to), l));
    }

    @Test
    public void noticeListShowsNoticesPagesAndRefreshes() throws Exception {
        // Twenty invitations plus one friendship notice make twenty-one notices; the first page
        // holds twenty, so the friendship notice only appears after scrolling loads more.
        JSONObject me = user(), friend = friendOf(me, "game");
        invite(me, 20);
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_NOTICE);
        String invitation = nick(friend) + " invites you to play Game game.", approval = nick(friend) + " is now your friend.";
        view(a, invitation);
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(20, list.getChildCount());
        assertNull(withText(list, approval));
        TextView first = list.getChildAt(0).findViewById(R.id.jp_synotia_sdk_noticeItemMessageView);
        // A notice that has not been opened yet is drawn in the unread colour.
        assertEquals(app().getResources().getColor(R.color.noahpass_party_common_text_notice_unread), first.getCurrentTextColor());

        // Swiping up on the list's parent scrolls to the end, which loads the next page holding
        // the one remaining notice.
        swipe((View) list.getParent(), 300, 50);
        view(a, approval);
        assertEquals(21, list.getCount());
        // Pulling to refresh reloads from the first page, so the count drops back to twenty and
        // the friendship notice is gone again.
        pull((SwipeRefreshLayout) list.getParent());
        gone(a, approval);
        assertEquals(20, list.getCount());
    }

    @Test
    public void friendNoticeOpensTheFriendListAndIsMarkedRead() throws Exception {
        JSONObject me = user(), friend = friendOf(me, "game");
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_NOTICE);
        String approval = nick(friend) + " is now your friend.";
        // Tapping a friendship notice opens the friend list, seen by its Add friend button and the
        // friend's name; back returns to the notices.
        tap(a, approval);
        view(a, "Add friend");
        view(a, nick(friend));
        click(a, R.id.jp_synotia_sdk_backButton);
        TextView message = (TextView) view(a, approval);
        // Once opened, the notice is drawn in the main text colour instead of the unread one.
        assertEquals(app().getResources().getColor(R.color.noahpass_party_common_text_main), message.getCurrentTextColor());
        // retrieveNoticeCount reports through a two-argument callback; the lambda adapts it to the
        // three-argument listener SdkTestSupport.call waits on, passing the count as the result.
        assertEquals(0, (int) SdkTestSupport.<Integer>call(l -> NoahParty.retrieveNoticeCount((s, n) -> l.onFinished(s, n, null))));
    }

    @Test
    public void friendRequestNoticeAcceptsOrRejects() throws Exception {
        JSONObject me = user(), accepted = user();
        // Each requestFriend runs right after a new user is made, and the notices below name that
        // user as sender, so the two requests come from accepted and rejected in turn.
        send(l -> SquareFriend.requestFriend(app(), sid(me), l));
        JSONObject rejected = user();
        send(l -> SquareFriend.requestFriend(app(), sid(me), l));
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_NOTICE);
        answer(a, nick(accepted) + " sent you a friend request.", R.id.jp_synotia_sdk_friendReqestAcceptButton);
        answer(a, nick(rejected) + " sent you a friend request.", R.id.jp_synotia_sdk_friendRequestRejectButton);
        // Only the accepted sender appears in the first list and the second list is empty, so the
        // rejected request left nothing behind.
        assertEquals(Collections.singletonList(nick(accepted)), names(0, 0));
        assertTrue(names(0, 4).isEmpty());
    }

    /** Opens the notice, answers with the button and waits for the notice list again. */
    static void answer(SquareActivity a, String notice, int button) throws Exception {
        tap(a, notice);
        // The answer buttons appear only once the notice's detail has loaded, so the click waits
        // until the button is both present and shown.
        SdkTestSupport.waitFor(() -> a.findViewById(button) != null && a.findViewById(button).isShown());
        click(a, button);
        // The button leaving the view tree marks the detail as closed; only then is the notice
        // list looked up again.
        SdkTestSupport.waitFor(() -> a.findViewById(button) == null);
        view(a, notice);
    }

    @Test
    public void plazaRequestNoticeApprovesTheMemberAndRejectSendsNothing() throws Exception {
        JSONObject me = user(), approved = friendOf(me, "game"), waiting = friendOf(me, "game");
        as(me);
        // The last argument true makes joins wait for the owner's answer, which is what produces
        // the join request notices answered below.
        String plaza = SquareScreenDriver.plaza("Club", SquarePlazaInputData.TYPE_FRIEND, 2, true);
        as(approved);
        send(l -> SquarePlaza.requestToAddPlaza(app(), plaza, l));
        as(waiting);
        send(l -> SquarePlaza.requestToAddPlaza(app(), plaza, l));
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_NOTICE);
        answer(a, nick(approved) + " asks to join your plaza \"Club\".", R.id.jp_synotia_sdk_friendReqestAcceptButton);
        answer(a, nick(waiting) + " asks to join your plaza \"Club\".", R.id.jp_synotia_sdk_friendRequestRejectButton);
        // Listing type 3 for this plaza after both answers returns only the friend whose request
        // was rejected, so the approval moved the other friend out and rejecting sent no change.
        SquareFriend unapproved = new SquareFriend();
        unapproved.setLoadListType(3);
        unapproved.setPlazaId(plaza);
        // loadInfoList reports through the instance's own listener; its code and message are
        // passed on to send's listener with no result, and the list is read from the instance
        // afterwards.
        send(l -> { unapproved.setOnFinishedListener((c, r, m) -> l.onFinished(c, null, m)); unapproved.loadInfoList(app(), true); });
        assertEquals(1, unapproved.getInfoList().size());
        assertEquals(sid(waiting), unapproved.getInfoList().get(0).getSquareId());
    }

    @Test
    public void appInvitationShowsTheGameAndOpensIt() throws Exception {
        JSONObject me = user(), friend = friendOf(me, "game");
        invite(me, 1);
        as(me);
        SquareActivity a = open(NoahParty.DISPLAY_NOTICE);
        String invitation = nick(friend) + " invites you to play Game game.";
        tap(a, invitation);
        view(a, "A game on the platform (id game).");
        assertEquals("Game game", ((TextView) a.findViewById(R.id.jp_synotia_sdk_appInvitedGameTitleView)).getText().toString());

        // Nothing on the device can take the launch yet, so accepting shows the failure dialog.
        click(a, R.id.jp_synotia_sdk_appInvitedAcceptButton);
        dialog(string(R.string.jp_synotia_sdk_square_message_failed_to_invoke_app));
        // Registering an activity for the store intent lets the same button succeed; the intent it
        // starts must carry the same action and data.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvotor.sonicdashclub"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);
        click(a, R.id.jp_synotia_sdk_appInvitedAcceptButton);
        Intent started = SdkTestSupport.started(a);
        assertEquals(market.getAction(), started.getAction());
        assertEquals(market.getData(), started.getData());

        // Rejecting closes the invitation and leaves the notice list showing.
        click(a, R.id.jp_synotia_sdk_appInvitedRejectButton);
        view(a, invitation);
    }
}
