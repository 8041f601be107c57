package jp.synotia.sdk;

import static jp.synotia.sdk.SdkTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper for the SDK screens: devices (each a new user of the stand-in server, signed in through the SDK),
 * SquareActivity opened from NoahParty's intent as the game opens it, and what the screen shows.
 */
final class SquareScreenDriver {
    static final String[] PREFS = {"noah_id", "jp.synotia.sdk.square_login", "jp.synotia.sdk.square_pref"};
    /** The game id devices set up with; a test may take its own so that no other test's data meets it. */
    static String game = "game";
    SquareActivity activity;
    ActivityController<SquareActivity> controller;

    /** A device: its preferences (id, tokens, flags) and its user's profile on the server. */
    static final class Device {
        final Map<String, Map<String, ?>> prefs = new HashMap<>();
        SquareUserProfile profile;
        String sid() { return profile.getSquareId(); }
    }

    /** The game's play listener; keeps the last (square id, plaza id, rule id). */
    static final class Plays implements NoahParty.OnPlayListener {
        String[] last;
        @Override public void onPlay(String key, String playId, String playerList) { last = new String[] {key, playId, playerList}; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel out, int flags) {}
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** A new device whose user signed in and, given a nickname, agreed to the terms and took it, through NoahParty. */
    static Device newDevice(String nickname) throws Exception {
        SdkTestSupport.newDevice(context());
        signin(game);
        if (nickname != null) {
            call(l -> NoahParty.agreeToTerms((c, r) -> l.onFinished(c, r, null)));
            call(l -> NoahParty.setPartyNickName(nickname, (c, r) -> l.onFinished(c, r, null)));
        }
        Device d = new Device();
        d.profile = call(l -> SquareUserProfile.getProfile(context(), l));
        save(d);
        return d;
    }

    /** NoahParty set up for the game, and its user signed in on this device. */
    static void signin(String game) throws Exception {
        NoahParty.setup(context(), "app", "secret", game);
        call(l -> NoahParty.signin(c -> l.onFinished(c, null, null)));
    }

    static void save(Device d) {
        for (String p : PREFS) d.prefs.put(p, new HashMap<>(context().getSharedPreferences(p, 0).getAll()));
    }

    /** Back on an earlier device: its preferences, and the SDK started afresh as when the app starts again. */
    static void use(Device d) throws Exception {
        SdkTestSupport.reset();
        for (String p : PREFS) {
            SharedPreferences.Editor e = context().getSharedPreferences(p, 0).edit().clear();
            d.prefs.get(p).forEach((k, o) -> {
                if (o instanceof String) e.putString(k, (String) o);
                else if (o instanceof Boolean) e.putBoolean(k, (Boolean) o);
                else if (o instanceof Integer) e.putInt(k, (Integer) o);
                else e.putLong(k, (Long) o);
            });
            e.commit();
        }
        NoahParty.setup(context(), "app", "secret", game);
    }

    /** Friends through the other user's invite link, opened on this device as the deep link is. */
    static void befriend(Device other) throws Exception {
        call(l -> NoahParty.openUri(Uri.parse("com.calvotor.sonicdashclub.party://invite?t=invite&u=" + other.profile.getUserId() + "&v="
                + Uri.parse(other.profile.getInviteUrl()).getQueryParameter("v")), (type, c, o) -> l.onFinished(c, null, null)));
    }

    /** A plaza of rule 1 ("Score ranking") made by the current user, friends invited; with min 1 it closes after a second. */
    static String plaza(String name, int target, int min, boolean approval, String... invited) throws Exception {
        SquarePlazaInputData d = new SquarePlazaInputData();
        d.setName(name); d.setTarget(target); d.setRuleId("1"); d.setMinPlayers(min); d.setMaxPlayers(5);
        d.setTimelimit(min == 1 ? 1 : 3600); d.setFeatureId(1); d.setIsApproval(approval);
        String id = SdkTestSupport.<SquarePlazaInfo>call(l -> SquarePlaza.registerPlaza(context(), d, l)).getId();
        if (invited.length > 0) SdkTestSupport.<Void>call(l -> SquarePlaza.inviteFriendsToPlaza(context(), id, null, Arrays.asList(invited), l));
        return id;
    }

