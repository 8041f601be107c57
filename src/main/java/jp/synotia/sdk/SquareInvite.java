/*
 * Fetches invitation text for one sharing channel from the server. getInviteText checks the
 * channel index and queues a network task on the shared SDK handler. The task parses the JSON
 * reply into a value holding subject, body and page URL, which reaches the caller's listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SquareInvite {
    // means
    public static final int MEANS_LINE = 0;
    public static final int MEANS_MAIL = 1;
    public static final int MEANS_FACEBOOK = 2;
    public static final int MEANS_SMS = 3;
    /**
     * Number of channels; valid means values are 0 to 3.
     */
    private static final int MEANS_COUNT = 4;

    /**
     * Server-side names indexed by the MEANS_ constants, so the order must match their values; for
     * example MEANS_SMS, which is 3, sends "sms".
     */
    private static final String[] MEANS_STRING = { "line", "mail", "fb", "sms" };

    private int mMeans;
    private String mSubject;
    private String mBody;
    private String mUrl;

    // ********** Methods **********

    public int getMeans() {
        return mMeans;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public String getUrl() {
        return mUrl;
    }

    // ********** Interface **********

    /**
     * 招待文字列を取得します
     * 
     * @param context
     * @param means
     *            SquareInvite.MEANS_XXX
     * @param listener
     *            招待文字列を取得した場合に呼び出されます
     */
    public static void getInviteText(final Context context, final int means,
            OnFinishedListener<SquareInvite> listener) {
        // An out-of-range channel returns without queueing anything, so the listener is never
        // called.
        if (means < 0 || means >= MEANS_COUNT) {
            return;
        }
        SquareThread.getHandler().post(
                new SquareNetworkTask<SquareInvite>(context, "get invite text",
                        listener) {

                    @Override
                    public HttpURLConnection callAPI(SquareNetwork network)
                            throws IOException, SquareException {
                        return network.invite(MEANS_STRING[means]);
                    }

                    @Override
                    public SquareInvite onNetworkResult(
                            String contentString) {
                        // A reply that is not JSON or lacks any of the three keys fails the task
                        // with code 1 and yields null.
                        try {
                            JSONObject root = new JSONObject(
                                    contentString);
                            return createFromJSON(root, means);
                        } catch (JSONException e) {
                            SquareLog.e(false, e.getMessage(), e);
                            fail(1, e.getMessage());
                        }
                        return null;
                    }
                });
    }

    private static SquareInvite createFromJSON(JSONObject json, int means)
            throws JSONException {
        // All three fields are required; getString throws when a key is absent.
        SquareInvite invite = new SquareInvite();
        invite.mMeans = means;
        invite.mSubject = json.getString("invite_subject");
        invite.mBody = json.getString("invite_body");
        invite.mUrl = json.getString("invite_page");
        return invite;
    }
}
