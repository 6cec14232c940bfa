/*
 * Application object that serves as the process-wide home for shared services: the API wrapper,
 * the Jackson mapper, the current user loaded from storage, the unsynced list, settings backed by
 * SharedPreferences, and listener slots that other components set and run. Each getter builds its
 * object on the first call and returns the same instance afterwards. It also describes the device
 * for crash reports and builds the list of subscription plans shown by Plan.
 */
package com.velvirex.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class Global extends Application {
    
    /**
     * SharedPreferences file read by GetImplicitSettings and written by the ImplicitSettings
     * setters.
     */
    public static String PREFS_NAME = "VelviRexUser";
    private ApiWrapper Api;
    private ObjectMapper jsonMapper;
    Platform platform;
    private ImplicitSettings implicitSettings = null;
    private User userObject;
    SyncEngine.Unsynced unsynced;
    /**
     * GcmIntentService runs updateListener after merging pushed changes or reloading the account;
     * syncListener is only set and cleared here.
     */
    Runnable updateListener, syncListener;
    public Dashboard dashboardStore;
    private Toast toast;
    private Float scaledDensity;
    
    /**
     * Setting the default handler when the application object is created makes the crash relaunch
     * in DefaultExceptionHandler cover every thread in the process.
     */
    public Global(){
        super();
        
        // Setup the UncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
    }
    
    public SyncEngine.Unsynced GetUnsynced() {
        if(unsynced == null)
            unsynced = new SyncEngine.Unsynced(this);
        return unsynced;
    }
    
    /**
     * Gets a JSON formatted string which represents the platform
     */
    public String GetPlatformJSON(){
        if(platform == null) {
            platform = new Platform();
            platform.client = "Android";
            try {
                // If the package lookup fails, clientVersion keeps its empty default.
                platform.clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) { }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker: manufacturer "Maker" with model "Maker X1" gives "Maker
            // X1", and model "X1" also gives "Maker X1".
            if (model.startsWith(manufacturer)) {
                platform.device = model;
            } else {
                platform.device = manufacturer + " " + model;
            }
            platform.deviceOS = Build.VERSION.RELEASE;
        } 
        String serialized = "";
        try {
            serialized = GetJSONMapper().writeValueAsString(platform);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return serialized;
    }
    
    /**
     * The sku doubles as the plan id and as the Play product id that Plan passes to the billing
     * service.
     */
    private User.Profile.Plan CreatePlan(String sku, int contacts, double price, String description, String details) {
        User.Profile.Plan plan = new User.Profile.Plan();
        plan.id = sku;
        plan.contacts = contacts;
        plan.price = price;
        plan.description = description;
        plan.play = new User.Profile.Plan.Play();
        plan.play.sku = sku;
        plan.details = details;
        return plan;
    }
    
    /**
     * True whenever the telephony service reports any line number, even an empty one.
     */
    public static boolean canSendSms(Context context) {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tMgr.getLine1Number() != null);
    }


    /**
     * Returns a new list on each call. Retro profiles get the retro plan first, followed by the
     * economy plan without its coloured title; other profiles get the coloured economy plan.
     * Premium and enterprise follow for everyone.
     */
    public List<User.Profile.Plan> GetPlans() {
        List<User.Profile.Plan> plans = new ArrayList<User.Profile.Plan>();
        if(getCurrentUser().account.profile.retro) {
            plans.add(CreatePlan("plan_retro_01", 500, 6.99, "<font color='#00af67'>Long-Time User Special</font>", " • <b>500 Contacts</b> <br> • <i>Unlimited</i> Appointments <br> • <i>Unlimited</i> Reminders <br> • Cancel Anytime"));
            plans.add(CreatePlan("plan_economy_02", 500, 13, "Economy", " • <b>500 Contacts</b> <br> • <i>Unlimited</i> Appointments <br> • <i>Unlimited</i> Reminders <br> • Cancel Anytime <br> • First Month Free"));
        } else {
            plans.add(CreatePlan("plan_economy_02", 500, 13, "<font color='#00af67'>Economy</font>", " • <b>500 Contacts</b> <br> • <i>Unlimited</i> Appointments <br> • <i>Unlimited</i> Reminders <br> • Cancel Anytime <br> • First Month Free"));
        }
        plans.add(CreatePlan("plan_premium_01", 3000, 39, "Premium", " • <b>3000 Contacts</b> <br> • <i>Unlimited</i> Appointments <br> • <i>Unlimited</i> Reminders <br> • Cancel Anytime"));
        plans.add(CreatePlan("plan_enterprise_01", 10000, 95, "Enterprise", " • HIPPA Compliant <br> • 10,000 Contacts <br> • <i>Unlimited</i> Appointments <br> • <i>Unlimited</i> Reminders <br> • Cancel Anytime"));
        return plans;
    }
        
    public float ScaledDensity() {
        if(scaledDensity == null)
            scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        return scaledDensity;
    }
    
    public ObjectMapper GetJSONMapper() {
        if(jsonMapper == null) {
            jsonMapper = new ObjectMapper();
            // With these disabled, an empty JSON string is not turned into a null object when
            // reading, and unknown properties are skipped instead of failing.
            jsonMapper.disable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
            jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        }
        return jsonMapper;
    }
    
    public ImplicitSettings GetImplicitSettings() {
        // Try to get
        if(implicitSettings == null) {
            // Mode 0 is private mode; missing keys fall back to sort value 0 and help shown. The
            // keys must match the ones the setters write, including "sortAppointment".
            SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
            implicitSettings = new ImplicitSettings();
            implicitSettings.sortAppointments = settings.getInt("sortAppointment", 0);
            implicitSettings.sortContacts = settings.getInt("sortContacts", 0);
            implicitSettings.showTemplateHelp = settings.getBoolean("showTemplateHelp", true);
        }
        return implicitSettings;
    }
    
    public ApiWrapper GetApi() {
        if(Api == null) {
            Api = new ApiWrapper(this);
        }
        return Api;
    }
    
    public void RegisterUpdateListener(Runnable runnable) {
        // Allows anything to trigger this
        updateListener = runnable;
    }
    
    /**
     * The first call creates the User and loads the stored account; every later call returns that
     * same object.
     */
    public User getCurrentUser() {
        // Trigger a load if its the first time
        if(userObject == null) {
            userObject = new User(this);
            // Load the static storage info
            userObject.LoadAccount();
        }
        return userObject;
    }
    
    /**
     * Keeps the same User object but replaces its account with an empty one and saves it, so later
     * getCurrentUser calls see the empty account.
     */
    public void SignOut() {
        // Destroy the current user account.
        User userObj = this.getCurrentUser();
        userObj.account = new User.Account();
        userObj.SaveAccount();
    }
    
    /**
     * Registers a listener to be run after updates to sync objects
     * have occurred.
     */
    public void RegisterSyncListener(Runnable runnable) {
        syncListener = runnable;
    }
    
    public void UnregisterSyncListener() {
        syncListener = null;
    }
    
    /*
     * Displays a toast, cancelling one that is still shown.
     */
    public void Alert(String message){
        // One toast is reused: if it is still on screen it is cancelled, then given the new text
        // and shown, so rapid alerts replace each other instead of queuing.
        if(toast == null) {
            toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
        } else {
            if(toast.getView().isShown())
                toast.cancel();
        }
        toast.setText(message);
        toast.show();
    }
    
    /**
     * Fields default to empty strings, so any value not filled in is serialized as "".
     */
    class Platform {
        public String client = "";
        public String clientVersion = "";
        public String device = "";
        public String deviceOS = "";
    }
    
    /**
     * An inner class so its setters can reach the application's SharedPreferences; each setter
     * updates the cached value and commits to disk synchronously before returning.
     */
    public class ImplicitSettings {
        // Users can specify primitive settings here. These args are settings that implicitly exist as a result of UI changes or default values based off the users activity.
        private int sortAppointments = 0;
        private int sortContacts = 0;
        private boolean showTemplateHelp = true;
        
        public int GetSortAppointments(){ return sortAppointments; }
        public int GetSortContacts(){ return sortContacts; }
        public boolean GetShowTemplateHelp() { return showTemplateHelp; }
        
        public void SetSortAppointments(int value){
            sortAppointments = value;
            getSharedPreferences(PREFS_NAME, 0).edit().putInt("sortAppointment", value).commit();
        }
        
        public void SetSortContacts(int value){
            sortContacts = value;
            getSharedPreferences(PREFS_NAME, 0).edit().putInt("sortContacts", value).commit();
        }
        
        public void SetShowTemplateHelp(boolean value) {
            showTemplateHelp = value;
            getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("showTemplateHelp", value).commit();
        }
    }
}
