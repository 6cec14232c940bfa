/*
 * Runs an OAuth token login for the service named in the "authService" extra inside a WebView. It
 * pre-fills the "suspectedEmail" extra and clicks through approval pages by injecting JavaScript
 * through javascript: URLs. Cookies are wiped first, so every run starts logged out.
 * shouldOverrideUrlLoading inspects each navigation; when one carries access_token, it tears down
 * the WebView and hands the URL fragment to processToken, which finishes the activity with
 * RESULT_OK or RESULT_CANCELED. One shared ProgressDialog, pd, covers page loads and token
 * checking, and cancelling it aborts everything.
 */
package com.velvirex.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

public class AuthWebView extends Activity {
	/**
	 * Reference to the activity for use inside anonymous classes.
	 */
	AuthWebView me = this;
	
	/**
	 * Maps a service name to its authorize URL. Each URL requests a token response and carries a
	 * state value naming the provider.
	 */
	HashMap<String, String> authUrls;
	String service;
	String suspectedEmail;
	WebView browser;
	ProgressDialog pd;

	String browserUrl;
	String browserBody;
	
	/**
	 * Held so that the progress dialog's cancel handler can abort the pending request.
	 */
	GetRequest tokenProcessing;
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_web_view);
        
        authUrls = new HashMap<String, String>(){{
			put("Google", "https://accounts.google.com/o/oauth2/auth?contact_id=YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
					+ "&redirect_uri=http://localhost&response_type=token&scope=https://www.googleapis.com/auth/userinfo.email%20https://www.googleapis.com/auth/userinfo.profile&state=google");
			put("Facebook", "https://facebook.com/dialog/oauth?display=touch&contact_id=YOUR_FACEBOOK_APP_ID"
					+ "&redirect_uri=http://app.example/&response_type=token&scope=email&state=facebook");
			put("Hotmail", "https://login.live.com/oauth20_authorize.srf?contact_id=YOUR_LIVE_CLIENT_ID&redirect_uri=http://shared.app.example/&response_type=token"
					+ "&scope=wl.emails%20wl.basic&state=live");
		}};
		
		Intent intent = getIntent();
		service = intent.getStringExtra("authService");
		suspectedEmail = intent.getStringExtra("suspectedEmail");

		// The sync manager is created before CookieManager is used. Removing every cookie stops an
		// earlier session from logging in automatically.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		browser = (WebView) findViewById(R.id.webView1);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setSavePassword(false);
		browser.getSettings().setSaveFormData(false);
        
        browser.setWebViewClient(new WebViewClient() {
    		
            /** Url Loading inside browser control only. */
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                browser = view;
                // With response_type=token, the token comes back in the redirect URL's fragment.
                // getFragment returns everything after '#', such as
                // "access_token=...&token_type=...", not the bare token value.
                if (url.contains("access_token=")) {
                	pd.setMessage("Authenticating access token..");
        			pd.show();
                    
                    Uri uri = Uri.parse(url);
                    String access_token = uri.getFragment();
                    
                    view.stopLoading();
                    view.setVisibility(View.INVISIBLE);
                    // The WebView is destroyed so the redirect target never loads.
                    view.destroy();
                    
                    processToken(access_token);
                } else {
                	pd.setMessage("Loading page..");
        			pd.show();
        			
                    // Every other URL is loaded in this same WebView; returning true stops the
                    // system from opening it elsewhere.
                    view.loadUrl(url);
                }
                return true;
            }
            
            @Override
			public void onPageFinished (WebView view, String url) {
            	processPageFinished(view, url);
            }
            
        });
    	// pd is created before the first loadUrl, so the WebViewClient callbacks always find it
    	// non-null. It is indeterminate and cancelable.
    	pd = ProgressDialog.show(me, "Loading", "Loading " + service + " log in page...",
				true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						browser.stopLoading();
						if(tokenProcessing != null)
							tokenProcessing.cancel(true);
			    		setResult(RESULT_CANCELED);
			    		finish();
					}
				});
        browser.loadUrl(authUrls.get(service));
    }

    void processPageFinished (WebView view, String url)
    {
    	// Each finished page hides the loading dialog; the branches below reopen it while an
    	// automatic click is pending.
    	if(pd != null && pd.isShowing())
			pd.dismiss();
		
		browserUrl = url;
		
		// facebook methods
		if(service.equals("Facebook"))
		{
			// this is the permissions page, if we're logged in.. (we should be)
			if(url.startsWith("https://m.facebook.com/dialog/permissions.request"))
			{
				// automatically click 'success'
				browser.loadUrl(prepareJavascript("document.getElementById('grant_clicked').click()", 0));
				// The page is hidden while the injected approval click leads on to the token
				// redirect.
				browser.setVisibility(View.INVISIBLE);
				pd.setMessage("Gathering account details...");
    			pd.show();
			}
			// if this is the login page
			else if(url.startsWith("http://m.facebook.com/login.php"))
			{
				// enter the user's email address
				browser.loadUrl(prepareJavascript("document.getElementById('autoid_1').value = '" + escapeJavascript(suspectedEmail) + "';", 20));
				
				// focus on password field
				browser.loadUrl(prepareJavascript("document.getElementById('autoid_3').focus();", 100));
			}
		}
		
    	// same for google
		else if(service.equals("Google"))
		{
			if(url.startsWith("https://accounts.google.com/o/oauth2/auth")){
				browser.loadUrl(prepareJavascript("document.getElementById('submit_approve_access').click();", 20));
				browser.setVisibility(View.INVISIBLE);
				pd.setMessage("Gathering account details...");
    			pd.show();
			}
			// if this is the login page
			else if(url.startsWith("https://accounts.google.com/ServiceLogin"))
			{
				// enter the user's email address
				browser.loadUrl(prepareJavascript("document.getElementById('Email').value = '" + escapeJavascript(suspectedEmail) + "';", 0));
				
				// focus on password field
				browser.loadUrl(prepareJavascript("document.getElementById('Passwd').focus();", 0));
			}
		}
    	
    	// and for hotmail
    	else if(service.equals("Hotmail"))
		{
    		// the page being authenticated for
			if(url.startsWith("https://account.live.com/Consent/Update"))
			{
				browser.loadUrl(prepareJavascript("document.getElementById('idBtn_Accept').click();", 20));
				browser.setVisibility(View.INVISIBLE);
				pd.setMessage("Gathering account details...");
    			pd.show();
			}
			// the auth page
			else if(url.startsWith("https://login.live.com/oauth20_authorize.srf"))
			{
				browser.loadUrl(prepareJavascript("document.getElementById('idDiv_PWD_UsernameExample').style.display = 'none';", 0));
				// enter the user's email address
				browser.loadUrl(prepareJavascript("document.getElementById('i0116').value = '" + escapeJavascript(suspectedEmail) + "';", 0));
				
				// focus on password field
				browser.loadUrl(prepareJavascript("document.getElementById('passwd').focus();", 20));
			}
		}
    }
    
    /**
     * Wraps the code in an immediately run function, delayed when timeout is non-zero. For
     * example, ("x()", 20) gives "javascript:(function(){ setTimeout(function(){x()}, 20); })()".
     */
    String prepareJavascript (String code, int timeout)
    {
    	return timeout == 0 ? "javascript:(function(){ " + code + "})()"
    			:  "javascript:(function(){ setTimeout(function(){" + code + "}, " + timeout + "); })()";
    }
    
    // makes a value safe to place inside a single-quoted javascript string of a javascript: url
    String escapeJavascript (String value)
    {
    	// String.valueOf turns a null email into the text "null". Each character is copied, with
    	// quotes, backslashes and line breaks escaped. '%' becomes \x25 because javascript: URLs
    	// are percent-decoded before they run, so "a%41" is sent as "a\x2541" rather than turning
    	// into "aA".
    	String text = String.valueOf(value);
    	StringBuilder escaped = new StringBuilder();
    	for (char ch : text.toCharArray())
    	{
    		switch (ch)
    		{
    		case '\\': escaped.append("\\\\"); break;
    		case '\'': escaped.append("\\'"); break;
    		case '"': escaped.append("\\\""); break;
    		case '\n': escaped.append("\\n"); break;
    		case '\r': escaped.append("\\r"); break;
    		case '%': escaped.append("\\x25"); break;
    		default: escaped.append(ch); break;
    		}
    	}
    	return escaped.toString();
    }
    
    void processToken(String accessToken)
    {
    	// The request is stored so the cancel handler can abort it. Success and failure both
    	// finish the activity, with the matching result code.
    	tokenProcessing = ((Global)getApplication()).GetApi().AuthenticateUser(new ApiWrapper.ResponseListener(){
			public void Response(boolean successful, String message)
			{
				if(successful)
		    	{
		    		setResult(RESULT_OK);
		    		finish();
		    	}
		    	else
		    	{
		    		Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_LONG).show();
		    		setResult(RESULT_CANCELED);
		    		finish();
		    	}
			}
		}, "live", accessToken);
    }

    @Override
    public void onBackPressed() {
    	// Back always finishes the activity as cancelled, rather than stepping back through the
    	// WebView's history.
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_auth_web_view, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
