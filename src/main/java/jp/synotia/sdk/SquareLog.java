/*
 * Wraps android.util.Log so every message goes out under one fixed tag, and only when a condition
 * holds. Each level has a form that takes an explicit condition and a shorter form that falls back
 * to the process-wide debug flag set through setDebugMode.
 */
package jp.synotia.sdk;

import android.util.Log;

class SquareLog {
    /**
     * Shared by all callers. It is false by default, so the overloads without a condition print
     * nothing until setDebugMode(true) is called.
     */
    private static boolean sIsDebugMode = false;

    private static boolean defaultCondition() {
        return sIsDebugMode;
    }

    public static void v(boolean condition, String log) {
        if (condition) {
            Log.v("NoahPlaySDK", log);
        }
    }

    public static void v(String log) {
        v(defaultCondition(), log);
    }

    public static void i(boolean condition, String log) {
        if (condition) {
            Log.i("NoahPlaySDK", log);
        }
    }

    public static void i(String log) {
        i(defaultCondition(), log);
    }

    public static void d(boolean condition, String log) {
        if (condition) {
            Log.d("NoahPlaySDK", log);
        }
    }

    public static void d(String log) {
        d(defaultCondition(), log);
    }

    public static void w(boolean condition, String log) {
        if (condition) {
            Log.w("NoahPlaySDK", log);
        }
    }

    public static void w(String log) {
        w(defaultCondition(), log);
    }

    /**
     * Passes th along so Log.e also prints its stack trace. The overload below logs the message
     * alone.
     */
    public static void e(boolean condition, String log, Throwable th) {
        if (condition) {
            Log.e("NoahPlaySDK", log, th);
        }
    }

    public static void e(String log, Throwable th) {
        e(defaultCondition(), log, th);
    }

    public static void e(boolean condition, String log) {
        if (condition) {
            Log.e("NoahPlaySDK", log);
        }
    }

    public static void e(String log) {
        e(defaultCondition(), log);
    }

    /**
     * Affects every later call of the overloads without a condition, on any thread, because the
     * flag is a single static field.
     */
    public static void setDebugMode(boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }
}
