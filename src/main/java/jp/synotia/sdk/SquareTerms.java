/*
 * Holds a user's terms agreement state, read from a JSON reply. Two calls post network tasks to
 * the shared SquareThread handler: one reads the state and one sends agreement or refusal. Both
 * report back through the listener passed in.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SquareTerms {
    private String mSquareId = null;
    private boolean mIsAgreement = false;
    private String mTermsText = null;

    private static SquareTerms createFromJSON(String jsonStr) throws JSONException {
        SquareTerms terms = new SquareTerms();
        JSONObject json = new JSONObject(jsonStr);
        // getString throws JSONException if square_id is missing, and that stops the parse.
        terms.mSquareId = json.getString("square_id");
        // Any nonzero agreement value counts as agreed, so 2 and -1 both give true.
        terms.mIsAgreement = (json.getInt("agreement") != 0);
        // terms は null の場合もありえる
        if (!json.isNull("terms")) {
            terms.mTermsText = json.getString("terms");
        }

        return terms;
    }

    /**
     * 規約に同意しているか
     *
     * @return {@code true} なら同意している {@code false} なら同意していない
     */
    public boolean isAgreement() {
        return mIsAgreement;
    }

    /**
     * スクエアIDを取得する
     *
     * @return スクエアID
     */
    public String getSquareId() {
        return mSquareId;
    }

    /**
     * 規約文字列を取得する
     *
     * @return 規約文字列(ない場合は null)
     */
    public String getTermsText() {
        return mTermsText;
    }

    public static void getAgreementStatus(Context context, OnFinishedListener<SquareTerms> listener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareTerms>(context, "get agreement status", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.termsStatus();
            }

            @Override
            public SquareTerms onNetworkResult(String contentString) {
                SquareTerms terms = null;
                try {
                    terms = SquareTerms.createFromJSON(contentString);
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // On a parse error, status 1 and the parse message are recorded and null is
                    // returned as the result.
                    fail(1, e.getMessage());
                }
                return terms;
            }
        });
    }

    public static void sendAgreementStatus(Context context, final boolean isAgree, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "send agreement status", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                // isAgree is captured from the caller and sent as given.
                return network.termsAgree(isAgree);
            }
        }, listener));
    }
}
