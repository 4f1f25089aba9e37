/*
 * A base Android service that clients can bind to or start, and reach in one of two ways.
 * In-process clients get a binder that hands back the service object. Clients in other processes
 * get a Messenger instead. Whichever of onBind and onStartCommand runs first calls the onStart
 * hook, and the shared mStarted flag keeps it from running again in that instance. Remote messages
 * pass through a weakly held handler into handleClientMessage, which subclasses override along
 * with onStart.
 */
package cz.telsavan.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class SimpleService extends Service {

    static final int CONNECTION_LOCAL = 0;
    static final int CONNECTION_REMOTE = 1;

    static final String CONNECTION_TYPE = "connectionType";

    private boolean mStarted;
    private boolean mClientsConnected;
    private Messenger mMessenger;
    private SimpleServiceBinder mBinder;

    @Override
    public final IBinder onBind(Intent intent) {
        mClientsConnected = true;

        IBinder binder = null;
        // A bind intent without the extra falls back to the local binder, and any value other than
        // CONNECTION_LOCAL gets the Messenger.
        int connectionType = intent.getIntExtra(CONNECTION_TYPE, CONNECTION_LOCAL);

        if(!mStarted) {
            mStarted = true;
            onStart();
        }

        switch (connectionType) {
            case CONNECTION_LOCAL:

                mBinder = new SimpleServiceBinder(this);
                binder = mBinder;
                break;

            default:

                // The no-argument Handler attaches to the looper of the thread that runs onBind,
                // so client messages are handled on that thread.
                mMessenger = new Messenger(new MessengerHanlder(this));
                binder = mMessenger.getBinder();

                break;
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Any unbind clears this flag, and hasConnectedClients reports only this flag.
        mClientsConnected = false;
        return super.onUnbind(intent);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(!mStarted) {
            onStart();
            mStarted = true;
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean hasConnectedClients() {
        return mClientsConnected;
    }

    public void handleClientMessage(Message message) {

    }

    protected void onStart() {

    }

    /**
     * Returned to same-process clients. SimpleServiceCommunicator casts the received IBinder to
     * this type and calls getService to use the service object directly.
     */
    public static class SimpleServiceBinder extends  Binder {

        private SimpleService mService;

        public SimpleServiceBinder(SimpleService service) {
            this.mService = service;
        }

        public SimpleService getService() {
            return mService;
        }
    }

    private static class MessengerHanlder extends Handler {

        /**
         * A weak reference, so this handler does not keep the service alive, and messages arriving
         * after the service is collected are dropped.
         */
        private WeakReference<SimpleService> mService;

        public MessengerHanlder(SimpleService service) {
            this.mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            SimpleService service = mService.get();

            if(service != null) {
                service.handleClientMessage(msg);
            }
        }
    }
}
