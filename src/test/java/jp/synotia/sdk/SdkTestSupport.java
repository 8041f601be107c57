package jp.synotia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: the SDK's singletons outlive a test in Robolectric's class loader, so each test starts
 * them afresh; the SDK works on its own thread, so tests run the main looper until a result is there.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {}

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {SquareThread.class, SquareNotice.class, SquareManager.class,
                SquareNetwork.class, CachedIconDownloader.class, SquareLoginManager.class}) {
            clear(c, "INSTANCE");
        }
        clear(NoahParty.class, "mContext");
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

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
