package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

/** Helpers for the my-room, phone and other screen tests: a signed-in user, SquareActivity as the app opens it. */
final class ScreenSupport {
    private ScreenSupport() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device: the SDK afresh, no preferences left, signed in, terms agreed and nickname set through NoahParty. */
    static void signIn(String nickname) throws Exception {
        SquareScreenDriver.newDevice(nickname);
        // A returning user: the welcome tutorial and the friends guide were seen on the first run.
        SquarePref pref = SquareManager.getInstance(app()).pref();
        pref.setShownTutorial(true);
        pref.setRegisteredName(true);
        pref.setShownGuideFriend(true);
        pref.save();
    }

    /** SquareActivity from the intent NoahParty makes, at the Friends screen, which leads to my room and the Other tab. */
    static ActivityController<SquareActivity> start() throws Exception {
        ActivityController<SquareActivity> c = Robolectric.buildActivity(SquareActivity.class,
                NoahParty.createNoahPartyIntent(NoahParty.DISPLAY_FRIENDS)).setup();
        await(c.get(), SquareFriendListFragment.class);
        return c;
    }

    static Fragment top(SquareActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.jp_synotia_sdk_fragmentMainLayout);
    }

    /** Waits until the screen of the given class is shown (and, for a list screen, its list is filled). */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T await(SquareActivity a, Class<T> screen) throws Exception {
        SdkTestSupport.waitFor(() -> screen.isInstance(top(a)) && top(a).isResumed()
                && (!(top(a) instanceof ListFragment) || ((ListFragment) top(a)).getListAdapter() != null));
        idle();
        return (T) top(a);
    }

    /** My room, as the app reaches it: the own profile row on the Friends screen. */
    static SquareActivity myRoom(SquareActivity a) throws Exception {
        ListView friends = ((ListFragment) top(a)).getListView();
        SdkTestSupport.waitFor(() -> friends.getChildCount() > 1);
        friends.getChildAt(1).performClick();
        await(a, SquareMyRoomFragment.class);
        return a;
    }

    static SquareActivity openMyRoom() throws Exception {
        return myRoom(start().get());
    }

    static <T extends View> T view(SquareActivity a, int id) {
        idle();
        T v = a.findViewById(id);
        assertNotNull(v);
        return v;
    }

    static void click(SquareActivity a, int id) {
        View v = view(a, id);
        v.performClick();
        idle();
    }

    static String text(SquareActivity a, int id) {
        return ((android.widget.TextView) view(a, id)).getText().toString();
    }

    static AlertDialog dialog(int textId) throws Exception {
        return dialog(app().getString(textId));
    }

    /** Waits for an alert dialog whose message (or list of choices) contains the text. */
    static AlertDialog dialog(String text) throws Exception {
        SdkTestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getMessage()).contains(text)
                    || shadowOf(d).getItems() != null && java.util.Arrays.toString(shadowOf(d).getItems()).contains(text));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** The URL of the page the screen asked the browser to open. */
    static String browsed(SquareActivity a) throws Exception {
        SdkTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** Runs an SDK call and waits for its result code. */
    static <T> int status(Consumer<OnFinishedListener<T>> call) throws Exception {
        return (Integer) SdkTestSupport.callCode(call)[0];
    }

    /** Runs an SDK call and waits for its result; fails unless it succeeds. */
    static <T> T fetch(Consumer<OnFinishedListener<T>> call) throws Exception {
        return SdkTestSupport.call(call);
    }

    static SquareUserProfile profile() throws Exception {
        return ScreenSupport.<SquareUserProfile>fetch(l -> SquareUserProfile.getProfile(app(), l));
    }

    static SquareMyRoomInfo room() throws Exception {
        return ScreenSupport.<SquareMyRoomInfo>fetch(l -> SquareMyRoomInfo.getInfoFromServer(app(), null, l));
    }

    /** The user fills in the web account register page the app opened; the server then sends the browser back to the app. */
    static void registerWebAccount(String registerUrl) throws Exception {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(
                registerUrl + "&mail_address=u" + System.nanoTime() + "@example.com&password=secret1").openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
    }

    /** What the stand-in server printed so far (it logs what no API reads back, e.g. reports). */
    static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/server/server.log")), "UTF-8");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
