/*
 * Drives the plaza screens of the SDK: the top tabs, the public and personal plaza lists, plaza
 * detail with joining, inviting, approving, deleting and members' rows, the create wizard and
 * quick play. Users are separate devices made with newDevice, which also makes that user current;
 * save and use switch between them. Each test builds its plazas and friendships through SDK calls
 * first, then opens a screen through a NoahParty intent on the driver s and reads rows by their
 * texts. Plaza names carry a per-instance tag so rows left on the server by other runs are not
 * taken for this run's. Play results are checked through the Plays listener set on NoahParty and
 * through the activity's result code and intent.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.SquareScreenDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plaza screens, with users made on the stand-in server through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class SquarePlazaScreensTest {
    final SquareScreenDriver s = new SquareScreenDriver();
    /**
     * nanoTime modulo 100000 written in base 36 after a space, so a remainder of 12345 gives "
     * 9ix".
     */
    final String tag = " " + Long.toString(System.nanoTime() % 100000, 36);

    /**
     * Puts the plaza id under the hiroba_id key, so the DISPLAY_HIROBA screen opens straight to
     * that plaza.
     */
    static Intent detailIntent(String id) {
        Bundle b = new Bundle();
        b.putString("hiroba_id", id);
        return NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_HIROBA, b);
    }

    /** Opens the plaza's detail screen and waits for the server's data on it. */
    View openDetail(String id, String name) throws Exception {
        s.open(detailIntent(id));
        View v = s.await(SquarePlazaDetailFragment.class).getView();
        // The fragment appears before its data; the plaza's name showing means the server's answer
        // has been applied.
        SdkTestSupport.waitFor(() -> withText(v, name) != null);
        return v;
    }

    /**
     * Clicks the control with this id under screen and runs the looper so the click's result is in
     * place when the caller goes on.
     */
    void press(View screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void topTabsSwitchBetweenFindCreateAndMine() throws Exception {
        newDevice("Alice");
        s.open(NoahParty.createNoahPartyIntent());
        View top = s.await(SquarePlazaTopFragment.class).getView();
        // Each tab is found by its label and must bring up its own fragment.
        click(top, "Create");
        s.await(SquarePlazaCreateSelectTypeFragment.class);
        click(top, "My Plazas");
        s.await(SquarePlazaForMeFragment.class);
        click(top, "Find");
        s.await(SquarePlazaForEveryoneFragment.class);
    }

    @Test
    public void everyonesPlazasShowTheServersAndOpenTheDetail() throws Exception {
        newDevice("Bob");
        plaza("Bobs" + tag, 0, 2, false);
        // A second plaza is registered directly through the SDK with its own rule id and a
        // 600-second limit; on Alice's screen it lists first, as Bob's match invitation.
        SquarePlazaInputData match = new SquarePlazaInputData();
        match.setName("Match"); match.setTarget(0); match.setRuleId("4"); match.setMinPlayers(2); match.setTimelimit(600);
        SdkTestSupport.<SquarePlazaInfo>call(l -> SquarePlaza.registerPlaza(context(), match, l));
        newDevice("Alice");
        s.open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_HIROBA_LIST));
        View list = s.await(SquarePlazaForEveryoneFragment.class).getView();
        // The row's texts joined by |: name, status with members over the minimum, rule,
        // recruiting state and time left.
        String bobs = "Bobs" + tag + "|Waiting for players (1/2)|Rule: Score ranking|Recruiting|Time left: 1 hours";
        SdkTestSupport.waitFor(() -> rows(list).contains(bobs));
        assertTrue(rows(list).toString(), rows(list).get(0).startsWith("Invitation|Bob has invited you to a match!|"));
        ListView l = find(list, ListView.class); // scrolling draws Bob's row in the invitation's row before its icon came
        // Removing the invitation's official icon from the cache leaves its download pending;
        // Bob's row is then drawn into the invitation's row view, as scrolling recycles rows, and
        // must show Bob's own feature icon.
        String official = ((SquarePlazaInfo) l.getAdapter().getItem(0)).getOfficialIconUrl();
        int bob = rows(list).indexOf(bobs);
        CachedIconDownloader.getInstance(context()).removeIcon(official);
        View row = l.getAdapter().getView(bob, l.getAdapter().getView(0, null, l), l);
        assertEquals(bobs, String.join("|", texts(row)));
        ImageView icon = row.findViewById(R.id.jp_synotia_sdk_plazaForEveryoneFeatureIcon);
        Bitmap own = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // When the pending official icon arrives it must not land in the recycled view now showing
        // Bob's plaza, so the bitmap must still be the same object.
        awaitIcon(official);
        assertSame("Bob's plaza keeps its feature icon", own, ((BitmapDrawable) icon.getDrawable()).getBitmap());
        // Tapping the row opens the detail, titled Plaza, with the public target, the rule text,
        // the owner and a Join button.
        clickRow(list, "Bobs" + tag);
        View detail = s.await(SquarePlazaDetailFragment.class).getView();
        SdkTestSupport.waitFor(() -> withText(detail, "Bobs" + tag) != null);
        assertEquals("Plaza", s.title());
        assertTrue(texts(detail).containsAll(Arrays.asList("Open to everyone", "The best score in the time limit wins.", "Bob", "Join")));
    }

    @Test
    public void joinThenPlayHandsThePlazaToTheGame() throws Exception {
        newDevice("Bob");
        String id = plaza("Bobs" + tag, 0, 2, false);
        Device alice = newDevice("Alice");
        Plays plays = new Plays();
        // Plays keeps the arguments of the last play callback in last, read after Play is pressed.
        NoahParty.setOnPlayListener(plays);
        View detail = openDetail(id, "Bobs" + tag);
        press(detail, R.id.jp_synotia_sdk_plazaDetailJoinButton);
        // Joining asks for confirmation, and the Play button only shows once the server has
        // accepted the join.
        assertEquals("Join this plaza?", s.alert());
        s.answer(Dialog.BUTTON_POSITIVE);
        View play = detail.findViewById(R.id.jp_synotia_sdk_plazaDetailPlayButton);
        SdkTestSupport.waitFor(() -> play.getVisibility() == View.VISIBLE);
        assertEquals(0, detail(id).getUserStatus());
        play.performClick();
        // The listener gets Alice's square ID, the plaza ID and "1", and the activity finishes
        // with the play result code and the plaza id in its result intent.
        assertArrayEquals(new String[] {alice.sid(), id, "1"}, plays.last);
        assertEquals(NoahParty.RESULTCODE_PLAY_HIROBA, shadowOf(s.activity).getResultCode());
        assertEquals(id, shadowOf(s.activity).getResultIntent().getStringExtra("hiroba_id"));
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void myPlazasByStatus() throws Exception {
        Device bob = newDevice("Bob");
        // Alice ends up in four plazas in different states: Bob's open plaza joined through
        // requestToAddPlaza, her own waiting plaza for three, her plaza for one that lists under
        // Closed with her rank, and Bob's invitation plaza made for her.
        String open = plaza("Open" + tag, 0, 2, false);
        Device alice = newDevice("Alice");
        befriend(bob);
        SdkTestSupport.<Void>call(l -> SquarePlaza.requestToAddPlaza(context(), open, l));
        plaza("Waiting" + tag, 0, 3, false);
        plaza("Closed" + tag, 0, 1, false);
        save(alice);
        use(bob);
        plaza("Invite" + tag, 1, 3, false, alice.sid());
        use(alice);
        Plays plays = new Plays();
        NoahParty.setOnPlayListener(plays);
        Thread.sleep(1000);
        s.open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_MY_HIROBA));
        View mine = s.await(SquarePlazaForMeFragment.class).getView();
        String[] expected = {"Waiting" + tag + "|Waiting for players (1/3)", "Invite" + tag + "|Waiting for players (1/3)|Invited by Bob",
            "Closed" + tag + "|Rank: 1", "Open" + tag + "|Open until "};
        int[] buttons = {R.id.jp_synotia_sdk_plazaForMeWaitingButton, R.id.jp_synotia_sdk_plazaForMeInviteButton,
                R.id.jp_synotia_sdk_plazaForMeClosedButton, R.id.jp_synotia_sdk_plazaForMeOpenButton};
        // The screen opens on the Open tab, which lists only Bob's open plaza.
        SdkTestSupport.waitFor(() -> rows(mine).size() == 1 && rows(mine).get(0).startsWith(expected[3]));
        // Each status button shows its one plaza; the Open row ends in a time that cannot be
        // written out, so it is checked by prefix after the loop rather than by expectRows.
        for (int i = 0; i < 4; i++) {
            press(mine, buttons[i]);
            if (i < 3) expectRows(mine, expected[i]);
        }
        SdkTestSupport.waitFor(() -> rows(mine).size() == 1 && rows(mine).get(0).startsWith(expected[3]));
        // Play in the Open row hands Bob's open plaza to the game.
        click(mine, "Play");
        assertArrayEquals(new String[] {alice.sid(), open, "1"}, plays.last);
        assertEquals(NoahParty.RESULTCODE_PLAY_HIROBA, shadowOf(s.activity).getResultCode());
    }

    @Test
    public void invitingFriendsFromTheDetailAndNobodyWhenNoneIsChecked() throws Exception {
        Device bob = newDevice("Bob");
        Device carol = newDevice("Carol");
        newDevice("Alice");
        befriend(bob);
        befriend(carol);
        String id = plaza("Mine" + tag, 1, 3, false);
        openDetail(id, "Mine" + tag);
        // The first pass confirms with nobody checked, the second checks Bob; after each the
        // detail must come back with its member rows loaded.
        for (String invite : new String[] {null, "Bob"}) {
            press(s.await(SquarePlazaDetailFragment.class).getView(), R.id.jp_synotia_sdk_plazaDetailInviteButton);
            View select = s.await(SquareSelectMemberFragment.class).getView();
            SdkTestSupport.waitFor(() -> withText(select, "Carol") != null && withText(select, "Bob") != null);
            if (invite != null) clickRow(select, invite);
            click(select, "OK");
            SdkTestSupport.waitFor(() -> s.find(SquareSelectMemberFragment.class) == null);
            SdkTestSupport.waitFor(() -> s.find(SquarePlazaDetailFragment.class) != null && rows(s.find(SquarePlazaDetailFragment.class).getView()).size() > 1);
        }
        // Bob reads status 1 and Carol 3, so only the checked friend was invited and the pass with
        // nobody checked invited no one.
        use(bob);
        assertEquals(1, detail(id).getUserStatus());
        use(carol);
        assertEquals(3, detail(id).getUserStatus());
    }

    @Test
    public void approvingJoinRequestsFromTheDetail() throws Exception {
        Device bob = newDevice("Bob");
        Device alice = newDevice("Alice");
        befriend(bob);
        String id = plaza("Mine" + tag, 1, 3, true);
        save(alice);
        use(bob);
        SdkTestSupport.<Void>call(l -> SquarePlaza.requestToAddPlaza(context(), id, l));
        // Under approval Bob's request gives him status 2, which reads 0 once Alice has approved
        // him below.
        assertEquals(2, detail(id).getUserStatus());
        use(alice);
        View detail = openDetail(id, "Mine" + tag);
        // The unapproved button opens the member picker for members awaiting approval; approving
        // Bob raises the detail to 2 of 3 and hides the button, as nobody else is waiting.
        press(detail, R.id.jp_synotia_sdk_plazaDetailUnapprovedButton);
        View select = s.await(SquareSelectMemberFragment.class).getView();
        SdkTestSupport.waitFor(() -> withText(select, "Bob") != null);
        assertTrue(texts(select).contains("Members awaiting approval"));
        clickRow(select, "Bob");
        click(select, "Approve");
        SdkTestSupport.waitFor(() -> s.find(SquarePlazaDetailFragment.class) != null
                && rows(s.find(SquarePlazaDetailFragment.class).getView()).toString().contains("Waiting for players (2/3)"));
        assertEquals(View.GONE, s.find(SquarePlazaDetailFragment.class).getView()
                .findViewById(R.id.jp_synotia_sdk_plazaDetailUnapprovedButton).getVisibility());
        use(bob);
        assertEquals(0, detail(id).getUserStatus());
    }

    @Test
    public void deletingMyWaitingPlaza() throws Exception {
        newDevice("Alice");
        String id = plaza("Mine" + tag, 0, 3, false);
        View detail = openDetail(id, "Mine" + tag);
        // Delete Plaza sits inside a row of the detail list, so clickInRow reaches it; after
        // confirming, the detail closes and fetching the plaza returns code 4017.
        clickInRow(detail, "Delete Plaza");
        s.answer(Dialog.BUTTON_POSITIVE);
        SdkTestSupport.waitFor(() -> s.find(SquarePlazaDetailFragment.class) == null);
        assertEquals(4017, SdkTestSupport.<SquarePlazaDetail>callCode(l -> SquarePlaza.getPlazaDetail(context(), id, l))[0]);
    }

    @Test
    public void aMembersRowSendsAFriendRequestOrOpensTheRoom() throws Exception {
        Device carol = newDevice("Carol");
        String id = plaza("Carols" + tag, 0, 3, false);
        newDevice("Alice");
        View detail = openDetail(id, "Carols" + tag);
        // The Add button in Carol's member row sends a friend request after confirmation, so a
        // second request straight through the SDK then fails with code 3001.
        clickInRow(detail, "Add");
        assertEquals("Send a friend request to Carol?", s.alert());
        s.answer(Dialog.BUTTON_POSITIVE);
        SdkTestSupport.waitFor(() -> s.find(SquareAlertDialog.class) != null && s.alert().equals("Friend request sent."));
        s.answer(Dialog.BUTTON_POSITIVE);
        assertEquals(3001, SdkTestSupport.<Void>callCode(l -> SquareFriend.requestFriend(context(), carol.sid(), l))[0]);
        // Tapping row 2, Carol's member row, opens her room, titled with her name and showing her
        // profile's user ID.
        clickRow(detail, 2);
        View room = s.await(SquareMyRoomFragment.class).getView();
        assertEquals("Carol", s.title());
        SdkTestSupport.waitFor(() -> withText(room, "ID: " + carol.profile.getUserId()) != null);
        press(room, R.id.jp_synotia_sdk_myroomProfileAddFriendButton); // the room's button: the server refuses a second request
        s.answer(Dialog.BUTTON_POSITIVE);
        // Waits for whatever answer replaces the confirmation, since the server's refusal decides
        // its text.
        SdkTestSupport.waitFor(() -> s.find(SquareAlertDialog.class) != null && !s.alert().startsWith("Send a friend request"));
        s.answer(Dialog.BUTTON_POSITIVE);
        assertFalse("the room's buttons work again", s.find(SquareMyRoomFragment.class).isBlockButton());
    }

    @Test
    public void createWizardMakesAFriendsPlazaWithTheInvitedFriend() throws Exception {
        Device bob = newDevice("Bob");
        newDevice("Alice");
        befriend(bob);
        s.open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_CREATE_HIROBA));
        // The second type layout leads to Friends only on the confirm screen; feature, rule type
        // and rule follow.
        press(s.await(SquarePlazaCreateSelectTypeFragment.class).getView(), R.id.jp_synotia_sdk_createPlazaSelectLayout2);
        View feature = s.await(SquarePlazaCreateSelectFeatureFragment.class).getView();
        SdkTestSupport.waitFor(() -> withText(feature, "Experts only") != null);
        click(feature, "Experts only");
        press(s.await(SquarePlazaCreateSelectRuleTypeFragment.class).getView(), R.id.jp_synotia_sdk_createPlazaSelectLayout1);
        View rules = s.await(SquarePlazaCreateSelectRuleFragment.class).getView();
        // The first rule type offers three rules, each row as name|description.
        assertEquals(Arrays.asList("Score ranking|The best score in the time limit wins.", "Raid|Everyone adds up scores to reach the target score.",
                "One chance|Each player has a single try."), rows(rules));
        clickRow(rules, "One chance");
        View members = s.await(SquarePlazaCreateSelectMemberFragment.class).getView();
        SdkTestSupport.waitFor(() -> withText(members, "Bob") != null);
        // Bob is checked as the friend to invite, and the decide button leads to the confirm
        // screen, whose detail button opens name and player settings.
        clickRow(members, "Bob");
        press(members, R.id.jp_synotia_sdk_createPlazaSelectMembersDecideButton);
        View confirm = s.await(SquarePlazaCreateConfirmFragment.class).getView();
        SdkTestSupport.waitFor(() -> texts(confirm).containsAll(Arrays.asList("Friends only", "Experts only", "Each player has a single try.")));
        press(confirm, R.id.jp_synotia_sdk_createPlazaConfirmDetailButton);
        View settings = s.await(SquarePlazaCreateDetailFragment.class).getView();
        ((EditText) settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailNameEditView)).setText("Bob&me" + tag);
        Spinner min = settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMinPersonEditView);
        Spinner max = settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMaxPersonEditView);
        // Choosing a minimum above the maximum and then the first maximum pulls the minimum back
        // to position 0, so the minimum never exceeds the maximum and the confirm screen reads 2
        // to 2.
        min.setSelection(2);
        idle();
        max.setSelection(0);
        idle();
        assertEquals(0, min.getSelectedItemPosition());
        press(settings, R.id.jp_synotia_sdk_createPlazaDetailSubmitButton);
        View confirmed = s.await(SquarePlazaCreateConfirmFragment.class).getView();
        expectRows(confirmed, "Friends only|Bob&me" + tag + "|Each player has a single try.|Friends to invite", "Bob",
                "Time limit: 1 hours|Players: 2 to 2|Approval required: OFF");
        press(confirmed, R.id.jp_synotia_sdk_createPlazaConfirmSubmitButton);
        View mine = s.await(SquarePlazaForMeFragment.class).getView();
        expectRows(mine, "Bob&me" + tag + "|Waiting for players (1/2)");
        // The new plaza's id is read from the first item of My Plazas, the only row there.
        String id = ((SquarePlazaInfo) s.find(SquarePlazaForMeFragment.class).getListAdapter().getItem(0)).getId();
        use(bob);
        assertEquals("invited", 1, detail(id).getUserStatus());
    }

    @Test
    public void settingsOfAnEveryonePlazaHaveNoMaxOrApprovalAndCutTheName() throws Exception {
        newDevice("Alice");
        s.open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_CREATE_HIROBA));
        press(s.await(SquarePlazaCreateSelectTypeFragment.class).getView(), R.id.jp_synotia_sdk_createPlazaSelectLayout1);
        View feature = s.await(SquarePlazaCreateSelectFeatureFragment.class).getView();
        SdkTestSupport.waitFor(() -> withText(feature, "Just for fun") != null);
        click(feature, "Just for fun");
        press(s.await(SquarePlazaCreateSelectRuleTypeFragment.class).getView(), R.id.jp_synotia_sdk_createPlazaSelectLayout2);
        // For the second rule type the wizard skips choosing a rule and goes straight to the
        // confirm screen.
        press(s.await(SquarePlazaCreateConfirmFragment.class).getView(), R.id.jp_synotia_sdk_createPlazaConfirmDetailButton);
        View settings = s.await(SquarePlazaCreateDetailFragment.class).getView();
        assertEquals(View.GONE, settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMaxRow).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailApprovalRow).getVisibility());
        EditText name = settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailNameEditView);
        // The name starts as the chosen feature.
        assertEquals("Just for fun", name.getText().toString());
        // The tab turns into a space and the name is cut to twelve characters, so "A\tlong plaza
        // name" reads "A long plaza".
        name.setText("A\tlong plaza name");
        assertEquals("A long plaza", name.getText().toString());
        // A blank name falls back to the feature name, which the confirm screen shows below.
        name.setText("  ");
        Spinner min = settings.findViewById(R.id.jp_synotia_sdk_createPlazaDetailMinPersonEditView);
        // Minimum position 2 reads as 4 or more, with no maximum for a plaza open to everyone.
        min.setSelection(2);
        idle();
        press(settings, R.id.jp_synotia_sdk_createPlazaDetailSubmitButton);
        View confirm = s.await(SquarePlazaCreateConfirmFragment.class).getView();
        expectRows(confirm, "Open to everyone|Just for fun|The best score in the time limit wins.", "Time limit: 1 days|Players: 4 or more");
        press(confirm, R.id.jp_synotia_sdk_createPlazaConfirmSubmitButton);
        View mine = s.await(SquarePlazaForMeFragment.class).getView();
        expectRows(mine, "Just for fun|Waiting for players (1/4)");
    }

    @Test
    public void quickPlayFromTheDevicesLocationPlaysWhenMatchedAndSaysWhenNot() throws Exception {
        // A game id for this run keeps quick play from matching players of other runs; the finally
        // restores both the game and the locale for the other tests.
        game = "quick" + tag.trim();
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device whose numbers take a decimal comma
        try {
            quickPlay();
        } finally {
            game = "game";
            Locale.setDefault(before);
        }
    }

    @Test
    public void quickPlayWithLocationOffSaysSoAtEachPressAndStillCloses() throws Exception {
        newDevice("Alice");
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        s.open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_QUICK_PLAY));
        View select = s.await(SquareQuickPlaySelectFragment.class).getView();
        // The popup shown on opening is closed first; then the first attempt and each of two
        // further presses must show the location error with no progress dialog left open.
        s.await(SquarePopupDialog.class).getDialog().findViewById(R.id.jp_synotia_sdk_popupCloseButton).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals("Could not get your location.", s.alert());
            assertNull(s.find(SquareProgressDialog.class));
            s.answer(Dialog.BUTTON_POSITIVE);
            if (i < 2) press(select, R.id.jp_synotia_sdk_quickPlaySelectButton1);
        }
        // With location off the close button still finishes the activity.
        s.activity.findViewById(R.id.jp_synotia_sdk_closeButton).performClick();
        assertTrue(s.activity.isFinishing());
    }

    void quickPlay() throws Exception {
        newDevice("Bob");
        // Bob quick-joins first near the place given to Alice below, so one of Alice's screens has
        // him to match.
        SdkTestSupport.<SquarePlazaQuickPlayInfo>call(l -> SquarePlaza.quickJoin(context(), "3", 35.0, 139.0, l));
        Device alice = newDevice("Alice");
        Plays plays = new Plays();
        NoahParty.setOnPlayListener(plays);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.2);
        here.setLongitude(139.3);
        // Two activities on separate drivers: s presses the third button and meets Bob, alone
        // presses the fifth and finds nobody; the second is paused and resumed while it locates.
        SquareScreenDriver alone = new SquareScreenDriver();
        SquareScreenDriver[] screens = {s, alone};
        int[] icons = {R.id.jp_synotia_sdk_quickPlaySelectButton3, R.id.jp_synotia_sdk_quickPlaySelectButton5};
        for (int i = 0; i < 2; i++) {
            screens[i].open(NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_QUICK_PLAY));
            press(screens[i].await(SquareQuickPlaySelectFragment.class).getView(), icons[i]);
            if (i == 1) screens[i].controller.pause().resume(); // the user left the app while it located
            // Both screens get the same network location, close to where Bob joined.
            shadowOf(lm).simulateLocation(here);
            screens[i].await(SquareQuickPlayWaitingFragment.class);
        }
        Parcel saved = Parcel.obtain(); // the waiting screen's arguments, as Android keeps them when it saves the screen
        saved.writeBundle(s.find(SquareQuickPlayWaitingFragment.class).getArguments());
        saved.setDataPosition(0);
        // Writing and reading the bundle through a Parcel shows the quick play info survives
        // saving, with its admin name intact.
        assertEquals("Bob", ((SquarePlazaQuickPlayInfo) saved.readBundle(getClass().getClassLoader()).getParcelable("info")).getAdminName());
        View waiting = s.find(SquareQuickPlayWaitingFragment.class).getView();
        // Waiting lists Bob as admin first, then Alice.
        assertEquals(Arrays.asList("Bob", "Alice"), rows(waiting));
        View play = waiting.findViewById(R.id.jp_synotia_sdk_quickPlayWaitingPlayButton);
        assertEquals(View.INVISIBLE, play.getVisibility());
        // Play stays invisible until the match is ready; each pass runs later(1000) and sleeps 300
        // ms, for up to a minute, until s shows Play and alone shows its alert.
        long end = System.currentTimeMillis() + 60000;
        while (play.getVisibility() != View.VISIBLE || alone.find(SquareAlertDialog.class) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            later(1000);
            Thread.sleep(300);
        }
        // Only the unmatched screen gets the no-opponents alert.
        assertEquals("No opponents were found.", alone.alert());
        assertNull(s.find(SquareAlertDialog.class));
        // Play on the matched screen hands the quick play to the game with Alice's square ID and
        // finishes with the play result code.
        play.performClick();
        assertEquals(alice.sid(), plays.last[0]);
        assertEquals(NoahParty.RESULTCODE_PLAY_HIROBA, shadowOf(s.activity).getResultCode());
        assertTrue(s.activity.isFinishing());
    }
}
