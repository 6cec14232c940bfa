/*
 * Stand-in for the store's billing service. It answers unpaid (RESPONSE_CODE 1, user canceled)
 * unless a test's own call to setPaid says otherwise; then it hands out the buy intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private boolean paid = false;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * apiVersion, packageName and type are ignored; Play checks them and answers an error code for
     * bad values.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", paid ? 0 : 1);
        if (paid) {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }
}
