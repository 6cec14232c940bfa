/*
 * Signs a user in or registers them, either with email and password or by getting an OAuth token
 * from Google, Facebook or Microsoft and passing it to the app's API through Global.GetApi(). The
 * boolean "existingAccount" intent extra picks the mode: it sets the title and save-button label,
 * removes the name fields and turns forgot-password on or off. Each provider flow shows the shared
 * progress dialog pd, and a successful AuthenticateUser callback sets RESULT_OK and finishes,
 * while back press returns RESULT_CANCELED. Google goes account picker, onActivityResult,
 * background token fetch, server check; Facebook results are forwarded from onActivityResult to
 * the active Session, and Microsoft reports through this activity's LiveAuthListener methods.
 */
package com.velvirex.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticate extends FragmentActivity implements LiveAuthListener {

	WebView wv;
	/**
	 * The activity itself, used as the Context inside anonymous listeners and tasks, where this
	 * would mean the inner object.
	 */
	FragmentActivity me = this;
	Global global;
	boolean existingAccount;
	/**
	 * Progress dialog shared by the Google, Facebook and Microsoft flows; each Get...Token method
	 * assigns it and their callbacks dismiss it. The email login button uses its own local dialog
	 * instead.
	 */
	ProgressDialog pd;
	/**
	 * Request codes that onActivityResult uses to tell apart which started activity is returning.
	 */
	static int FIX_PROBLEM_PLAY = 8329;
	static int GOOGLE_AUTH = 999;
	static int GOOGLE_AUTH_EXCEPTION = 45;
	/**
	 * Used only to recognise a result meant for the Facebook SDK so it can be forwarded to the
	 * active Session.
	 */
	static int FACEBOOK_AUTH = 64206;
	/**
	 * Allows one invalidate-and-retry after the server rejects a Google token; it is set false on
	 * first use and not reset within this activity.
	 */
	boolean googleOAuthRetry = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_authenticate);

		global = (Global) getApplication();
		// getExtras() is null when the intent carries no extras, so the launcher must always
		// supply "existingAccount" or this throws.
		existingAccount = getIntent().getExtras().getBoolean("existingAccount");
		SetupEmailHints();
		SetupButtons();
		SetupLoginButton();
		SetupPurpose();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Suggests the device's account names that look like email addresses, without duplicates, as
	 * drop-down completions for the email box.
	 */
	void SetupEmailHints() {
		AutoCompleteTextView emailTextbox = (AutoCompleteTextView) findViewById(R.id.editTextEmail);

		AccountManager manager = AccountManager.get(getApplicationContext());
		Account[] accounts = manager.getAccounts();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		List<String> emails = new ArrayList<String>();

		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name)) {
				emails.add(account.name);
			}
		}

		@SuppressWarnings({
			"unchecked", "rawtypes"
		})
		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails.toArray(new String[emails.size()]));
		emailTextbox.setAdapter(adapter);
		// Suggestions appear after the first typed character.
		emailTextbox.setThreshold(1);
	}

	/**
	 * Validates in order email, password and, when registering, first and last name, each checked
	 * after trimming, though the untrimmed values are sent. The first blank one shows a toast and
	 * stops.
	 */
	void SetupLoginButton() {
		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String email = ((AutoCompleteTextView) findViewById(R.id.editTextEmail)).getText().toString();
				String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();

				if (email.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "Email address required", Toast.LENGTH_LONG).show();
				} else if (password.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "Password required", Toast.LENGTH_LONG).show();
				} else {
					// Cancelable, so backing out of the dialog fires the cancel listener below,
					// which cancels the running request.
					final ProgressDialog pd = ProgressDialog.show(me, "Loading", "", true, true);
					final PostRequest gr;
					if (existingAccount) {
						pd.setMessage("Signing in...");
						gr = ((Global) getApplication()).GetApi().Login(new ApiWrapper.ResponseListener() {
							public void Response(boolean successful, String result) {
								pd.dismiss();
								if (successful) {
									setResult(RESULT_OK, getIntent());
									finish();
								} else {
									Toast.makeText(getApplicationContext(), "Sign in failed: " + result, Toast.LENGTH_LONG).show();
								}
							}
						}, email, password);
					} else {
						pd.setMessage("Setting up profile...");
						// The name fields are read only in register mode, because SetupPurpose
						// removes them from the layout in sign-in mode.
						String firstName = ((EditText) findViewById(R.id.editTextFirstName)).getText().toString();
						String lastName = ((EditText) findViewById(R.id.editTextLastName)).getText().toString();
						if (firstName.trim().equals("")) {
							// The dialog is already showing at this point, so each early return
							// has to dismiss it.
							pd.dismiss();
							Toast.makeText(getApplicationContext(), "First name required", Toast.LENGTH_LONG).show();
							return;
						}
						if (lastName.trim().equals("")) {
							pd.dismiss();
							Toast.makeText(getApplicationContext(), "Last name required", Toast.LENGTH_LONG).show();
							return;
						}
						gr = ((Global) getApplication()).GetApi().RegisterUser(new ApiWrapper.ResponseListener() {
							public void Response(boolean successful, String result) {
								pd.dismiss();
								if (successful) {
									setResult(RESULT_OK, getIntent());
									finish();
								} else {
									Toast.makeText(getApplicationContext(), "Registration failed: " + result, Toast.LENGTH_LONG).show();
								}
							}
						}, firstName, lastName, email, password);
					}

					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							gr.cancel(true);
						}
					});
				}
			}
		});
	}

	/**
	 * Builds the reset dialog with null button listeners, then replaces the positive button's
	 * click handler once it is shown. A default AlertDialog button would dismiss the dialog, so
	 * this way it stays open for a retry or an error.
	 */
	void ForgotPasswordDialog() {
		View v = getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
		final ProgressBar loader = (ProgressBar) v.findViewById(R.id.forgotPasswordLoading);
		
		final LinearLayout emailWrap = (LinearLayout) v.findViewById(R.id.forgotPasswordWrap);
		final EditText emailText = (EditText) v.findViewById(R.id.forgotPasswordEmail);
		
		loader.setVisibility(View.GONE);
		
		final AlertDialog alert = new AlertDialog.Builder(me)
			.setPositiveButton("Reset", null)
			.setNegativeButton("Cancel", null)
			.create();
		alert.setTitle("Reset Password");
		alert.setView(v);
		
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String email = emailText.getText().toString();
						// Unlike the login form, this check does not trim, so an address of only
						// spaces is sent.
						if (email.equals("")) {
							global.Alert("Enter your login email address");
						} else {
							// Swaps the input for the spinner while the request runs; the failure
							// path below swaps them back.
							emailWrap.setVisibility(View.GONE);
							loader.setVisibility(View.VISIBLE);
							
							global.GetApi().ForgotPassword(new ApiWrapper.ResponseListener() {
								@Override
								public void Response(boolean successful, String json) {
									// Kept as the message only when the reply cannot be parsed as
									// JSON.
									String error = "Invalid response from server";
									try {
										JSONObject j;
										// No reply, as when the server can't be reached, is no JSON either.
										j = new JSONObject(json == null ? "" : json);
										// optString yields "" for a missing key, so any non-empty
										// "success" value counts as success.
										String success = j.optString("success");
										error = j.optString("error");
										if (!success.equals("")) {
											global.Alert("New password has has been emailed to you");
											alert.dismiss();
											return;
										}
									} catch (JSONException e) {}
									loader.setVisibility(View.GONE);
									emailWrap.setVisibility(View.VISIBLE);
									global.Alert(error);
								}
							}, email);
						}
					}
				});
			}
		});
		alert.show();
	}
	
	/**
	 * In sign-in mode the name fields are removed from their parent entirely, not hidden, so
	 * looking them up afterwards returns null.
	 */
	void SetupPurpose() {
		if (existingAccount) {
			setTitle("Sign In");
			View firstNameBox = findViewById(R.id.editTextFirstName);
			((ViewGroup) firstNameBox.getParent()).removeView(firstNameBox);
			View lastNameBox = findViewById(R.id.editTextLastName);
			((ViewGroup) lastNameBox.getParent()).removeView(lastNameBox);
		} else {
			setTitle("Profile Setup");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Hands the launching intent back with RESULT_CANCELED so the caller can tell a user abort
		// from success.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	void SetupButtons() {
		findViewById(R.id.authBtnGoogle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetGoogleToken();
			}
		});

		findViewById(R.id.authBtnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetFacebookToken();
			}
		});

		findViewById(R.id.authBtnWindows).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetMicrosoftToken();
			}
		});

		Button forgotPassword = (Button) findViewById(R.id.authenticateForgotPassword);
		
		if (existingAccount) {
			Button buttonSave = (Button) findViewById(R.id.buttonSave);
			buttonSave.setText("Sign in");
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ForgotPasswordDialog();
				}
			});
		} else {
			Button buttonSave = (Button) findViewById(R.id.buttonSave);
			buttonSave.setText("Register");
			forgotPassword.setVisibility(View.INVISIBLE);
		}
	}

	// Is Play services available and updated
	void GetGoogleToken() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(me);
		if (resultCode != ConnectionResult.SUCCESS) {
			// If the user resolves the problem, onActivityResult sees FIX_PROBLEM_PLAY with
			// RESULT_OK and calls this method again.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, me, FIX_PROBLEM_PLAY);
			dialog.show();
		} else {
			// Stays up across the picker and token fetch, and is dismissed on cancel, failure or
			// the server's reply.
			pd = ProgressDialog.show(me, "Loading", "Authenticating with Google...", true, true);
			// Lets the user choose only among "com.google" accounts; the chosen name comes back in
			// onActivityResult under GOOGLE_AUTH.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {
				"com.google"
			}, false, null, null, null, null);
			startActivityForResult(intent, GOOGLE_AUTH);
		}
	}

	// Fetch an OAuth token for the chosen Google account
	void GetGoogleTokenContinued(String accountName) {
		// The task's result has three meanings: null is a failure that dismisses the dialog, ""
		// means a recovery screen was launched and the flow resumes in onActivityResult under
		// GOOGLE_AUTH_EXCEPTION with the dialog kept, and anything else is a token to send to the
		// server.
		AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... accountName) {
				String token = "";
				try {
					// Asks for the profile and email scopes.
					token = GoogleAuthUtil.getToken(me, accountName[0], "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
				} catch (UserRecoverableAuthException userAuthEx) {
					// Start the user recoverable action using the intent returned by getIntent()
					startActivityForResult(userAuthEx.getIntent(), GOOGLE_AUTH_EXCEPTION);
					return "";
				} catch (Exception e) {
					global.Alert(e.getMessage());
					return null;
				}
				return token;
			}

			protected void onPostExecute(String token) {
				if (token == null) {
					pd.dismiss();
					return;
				}
				if (token.equals("")) {
					return;
				}
				AuthenticateUserGoogle(token);
			}
		};
		asyncTask.execute(accountName);
	}

	/**
	 * On rejection, the first failure invalidates the cached token so the next getToken call
	 * fetches a fresh one, then restarts from the account picker. Example: a stale cached token is
	 * rejected, invalidated, a new token is fetched and succeeds. A second rejection only shows a
	 * toast.
	 */
	void AuthenticateUserGoogle(final String token) {
		((Global) getApplication()).GetApi().AuthenticateUser(new ApiWrapper.ResponseListener() {
			public void Response(boolean successful, String result) {
				if (pd != null) pd.dismiss();
				if (successful) {
					// AUTHENTICATE SUCCESSFUL
					setResult(RESULT_OK, getIntent());
					finish();
				} else {
					// AUTHENTICATE FAILED
					if (googleOAuthRetry) {
						googleOAuthRetry = false;
						GoogleAuthUtil.invalidateToken(me, token);
						GetGoogleToken();
					} else {
						Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_LONG).show();
					}
				}
			}
		}, "google", token);
	}

	/**
	 * Closes any cached session and clears its token, so each attempt starts a fresh login with
	 * the given app id and permissions. The new session is opened for read only if it already
	 * holds a loaded token or login UI is allowed, and null is returned otherwise.
	 */
	private static Session openActiveSession(FragmentActivity activity, boolean allowLoginUI, Session.StatusCallback callback, String appId, List<String> permissions) {
		Session session = Session.openActiveSessionFromCache(activity);
		if (session != null) session.closeAndClearTokenInformation();

		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
		session = new Session.Builder(activity).setApplicationId(appId).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	void GetFacebookToken() {
		pd = ProgressDialog.show(me, "Loading", "Authenticating with Facebook...", true, true);
		// Passing true for allowLoginUI means the session is always opened, and its login result
		// returns through onActivityResult.
		openActiveSession(me, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (exception != null) {
					pd.dismiss();
					global.Alert("Could not authenticate with Facebook");
				}
				// The callback may fire on several state changes; only the OPENED state sends the
				// access token to the server.
				if (state.name().equals("OPENED")) {
					String token = session.getAccessToken();
					AuthenticateUserFacebook(token);
				}
			}
		}, me.getString(R.string.facebook_app_id), Arrays.asList("email", "basic_info"));
	}

	void AuthenticateUserFacebook(final String token) {
		((Global) getApplication()).GetApi().AuthenticateUser(new ApiWrapper.ResponseListener() {
			public void Response(boolean successful, String result) {
				pd.dismiss();
				if (successful) {
					// AUTHENTICATE SUCCESSFUL
					setResult(RESULT_OK, getIntent());
					finish();
				} else {
					// AUTHENTICATE FAILED
					global.Alert("Could not authenticate with Facebook");
				}
			}
		}, "facebook", token);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FIX_PROBLEM_PLAY && resultCode == RESULT_OK) {
			// Re-attempt
			GetGoogleToken();
		} else if (requestCode == GOOGLE_AUTH) {
			if (resultCode == RESULT_OK) {
				// The result data is read only on RESULT_OK; a cancelled pick just dismisses the
				// dialog.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				GetGoogleTokenContinued(accountName);
			} else {
				pd.dismiss();
			}
		} else if (requestCode == GOOGLE_AUTH_EXCEPTION) {
			if (resultCode == RESULT_OK) {
				// After the user resolves the recoverable auth problem, the token fetch is retried
				// for the returned account.
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				GetGoogleTokenContinued(account);
			} else {
				pd.dismiss();
			}
		} else if (requestCode == FACEBOOK_AUTH) {
			Session session = Session.getActiveSession();
			// Forwarding lets the Facebook SDK finish the login and invoke the StatusCallback set
			// in GetFacebookToken.
			if (session != null) session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	void GetMicrosoftToken() {
		pd = ProgressDialog.show(me, "Loading", "Authenticating with Microsoft...", true, true);
		// This activity is the listener, so the login outcome arrives in onAuthComplete or
		// onAuthError.
		LiveAuthClient auth = new LiveAuthClient(this, me.getString(R.string.microsoft_app_id));
		auth.login(this, Arrays.asList("wl.signin", "wl.emails"), this);
	}

	/**
	 * Receives the token already URL-encoded by onAuthComplete and sends it under the provider
	 * name "live".
	 */
	void AuthenticateUserMicrosoft(final String token) {
		((Global) getApplication()).GetApi().AuthenticateUser(new ApiWrapper.ResponseListener() {
			public void Response(boolean successful, String result) {
				pd.dismiss();
				if (successful) {
					// AUTHENTICATE SUCCESSFUL
					setResult(RESULT_OK, getIntent());
					finish();
				} else {
					// AUTHENTICATE FAILED
					global.Alert("Could not authenticate with Microsoft");
				}
			}
		}, "live", token);
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		// Any status other than CONNECTED counts as failure.
		if (status == LiveStatus.CONNECTED) {
			String token = session.getAccessToken();
			String encodedToken;
			try {
				// Reserved characters are percent-encoded before sending, so '+' becomes %2B and
				// '/' becomes %2F. Every Java platform must support UTF-8, so the catch branch is
				// not expected to run.
				encodedToken = URLEncoder.encode(token, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				pd.dismiss();
				global.Alert("Could not authenticate with Microsoft");
				return;
			}
			AuthenticateUserMicrosoft(encodedToken);
		} else {
			pd.dismiss();
			global.Alert("Could not authenticate with Microsoft");
		}
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		// Login errors end the flow with the same message as a failed server check.
		pd.dismiss();
		global.Alert("Could not authenticate with Microsoft");
	}

}
