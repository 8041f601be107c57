/*
 * Sends phone-number registration, activation and removal, and the address book's numbers, to the
 * server for automatic friend registration. Each public call posts a send task built by
 * SquareNetworkTask onto SquareThread's handler, so the API call runs later on that thread and its
 * outcome goes to the given listener. Sending contacts needs both the user's consent, set on this
 * instance through setCanUseConatcts, and the READ_CONTACTS permission, and both are checked when
 * the task runs.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 電話番号の登録と、電話帳の電話番号の送信(電話番号による友だち自動登録)を行うクラス
 */
class SquareContacts {
    private Context mContext;
    private boolean mCanUseContacts = false;

    public SquareContacts(Context context) {
        mContext = context;
    }

    public static void registerPhoneNumber(Context context, final String phoneNumber, final String countryCode,
            OnFinishedListener<Void> listener) {
        // Only posts the task and returns; phoneNumber and countryCode are captured for the later
        // callAPI.
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "register phone number",
                new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.registerPhoneNumber(phoneNumber, countryCode);
            }
        }, listener));
    }

    public static void activatePhoneNumber(Context context, final String activateCode, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "activate phone number",
                new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.activatePhoneNumber(activateCode);
            }
        }, listener));
    }

    public static void unregisterPhoneNumber(Context context, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "unregister phone number",
                new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.unregisterPhoneNumber();
            }
        }, listener));
    }

    public static boolean hasReadContactsPermission(Context context) {
        try {
            // jp.synotia.sdk.Manifest があるので android.Manifest と書く
            return SquareUtil.hasPermission(context, android.Manifest.permission.READ_CONTACTS);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package in the permission lookup counts as no permission instead of
            // propagating.
            SquareLog.e(false, e.getMessage(), e);
            return false;
        }
    }

    /**
     * 電話帳の利用をユーザーが許可したかどうか
     */
    public void setCanUseConatcts(boolean canUse) {
        mCanUseContacts = canUse;
    }

    /**
     * 電話帳の電話番号をカンマ区切りでサーバーに送る。許可がなければ STATUS_DENIED で失敗する。
     * @param reload 呼び出し側はいつも true を渡し、電話帳は毎回読み直す。
     */
    public void sendToServer(final boolean reload, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(mContext, "send contacts",
                new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                // Checked inside callAPI, when the task runs, so consent withdrawn or permission
                // revoked after posting still stops the send with STATUS_DENIED.
                if (!mCanUseContacts || !hasReadContactsPermission(mContext)) {
                    throw new SquareException(SquareManager.STATUS_DENIED, "contacts are not allowed");
                }
                // The address book is read at send time on SquareThread, not when sendToServer is
                // called.
                return network.autoRegisterFriends(readPhoneNumbers());
            }
        }, listener));
    }

    private String readPhoneNumbers() {
        List<String> numbers = new ArrayList<String>();
        // Only the NUMBER column is requested, so each row's value is read at index 0.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        // A null cursor from the provider is skipped and leaves the number list empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // 数字と+以外(ハイフン、空白など)は除く
                    numbers.add(cursor.getString(0).replaceAll("[^0-9+]", ""));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        // Numbers are joined with commas after stripping: "090-1234-5678" and "+81 3 1234 5678"
        // become "09012345678,+81312345678".
        return SquareUtil.createStringWithSepareterStringFromArray(numbers, ",");
    }
}
