/*
 * Forwards each received broadcast to the listener given at construction, without reading the
 * intent. A null listener makes the receiver ignore broadcasts. The listener runs on the thread
 * that delivers the broadcast, which is the main thread unless the receiver is registered with
 * another handler.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for com.android.vending.billing.PURCHASES_UPDATED: tells its listener that the
 * purchases may have changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
