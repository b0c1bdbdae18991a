package com.library.voaltecoreui.app;

import android.content.Context;

import com.sytetix.library.events.SytetixEventService;
import com.sytetix.library.events.SytetixServiceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The SytetixOneAppEventManager provides an interface for binding and accessing the functionality provided by the SytetixEventService.
 *
 * Instances of this class will initiate and manage connectivity of the SytetixEventService.
 */
public class SytetixOneAppEventManager implements SytetixServiceListener {
    /**
     * One-shot queue, guarded by its own monitor, that is emptied on every connection result.
     */
    private final List<SytetixOneAppEventListener> connectingClients = new ArrayList<SytetixOneAppEventListener>();
    private final Object apiLock = new Object();

    private boolean mIsConnected;
    private boolean mIsConnecting;

    private SytetixEventService          mEventService;

    /**
     * Creates an instance of the SytetixOneAppEventManager class.  This will create an instance of
     * the SytetixEventService.
     * @param context the context used to create the SytetixEventService
     */
    public SytetixOneAppEventManager(Context context) {
        this.mEventService = new SytetixEventService(context, this);
    }

    /**
     * The listener indicates that SytetixEventService is successfully connected
     * @param serviceClassName the class name of the connected service
     */
    @Override
    public void handleServiceConnected(String serviceClassName) {
        mIsConnected = true;
        mIsConnecting = false;

        notifySubscriberConnected(true);
    }

    /**
     * Connect to the SytetixEventService.  This call does not block.  Clients will be notified
     * serially about connection to the SytetixEventService.
     * @param aClient the client to notify, may be null
     */
    public void connect(SytetixOneAppEventListener aClient){
        if(aClient != null){
            synchronized (connectingClients) {
                // Skipping duplicates means a listener is told at most once per result.
                if(!connectingClients.contains(aClient)){
                    connectingClients.add(aClient);
                }
            }
        }

        // Already connected: notifies at once on the caller's thread, which also empties any
        // clients still queued.
        if(isConnected()){
            this.notifySubscriberConnected(true);
        }
        else{
            if (!this.mIsConnecting) {
                /* potential race, but ok */
                this.mIsConnecting = true;

                // A false return means binding could not start. Queued clients are told false, and
                // the flag is reset so the next connect tries again.
                boolean isConnectionPossible = mEventService.connect(null);

                if(!isConnectionPossible){
                    this.mIsConnecting = false;
                    this.mIsConnected = false;

                    notifySubscriberConnected(false);
                }
            }
        }
    }

    /**
     * Indicates whether the SytetixEventService is successfully connected or not
     * @return indicates whether the SytetixEventService is successfully connected or not
     */
    public boolean isConnected() {
        // The cached flag is checked against the service. Once the service reports it is not
        // connected the flag is cleared, so connect will bind again.
        if (mIsConnected) {
            boolean reallyConnected = mEventService.isConnected();

            if (!reallyConnected)
                this.mIsConnected = false;
        }

        return mIsConnected;
    }

    /**
     * Disconnects from the SytetixEventService
     */
    public void disconnect() {
        if (isConnected())
            mEventService.disconnect();
    }

    /**
     * This method will retrieve the SytetixEventService class.
     * @return an instance of SytetixEventService class
     */
    public SytetixEventService getApi() {
        return mEventService;
    }

    /**
     * This method will retrieve the SytetixEventService class, connecting and waiting first
     * if it is not connected yet.
     * @return an instance of SytetixEventService class
     */
    public SytetixEventService getApiBlocking() {
        // Waits on apiLock until notifySubscriberConnected wakes it. It returns the service
        // whether the connection succeeded or failed, and returns null if interrupted.
        SytetixEventService r = null;

        if(isConnected()){
            r = getApi();
        }
        else{
            synchronized(apiLock){
                try {
                    connect(null);

                    if (mIsConnecting) {
                        apiLock.wait();
                    }

                    r = getApi();
                } catch (InterruptedException e) {
                }
            }
        }

        return r;
    }

    /**
     * Serially notifies clients that SytetixEventService successfully connected
     * @param aIsConnected Indicates that SytetixEventService successfully connected or not.
     */
    private void notifySubscriberConnected(boolean aIsConnected){

        // Blocked callers are woken before any listener runs.
        synchronized (apiLock) {
            apiLock.notifyAll();
        }

        SytetixOneAppEventListener c;
        // Removes one client at a time under the lock and calls it outside the lock. A listener
        // may therefore call connect again without deadlock, and clients added during the loop are
        // notified too.
        while(true){
            synchronized (connectingClients) {
                if(connectingClients.size() == 0){
                    break;
                }
                else{
                    c = connectingClients.remove(0);
                }
            }

            c.onSytetixEventManagerConnected(aIsConnected);
        }
    }
}
