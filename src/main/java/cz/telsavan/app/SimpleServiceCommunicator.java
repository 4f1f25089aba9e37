/*
 * A client-side helper that binds to a SimpleService subclass and reports the result to a
 * listener. connect puts the chosen mode into the bind intent. The framework's onServiceConnected
 * then either wraps the returned binder in a Messenger (remote mode) or unwraps the service object
 * from it (local mode). In remote mode, sendMessage stamps each outgoing message with a reply
 * Messenger, whose handler forwards replies to the same listener. In local mode, callers use
 * getService instead, and sendMessage throws; disconnect unbinds and resets the state flags.
 */
package cz.telsavan.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cz.telsavan.util.Log;

public class SimpleServiceCommunicator implements ServiceConnection {

    public interface ServiceCommunicatorListener {
        void onServiceConnected(SimpleServiceCommunicator communicator);
        void onServiceDisconnected(SimpleServiceCommunicator communicator);
        void onServiceMessageRecieved(Message message);
    }

    public enum ServiceConnectionMode {SCM_Local, SCM_Remote};

    private static final String LOGTAG = "MessangerServiceConnection";

    private boolean mConnected = false;
    private boolean mBound = false;

    private Messenger mMessenger;
    private Messenger mResponseMessenger;
    private ResponseMessengerHandler mResponseMessengerHandler;
    private ServiceConnectionMode mConnectionMode;

    private ServiceCommunicatorListener mCommunicatorListener;

    private SimpleService mService;

    /**
     * The reply handler is built with the no-argument Handler constructor, so the constructing
     * thread must have a Looper, and replies are delivered on that thread.
     */
    public SimpleServiceCommunicator(ServiceConnectionMode connectionMode) {

        this.mConnectionMode = connectionMode;

        if(mConnectionMode == ServiceConnectionMode.SCM_Remote) {
            mResponseMessengerHandler = new ResponseMessengerHandler();
            mResponseMessenger = new Messenger(mResponseMessengerHandler);
        }

    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        mConnected = true;

        if(mConnectionMode == ServiceConnectionMode.SCM_Remote) {
            mMessenger = new Messenger(service);
        } else {
            // This cast holds only for a binder that SimpleService created in local mode inside
            // the same process.
            SimpleService.SimpleServiceBinder binder = (SimpleService.SimpleServiceBinder) service;
            mService = binder.getService();
        }

        if(mCommunicatorListener != null) {
            mCommunicatorListener.onServiceConnected(this);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        mConnected = false;
        // Nulling both references makes getMessenger and getService return null until the next
        // connection.
        mMessenger = null;
        mService = null;

        if(mCommunicatorListener != null) {
            mCommunicatorListener.onServiceDisconnected(this);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    public void connect(Context context, Class<? extends SimpleService> serviceClass) {
        // mConnected is the only guard here. mBound is set only when bindService succeeds, and
        // disconnect checks it so it never unbinds a connection that was not made.
        if(!mConnected) {
            int connectionType = (mConnectionMode == ServiceConnectionMode.SCM_Local ? SimpleService.CONNECTION_LOCAL : SimpleService.CONNECTION_REMOTE);
            Intent serviceIntent = new Intent(context, serviceClass);
            serviceIntent.putExtra(SimpleService.CONNECTION_TYPE, connectionType);
            if(context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                mBound = true;
            }
        }
    }

    public void disconnect(Context context) {
        if(mBound) {
            context.unbindService(this);
            mBound = false;
            // mConnected is cleared here directly, because disconnect itself makes no listener
            // callback.
            mConnected = false;
        }
    }

    public boolean sendMessage(Message msg) {

        if(mConnectionMode == ServiceConnectionMode.SCM_Local) {
            throw new RuntimeException("Attempt to send service message in local mode!");
        }

        // replyTo lets the service answer through mResponseMessenger, whose handler passes each
        // reply to the listener.
        msg.replyTo = mResponseMessenger;

        boolean result = true;

        try {

            mMessenger.send(msg);

        } catch (RemoteException e) {
            Log.e(LOGTAG, "Error when sending message: %s" + e.toString());
            // A RemoteException, for example when the service's process has gone, is logged and
            // reported as false rather than thrown.
            result = false;
        }

        return result;
    }

    public void setServiceCommunicatorListener(ServiceCommunicatorListener listener) {

        // The reply handler exists only in remote mode, so a listener in local mode gets
        // connection events but never onServiceMessageRecieved.
        if(mResponseMessengerHandler != null) {
            mResponseMessengerHandler.setServiceMessenegerListener(listener);
        }

        this.mCommunicatorListener = listener;
    }

    public SimpleService getService() {
        return mService;
    }

    private static class ResponseMessengerHandler extends Handler {

        private ServiceCommunicatorListener mServiceMessengerListener;

        @Override
        public void handleMessage(Message msg) {

            if(mServiceMessengerListener != null) {
                mServiceMessengerListener.onServiceMessageRecieved(msg);
            }
        }

        public void setServiceMessenegerListener(ServiceCommunicatorListener listener) {
            mServiceMessengerListener = listener;
        }
    }
}
