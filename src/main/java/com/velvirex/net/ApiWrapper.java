/*
 * Wraps the scheduling server's HTTP API for the app, turning each account action into a GET or
 * POST against one base URL and handing the raw response text to a ResponseListener. Query strings
 * and POST bodies are form-encoded by GenerateApiQuery, and URLs are built by the
 * GenerateApiHandle overloads. Most instance methods read and change the shared current User from
 * Global. The Set* methods change the local copy and save it right away, then mark the item in
 * Global's unsynced map if the POST fails. BatchCall later resends the marked items together.
 */
package com.velvirex.net;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiWrapper {
	
	/**
	 * Base URL for every call: the velvirex.server system property if it is set, otherwise the
	 * default, with "api/" added. The property value must end in a slash, because call names are
	 * appended directly after "api/".
	 */
	private static String domain = System.getProperty("velvirex.server", "https://scheduler.example/") + "api/";

	/**
	 * Source of the current User, platform JSON and unsynced map, and the Context passed to
	 * TelephonyManager and GoogleCloudMessaging.
	 */
	private Global global;
	
	public ApiWrapper(Global global){
		this.global = global;
	}

	/**
	 * Callback given the outcome and the raw response body. On network failure, some methods pass
	 * false with null data.
	 */
	public interface ResponseListener{
		public void Response(boolean success, String data);
	}


	//Variable helper
	public String[] TemplateVariableDesc = {
			"My email",
			"My phone number",
			"My company",
			"My first name",
			"My last name",
			"Contact's first name",
			"Contact's last name",
			"Contact's email",
			"Contact's phone number",
			"Appointment name",
			"Appointment time",
			"Appointment day of the week",
			"Appointment day of the month",
			"Appointment month",
	};
	/**
	 * Index-aligned with TemplateVariableDesc and with the array returned by
	 * TemplateReplacementArray, so the key at index i is replaced by value i. Reordering one array
	 * without the others swaps substitutions.
	 */
	public String[] TemplateVariableKeys = {
			"{my email}",
			"{my phone}",
			"{my company}",
			"{my first name}",
			"{my last name}",
			"{contact first name}",
			"{clinet last name}",
			"{contact email}",
			"{contact phone}",
			"{appointment name}",
			"{appointment time}",
			"{appointment day}",
			"{appointment date}",
			"{appointment month}",
	};
	/**
	 * Returns only the suffix, not the number. 11, 12 and 13 are checked first so they get "th"
	 * rather than "st", "nd" or "rd". For example, 22 gives "nd" through 22 % 10 == 2, and 12
	 * gives "th".
	 */
	static String getOrdinal(int number) {
		String suffix;
		if (number >= 11 && number <= 13) {
			suffix = "th";
		}
		else {
			switch (number % 10) {
			case 1: suffix = "st"; break;
			case 2: suffix = "nd"; break;
			case 3: suffix = "rd"; break;
			default: suffix = "th"; break;
			}
		}
		return suffix;
	}
	/**
	 * Builds the values that fill TemplateVariableKeys, in the same order. Profile fields fill the
	 * first five slots and contact fields the next four. A time of 0 leaves the four
	 * appointment-time slots as empty strings.
	 */
	public String[] TemplateReplacementArray(User.Profile profile, User.Contact contact, int appointmentTime, String appointmentName){
		String appointmentTimeString = "";
		String appointmentDay = "";
		String appointmentMonth = "";
		String appointmentDate = "";
		// A blank Contact stands in for a null one, so the contact slots take whatever defaults a
		// new Contact has instead of throwing.
		if(contact == null){
			contact = new User.Contact();
		}

		String ampm;
		int hours;
		String minutes;
		// Zero is the marker for "no appointment time", so a real timestamp of exactly 0 cannot be
		// formatted.
		if(appointmentTime != 0){
			Date d = User.DateHelper.ParseDate(appointmentTime);
			ampm = "am";
			hours = d.getHours();
			minutes = Integer.toString(d.getMinutes());
			// Converts 24-hour time to 12-hour time. 13:05 becomes hours 1, "pm". 00:30 stays "am"
			// and then becomes 12 on the next line, giving "12:30am".
			if (hours >= 12){
				ampm = "pm";
				hours = hours - 12;
			}
			if (hours == 0) hours = 12;
			// Pads single-digit minutes, so 5 becomes "05" and the result reads "1:05pm" rather
			// than "1:5pm".
			if (minutes.length() == 1) minutes = '0' + minutes;
			appointmentTimeString = Integer.toString(hours)+":"+minutes+ampm;
			appointmentDay = User.DateHelper.GetDayShort(d.getDay());
			// getDate() is the day of the month, so the 22nd gives "22" + "nd" = "22nd". getDay()
			// above is the day of the week.
			appointmentDate = Integer.toString(d.getDate()) + getOrdinal(d.getDate());
			appointmentMonth = User.DateHelper.GetMonthShort(d.getMonth());
		}
		return new String[] {
			profile.email,
			profile.phone,
			profile.company,
			profile.firstName,
			profile.lastName,
			contact.firstName,
			contact.lastName,
			contact.email,
			contact.phone,
			appointmentName,
			appointmentTimeString,
			appointmentDay,
			appointmentDate,
			appointmentMonth,
		};
	}

	//Telephony
	public static String GuessTimezone(){
		return TimeZone.getDefault().getID();
	}
	public static String getPhoneNumber(Context c) {
		TelephonyManager tMgr = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns whatever the telephony service reports as the line number. Android may report
		// null or an empty string when the SIM does not expose one.
		return tMgr.getLine1Number();
	}

	//Tracking
	public static void SmsSent(String id, String when, String user){
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
			public void onTaskComplete(String result) {
				//Success!
			}
		});
		// The values are joined into the query without the encoding GenerateApiQuery applies, so
		// callers must pass values with no spaces, & or =. Nothing is done with the response.
		gr.execute(GenerateApiHandle("sms_sent", "id="+id+"&when="+when+"&user="+user));
	}
	
	//Error log
	public static void StoreError(String type, String description, String data){
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
			public void onTaskComplete(String result) {
				//Success!
			}
		});
		// Unlike SmsSent, this goes through the Map overload, so the free-text description and
		// data are URL-encoded.
		gr.execute(GenerateApiHandle("store_error", new HashMap<String, String>(){{
			put("type", type);
			put("description", description);
			put("data", data);
		}}));
	}
	
	//API handles
	public static String GenerateApiHandle(String call, Map<String, String> options){
		// Encodes the map first, then delegates to the String overload.
		return GenerateApiHandle(call, GenerateApiQuery(options));
	}
	public static String GenerateApiHandle(String call, String query){
		// Adds "?" even when the query is empty, so an empty map produces a URL ending in "?".
		return domain + call + "?" + query;
	}
	public static String GenerateApiHandle(String call){
		return domain + call;
	}

	//Generate API query
	public static String GenerateApiQuery(Map<String, String> options){
		// The pairs follow the map's iteration order, which for the HashMaps used here is not
		// insertion order. The server must read parameters by name. The output is form-encoded
		// UTF-8, for example a space becomes "+".
		final List<NameValuePair> result = new ArrayList<NameValuePair>();
		//Loop trough map
        for (Map.Entry<String, String> entry : options.entrySet())
        	result.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        //Output encoded
        return URLEncodedUtils.format(result, "UTF-8");
	}

	//Login
	public PostRequest Login(ResponseListener responseListener, final String email, final String password) {
		// The password goes in the POST body, never in the URL.
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("email", email);
			put("password", password);
		}});
		// No query string is attached. PostRequest receives the URL and the encoded body as a
		// two-element array.
		String apiCall = GenerateApiHandle("login");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				User user = global.getCurrentUser();
				user.ImportAccount(result);
				// Login counts as successful only when the imported account has a non-empty email.
				// The listener gets the raw response either way.
				if(user.account.profile.email.equals("")){
					responseListener.Response(false, result);
				}
				else{
					responseListener.Response(true, result);
				}
			}
			@Override
			public void onFailed() {
				// A failed request goes through the same import-and-check path with a null result,
				// so the listener still gets one callback.
				onTaskComplete(null);
			}
		});
		// The request is returned so the caller can keep a handle on the running task.
		gr.execute(new String[] { apiCall, apiPost });
		return gr;
	}

	public void RegisterGCM(){
		// GCM registration does blocking network I/O, so it runs on an AsyncTask's background
		// thread instead of the caller's thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(global);
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					
					User user = global.getCurrentUser();
					// The server is contacted only when the registration id is new or has changed,
					// so repeat calls with the same id cause no network traffic.
					if(user.account.profile.device == null || !user.account.profile.device.equals(regid)){
						global.getCurrentUser().account.profile.device = regid;
						global.getCurrentUser().SaveAccount();
						// The id is saved locally before being sent. The same id is later used as
						// the "session" value in every Set* and batch call.
						RegisterDevice(regid);
					}
				} catch (IOException ex) {
					// On an IOException nothing is stored or sent, and no caller is told.
					String msg = ex.getMessage();
				}
				return null;
			}
		}.execute(null, null, null);

	}
	public void RegisterDevice(final String deviceId){
		// The user id and device id travel in the GET query string.
		String apiCall = GenerateApiHandle("register_device", new HashMap<String, String>(){{
			put("user", global.getCurrentUser().account.profile.user);
			put("device", deviceId);
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				//Success!
			}
		});
		gr.execute(new String[] { apiCall });
	}
	public void RegisterGeo(String geoJson){
		//Parse geo values
		final User user = global.getCurrentUser();
		// The parsed geo is stored on the profile and saved locally before posting, so the local
		// copy is updated even if the POST fails. Failure is ignored.
		final User.Profile.Geo geo = user.ParseGeo(geoJson);
		user.account.profile.geo = geo;
		user.SaveAccount();
		//POST geo
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("geo", user.SerializeGeo(geo));
			put("user", user.account.profile.user);
		}});
		String apiCall = GenerateApiHandle("register_geo");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				//Success!
			}
			@Override
			public void onFailed() {
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
	}
	public PostRequest RegisterUser(ResponseListener responseListener, final String firstName, final String lastName, final String email, final String password) {
		//Grab phone number
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("firstName", firstName);
			put("lastName", lastName);
			put("email", email);
			put("password", password);
			// The phone number, timezone and platform are gathered at sign-up, so the server gets
			// them without another request.
			put("phone", getPhoneNumber(global));
			put("timezone", GuessTimezone());
			// An empty value is sent when the device can send SMS itself. Otherwise "server" asks
			// the server to send, and smsReplyForwarding becomes "email".
			put("smsPriority", Global.canSendSms(global) ? "" : "server");
			put("smsReplyForwarding", Global.canSendSms(global) ? "" : "email");
			put("platform", global.GetPlatformJSON());
		}});
		String apiCall = GenerateApiHandle("register_user");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				User user = global.getCurrentUser();
				user.ImportAccount(result);
				if(user.account.profile.email.equals("")){
					responseListener.Response(false, result);
				}
				else{
					responseListener.Response(true, result);
				}
			}
			@Override
			public void onFailed() {
				onTaskComplete(null);
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
		return gr;
	}
	public GetRequest AuthenticateUser(ResponseListener responseListener, final String state, final String tokenQuery) {
		//Grab phone number
		String apiCall = GenerateApiHandle("authenticate_user", new HashMap<String, String>(){{
			put("state", state);
			put("access_token", tokenQuery);
			put("phone", getPhoneNumber(global));
			put("timezone", GuessTimezone());
			put("smsPriority", Global.canSendSms(global) ? "" : "server");
			put("smsReplyForwarding", Global.canSendSms(global) ? "" : "email");
			put("platform", global.GetPlatformJSON());
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				User user = global.getCurrentUser();
				user.ImportAccount(result);
				if(user.account.profile.email.equals("")){
					responseListener.Response(false, result);
				}
				else{
					responseListener.Response(true, result);
				}
			}
		});
		gr.execute(new String[] { apiCall });
		return gr;
	}

	public void RetrieveAccount(ResponseListener responseListener, final String userId) {
		String apiCall = GenerateApiHandle("retrieve_account", new HashMap<String, String>(){{
			put("user", userId);
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				User user = global.getCurrentUser();
				user.ImportAccount(result);
				// Reports success regardless of the response, after importing it into the current
				// user.
				responseListener.Response(true, result);
			}
		});
		gr.execute(new String[] { apiCall });
	}

	public void LoginCheck(ResponseListener responseListener, final String email) {
		String apiCall = GenerateApiHandle("login_check", new HashMap<String, String>(){{
			put("email", email);
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
			}
		});
		gr.execute(new String[] { apiCall });
	}
	public void ForgotPassword(ResponseListener responseListener, final String email) {
		String apiCall = GenerateApiHandle("forgot_password", new HashMap<String, String>(){{
			put("email", email);
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
			}
		});
		gr.execute(new String[] { apiCall });
	}
	public void ChangePassword(ResponseListener responseListener, final String user, final String newPassword, final String oldPassword) {
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("user", user);
			put("newPassword", newPassword);
			put("oldPassword", oldPassword);
		}});
		String apiCall = GenerateApiHandle("change_password");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				// Any completed response counts as success. Only onFailed reports false, with null
				// data.
				responseListener.Response(true, result);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
	}

	//POST calls
	public void PlaySubscriptionPurchase(ResponseListener responseListener, User.Profile.Plan plan) {
		final User user = global.getCurrentUser();
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("plan", user.SerializePlan(plan));
			put("session", user.account.profile.device);
			put("user", user.account.profile.user);
		}});
		String apiCall = GenerateApiHandle("play_subscription_purchase");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				// Success is a substring test: any body containing "success" counts.
				responseListener.Response(result.contains("success"), result);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
			}
		});
		// The account is saved right after the request starts, not when it answers, so the save
		// happens whatever the server returns.
		gr.execute(new String[] { apiCall, apiPost });
		//Store the user
		user.SaveAccount();
	}
	public void SetProfile(ResponseListener responseListener, final User.Profile profile) {
		//Update timestamp
		profile.modified = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		//API POST
		final User user = global.getCurrentUser();
		// The profile is serialized and its modified time is stamped in Unix seconds (for example
		// 1700000000 ms / 1000) before it replaces the current profile, so the POST carries the
		// new timestamp.
		final String serialized = user.SerializeProfile(profile);
		user.account.profile = profile;
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("item", serialized);
			put("session", user.account.profile.device);
			put("platform", global.GetPlatformJSON());
		}});
		String apiCall = GenerateApiHandle("set_profile");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
				// Clears any pending-sync marker for this profile once the server has answered.
				global.GetUnsynced().Set(profile.user, null);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
				// Marks the profile as unsynced under its user id with type "profile". BatchCall
				// reads type names like this one to resend the latest local copy.
				global.GetUnsynced().Set(profile.user, "profile");
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
		//Store the user
		user.SaveAccount();
	}
	public GetRequest MiscLog(ResponseListener responseListener, final String event, final String data){
		final User user = global.getCurrentUser();
		String apiCall = GenerateApiHandle("misc_log", new HashMap<String, String>(){{
			put("event", event);
			put("data", data);
			put("user", user.account.profile.user);
		}});
		GetRequest gr = new GetRequest(new GetRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				if(responseListener != null){
					responseListener.Response(true, result);
				}
			}
		});
		gr.execute(new String[] { apiCall });
		return gr;
	}
	public void SetContact(ResponseListener responseListener, final User.Contact contact) {
		//Update timestamp
		contact.modified = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		//API POST
		final User user = global.getCurrentUser();
		// Serialization happens before the local list changes, so the POST carries the contact as
		// passed in, including a Stripped deletion.
		final String serialized = user.SerializeContact(contact);
		//Refresh our local copy
		boolean exists = false;
		// Upsert by id: a matching entry is replaced, or removed if the contact is Stripped.
		// Contacts with no match are appended below.
		for(int i = 0; i < user.account.contacts.size(); i ++){
			User.Contact s = user.account.contacts.get(i);
			if(s.id.equals(contact.id)){
				exists = true;
				if(contact.Stripped){
					user.account.contacts.remove(i);
				}
				else{
					user.account.contacts.set(i, contact);
				}
			}
		}
		// A Stripped contact with no local match is still appended here.
		if(!exists){
			user.account.contacts.add(contact);
		}
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("item", serialized);
			put("session", user.account.profile.device);
			put("platform", global.GetPlatformJSON());
		}});
		String apiCall = GenerateApiHandle("set_contact");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
				global.GetUnsynced().Set(contact.id, null);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
				global.GetUnsynced().Set(contact.id, "contact");
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
		//Store the user
		user.SaveAccount();
	}
	public void SetAppointment(ResponseListener responseListener, final User.Appointment appointment) {
		//Update timestamp
		appointment.modified = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		//API POST
		final User user = global.getCurrentUser();
		// Same local upsert and unsynced-marker pattern as SetContact, but for appointments, with
		// "appointment" as the pending type.
		final String serialized = user.SerializeAppointment(appointment);
		//Refresh our local copy
		boolean exists = false;
		for(int i = 0; i < user.account.appointments.size(); i ++){
			User.Appointment s = user.account.appointments.get(i);
			if(s.id.equals(appointment.id)){
				exists = true;
				if(appointment.Stripped){
					user.account.appointments.remove(i);
				}
				else{
					user.account.appointments.set(i, appointment);
				}
			}
		}
		if(!exists){
			user.account.appointments.add(appointment);
		}
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("item", serialized);
			put("session", user.account.profile.device);
			put("platform", global.GetPlatformJSON());
		}});
		String apiCall = GenerateApiHandle("set_appointment");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
				global.GetUnsynced().Set(appointment.id, null);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
				global.GetUnsynced().Set(appointment.id, "appointment");
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
		//Store the user
		user.SaveAccount();
	}
	public void SetTemplate(ResponseListener responseListener, final User.Template template) {
		//Update timestamp
		template.modified = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		//API POST
		final User user = global.getCurrentUser();
		// Same pattern again for templates, with "template" as the pending type.
		final String serialized = user.SerializeTemplate(template);
		//Refresh our local copy
		boolean exists = false;
		for(int i = 0; i < user.account.templates.size(); i ++){
			User.Template s = user.account.templates.get(i);
			if(s.id.equals(template.id)){
				exists = true;
				if(template.Stripped){
					user.account.templates.remove(i);
				}
				else{
					user.account.templates.set(i, template);
				}
			}
		}
		if(!exists){
			user.account.templates.add(template);
		}
		// Unlike the other Set* posts, no platform field is sent with a template.
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			put("item", serialized);
			put("session", user.account.profile.device);
		}});
		String apiCall = GenerateApiHandle("set_template");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
				global.GetUnsynced().Set(template.id, null);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
				global.GetUnsynced().Set(template.id, "template");
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
		//Store the user
		user.SaveAccount();
	}

	/**
	 * Resends pending items in one request. The map goes from item id to type name ("template",
	 * "appointment", "contact" or "profile"), matching the values the Set* failure paths store.
	 * Each item is serialized from the current local state, not from the copy that failed.
	 */
	public static void BatchCall(Global global, HashMap<String, String> list, ResponseListener responseListener){
		//Loop, build JSON object
		User user = global.getCurrentUser();
		JSONArray jsonArray = new JSONArray();
		String session = user.account.profile.device;
		for (Map.Entry<String, String> entry : list.entrySet()){
		    JSONObject jsonObject = new JSONObject();
		    String id = entry.getKey();
		    Object type = entry.getValue();
		    String data = "";
		    // type is compared with equals, so the value must exactly match one of the four
		    // lowercase names. Any other value sends an empty item under "set_" plus that name.
		    if(type.equals("template")){
		    	User.Template raw = user.FindTemplate(id);
		    	// An item no longer found locally is sent as a Stripped placeholder carrying only
		    	// its id and user, so the server receives the deletion.
		    	if(raw == null){
		    		raw = new User.Template();
		    		raw.id = id;
		    		raw.user = user.account.profile.user;
		    		raw.Stripped = true;
		    	}
		    	data = user.SerializeTemplate(raw);
		    }
			else if(type.equals("appointment")){
				User.Appointment raw = user.FindAppointment(id);
				if(raw == null){
					raw = new User.Appointment();
					raw.id = id;
					raw.user = user.account.profile.user;
					raw.Stripped = true;
				}
		    	data = user.SerializeAppointment(raw);
		    }
			else if(type.equals("contact")){
				User.Contact raw = user.FindContact(id);
				if(raw == null){
					raw = new User.Contact();
					raw.id = id;
					raw.user = user.account.profile.user;
					raw.Stripped = true;
				}
		    	data = user.SerializeContact(raw);
		    }
		    else if(type.equals("profile")){
		    	// For "profile", the map key is ignored and the current profile is always sent.
		    	data = user.SerializeProfile(user.account.profile);
		    }
		    //Build POST
			final String item = data;
			final String sess = session;
			String postString = ApiWrapper.GenerateApiQuery(new HashMap<String, String>(){{
				put("item", item);
				put("session", sess);
			}});
		    try {
		        // Each element is an object with one key, such as {"set_contact":
		        // "item=...&session=..."}, holding the same form body the single Set* call would
		        // post.
		        jsonObject.put("set_" + type.toString(), postString);
		        jsonArray.put(jsonObject);
		    } 
		    catch (JSONException e) {
		    	
		    }
		}
		final String array = jsonArray.toString();
		//POST data
		String apiPost = GenerateApiQuery(new HashMap<String, String>(){{
			// The whole array is posted as one form field, with execute set to "parallel".
			put("execute", "parallel");
			put("calls", array);
		}});
		String apiCall = GenerateApiHandle("batch_call");
		PostRequest gr = new PostRequest(new PostRequest.CompletedListener() {
			@Override
            public void onTaskComplete(String result) {
				responseListener.Response(true, result);
			}
			@Override
			public void onFailed() {
				responseListener.Response(false, null);
			}
		});
		gr.execute(new String[] { apiCall, apiPost });
	}
}
