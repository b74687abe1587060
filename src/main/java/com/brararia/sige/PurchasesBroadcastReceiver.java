/*
 * Relays purchase-update broadcasts to Purchases as a restore request. Purchases creates it in
 * resume and unregisters it in pause, and with a null owner it only logs a warning.
 */
package com.brararia.sige;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PurchasesBroadcastReceiver extends BroadcastReceiver {

    private Purchases m_purchases = null;
    private static String TAG = "IAP";

    PurchasesBroadcastReceiver(Purchases aPurchases){
        m_purchases = aPurchases;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (m_purchases != null) {
            Log.d(TAG, "Handle purchases updated intent");
            m_purchases.requestRestorePurchcases();
        } else
            Log.w(TAG, "Can't handle purchases updated intent");
    }
}
