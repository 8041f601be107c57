/*
 * Converts a dip size to pixels with rounding: 3 dip at density 1.5 gives (int)(4.5 + 0.5) = 5.
 */
package jp.synotia.sdk;

import android.util.DisplayMetrics;

class BitmapUtil {
    /**
     * dip単位の値を画面密度に合わせたピクセル数に変換する
     */
    public static int dipToPixel(DisplayMetrics metrics, int dip) {
        return (int) (dip * metrics.density + 0.5f);
    }
}
