/*
 * Remembers, for each observer, the key the remote event service returned on subscribe, and sends
 * that key back on unsubscribe. Failures are swallowed: a failed subscribe records nothing, and
 * unsubscribe drops the local key before calling the service, so isSubscribed reports false even
 * if the remote call failed.
 */
package com.sytetix.library.events;

import android.content.Context;

import java.util.HashMap;

/**
 * Establish the service for handling the subscriptions for event receivers.
 */
public class SytetixEventService extends SytetixServiceBase<ISytetixEventService> {

    private HashMap<ISytetixEventObserver,Integer> mKeyMap =
            new HashMap<ISytetixEventObserver,Integer>();

    public SytetixEventService(Context context, SytetixServiceListener listener) {
        super(ISytetixEventService.class, context, listener);
    }

    public void subscribe(int category, SytetixEventObserver observer) {
        try {
            int key = mInterface.subscribe(category, observer);
            mKeyMap.put(observer, key);
        } catch (Exception e) {
        }
    }

    public void unsubscribe(int category, SytetixEventObserver observer) {
        try {
            Integer key = mKeyMap.remove(observer);
            if (key != null) {
                mInterface.unsubscribe(category, key);
            }
        } catch (Exception e) {
        }
    }

    public boolean isSubscribed(SytetixEventObserver observer) {
        Integer key = mKeyMap.get(observer);
        return (key != null);
    }

}
