package cz.telsavan.AsyncMethod;

import android.os.Handler;

/**
 * Runs a {@link MethodRequest} on the thread it is started or queued on and posts the result, or the exception, to
 * the listener through the handler. A request cancelled before or during the call reports nothing.
 */
public class MethodInvocationTask<T> extends Thread {

    private final MethodRequest<T> mRequest;
    private final ReturnListener<T> mListener;
    private final Handler mHandler;

    public MethodInvocationTask(MethodRequest<T> request, ReturnListener<T> listener, Handler handler) {
        mRequest = request;
        mListener = listener;
        mHandler = handler;
    }

    @Override
    public void run() {
        if (mRequest.isCancelled()) {
            return;
        }
        try {
            final T result = mRequest.invoke();
            mHandler.post(() -> {
                if (!mRequest.isCancelled() && mListener != null) {
                    mListener.onReturn(result);
                }
            });
        } catch (final Exception e) {
            mHandler.post(() -> {
                if (!mRequest.isCancelled() && mListener != null) {
                    mListener.onException(e);
                }
            });
        }
    }
}
