/*
 * Handles push messages from Google Cloud Messaging on the IntentService worker thread. A
 * deleted-messages notice triggers a full account reload. A data message either sends an SMS
 * through SMSHandler or merges one changed profile, appointment, template or contact into the
 * current user's stored account. Merging keeps the remote copy when its modified time is newer or
 * equal, clears the record from the unsynced list, runs the update listener and saves the account.
 * The wake lock taken by the broadcast receiver is released at the end of every path that returns
 * normally.
 */
package com.velvirex.net;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Too many messages deleted to properly sync
                InitFullSync(getApplicationContext());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                
                // Holds JSON object text with optional profile, appointment, template and contact
                // members, each parsed by the matching User method.
                String sync = extras.getString("sync");
                String sms = extras.getString("sms");
                
                // The sms key is checked first, so a message carrying both keys sends the SMS and
                // ignores the sync payload.
                if(sms != null ) {
                    // User has requested to send a message.
                    SMSHandler.SendSMS(sms, getApplicationContext());
                } else if(sync != null) {
                    // A sync command.
                    InitSync(getApplicationContext(), sync);
                }

            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * A plain substring test on the whole raw payload, so it matches only that exact spelling with
     * no spaces. One deleted flag marks every record type in the same payload as deleted.
     */
    private static boolean IsDeleted(String params) {
        return params.contains("\"deleted\":true");
    }

    /**
     * Fetches the whole account for the current profile user; the update listener runs once the
     * response arrives, whether or not it succeeded.
     */
    private void InitFullSync(Context context) {
        // Assumes the application object is Global; the cast fails otherwise.
        Global global = (Global)context.getApplicationContext();
        
        // This does an "update" which will grab the entire server state, then lets the UI update.
        global.GetApi().RetrieveAccount(new ApiWrapper.ResponseListener() { public void Response(boolean success, String response) {
            if(global.updateListener != null) {
                global.updateListener.run();
            }
        } }, global.getCurrentUser().account.profile.user);
    }

    
    private void InitSync(Context context, String params) {
        Global global = (Global)context.getApplicationContext();
        SyncEngine.Unsynced unsynced = global.GetUnsynced();
        User user = global.getCurrentUser();
        try {
            // Invalid JSON throws here and lands in the catch, so nothing is applied, no listener
            // runs and the account is not saved.
            JSONObject jo = new JSONObject(params);
            // Try to apply a profile
            if(!jo.isNull("profile")) {
                // Parse its information
                User.Profile profile = user.ParseProfile(jo.optString("profile"));
                // Apply only if there has been a change
                if(profile.modified >= user.account.profile.modified) {
                    user.account.profile = profile;
                    // A null value clears the profile user's entry from the unsynced list, so the
                    // remote copy replaces any pending local change.
                    unsynced.Set(profile.user, null);
                }
            }
            if(!jo.isNull("appointment")) {
                // Parse its information
                User.Appointment appointment = user.ParseAppointment(jo.optString("appointment"));
                // Check if it was deleted
                boolean deleted = IsDeleted(params);
                // Look for a local copy and apply the remote one
                boolean found = false;
                // Linear search by id; the first local item with the same id decides the outcome.
                for(int i = 0; i < user.account.appointments.size(); i++) {
                    if(appointment.id.equals(user.account.appointments.get(i).id)) {
                        // Ties go to the remote copy: a local modified time of 100 is replaced by
                        // a remote 100, but a remote 99 is ignored. found is still set in that
                        // case, so the older remote copy is not appended either.
                        if(appointment.modified >= user.account.appointments.get(i).modified) {
                            unsynced.Set(appointment.id, null); // Remove from "unsynced" list
                            // If deleted, remove the copy
                            if(deleted) {
                                // Removing shifts later items, which is harmless because the loop
                                // breaks right after.
                                user.account.appointments.remove(i);
                            } else {
                                // Otherwise override the local copy with the remote copy
                                user.account.appointments.set(i, appointment);
                            }
                        }
                        found = true;
                        break;
                    }
                }
                // Add it to the local list if not
                if(!found && !deleted) {
                    // An unknown id is appended at the end, while a deletion for an id not held
                    // locally does nothing.
                    user.account.appointments.add(appointment);
                }
            }
            // Same merge rules as appointments, applied to the template list.
            if(!jo.isNull("template")) {
                // Parse the object
                User.Template template = user.ParseTemplate(jo.optString("template"));
                // Check if it was deleted
                boolean deleted = IsDeleted(params);
                boolean found = false;
                for(int i = 0; i < user.account.templates.size(); i++) {
                    if(template.id.equals(user.account.templates.get(i).id)){
                        if(template.modified >= user.account.templates.get(i).modified) {
                            unsynced.Set(template.id, null); // Delete if synced
                            // If deleted, remove the copy
                            if(deleted) {
                                user.account.templates.remove(i);
                            } else {
                                // Otherwise override the local copy with the remote copy
                                user.account.templates.set(i, template);
                            }
                        }
                        found = true;
                        break;
                    }
                }
                // Add it to the local list if not
                if(!found && !deleted) {
                    user.account.templates.add(template);
                }
            }
            // Same merge rules again, applied to the contact list.
            if(!jo.isNull("contact")) {
                // Parse the object
                User.Contact contact = user.ParseContact(jo.optString("contact"));
                // Check if it was deleted
                boolean deleted = IsDeleted(params);
                boolean found = false;
                for(int i = 0; i < user.account.contacts.size(); i++) {
                    if(contact.id.equals(user.account.contacts.get(i).id)){
                        if(contact.modified >= user.account.contacts.get(i).modified) {
                            unsynced.Set(contact.id, null); // Delete if synced
                            // If deleted, remove the local copy
                            if(deleted) {
                                user.account.contacts.remove(i);
                            } else {
                                // Otherwise override the local copy with the remote copy
                                user.account.contacts.set(i, contact);
                            }
                        }
                        found = true;
                        break;
                    }
                }
                // Add it to the local list if not
                if(!found && !deleted) {
                    user.account.contacts.add(contact);
                }
            }
            // Call a sync update so UI can update if needed
            if(global.updateListener != null) {
                global.updateListener.run();
            }
            // Save the account again
            user.SaveAccount();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
