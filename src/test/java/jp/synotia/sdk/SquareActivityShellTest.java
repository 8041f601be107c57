/*
 * Drives SquareActivity under Robolectric through its start-up path (terms, tutorial pager,
 * nickname entry, the data-error alert, the popup and plaza guide), the first screen each display
 * type opens, tab switching with the back and close buttons, and the unread-notice badge. Each
 * test first creates accounts with newDevice from the statically imported SquareScreenDriver. It
 * then launches or opens the activity and reads dialogs, fragments and the title through the
 * shared driver s. The driver's activity field must point at the running instance before alert,
 * answer, await or title are used; launch sets it by assigning the built activity.
 */
package jp.synotia.sdk;

import static jp.synotia.sdk.SquareScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SquareActivity's shell: start-up steps, the screen each display type opens, tabs, back, close. */
@RunWith(RobolectricTestRunner.class)
public class SquareActivityShellTest {
    /**
     * One driver per test instance; it holds the activity currently under test, so every helper
     * call reads the same screen.
     */
    final SquareScreenDriver s = new SquareScreenDriver();

    /**
     * setup runs the activity through create, start and resume with the default party intent;
     * storing the result in the driver lets later helper calls look at this instance.
     */
    SquareActivity launch() {
        return s.activity = Robolectric.buildActivity(SquareActivity.class, NoahParty.createNoahPartyIntent()).setup().get();
    }

