/*
 * Runs one API request and turns its outcome into either a result or a failure. doInBackGround has
 * SquareNetwork run this task's callAPI. It passes a 200 body to the subclass's onNetworkResult
 * and otherwise reports an error code through fail. createSendTask wraps a bare APICallHelper for
 * requests whose body is ignored, and forwards completion to an optional listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

abstract class SquareNetworkTask<T> extends SquareTask<T> implements SquareNetwork.APICallHelper {

    private Context mContext;

    private String mTaskName;

    public SquareNetworkTask(Context context, String taskName) {
        this(context, taskName, null);
    }

    public SquareNetworkTask(Context context, String taskName, OnFinishedListener<T> listener) {
        super(listener);
        mContext = context;
        mTaskName = taskName;
    }

    @Override
    public T doInBackGround() {
        // result stays null on every failure path, so callers must check the error code rather
        // than the value.
        T result = null;
        SquareNetwork.ResponseData resp;
        try {
            resp = SquareNetwork.getInstance(mContext).getContentString(this);
        } catch (SquareException ex) {
            SquareLog.e(false, ex.getMessage(), ex);
            // A SquareException keeps its own error code; any other exception is reported as code
            // 1.
            fail(ex.getErrorCode(), ex.getMessage());
            return result;

        } catch (Exception e) {
            SquareLog.e(false, e.getMessage(), e);
            fail(1, e.getMessage());
            return result;
        }
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            result = onNetworkResult(resp.getContentString());

        } else {
            // For a non-200 status, a parsable error body supplies the code and message. Otherwise
            // the HTTP status itself, e.g. 404, becomes the error code with "<taskName> failed".
            SquareErrorResponse errorResponse = SquareErrorResponse.parseJSONString(resp
                    .getContentString());

            if (errorResponse != null) {
                fail(errorResponse.getCode(), errorResponse.getMessage());

            } else {
                fail(resp.getStatusCode(), mTaskName + " failed");
            }
        }
        return result;
    }

    /**
     * Called only for a 200 response. Implementations may call fail themselves when the content is
     * bad.
     */
    public abstract T onNetworkResult(String contentString);

    public static SquareNetworkTask<Void> createSendTask(Context context, String taskName,
            final SquareNetwork.APICallHelper helper, final OnFinishedListener<Void> listener) {

        // Built with the null-listener constructor and overrides onFinished instead, so a null
        // listener is accepted and simply not called.
        return new SquareNetworkTask<Void>(context, taskName) {

            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
                    SquareException {
                return helper.callAPI(network);
            }

            @Override
            public Void onNetworkResult(String contentString) {
                return null;
            }

            @Override
            public void onFinished(int errorCode, Void Result, String errorMessage) {
                if (listener != null) {
                    listener.onFinished(errorCode, Result, errorMessage);
                }
            }

        };
    }
}
