package jp.synotia.sdk;

import static jp.synotia.sdk.SdkTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the friend and notice screens: users signed in through the SDK, and the screen as a user sees it. */
final class SocialTestSupport {
    private SocialTestSupport() {}

    static final String LOGIN = "jp.synotia.sdk.square_login";

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Signs in for a game on the device with this SDK uuid (null: a new device, so a new user); its profile, plus "uuid". */
    static JSONObject user(String uuid, String game) throws Exception {
        SdkTestSupport.reset();
        app().getSharedPreferences(LOGIN, Context.MODE_PRIVATE).edit().clear().commit();
        if (uuid != null) {
            SquareLoginInfo info = new SquareLoginInfo(app(), LOGIN);
            info.setUuid(uuid);
            info.save();
        }
        NoahParty.setup(app(), "app", "secret", game);
        int[] code = {-100};
        NoahParty.signin(c -> code[0] = c);
        SdkTestSupport.waitFor(() -> code[0] != -100);
        assertEquals(0, code[0]);
        JSONObject[] p = {null};
        NoahParty.retrieveProfile((s, r) -> p[0] = r.toJSON());
        SdkTestSupport.waitFor(() -> p[0] != null);
        return p[0].put("uuid", SquareLoginInfo.load(app(), LOGIN).getUuid());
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

    /**
     * Opens the SDK UI at a scene as the app does, for a user who agreed to the terms and whose device keeps the SDK's
     * flags of a finished tutorial, a registered name and a seen friends guide (as after the first run).
     */
    static SquareActivity open(int scene) throws Exception {
        send(l -> NoahParty.agreeToTerms((s, v) -> l.onFinished(s, null, null)));
        SquarePref pref = SquareManager.getInstance(app()).pref();
        pref.setShownTutorial(true);
        pref.setRegisteredName(true);
        pref.setShownGuideFriend(true);
        pref.save();
        return Robolectric.buildActivity(SquareActivity.class, NoahParty.createNoahPartyIntent(scene)).setup().get();
    }

    /** Runs the main looper for a frame, so the screen is laid out as after a tap on a device. */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    static View find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (v.isShown()) return v;
        return null;
    }

    /** Waits until a view showing this text is on screen. */
    static View view(SquareActivity a, String text) throws Exception {
        View[] v = {null};
        SdkTestSupport.waitFor(() -> (v[0] = find(a.getWindow().getDecorView(), text)) != null);
        return v[0];
    }

    static void gone(SquareActivity a, String text) throws Exception {
        SdkTestSupport.waitFor(() -> find(a.getWindow().getDecorView(), text) == null);
    }

    static void click(SquareActivity a, String text) throws Exception {
        view(a, text).performClick();
        idle();
    }

    static void click(SquareActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks the list row that shows this text. */
    static void clickRow(SquareActivity a, String text) throws Exception {
        ((View) view(a, text).getParent()).performClick();
        idle();
    }

    static String string(int id, Object... args) { return app().getString(id, args); }

    /** Waits for the dialog with this message. */
    static AlertDialog dialog(String message) throws Exception {
        SdkTestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().contains(message);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(String message, int button) throws Exception {
        dialog(message).getButton(button).performClick();
        idle();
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

    /** The texts each row of a list shows, a row's texts joined by "|". */
    static List<String> rows(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
        return out;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
        }
        return b.toString();
    }
}
