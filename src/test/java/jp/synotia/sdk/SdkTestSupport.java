package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the SDK's singletons outlive a test in Robolectric's class loader, so each test starts
 * them afresh; the SDK works on its own thread, so tests run the main looper until a result is there.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {}

    public static void reset() throws Exception {
        Field thread = SquareThread.class.getDeclaredField("INSTANCE");
        thread.setAccessible(true);
        if (thread.get(null) != null) ((SquareThread) thread.get(null)).quit();
        for (Class<?> c : new Class<?>[] {SquareThread.class, SquareNotice.class, SquareManager.class,
                SquareNetwork.class, CachedIconDownloader.class, SquareLoginManager.class}) {
            clear(c, "INSTANCE");
        }
        clear(NoahParty.class, "mContext");
        // Made on the main thread: made by a task left from the last test, it would wait for a main
        // looper that no longer runs, holding the lock that getInstance needs.
        SquareNetwork.getInstance(RuntimeEnvironment.getApplication());
        UnityPlayer.messages.clear();
    }

    /** A second device in the same test: the SDK afresh, and no preferences (device id, login) left. */
    public static void newDevice(Context context) throws Exception {
        reset();
        String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
        for (String f : files == null ? new String[0] : files) {
            context.getSharedPreferences(f.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs an SDK call and returns its result; fails on an error code. */
    public static <T> T call(Consumer<OnFinishedListener<T>> fn) throws Exception {
        Object[] r = callCode(fn);
        assertEquals("error " + r[1], 0, r[0]);
        @SuppressWarnings("unchecked") T t = (T) r[1];
        return t;
    }

    /** Runs an SDK call: {code, result or message}. */
    public static <T> Object[] callCode(Consumer<OnFinishedListener<T>> fn) throws Exception {
        Object[] r = {null, null};
        fn.accept((code, result, message) -> { r[1] = code == 0 ? result : message; r[0] = code; });
        SdkTestSupport.waitFor(() -> r[0] != null);
        return r;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the activity started, once it has started one. */
    public static Intent started(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for the next message to the game's "NoahParty" object for method, takes it off the list, returns its argument. */
    public static String awaitMessage(String method) throws Exception {
        String prefix = "NoahParty." + method + "(";
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        UnityPlayer.messages.remove(m);
                        found[0] = m.substring(prefix.length(), m.length() - 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The browser's part on a stand-in page that answers with a redirect: GET the url (POST form, if any), return Location. */
    public static String redirect(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            assertEquals(url, 302, c.getResponseCode());
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }
}
