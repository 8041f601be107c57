package jp.synotia.sdk;

import static jp.synotia.sdk.SdkTestSupport.call;
import static jp.synotia.sdk.SquareScreenDriver.idle;
import static jp.synotia.sdk.SquareScreenDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers for the friend, notice, my-room, phone and other screen tests: users signed in through the SDK,
 * SquareActivity as the app opens it for a returning user, and what its screens show.
 */
final class ScreenSupport {
    private ScreenSupport() {}

    static final String LOGIN = "jp.synotia.sdk.square_login";

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A new device: the SDK afresh, no preferences left, signed in, terms agreed and nickname set through NoahParty. */
    static void signIn(String nickname) throws Exception {
        SquareScreenDriver.newDevice(nickname);
        returning();
    }

    /** A returning user: the welcome tutorial, the name and the friends guide were seen on the first run. */
    private static void returning() {
        SquarePref pref = SquareManager.getInstance(app()).pref();
        pref.setShownTutorial(true);
        pref.setRegisteredName(true);
        pref.setShownGuideFriend(true);
        pref.save();
    }

    /** Signs in for a game on the device with this SDK uuid (null: a new device, so a new user); its profile, plus "uuid". */
    static JSONObject user(String uuid, String game) throws Exception {
        SdkTestSupport.newDevice(app());
        if (uuid != null) {
            SquareLoginInfo info = new SquareLoginInfo(app(), LOGIN);
            info.setUuid(uuid);
            info.save();
        }
        SquareScreenDriver.signin(game);
        NoahPartyUserProfile p = call(l -> NoahParty.retrieveProfile((s, r) -> l.onFinished(s, r, null)));
        return p.toJSON().put("uuid", SquareLoginInfo.load(app(), LOGIN).getUuid());
    }

    static JSONObject user() throws Exception { return user(null, "game"); }

    static JSONObject as(JSONObject u) throws Exception { return user(u.getString("uuid"), "game"); }

    static String sid(JSONObject u) { return u.optString("noahparty_id"); }

    static String nick(JSONObject u) { return u.optString("nickname"); }

    static void send(Consumer<OnFinishedListener<Void>> c) throws Exception { call(c); }

    /** A new user, playing the game or not, who became u's friend through u's invite link. */
    static JSONObject friendOf(JSONObject u, String game) throws Exception {
        JSONObject f = user(null, game);
        Uri link = Uri.parse(u.getString("invite_url"));
        send(l -> SquareFriend.addDirectly(app(), link.getQueryParameter("u"), link.getQueryParameter("v"), l));
        return f;
    }

    /** Registers and confirms a new phone number for the signed-in user, as the phone screens do. */
    static String phone() throws Exception {
        String number = "090" + (10000000 + new Random().nextInt(90000000));
        send(l -> SquareContacts.registerPhoneNumber(app(), number, "81", l));
        send(l -> SquareContacts.activatePhoneNumber(app(), "1234", l));
        return number;
    }

    /** The signed-in user's list as the SDK loads it from the server: friends (mode 0 shown, 2 hidden) or requests (type 4). */
    static List<String> names(int mode, int type) throws Exception {
        SquareFriend list = new SquareFriend();
        list.setMode(mode);
        list.setLoadListType(type);
        send(l -> { list.setOnFinishedListener((c, r, m) -> l.onFinished(c, null, m)); list.loadInfoList(app(), true); });
        List<String> out = new ArrayList<>();
        for (SquareFriendInfo f : list.getInfoList()) out.add(f.getNickName());
        return out;
    }

    /** The signed-in user's notices as the SDK loads them from the server, newest first. */
    static List<SquareNoticeInfo> notices() throws Exception {
        SquareNotice n = SquareNotice.getInstance(app());
        send(l -> { n.setOnFinishedListener((c, r, m) -> l.onFinished(c, null, m)); n.loadInfoList(app(), true); });
        return new ArrayList<>(n.getInfoList());
    }

    /** Opens the SDK UI at a scene as the app does, for a returning user who agreed to the terms. */
    static SquareActivity open(int scene) throws Exception {
        send(l -> NoahParty.agreeToTerms((s, v) -> l.onFinished(s, null, null)));
        returning();
        return Robolectric.buildActivity(SquareActivity.class, NoahParty.createNoahPartyIntent(scene)).setup().get();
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

    static <T extends View> T view(SquareActivity a, int id) throws Exception {
        idle();
        T v = a.findViewById(id);
        assertNotNull(v);
        return v;
    }

    /** Waits until a view showing this text is on screen. */
    static View view(SquareActivity a, String text) throws Exception {
        View[] v = {null};
        SdkTestSupport.waitFor(() -> (v[0] = withText(a.getWindow().getDecorView(), text)) != null);
        return v[0];
    }

    static void gone(SquareActivity a, String text) throws Exception {
        SdkTestSupport.waitFor(() -> withText(a.getWindow().getDecorView(), text) == null);
    }

    static void click(SquareActivity a, int id) throws Exception {
        view(a, id).performClick();
        idle();
    }

    static void click(SquareActivity a, String text) throws Exception {
        view(a, text).performClick();
        idle();
    }

    /** Clicks the list row that shows this text. */
    static void clickRow(SquareActivity a, String text) throws Exception {
        ((View) view(a, text).getParent()).performClick();
        idle();
    }

    static String text(SquareActivity a, int id) throws Exception {
        return ((TextView) view(a, id)).getText().toString();
    }

    static String string(int id, Object... args) { return app().getString(id, args); }

    static AlertDialog dialog(int textId) throws Exception {
        return dialog(app().getString(textId));
    }

    /** Waits for an alert dialog whose message (or list of choices) contains the text. */
    static AlertDialog dialog(String text) throws Exception {
        SdkTestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getMessage()).contains(text)
                    || d.getListView() != null && Arrays.toString(shadowOf(d).getItems()).contains(text));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) throws Exception {
        d.getButton(button).performClick();
        idle();
    }

    static void press(String message, int button) throws Exception {
        press(dialog(message), button);
    }

    /** The URL of the page the screen asked the browser to open. */
    static String browsed(SquareActivity a) throws Exception {
        Intent i = SdkTestSupport.started(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    static SquareUserProfile profile() throws Exception {
        return call(l -> SquareUserProfile.getProfile(app(), l));
    }

    static SquareMyRoomInfo room() throws Exception {
        return call(l -> SquareMyRoomInfo.getInfoFromServer(app(), null, l));
    }

    /** The user fills in the web account register page the app opened; the server then sends the browser back to the app. */
    static void registerWebAccount(String registerUrl) throws Exception {
        SdkTestSupport.redirect(registerUrl + "&mail_address=u" + System.nanoTime() + "@example.com&password=secret1", null);
    }

    /** What the stand-in server printed so far (it logs what no API reads back, e.g. reports). */
    static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/server/server.log")), "UTF-8");
    }

    /** Drags a finger over the view from one height to another, as a user scrolls or pulls it. */
    static void swipe(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Pulls the list down to refresh it. The support library calls the screen's listener when the spinner's view
     * animation ends, which Robolectric never draws, so the listener is called as that end would.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        idle();
    }
}