    @Test
    public void firstRunAgreesShowsTheTutorialAndRegistersTheNickname() throws Exception {
        // A device created with a null nickname has no registered name, so start-up shows the
        // terms alert rather than a plaza screen.
        newDevice(null);
        launch();
        assertTrue(s.alert().contains("1. Play fair and be kind to other players."));
        s.answer(Dialog.BUTTON_POSITIVE);
        ViewPager pager = s.await(SquareTutorialFragment.class).getView().findViewById(R.id.jp_synotia_sdk_tutorialPager);
        // "Next" on the first page moves the pager forward by one page, to index 1; jumping to
        // index 3 brings up the page whose "Start" button is clicked next.
        click(pager, "Next");
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3);
        idle();
        click(pager, "Start");
        View input = s.await(SquareInputFragment.class).getView();
        assertEquals("Nickname", s.title());
        EditText name = input.findViewById(R.id.jp_synotia_sdk_otherNameEditView);
        // The field starts out filled with a generated name that begins with "Player".
        assertTrue(name.getText().toString().startsWith("Player"));
        View save = input.findViewById(R.id.jp_synotia_sdk_otherNameButton);
        // Whitespace alone, tabs included, counts as blank and keeps the save button disabled.
        name.setText(" \t ");
        assertFalse(save.isEnabled());
        // The field's filters turn the tab into a space and cut the text at 12 characters:
        // "Alice\tin Wonderland" becomes "Alice in Won".
        name.setText("Alice\tin Wonderland");
        assertEquals("Alice in Won", name.getText().toString());
        assertTrue(save.isEnabled());
        save.performClick();
        s.await(SquarePlazaForEveryoneFragment.class);
        assertEquals("Find Plazas", s.title());
        // SdkTestSupport.call turns each callback-style query into a blocking result, so the
        // stored agreement, nickname and registered-name flag are read back after the save.
        assertTrue(SdkTestSupport.<SquareTerms>call(l -> SquareTerms.getAgreementStatus(context(), l)).isAgreement());
        assertEquals("Alice in Won", SdkTestSupport.<SquareUserProfile>call(l -> SquareUserProfile.getProfile(context(), l)).getNickName());
        assertTrue(SdkTestSupport.<SquareTutorial>call(l -> SquareTutorial.getTutorialFlag(context(), l)).isRegisteredName());
    }

    @Test
    public void declineClosesTheScreensWithoutAgreeing() throws Exception {
        newDevice(null);
        launch();
        // The negative button on the terms alert finishes the activity without storing an
        // agreement.
        s.answer(Dialog.BUTTON_NEGATIVE);
        assertTrue(s.activity.isFinishing());
        assertFalse(SdkTestSupport.<SquareTerms>call(l -> SquareTerms.getAgreementStatus(context(), l)).isAgreement());
    }

    @Test
    public void startUpDataErrorShowsTheCodeAndCloses() throws Exception {
        newDevice("Alice");
        NoahParty.setup(context(), "app", "secret", "");
        // Opening after this setup call shows the alert with error code 1001, and its positive
        // button finishes the activity.
        s.open(NoahParty.createNoahPartyIntent());
        assertEquals("A network error occurred. (Error code: 1001)", s.alert());
        s.answer(Dialog.BUTTON_POSITIVE);
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void popupThenPlazaGuideAndNeitherAgainOnceClosed() throws Exception {
        newDevice("Alice");
        s.open(NoahParty.createNoahPartyIntent());
        Dialog popup = s.await(SquarePopupDialog.class).getDialog();
        // The plaza guide waits until the popup is gone; only the popup is on screen at first.
        assertNull(s.find(SquareTutorialDialog.class));
        ((CheckBox) popup.findViewById(R.id.jp_synotia_sdk_popupContentCheckBox)).setChecked(true);
        // The popup is closed with its check box set, which is what stops it from coming back.
        popup.findViewById(R.id.jp_synotia_sdk_popupCloseButton).performClick();
        s.await(SquareTutorialDialog.class).getDialog().findViewById(R.id.jp_synotia_sdk_tutorialCloseButton).performClick();
        idle();
        // Once the box was checked, the server returns no popup for this user, and the guide flag
        // is stored as shown.
        assertNull(SdkTestSupport.<SquarePopupInfo>call(l -> SquarePopup.getInfoFromServer(context(), 0, l)));
        assertTrue(SdkTestSupport.<SquareTutorial>call(l -> SquareTutorial.getTutorialFlag(context(), l)).isShownGuidePlazaList());
        // Reopening a fresh activity shows that neither dialog comes back after both were closed.
        s.activity.finish();
        s.open(NoahParty.createNoahPartyIntent());
        assertNull(s.find(SquarePopupDialog.class));
        assertNull(s.find(SquareTutorialDialog.class));
    }

    @Test
    public void opensAtEachPublicDisplayType() throws Exception {
        newDevice("Alice");
        // Each row pairs a display type with the fragment it opens and that screen's title;
        // DISPLAY_HIROBA and DISPLAY_HIROBA_LIST both open the plaza list.
        Object[][] expected = {
            {NoahParty.DISPLAY_FRIENDS, SquareFriendListFragment.class, "Friends"},
            {NoahParty.DISPLAY_HIROBA_LIST, SquarePlazaForEveryoneFragment.class, "Find Plazas"},
            {NoahParty.DISPLAY_NOTICE, SquareNoticeFragment.class, "Notices"},
            {NoahParty.DISPLAY_HIROBA, SquarePlazaForEveryoneFragment.class, "Find Plazas"},
            {NoahParty.DISPLAY_INVITE, SquareAddFriendFragment.class, "Add Friend"},
            {NoahParty.DISPLAY_CREATE_HIROBA, SquarePlazaCreateSelectTypeFragment.class, "Create Plaza"},
            {NoahParty.DISPLAY_MY_HIROBA, SquarePlazaForMeFragment.class, "My Plazas"},
            {NoahParty.DISPLAY_QUICK_PLAY, SquareQuickPlaySelectFragment.class, "Quick Play"},
        };
        for (Object[] e : expected) {
            s.open(NoahParty.createNoahPartyIntent((Integer) e[0]));
            s.await((Class<?>) e[1]);
            assertEquals(e[2], s.title());
            // Each activity is finished before the next open, so every pass starts from a fresh
            // instance.
            s.activity.finish();
        }
    }

    @Test
    public void tabsBackCloseAndTheUnreadBadge() throws Exception {
        Device alice = newDevice("Alice");
        newDevice("Bob");
        // The request is sent before use(alice), so it comes from Bob's device and gives Alice one
        // unread notice.
        SdkTestSupport.<Void>call(l -> SquareFriend.requestFriend(context(), alice.sid(), l));
        use(alice);
        s.open(NoahParty.createNoahPartyIntent());
        TextView badge = s.activity.findViewById(R.id.jp_synotia_sdk_squareNoticeCountView);
        // The badge is filled in asynchronously; waitFor polls until it reads "1".
        SdkTestSupport.waitFor(() -> badge.getText().toString().equals("1"));
        View back = s.activity.findViewById(R.id.jp_synotia_sdk_backButton);
        s.activity.findViewById(R.id.jp_synotia_sdk_squareFriendButton).performClick();
        s.await(SquareFriendListFragment.class);
        s.activity.findViewById(R.id.jp_synotia_sdk_squareOtherButton).performClick();
        s.await(SquareOtherFragment.class);
        s.activity.findViewById(R.id.jp_synotia_sdk_squareNoticeButton).performClick();
        s.await(SquareNoticeFragment.class);
        // Notices, reached from the Other tab, shows the back button; pressing it returns to
        // Other, where the button is gone.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        s.await(SquareOtherFragment.class);
        assertEquals(View.GONE, back.getVisibility());
        // The system back from Other returns to the tab opened before it, Friends.
        s.activity.onBackPressed();
        s.await(SquareFriendListFragment.class);
        s.activity.findViewById(R.id.jp_synotia_sdk_squarePlazaButton).performClick();
        s.await(SquarePlazaForEveryoneFragment.class);
        // The close button finishes the activity with RESULT_CANCELED.
        s.activity.findViewById(R.id.jp_synotia_sdk_closeButton).performClick();
        assertTrue(s.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s.activity).getResultCode());

        s.open(NoahParty.createNoahPartyIntent());
        // On the first screen, with no earlier tab to return to, the system back finishes the
        // activity; idle lets the posted work run first.
        s.activity.onBackPressed();
        idle();
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void badgeShowsNinePlusFromTenUnread() throws Exception {
        Device alice = newDevice("Alice");
        newDevice("Bob");
        befriend(alice);
        // Bob befriends Alice and creates nine plazas that each name her square id.
        for (int i = 0; i < 9; i++) plaza("Bobs " + i, 1, 2, false, alice.sid());
        use(alice);
        s.open(NoahParty.createNoahPartyIntent());
        TextView badge = s.activity.findViewById(R.id.jp_synotia_sdk_squareNoticeCountView);
        // From ten unread notices on, the badge reads "9+" instead of a count.
        SdkTestSupport.waitFor(() -> badge.getText().toString().equals("9+"));
    }
}
