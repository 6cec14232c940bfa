/*
 * Keeps a persisted queue of posts not yet delivered to the server and retries them as a batch.
 * Unsynced maps an id to its post, loads lazily from the private "unsynced" file, and rewrites it
 * on each non-postponed change, which also calls SetupRecovery to arm or disarm the retry alarm
 * and this receiver. Each broadcast this receiver gets while a network is connected calls
 * AttemptSyncing. It sends a snapshot through ApiWrapper.BatchCall and, once the response arrives,
 * drops the sent ids, saves and recomputes recovery. CurrentlySyncing keeps a second batch from
 * starting before the first responds.
 */
package com.velvirex.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SyncEngine extends BroadcastReceiver {
	/**
	 * Request code for the alarm's PendingIntent, so ToggleSyncAlarm can later cancel the same
	 * alarm it set.
	 */
	static int REQUEST_SYNC_ALARM = 5829;
	
	public static class Unsynced{
		public boolean CurrentlySyncing = false;
		/**
		 * Null until first read; GetList loads it from the file on demand.
		 */
		private HashMap<String, String> list = null;
		
		Global global;

		public Unsynced(Global global){
			this.global = global;
		}
		
		public void Set(String id, String post){
			Set(id, post, false);
		}
		
		/**
		 * A null post deletes the id; with postponeSetup true the change stays in memory only
		 * until a later non-postponed Set, or a successful batch, saves the whole map.
		 */
		public void Set(String id, String post, boolean postponeSetup){
			if(post==null) GetList().remove(id);
			else GetList().put(id, post);
			if(!postponeSetup){
				Save();
				SetupRecovery(global, this);
			}
		}
		
		public HashMap<String, String> GetList(){
			if(list==null) Load();
			return list;
		}
		
		/**
		 * A missing or unreadable file leaves an empty map, so a first run starts with an empty
		 * queue.
		 */
		private void Load(){
			try{
				ObjectInputStream outputStream = new ObjectInputStream(global.openFileInput("unsynced"));
				list = (HashMap<String, String>)outputStream.readObject();
				outputStream.close();
				return;
			}catch (FileNotFoundException e){}
			catch(IOException | ClassNotFoundException e){}
			
			list = new HashMap<String, String>();

		}
		
		/**
		 * Write failures are swallowed, so the in-memory map can differ from the file.
		 */
		private void Save(){
			try{
				ObjectOutputStream outputStream = new ObjectOutputStream(global.openFileOutput("unsynced", Context.MODE_PRIVATE));
				outputStream.writeObject(list);
				outputStream.flush();
				outputStream.close();
			}catch (FileNotFoundException e){}
			catch(IOException e){}
			
		}
	}
	
	public static void ToggleNetworkReceiver(Context context, boolean b){
        ComponentName receiver = new ComponentName(context, SyncEngine.class);

        PackageManager pm = context.getPackageManager();

        // Enables or disables this receiver component itself; DONT_KILL_APP keeps the running
        // process alive through the change.
        pm.setComponentEnabledSetting(receiver, b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void ToggleSyncAlarm(Context context, boolean b){
		  AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		  // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this request code and
		  // action; AlarmManager.cancel matches alarms by their intent, so the new one still
		  // cancels an alarm set earlier.
		  PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_SYNC_ALARM, new Intent("SYNC_ALARM"), PendingIntent.FLAG_CANCEL_CURRENT);
		  if(b){
			  long interval = 1000 * 60 * 10; //10 minutes
			  // The first firing is 600,000 ms (10 minutes) from now on the elapsed clock, which
			  // counts through sleep and wakes the device; inexact repeating lets the system shift
			  // each firing.
			  long triggerTime = SystemClock.elapsedRealtime() + interval;
			  am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, interval, pi);
		  }
		  else am.cancel(pi);
	}
	
	/**
	 * Three states: an empty queue leaves nothing armed; while online, the ten-minute alarm
	 * retries, through the receiver, which stays enabled to get it; while offline, the receiver
	 * is enabled to wait for a connectivity broadcast.
	 */
	public static void SetupRecovery(Global global, Unsynced unsynced){
		// A push changes the queue on the service's worker thread: the drawer is updated on the UI thread.
		final Dashboard dashboard = global.dashboardStore;
		if(dashboard!=null && dashboard.slideMenuAdapter!=null) dashboard.runOnUiThread(new Runnable() { public void run() { dashboard.slideMenuAdapter.UpdateStatus(); } });
		
		if(unsynced.GetList().isEmpty()){
			SyncEngine.ToggleNetworkReceiver(global, false);
			SyncEngine.ToggleSyncAlarm(global, false);
		}
		else if(isInternetConnected(global)){
			SyncEngine.ToggleNetworkReceiver(global, true);
			SyncEngine.ToggleSyncAlarm(global, true);
		}
		else{
			SyncEngine.ToggleNetworkReceiver(global, true);
			SyncEngine.ToggleSyncAlarm(global, false);
		}
	}
	
	public static boolean isInternetConnected(Context context){
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // No active network reads as offline.
	    if (activeNetwork == null) return false;
	    else                       return activeNetwork.isConnected();
	}
	
	public void AttemptSyncing(final Context context){
		  final Global global = (Global)context.getApplicationContext();
		  final Unsynced unsynced = global.GetUnsynced();
		  
		  // Skips when a batch is in flight or the queue is empty.
		  if(!unsynced.CurrentlySyncing && !unsynced.GetList().isEmpty()){
			  unsynced.CurrentlySyncing = true;
			  // Only what this batch sends leaves the queue on success; posts queued meanwhile stay.
			  final HashMap<String, String> sent = new HashMap<String, String>(unsynced.GetList());
			  ApiWrapper.BatchCall(global, sent, new ApiWrapper.ResponseListener() {
					@Override
					public void Response(boolean successful, String response) {
						if(successful){
							unsynced.GetList().keySet().removeAll(sent.keySet());
							unsynced.Save();
						}
						// On failure the queue is unchanged, so SetupRecovery rearms the alarm or
						// the receiver for another try; the flag clears only after that.
						SetupRecovery(global, unsynced);
						unsynced.CurrentlySyncing = false;
					}
			   });
		  }
	}
	
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Whatever broadcast arrives, a sync is tried only while connected; offline, nothing
		  // changes and the receiver stays as it was.
		  boolean connected = isInternetConnected(context);
		  
		  if(connected){
			  AttemptSyncing(context);
		  }
	  }
}
