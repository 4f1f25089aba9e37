/*
 * Call handler that turns a finished API call into either a JSON struct or a failure, and reports
 * it to an optional listener. handleResult accepts only a 200 response carrying a JSON struct and
 * returns null otherwise. onPostExecute sends a non-null result to onTaskSuccess and a null one to
 * onTaskFail. The URL given to the constructor is returned as the call method.
 */
package cz.obrirel.sreality.net;

import cz.obrirel.anuc.AnucCallHandler;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallRequest;
import cz.obrirel.anuc.CallResponse;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.json.JsonResponseData;

public class BaseTask extends AnucCallHandler<AnucStruct> {

    public interface OnTaskListener {
        void onTaskSuccess(AnucStruct struct);

        void onTaskFail();
    }

    private OnTaskListener mListener;
    private String mUrl;


    public BaseTask(String url) {
        mUrl = url;
    }


    @Override
    protected AnucStruct handleResult(CallRequest req, CallResponse<ResponseData> resp) {

        JsonResponseData data = (JsonResponseData) resp.data;
        JsonAnucStruct struct = data != null ? (JsonAnucStruct) data.data : null;

        // Any other status counts as a failure, even another 2xx: a 201 with a body still yields
        // null.
        if (data == null || struct == null || resp.status != 200) {
            return null;
        }

        return struct;
    }


    @Override
    protected void onPostExecute(CallRequest req, AnucStruct resultData) {
        // Without a listener, the result and any failure are dropped silently.
        if (mListener != null) {
            if (resultData != null) {
                mListener.onTaskSuccess(resultData);
            } else {
                mListener.onTaskFail();
            }
        }
    }


    protected String getMethod() {
        return mUrl;
    }


    public void setOnTaskListener(OnTaskListener listener) {
        mListener = listener;
    }


    @Override
    protected void handleAnucException(CallRequest req, AnucException e) {
        // override to handle Exception
    }


    public void cancel(boolean interrupt) {
        // intentionally empty
    }
}
