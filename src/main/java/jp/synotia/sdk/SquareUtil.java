/*
 * Static helpers for an SDK that handle several unrelated jobs: dates in server and UI formats,
 * localized duration labels, intent checks and browser launch, styled text and input filters,
 * content-URI paths, downsampled image decoding and PNG export, server error codes mapped to
 * string resources, and AES-CBC, HMAC-SHA256 and random-byte crypto. The helpers share only the
 * constants at the top and keep no state between calls. loadScaledPNGImage chains loadScaledBitmap
 * into createPNGImage, and getFilePath hands content URIs to getFilePathForKitKat on API 19 and
 * later. Many failures are logged through SquareLog and returned as null, so callers must check
 * results.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SquareUtil {
    /**
     * trim strips this as whitespace, together with every char at or below ' '.
     */
    private static final char IDEOGRAPHIC_SPACE = '\u3000';

    /**
     * stringToDate and dateToStringForServer share this pattern, so text written by one parses
     * back with the other; HH is the 24-hour clock, and with no zone field both use the device
     * default time zone.
     */
    private static final String DATE_FORMAT_FOR_SERVER = "yyyy-MM-dd HH:mm:ss";

    /**
     * The *_IN_SEC values serve createTimelimitString, which counts seconds; the *_IN_MSEC values
     * serve dateToStringForUI, which works on millisecond differences, e.g. DAY_IN_MSEC =
     * 86,400,000.
     */
    private static final long SEC_IN_MSEC  = 1000;
    private static final long MIN_IN_SEC   = 60;
    private static final long HOUR_IN_SEC  = 60 * MIN_IN_SEC;
    private static final long DAY_IN_SEC   = 24 * HOUR_IN_SEC;
    private static final long MIN_IN_MSEC  = 60 * SEC_IN_MSEC;
    private static final long HOUR_IN_MSEC = 60 * MIN_IN_MSEC;
    private static final long DAY_IN_MSEC  = 24 * HOUR_IN_MSEC;

    /**
     * findAll calls this single-method test once per element to decide what to keep.
     */
    public interface Predicate<T> {
        public boolean test(T thing);
    }

    /**
     * Builds a new list of the matching elements in their input order and leaves the input
     * untouched; an empty input gives an empty list.
     */
    public static <T> List<T> findAll(List<T> list, Predicate<T> predicate) {
        List<T> founds = new ArrayList<T>();
        for (T t : list) {
            if (predicate.test(t)) {
                founds.add(t);
            }
        }
        return founds;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date stringToDate(final String dateString) {
        // A new formatter per call keeps any SimpleDateFormat instance, which is not thread-safe,
        // from being shared between callers.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_FOR_SERVER);
        Date date = null;
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            // On a parse failure the error is only logged and null is returned, so callers must
            // handle a null Date.
            SquareLog.e(false, e.getMessage(), e);
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToStringForServer(final Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_FOR_SERVER);
        return formatter.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToStringForUI(final Resources res, final Date date) {
        final String formatString;
        Calendar now = Calendar.getInstance();
        // A positive difference means the date is in the past; a future date skips the relative
        // labels and falls through to the absolute format below.
        long diffInMsec = now.getTimeInMillis() - date.getTime();
        if (diffInMsec >= 0) {
            // Integer division truncates, e.g. a 150,000 ms difference is not below 60,000 but is
            // below 3,600,000, so it prints 150000/60000 = 2 minutes ago.
            if (diffInMsec < MIN_IN_MSEC) {
                return res.getString(R.string.jp_synotia_sdk_square_label_second_before, (diffInMsec / SEC_IN_MSEC));
            } else if (diffInMsec < HOUR_IN_MSEC) {
                return res.getString(R.string.jp_synotia_sdk_square_label_minute_before, (diffInMsec / MIN_IN_MSEC));
            } else if (diffInMsec < DAY_IN_MSEC) {
                return res.getString(R.string.jp_synotia_sdk_square_label_hour_before, (diffInMsec / HOUR_IN_MSEC));
            }
        }

        // Reached for dates a day or more old and for future dates; a date in the same calendar
        // year as now uses the format resource without the year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            formatString = res.getString(R.string.jp_synotia_sdk_square_date_format_without_year);
        } else {
            formatString = res.getString(R.string.jp_synotia_sdk_square_date_format_with_year);
        }
        // The pattern comes from resources, which is why the lint warning on the method is
        // suppressed.
        SimpleDateFormat formatter =new SimpleDateFormat(formatString);
        return formatter.format(date);
    }

    /**
     * Splits a second count into days, hours and minutes and drops leftover seconds, e.g. 90,061 s
     * gives 1 day, 3,661 s remaining, then 1 hour and 61 % 3600 / 60 = 1 minute, so the
     * day_hour_min string.
     */
    public static String createTimelimitString(Resources res, long timelineSeconds) {
        long days = timelineSeconds / DAY_IN_SEC;
        timelineSeconds = timelineSeconds % DAY_IN_SEC;
        long hours = timelineSeconds / HOUR_IN_SEC;
        long mins = (timelineSeconds % HOUR_IN_SEC) / MIN_IN_SEC;

        // The branch order picks the string with only the non-zero units; an input below 60 leaves
        // all three at zero and lands here with 0 minutes.
        if (days == 0 && hours == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_min, mins);
        } else if (days == 0 && mins == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_hour, hours);
        } else if (hours == 0 && mins == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_day, days);
        } else if (days == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_hour_min, hours, mins);
        } else if (hours == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_day_min, days, mins);
        } else if (mins == 0) {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_day_hour, days, hours);
        } else {
            return res.getString(R.string.jp_synotia_sdk_square_spinner_day_hour_min, days, hours, mins);
        }
    }
    public static boolean canOpenIntentUri(Context context, String uriString) {
        // Wraps the string in a VIEW intent and lets canOpenIntent decide.
        return canOpenIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
    }

    public static boolean canOpenIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 applies no MATCH_DEFAULT_ONLY restriction; the result is true when at least one
        // activity resolves the intent.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        return apps.size() > 0;
    }

    /**
     * Puts the separator between elements but not after the last one; an empty list gives "", and
     * a null element throws on toString.
     */
    public static String createStringWithSepareterStringFromArray(List<?> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i).toString());
            if (i != list.size() - 1) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Styles only the first occurrence of spanTarget; when the target is null, empty or absent,
     * the original String is returned unchanged.
     */
    public static CharSequence createSpannedMessageIfNeeded(Context context, String text, String spanTarget) {
        CharSequence spannedText = text;
        if (spanTarget != null && spanTarget.length() != 0) {
            int spanIdx = text.indexOf(spanTarget);
            if (spanIdx >= 0) {
                SpannableString ss = new SpannableString(text);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
                // Converts 15 sp to pixels and rounds to nearest, e.g. scaledDensity 2.0 gives
                // 30.5, cast to 30.
                int textSize = (int) (scaledDensity * 15.0 + 0.5);
                AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(textSize);
                // Both spans cover the same range, and exclusive-exclusive flags keep text typed
                // at either edge unstyled.
                ss.setSpan(boldSpan, spanIdx, spanIdx + spanTarget.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(textSizeSpan, spanIdx, spanIdx + spanTarget.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannedText = ss;
            }
        }
        return spannedText;
    }

    public static void openExternalBrowser(Fragment fragment, String url) {
        // Passes a null activity; the three-argument method uses the fragment whenever it is
        // non-null.
        SquareUtil.openExternalBrowser(null, fragment, url);
    }

    public static void openExternalBrowser(Activity activity, String url) {
        SquareUtil.openExternalBrowser(activity, null, url);
    }

    public static void openExternalBrowser(Activity activity, Fragment fragment, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent != null) {
            // The activity is used only when fragment is null, so one of the two must be non-null.
            if (fragment == null) {
                activity.startActivity(intent);
            } else {
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * Matches tab, newline, vertical tab, form feed and carriage return; the ordinary space is not
     * in the class.
     */
    public static final Pattern INAVLID_SPACE_PATTERN = Pattern.compile("[\\t\\n\\x0B\\f\\r]");

    public static final InputFilter INVALID_SPACE_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The matcher runs over the whole source, so each match becomes a single space, e.g.
            // pasted "a\nb" is inserted as "a b"; text without such characters passes unchanged.
            Matcher matcher = INAVLID_SPACE_PATTERN.matcher(source);
            if (matcher.find(0)) {
                return matcher.replaceAll(" ");
            } else {
                return source;
            }
        }
    };

    public static String getFilePath(Context context, Uri uri) {
        // Only the file and content schemes yield a path. Any other scheme, or a query that
        // returns no cursor or no row, gives null.
        String scheme = uri.getScheme();
        String filePath = null;
        if ("file".equals(scheme)) {
            // For a file URI the path is read straight from the URI with no query.
            filePath = uri.getPath();
        } else if ("content".equals(scheme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Runs the same DATA-column query as the branch below, but through the
                // six-argument query overload.
                filePath = getFilePathForKitKat(context, uri);
            } else {
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor != null) {
                    // The first column of the first row holds the path; an empty cursor gives
                    // null, and the cursor is closed in either case.
                    filePath = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    /**
     * Queries the DATA column with a null cancellation signal and returns the first row's value,
     * or null when the query gives no cursor or no row.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getFilePathForKitKat(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null, null);
        String filePath = null;
        if (cursor != null) {
            filePath = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
        }
        return filePath;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri, int minWidth, int minHeight) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
            // stream is then closed and set to null so the finally block does not close it again.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opt);
            is.close();
            is = null;
            // Ratios of the image size to the requested minimums, which decide below whether to
            // downsample.
            float scaleW = (float)opt.outWidth / (float)minWidth;
            float scaleH = (float)opt.outHeight / (float)minHeight;
            SquareLog.d(false, "loadScaledBitmap imageW:" + opt.outWidth + " imageH:" + opt.outHeight);
            SquareLog.d(false, "loadScaledBitmap scaleW:" + scaleW + " scaleH:" + scaleH);
            // Downsampling needs both ratios above 2, e.g. a 1200x800 image against 500x500 gives
            // 2.4 and 1.6, so it is decoded at full size.
            if (!(scaleW > 2.0f && scaleH > 2.0f)) {
                SquareLog.d(false, "loadScaledBitmap notscaled");
                is = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } else {
                // largest power of two below the scale factor, at least 2
                int maxScale = (int) Math.floor(Math.max(scaleW, scaleH));
                int nextScale = 2;
                int scale = nextScale;
                // For a 4000x3000 image and a 500x500 minimum, the ratios are 8 and 6 and maxScale
                // is 8. The loop stops with scale 4, which gives a 1000x750 bitmap. Any larger
                // ratio below 4 keeps scale at 2.
                while (maxScale > nextScale) {
                    scale = nextScale;
                    nextScale = nextScale * 2;
                }
                opt.inJustDecodeBounds = false;
                // With inSampleSize 4 the decoder keeps one pixel in four along each dimension,
                // cutting memory by sixteen.
                opt.inSampleSize = scale;
                SquareLog.d(false, "loadScaledBitmap sample size: " + scale);
                is = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(is, null, opt);
                is.close();
            }
        } finally {
            // Closes a stream left open when an open or decode call throws partway.
            if (is != null) {
                is.close();
            }
        }
        // decodeStream returns null for data it cannot decode, so a null result is possible here
        // without an exception.
        return bmp;
    }

    public static final InputFilter NUM_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // matches() needs the whole inserted chunk to be ASCII digits; otherwise "" is
            // returned, cancelling the insertion, e.g. pasting "12a" inserts nothing.
            Matcher matcher = NUM_PATTERN.matcher(source);
            if (!matcher.matches()) {
                source = "";
            }
            return source;
        }
    };
    /**
     * Declared after NUM_FILTER but read only when the filter runs. The pattern also matches empty
     * input, so deletions, whose source is empty, pass the filter.
     */
    public static final Pattern NUM_PATTERN = Pattern.compile("^[0-9]*$");

    /**
     * Works like String.trim but also strips IDEOGRAPHIC_SPACE from both ends; all-blank input
     * gives an empty subsequence.
     */
    public static CharSequence trim(CharSequence source) {
        int start=0;
        int end= source.length();
        while (start<end && (source.charAt(start)<=' ' || source.charAt(start) == IDEOGRAPHIC_SPACE)) {
            start++;
        }
        while (end>start && (source.charAt(end-1)<=' ' || source.charAt(end-1) == IDEOGRAPHIC_SPACE)) {
            end--;
        }
        return source.subSequence(start,end);
    }

    public static int getStringIdFromServerErrorCode(int serverErrorCode) {
        // Several codes share one message; any code not listed leaves 0, which is never a valid
        // resource id, so callers must treat 0 as no message.
        int stringId = 0;

        switch (serverErrorCode) {
        case 3001:
        case 3005:
            stringId = R.string.jp_synotia_sdk_square_message_requesting_friend;
            break;
        case 3002:
            stringId = R.string.jp_synotia_sdk_square_message_received_request;
            break;
        case 3003:
        case 3006:
        case 3008:
            stringId = R.string.jp_synotia_sdk_square_message_already_friend;
            break;
        case 5008:
        case 6002:
        case 8001:
            stringId = R.string.jp_synotia_sdk_square_message_includes_taboo;
            break;
        case 1098:
            stringId = R.string.jp_synotia_sdk_square_message_maintainance;
            break;
        case 4016:
            stringId = R.string.jp_synotia_sdk_square_message_not_friend;
            break;
        case 4012:
            stringId = R.string.jp_synotia_sdk_square_message_plaza_already_finished;
            break;
        case 4014:
            stringId = R.string.jp_synotia_sdk_square_message_includes_taboo;
            break;
        case 4011:
            stringId = R.string.jp_synotia_sdk_square_message_over_plaza_members;
            break;
        case 4017:
            stringId = R.string.jp_synotia_sdk_square_message_plaza_deleted;
            break;
        case 4009:
            stringId = R.string.jp_synotia_sdk_square_message_plaza_failed_to_delete;
            break;
        case 4018:
            stringId = R.string.jp_synotia_sdk_square_message_too_many_plazas;
            break;
        case 5012:
            stringId = R.string.jp_synotia_sdk_square_message_invalid_password;
            break;
        case 5013:
            stringId = R.string.jp_synotia_sdk_square_message_not_registered_mail;
            break;
        case 5011:
            stringId = R.string.jp_synotia_sdk_square_message_invalid_mail_address;
            break;
        case 5014:
            stringId = R.string.jp_synotia_sdk_square_message_illegal_password;
            break;
        case 5001:
            stringId = R.string.jp_synotia_sdk_square_message_already_registered_mail;
            break;
        case 7003:
            stringId = R.string.jp_synotia_sdk_square_message_invalid_phone_number;
            break;
        case 7002:
            stringId = R.string.jp_synotia_sdk_square_message_expired_authenticate_number;
            break;
        case 7004:
            stringId = R.string.jp_synotia_sdk_square_message_invalid_authentication_number;
            break;
        case 7001:
            stringId = R.string.jp_synotia_sdk_square_message_registed_phone_number;
            break;
        case 6004:
            stringId = R.string.jp_synotia_sdk_square_message_too_many_groups;
            break;
        case 6005:
            stringId = R.string.jp_synotia_sdk_square_message_group_deleted;
            break;
        }

        return stringId;
    }

    /**
     * Uses AES in CBC mode with PKCS7 padding, where the key length of 16, 24 or 32 bytes selects
     * the AES size and the IV must be 16 bytes. The output is Base64 without line breaks, and any
     * failure is logged and returns null.
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(byte[] input, byte[] ivBytes, byte[] keyBytes) {
        AlgorithmParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(input);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        return null;
    }

    public static byte[] decrypt(String crypted, byte[] ivBytes, byte[] keyBytes) {
        // Base64 decoding runs before the try, so malformed input raises IllegalArgumentException
        // instead of returning null.
        byte[] encrypted = Base64.decode(crypted, Base64.NO_WRAP);

        AlgorithmParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV and key must match those given to encrypt; a padding failure or bad key
            // length is caught below and returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] raw = cipher.doFinal(encrypted);
            return raw;
        } catch (Exception e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        return null;
    }

    public static byte[] createRandomBytes(int size) {
        // Fills size bytes from a new SecureRandom; size 0 gives an empty array, and a negative
        // size throws NegativeArraySizeException.
        byte[] ret = new byte[size];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ret);
        return ret;
    }

    public static boolean hasPermission(Context context, String permission) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();

        // check permission
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) {
            for (String requestedPermission : packageInfo.requestedPermissions) {
                if (permission.equals(requestedPermission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static byte[] loadScaledPNGImage(Context context, Uri imageUri, int minWidth, int minHeight) {
        try {
            // Null from the decoder is passed on as null; otherwise the bitmap is recycled in the
            // finally block after the PNG bytes are produced.
            Bitmap bitmap = loadScaledBitmap(context, imageUri, minWidth, minHeight);
            if (bitmap == null) {
                return null;
            }
            try {
                return createPNGImage(bitmap);
            } finally {
                bitmap.recycle();
            }
        } catch (IOException e) {
            // Only an IOException from opening or closing streams reaches here; it is logged and
            // null is returned.
            SquareLog.e(false, e.getMessage(), e);
        }
        return null;
    }
    public static byte[] createPNGImage(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] byteData = null;
        // PNG is lossless, so the quality argument 0 is ignored; if compress returns false, the
        // method returns null.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, os)) {
            byteData = os.toByteArray();
            try {
                os.close();
            } catch (IOException e) {
                SquareLog.e(false, e.getMessage(), e);
            }
        }
        return byteData;
    }

    public static String createDummyFileName(String fileNameExt) {
        // Builds the name from the current time in milliseconds, a dot and the extension, so two
        // calls in the same millisecond give the same name.
        return System.currentTimeMillis() + "." + fileNameExt;
    }

    /**
     * Returns a rounded rectangle whose fill tiles the texture bitmap in both directions;
     * setCornerRadii takes eight values, an x and y radius for each corner.
     */
    public static Drawable createRoundRectTextureDrawable(Resources resources, int textureResId, float[] roundCornerSize) {
        PaintDrawable pd = new PaintDrawable();
        pd.setCornerRadii(roundCornerSize);
        Bitmap bitmap = BitmapFactory.decodeResource(resources, textureResId);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        pd.getPaint().setShader(shader);
        return pd;
    }

    /**
     * Returns the 32-byte HMAC-SHA256 of the given bytes under keyBytes; an empty key array makes
     * SecretKeySpec throw IllegalArgumentException.
     */
    public static byte[] hmacSha256(byte[] encryptedBytes, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(encryptedBytes);
    }
}
