/*
 * Turns any uncaught exception into a JSON report made of its stack trace and the platform
 * description. It then relaunches the app's launch activity with that report in the "CRASHED_FLAG"
 * extra and exits the process. Global installs it as the default handler, so it covers every
 * thread.
 */
package com.velvirex.net;

import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    Global global;
    
    public static class ExceptionJSON {
        public String stacktrace;
        /**
         * Holds the JSON text returned by GetPlatformJSON, so it is written as a quoted string
         * inside the report rather than as a nested object.
         */
        public String platform;
    }
    
    public DefaultExceptionHandler(Global global)
    {
        this.global = global;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        // Create a JSON string
        ExceptionJSON eJson = new ExceptionJSON();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        eJson.stacktrace = sw.toString();
        eJson.platform = global.GetPlatformJSON();
        
        try {
            String data = global.GetJSONMapper().writeValueAsString(eJson);
            
            // Restart the app
            Intent crashedIntent = global.getBaseContext().getPackageManager().getLaunchIntentForPackage(global.getBaseContext().getPackageName());
            crashedIntent.putExtra("CRASHED_FLAG", data);
            // Shutdown current running instances
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            global.startActivity(crashedIntent);
            
            System.exit(0);
        } catch (JsonProcessingException e) {
            // When serialization fails, only this error is printed; no relaunch or exit happens.
            e.printStackTrace();
        }
    }

}