    static SquarePlazaDetail detail(String id) throws Exception {
        return call(l -> SquarePlaza.getPlazaDetail(context(), id, l));
    }

    /** Opens SquareActivity from the intent; on a device's first opening, starts from the welcome tutorial. */
    SquareActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SquareActivity.class, intent).setup();
        activity = controller.get();
        SdkTestSupport.waitFor(() -> find(SquareTutorialFragment.class) != null || activity.hasAddedFragment());
        if (find(SquareTutorialFragment.class) != null) {
            ViewPager pager = find(SquareTutorialFragment.class).getView().findViewById(R.id.jp_synotia_sdk_tutorialPager);
            pager.setCurrentItem(3);
            idle();
            click(pager, "Start");
            SdkTestSupport.waitFor(() -> find(SquareTutorialFragment.class) == null);
        }
        idle();
        return activity;
    }

    static void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the SDK's icon downloader holds the url's icon, then lets the screens take it. */
    static void awaitIcon(String url) throws Exception {
        CachedIconDownloader icons = CachedIconDownloader.getInstance(context());
        SdkTestSupport.waitFor(() -> {
            boolean[] cached = {false};
            icons.downloadIcon(url, (r, u, b) -> cached[0] = true);
            return cached[0];
        });
        idle();
    }

    /** Lets the SDK's timers on the main looper run for the time given. */
    static void later(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static void all(FragmentManager fm, List<Fragment> out) {
        if (fm.getFragments() != null) for (Fragment f : fm.getFragments()) {
            if (f != null) {
                out.add(f);
                all(f.getChildFragmentManager(), out);
            }
        }
    }

    /** The shown fragment or dialog of the class, or null. */
    <T> T find(Class<T> c) {
        List<Fragment> l = new ArrayList<>();
        all(activity.getSupportFragmentManager(), l);
        for (Fragment f : l) {
            Object d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (c.isInstance(f) && (d != null ? ((android.app.Dialog) d).isShowing() : f.isVisible())) return c.cast(f);
        }
        return null;
    }

    <T> T await(Class<T> c) throws Exception {
        SdkTestSupport.waitFor(() -> find(c) != null);
        return find(c);
    }

    /** The message of the shown alert dialog. */
    String alert() throws Exception {
        return shadowOf((AlertDialog) await(SquareAlertDialog.class).getDialog()).getMessage().toString();
    }

    /** Presses a button (Dialog.BUTTON_*) of the shown alert dialog. */
    void answer(int button) throws Exception {
        ((AlertDialog) await(SquareAlertDialog.class).getDialog()).getButton(button).performClick();
        idle();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.jp_synotia_sdk_squareTitleView)).getText().toString();
    }

    /** Every shown text under the view. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    /** Touches the shown text (the first that contains it): the click reaches the clickable view holding it. */
    static void click(View root, String text) throws Exception {
        View v = withText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Each row of the list under the view, drawn by its adapter: its texts joined by "|". */
    static List<String> rows(View root) {
        ListView list = find(root, ListView.class);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Waits until the list under the view shows these rows; fails with what it shows. */
    static void expectRows(View root, String... expected) throws Exception {
        try {
            SdkTestSupport.waitFor(() -> rows(root).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), rows(root));
        }
    }

    /** Touches a row of the list under the view (by position, or the first showing the text), or the text in it. */
    static void clickRow(View root, int pos) throws Exception {
        ListView list = find(root, ListView.class);
        View row = list.getAdapter().getView(pos, null, list);
        if (row.isClickable()) row.performClick();
        else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    static void clickRow(View root, String text) throws Exception {
        clickRow(root, rowOf(root, text));
    }

    static void clickInRow(View root, String text) throws Exception {
        ListView list = find(root, ListView.class);
        click(list.getAdapter().getView(rowOf(root, text), null, list), text);
    }

    private static int rowOf(View root, String text) {
        List<String> rows = rows(root);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError("no row \"" + text + "\" in " + rows);
    }
}
