/*
 * Sends an SMS described by a JSON string and reports the outcome through ApiWrapper. SendSMS
 * splits the text into parts and registers one receiver for this message's sent reports and one
 * for delivery reports. It then hands every part to SmsManager with the same pair of
 * PendingIntents. Each successful sent report calls SmsSent, each listed failure code is stored as
 * an error with the number, and any exception on the way is stored with its stack trace.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class SMSHandler 
{
	/** Counts the messages sent, so each has a sent action, and a sent report, of its own. */
	static int messages = 0;

	public static void SendSMS(String message, final Context context)
	{
		final Context applicationContext = context.getApplicationContext();
		
		try
		{
			JSONObject jo = new JSONObject(message);
			
			// A value that is not a string makes these casts throw, and a missing "when" makes
			// toString throw; both end in the catch below.
			final String number = (String) jo.opt("to");
			
			final String text = (String) jo.opt("text");
			
			final String id = (String) jo.opt("id");
			
			final String when = jo.opt("when").toString(); 
			
			final String user = (String) jo.opt("user");
			
	    	SmsManager sms = SmsManager.getDefault();
	    	
	    	ArrayList<String> parts = sms.divideMessage(text);
	    	
		    // Example: the first call uses "SMS_SENT1" and the next "SMS_SENT2". Intents with
		    // equal actions share one PendingIntent, as the delivery intent does across calls.
		    final String SENT = "SMS_SENT" + (++messages);
		    final String DELIVERED = "SMS_DELIVERED";

		    PendingIntent sentPI = PendingIntent.getBroadcast(applicationContext, 0,
		            new Intent(SENT), 0);

		    PendingIntent deliveredPI = PendingIntent.getBroadcast(applicationContext, 0,
		            new Intent(DELIVERED), 0);
			
		    //---when the SMS has been sent---
		    applicationContext.registerReceiver(new BroadcastReceiver(){
		        int reports = 0;
		        @Override
		        public void onReceive(Context ctx, Intent intent) {
		            // Once every part has reported, the receiver is done.
		            if(++reports == parts.size()) applicationContext.unregisterReceiver(this);
		            switch (getResultCode())
		            {
		                case Activity.RESULT_OK:
		                	// Runs once per successful part, so a message sent in 3 parts reports
		                	// SmsSent 3 times.
		                	ApiWrapper.SmsSent(id, when, user);
		                    break;
		                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                	ApiWrapper.StoreError("sentSMSFailure", "RESULT_ERROR_GENERIC_FAILURE", number);
		                    break;
		                case SmsManager.RESULT_ERROR_NO_SERVICE:
			                ApiWrapper.StoreError("sentSMSFailure", "RESULT_ERROR_NO_SERVICE", number);
		                    break;
		                case SmsManager.RESULT_ERROR_NULL_PDU:
		                	ApiWrapper.StoreError("sentSMSFailure", "RESULT_ERROR_NULL_PDU", number);
		                    break;
		                case SmsManager.RESULT_ERROR_RADIO_OFF:
		                	ApiWrapper.StoreError("sentSMSFailure", "RESULT_ERROR_RADIO_OFF", number);
		                    break;
		            }
		        }
		    }, new IntentFilter(SENT));

		    //---when the SMS has been delivered---
		    applicationContext.registerReceiver(new BroadcastReceiver(){
		        @Override
		        public void onReceive(Context ctx, Intent intent) {
		            // Delivery reports are received but not acted on, so the first one ends it
		            applicationContext.unregisterReceiver(this);
		        }
		    }, new IntentFilter(DELIVERED));
		    
		    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		    ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
		    
		    // sendMultipartTextMessage matches intents to parts by index, so each list gets one
		    // entry per part.
		    for(int i=0;i<parts.size();i++)
		    {
		    	sentIntents.add(sentPI);
		    	deliveredIntents.add(deliveredPI);
		    }

		    sms.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
		}
		catch(Exception e)
		{
			ApiWrapper.StoreError("sendSMS", e.getMessage(), Arrays.toString(e.getStackTrace()));
		}
	}
	
}
