/*
 * Dashboard fragment that shows the user's current plan and lists every other plan from
 * Global.GetPlans with an upgrade button. It binds to the Google Play in-app billing service in
 * onCreateView and unbinds in onDestroy; mService stays null until the connection callback
 * arrives. An upgrade click asks that service for a subscription purchase intent and starts it.
 * The result comes back through onActivityResult, which sets the plan locally, redraws, reports
 * the purchase to the server and sends an analytics item.
 */
package com.velvirex.net;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Plan extends Dashboard.LiveUpdatable {
    Dashboard dashboard;
    Global global;
    User user;
    View v;
    User.Profile.Plan firstPlan, secondPlan, currentPlan;
    LinearLayout mainLayout;
    Map<String, String> SKUvalues = new HashMap<String, String>();
    IInAppBillingService mService;
    /**
     * Stays null until onCreateView runs, so onDestroy unbinds only when a bind was attempted.
     */
    ServiceConnection mServiceConn = null;

    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    /**
     * Request code that tags the purchase flow started from an upgrade button.
     */
    public static final int PURCHASE_FLOW = 7327;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_plan, container, false);

        // Create custom variables
        dashboard = (Dashboard)getActivity();
        dashboard.selectedFragment = this;
        global = (Global)dashboard.getApplication();
        user = global.getCurrentUser();

        // Sets the title and clears the menu right away only when the dashboard already holds a
        // menu.
        if(dashboard.menu != null) this.MenuReady(dashboard.menu);

        // Log the page visit
        global.GetApi().MiscLog(new ApiWrapper.ResponseListener() { public void Response(boolean success, String response) {} }, "planPageOpened", "{}");

        // Attach the connection service to service
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        dashboard.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);

        // Must run after inflation and the user lookup, since it reads v and user.
        DisplayPlans();

        // Analytics View
        Tracker easyTracker = EasyTracker.getInstance(global);
        easyTracker.set(Fields.SCREEN_NAME, "Plan");
        easyTracker.send(MapBuilder.createAppView().build());
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Obtain the JSON information.
        JSONObject jo; String token; String sku;
        try {
            // A null intent, or a missing or malformed purchase extra, throws here, and the catch
            // ends the method without changing anything.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            jo = new JSONObject(purchaseData);
        } catch (Exception e) {
            // Nothing to continue with
            return;
        }

        // Ensure its okay
        if(jo.optInt("purchaseState") != 0){
            // Nothing to continue with
            return;
        }

        // Obtain some additional details
        token = jo.optString("purchaseToken");
        // optString yields an empty string for a missing key, which then matches no plan.
        sku = jo.optString("productId");

        // Parse the plan object
        User.Profile.Plan plan = new User.Profile.Plan();
        // Assigned before matching: if no listed plan id equals the sku, the profile still gets
        // this new plan with none of the listed fields copied.
        user.account.profile.plan = plan;

        // Match it with its contents
        for(User.Profile.Plan pPlan : global.GetPlans()) {
            // Only id, contacts, description and price are copied; DisplayPlans reads just the
            // description, contacts and id of the current plan.
            if(pPlan.id.equals(sku)) {
                plan.id = pPlan.id;
                plan.contacts = pPlan.contacts;
                plan.description = pPlan.description;
                plan.price = pPlan.price;
                break;
            }
        }

        // Obtained, now prep to send to server
        User.Profile.Plan.Play play = new User.Profile.Plan.Play();
        user.account.profile.plan.play = play;
        // Seconds since the epoch, so 5,000 ms becomes 5; the field is set again further down from
        // the system clock.
        play.lastCheck = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
        play.purchaseState = 0;
        play.token = token;
        play.sku = sku;
        play.lastCheck = (int)(System.currentTimeMillis() / 1000);

        // Redraws from the local plan before the server replies, so the purchased plan becomes
        // current and drops out of the list right away.
        DisplayPlans(); // Immediate reaction

        // Send request
        global.GetApi().PlaySubscriptionPurchase(new ApiWrapper.ResponseListener() {
            @Override
            public void Response(boolean success, String response) {
                if (success) {
                    global.Alert("Purchased subscription successfully");
                } else {
                    global.Alert("Failed to update server with subscription status");
                }
            }
        }, user.account.profile.plan);

        // Send analytics info
        Tracker easyTracker = EasyTracker.getInstance(global);
        // Records one unit of the plan at its listed price in USD, with the order id from the
        // purchase data as the transaction id and the plan id as both name and SKU.
        easyTracker.send(MapBuilder.createItem(jo.optString("orderId"), plan.id, plan.id, "Subscription", plan.price, 1L, "USD").build());
    }

    @Override
    public void onDestroy() {
        if (mServiceConn != null) {
            getActivity().unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    @Override
    public void MenuReady(Menu menu) {
        // Set the title
        dashboard.getSupportActionBar().setTitle("Plan");
        // Clear all existing
        menu.clear();
    }

    /**
     * Two fixed decimals in bold: 6.99 gives "$6.99/month" and 13 gives "$13.00/month".
     */
    Spanned formatPrice(double price) {
        DecimalFormat format = new DecimalFormat("0.00");
        return Html.fromHtml("<b>$" + format.format(price) + "</b>/month");
    }

    void DisplayPlans() {
        List<User.Profile.Plan> plans = new ArrayList<User.Profile.Plan>(global.GetPlans());

        // Set the current plan settings
        ((TextView)v.findViewById(R.id.planCurrentName)).setText(Html.fromHtml(user.account.profile.plan.description));
        // The "default" plan shows its limit, so 50 becomes "50 Contact Limitation"; any other
        // plan reads like "Up to 500 Contacts".
        if(user.account.profile.plan.id.equals("default")) {
            ((TextView)v.findViewById(R.id.planCurrentDesc)).setText(Integer.toString(user.account.profile.plan.contacts) + " Contact Limitation");
        } else {
            ((TextView)v.findViewById(R.id.planCurrentDesc)).setText("Up to " + Integer.toString(user.account.profile.plan.contacts) + " Contacts");
        }

        // Add the plans
        LinearLayout planListView = (LinearLayout)v.findViewById(R.id.planList);
        // Cleared first so repeated redraws from TriggerUpdate or a purchase do not stack
        // duplicate rows.
        planListView.removeAllViews();
        // Only the current plan id is skipped, so a retro user on the economy plan still sees the
        // retro plan, and the other way round.
        for(final User.Profile.Plan plan : plans) {
            // Don't add if the current plan
            if(plan.id.equals(user.account.profile.plan.id)) continue;

            // The plan view
            LinearLayout planView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.single_plan, null);

            ((TextView)planView.findViewById(R.id.planDesc)).setText(Html.fromHtml(plan.description));
            ((TextView)planView.findViewById(R.id.planPrice)).setText(formatPrice(plan.price));
            ((TextView)planView.findViewById(R.id.planDetails)).setText(Html.fromHtml(plan.details));

            // Add the view
            planListView.addView(planView);

            // Set the action listener
            ((Button) planView.findViewById(R.id.planUpgrade)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send off an api request to log the initiation
                    global.GetApi().MiscLog(new ApiWrapper.ResponseListener() { public void Response(boolean success, String response) {} }, "upgradePurchaseClicked", "{}");

                    // Perform the purchase
                    Bundle buyIntentBundle;
                    try {
                        // Billing API version 3, the app's package, the plan's Play sku and the
                        // "subs" type ask for a subscription purchase; a RemoteException from the
                        // service is only printed.
                        buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), plan.play.sku, "subs", "okay");
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                        int response = buyIntentBundle.getInt("RESPONSE_CODE");
                        // Code 0 is the billing service's OK result; for any other code no
                        // purchase screen opens.
                        if (response == 0){
                            // The purchase screen's result returns to the activity under
                            // PURCHASE_FLOW; the three zeros are empty flag masks and flag values.
                            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_FLOW, new Intent(), 0, 0, 0);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void TriggerUpdate() {
        // Redisplay
        DisplayPlans();
    }
}
