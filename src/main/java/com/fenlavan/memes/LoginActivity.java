/*
 * Signs the user in to the app's server through a username and password dialog, a registration
 * dialog, Facebook or Google, and closes once the server has handed back a session token. Every
 * path ends in a form POST, sent with Ion to a PHP endpoint under AppHelper.baseUrl. A JSON reply
 * whose status is "OK" and whose state is 1 counts as success; any other state shows the first
 * entry of its "error" array. Social sign-ins go through registerSocialAccount, which either
 * stores a returned token or receives generated credentials and chains into doLogin. The account
 * fields are shared state, filled by dialogs or replies and written by saveCredentials, so prefs
 * must be set in onCreate before any of this runs.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

import com.koushikdutta.ion.Ion;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.async.future.FutureCallback;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseLocalizedActivity {
    Handler handler;
    /**
     * Default shared preferences, assigned in onCreate; loadCredentials, saveCredentials and the
     * end of onCreate all read or write through it.
     */
    SharedPreferences prefs;
    /**
     * Account state shared by the dialogs, server replies, loadCredentials and saveCredentials;
     * doLogin and doRegister read these fields when they are called, not from preferences, so
     * callers must assign them first.
     */
    String email;
    String username;
    String displayName;
    String password;
    int loginMode;
    int notify;

    /**
     * Filled from the "FG" boolean extra in onCreate; when true, finishLogin opens ProfileActivity
     * before closing this screen.
     */
    boolean returnToProfile;

    FacebookCallback fbCallback;
    /**
     * Created in onCreate; onActivityResult forwards every result that does not carry the Google
     * request code to it, so the Facebook login callback can fire.
     */
    CallbackManager callbackManager;

    GoogleSignInClient googleSignInClient;

    /**
     * Passed to startActivityForResult for the Google sign-in UI and compared in onActivityResult
     * to route that result to handleSignInResult.
     */
    final int requestCode = 1288;

    CheckBox rulesCheckBox;

    public LoginActivity() {
        returnToProfile = false;
    }

    /**
     * Unwraps the Google sign-in task. On an ApiException the status code is logged and null is
     * passed on, which handleGoogleAccount only logs, so a failed Google sign-in leaves the screen
     * as it was.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
            handleGoogleAccount(signInAccount);
        } catch (ApiException e) {
            Log.w("**GOGGLE", "signInResult:failed code=" + e.getStatusCode());
            handleGoogleAccount(null);
        }
    }

    /**
     * Opens the login dialog with the saved username and password pre-filled from loadCredentials.
     * The pass key is removed on every save, so the password box is normally empty unless
     * something else stored it.
     */
    void showLoginDialog() {
        loadCredentials();

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_login, null);

        ((TextView) dialogView.findViewById(R.id.txtLogin)).setText(username);
        ((TextView) dialogView.findViewById(R.id.txtPass)).setText(password);



        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setView(dialogView);

        // Disable logo image for small devises
        ImageView logo = (ImageView) dialogView.findViewById(R.id.logo);
        if (AppHelper.isSmallScreen(this))
            logo.setVisibility(View.GONE);

        // The dialog is created before the click listener so the listener can hand it to doLogin,
        // which dismisses it only when login succeeds; on any error the dialog stays open for
        // another try.
        final AlertDialog dialog = dialogBuilder.create();

        CardView loginButton = (CardView) dialogView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtInput = (TextView) dialogView.findViewById(R.id.txtLogin);
                username = txtInput.getText().toString();

                txtInput = (TextView) dialogView.findViewById(R.id.txtPass);
                password = txtInput.getText().toString();

                // Saving happens before the request, so the typed username is kept even if the
                // server rejects the login. The password stays only in the field, where doLogin
                // reads it.
                saveCredentials();
                doLogin(dialog);
            }
        });

        dialog.show();
    }

    /**
     * Opens the registration dialog; the typed mail, login and password are copied into the shared
     * fields on each click, then doRegister sends them.
     */
    void showRegisterDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_register, null);
        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so back or an outside tap will not close it; only the close button or a
        // successful chained login dismisses it.
        dialogBuilder.setCancelable(false);

        // Disable logo image for small devises
        ImageView logo = (ImageView) dialogView.findViewById(R.id.logo);
        if (AppHelper.isSmallScreen(this))
            logo.setVisibility(View.GONE);

        final AlertDialog dialog = dialogBuilder.create();

        CardView regButton = (CardView) dialogView.findViewById(R.id.reg_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtInput = (TextView) dialogView.findViewById(R.id.txtMail);
                email = txtInput.getText().toString();

                txtInput = (TextView) dialogView.findViewById(R.id.txtLogin);
                username = txtInput.getText().toString();

                txtInput = (TextView) dialogView.findViewById(R.id.txtPass);
                password = txtInput.getText().toString();

                doRegister(dialog);
            }
        });

        View btnClose = dialogView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Registers or resolves a social account on add_acc.php. The callers pass type 4 for Google
     * and 1 for Facebook, with the provider's user id and token. On state 1 the reply either
     * carries a session token, which is saved before finishing, or carries generated user, pass,
     * mail and name values, which are saved and then used for a normal doLogin with no dialog.
     */
    void registerSocialAccount(final int type, final String uid, final String token, final String email) {
        if(AppHelper.debug) Log.i("***SOCIAL REGISTER", "TYPE:" + type + " UID:" + uid + " email:" + email);

        Builders.Any.B requestBuilder = Ion.with(this).load(AppHelper.baseUrl + "/add_acc.php");

        requestBuilder.setBodyParameter("code", "YOUR_ACCESS_CODE");
        requestBuilder.setBodyParameter("type", "" + type);
        requestBuilder.setBodyParameter("token", token);
        requestBuilder.setBodyParameter("uid", uid);
        requestBuilder.setBodyParameter("email", email);
        requestBuilder.setBodyParameter("meta", "1");
        // Ion's callback is used raw, so onCompleted receives an Object and casts it to String
        // before delegating to onResponse; a transport error goes to the connection-error message
        // and stops there.
        requestBuilder.asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String response) {
                if (error != null) {
                    error.printStackTrace();
                    AppHelper.showConnectionError(LoginActivity.this);
                    return;
                }
                if(AppHelper.debug) Log.i("***AUTO GEGISTER", "TYPE:" + type + "RESULT:" + response);
                try {
                    JSONObject jroot = new JSONObject(response);
                    String status = jroot.getString("status");

                    // A status other than "OK" skips both branches and falls through to the
                    // unknown-error message below, as does any JSON exception, such as a missing
                    // key.
                    if (status.equalsIgnoreCase("OK")) {
                        int state = jroot.getInt("state");

                        if (state == 1) {
                            if (jroot.has("token")) {
                                String token = jroot.getString("token");
                                AppHelper.saveToken(LoginActivity.this, token);

                                finishLogin();
                            } else {
                                // token is absent: log in with the returned credentials
                                username = jroot.getString("user");
                                password = jroot.getString("pass");
                                // Qualified with LoginActivity.this because the method parameter
                                // named email would otherwise shadow the field.
                                LoginActivity.this.email = jroot.getString("mail");
                                displayName = jroot.getString("name");

                                saveCredentials();
                                // saveCredentials removes the stored password, but doLogin reads
                                // the password field, which still holds the value just parsed, so
                                // the login request carries it.
                                doLogin(null);
                            }
                            return;
                        } else {
                            // Parse the errors
                            JSONArray jarr = jroot.getJSONArray("error");
                            // Only the first message of the error array is shown, and the
                            // registration dialog reopens so the user can register by hand.
                            String msg = (String) jarr.get(0);

                            AppHelper.showLoginError(LoginActivity.this, msg);
                            showRegisterDialog();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppHelper.showUnknownError(LoginActivity.this);
            }

            @Override
            public void onCompleted(Exception error, Object response) {
                onResponse(error, (String) response);
            }
        });
    }

    /**
     * Returns false when the rules checkbox is ticked. Otherwise it shows a short Snackbar
     * anchored on bottomSpace and returns true, so every button handler in onCreate bails out
     * before starting any sign-in.
     */
    boolean rulesNotAccepted() {
        if(rulesCheckBox.isChecked()) return false;

        View laySpace = findViewById(R.id.bottomSpace);
        Snackbar.make(laySpace, R.string.str_have_accept_rules, Snackbar.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Posts login and password to login.php. On state 1 it saves the token, requests the FCM
     * token, copies user_mail, name and notify from the "user" object into the fields, persists
     * them and finishes. dialog is null when called from registerSocialAccount, so it is
     * null-checked before dismissal.
     */
    void doLogin(final AlertDialog dialog) {
        Builders.Any.B requestBuilder = Ion.with(this).load(AppHelper.baseUrl + "/login.php");

        requestBuilder.setBodyParameter("submit", "submit");
        requestBuilder.setBodyParameter("login", username);
        requestBuilder.setBodyParameter("password", password);
        requestBuilder.asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String response) {
                if (error != null) {
                    error.printStackTrace();
                    AppHelper.showConnectionError(LoginActivity.this);
                    return;
                }
                if(AppHelper.debug) Log.i("doLogin", "RESULT:" + response);
                try {
                    JSONObject jroot = new JSONObject(response);
                    String status = jroot.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        int state = jroot.getInt("state");

                        if (state == 1) {
                            if (dialog != null) dialog.dismiss();
                            String token = jroot.getString("token");
                            AppHelper.saveToken(LoginActivity.this, token);
                            // Called after saveToken, so whatever fetchFcmToken does runs with the
                            // new session token already stored.
                            AppHelper.fetchFcmToken(LoginActivity.this);

                            JSONObject jsonUser = jroot.getJSONObject("user");
                            email = jsonUser.getString("user_mail");
                            displayName = jsonUser.getString("name");
                            notify = jsonUser.getInt("notify");

                            saveCredentials();
                            finishLogin();
                            return;
                        } else {
                            // Parse the errors
                            JSONArray jarr = jroot.getJSONArray("error");
                            String msg = (String) jarr.get(0);

                            AppHelper.showLoginError(LoginActivity.this, msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppHelper.showUnknownError(LoginActivity.this);
            }

            @Override
            public void onCompleted(Exception error, Object response) {
                onResponse(error, (String) response);
            }
        });
    }

    /**
     * Posts mail, login and password to register.php. Success does not finish the screen by
     * itself; it saves the fields and chains into doLogin with the same dialog, so the
     * registration dialog closes only once that login also succeeds.
     */
    void doRegister(final AlertDialog dialog) {
        Builders.Any.B requestBuilder = Ion.with(this).load(AppHelper.baseUrl + "/register.php");

        requestBuilder.setBodyParameter("submit", "submit");
        requestBuilder.setBodyParameter("mail", email);
        requestBuilder.setBodyParameter("login", username);
        requestBuilder.setBodyParameter("password", password);
        requestBuilder.asString().setCallback(new FutureCallback() {
            public void onResponse(Exception error, String response) {
                if (error != null) {
                    error.printStackTrace();
                    AppHelper.showConnectionError(LoginActivity.this);
                    return;
                }
                if(AppHelper.debug) Log.i("doLogin", "RESULT:" + response);
                try {
                    JSONObject jroot = new JSONObject(response);
                    String status = jroot.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        int state = jroot.getInt("state");

                        if (state == 1) {
                            saveCredentials();
                            doLogin(dialog);
                            return;
                        } else {
                            // Parse the errors
                            JSONArray jarr = jroot.getJSONArray("error");
                            String msg = (String) jarr.get(0);

                            AppHelper.showLoginError(LoginActivity.this, msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppHelper.showUnknownError(LoginActivity.this);
            }

            @Override
            public void onCompleted(Exception error, Object response) {
                onResponse(error, (String) response);
            }
        });
    }


    /**
     * Opens ProfileActivity first when returnToProfile is set, then finishes this activity, so
     * back navigation from the profile does not return here.
     */
    void finishLogin() {
        if(returnToProfile) {
            Intent myIntent = new Intent(this, ProfileActivity.class);
            startActivity(myIntent);
        }
        LoginActivity.this.finish();
    }

    /**
     * Opens the restore page under baseUrl in a browser; any exception from AppHelper.openBrowser
     * is printed and otherwise ignored.
     */
    void restoreAccount() {
        try {
            AppHelper.openBrowser(this, AppHelper.baseUrl + "/admin/restore.php");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the account fields from preferences, with empty strings as defaults and 1 for
     * loginMode and notify. An empty or null display name falls back to the username, so a stored
     * name "" with login "bob" gives displayName "bob".
     */
    void loadCredentials() {
        email = prefs.getString(AppHelper.userMailKey, "");
        username = prefs.getString(AppHelper.userLoginKey, "");
        displayName = prefs.getString(AppHelper.userNameKey, "");
        password = prefs.getString(AppHelper.userPassKey, "");
        loginMode = prefs.getInt(AppHelper.cenKey, 1);
        notify = prefs.getInt(AppHelper.notifyKey, 1);

        if(displayName == null) displayName = username;
        if(displayName.length() == 0) displayName = username;
    }

    /**
     * Applies the same display-name fallback before writing. commit writes synchronously on the
     * calling thread; every caller in this class is a click handler or a network callback.
     */
    void saveCredentials() {
        if(displayName == null) displayName = username;
        if(displayName.length() == 0) displayName = username;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppHelper.userMailKey, email);
        editor.putString(AppHelper.userLoginKey, username);
        editor.putString(AppHelper.userNameKey, displayName);
        editor.remove(AppHelper.userPassKey); // the password is never kept on the device
        editor.putInt(AppHelper.cenKey, loginMode);
        editor.putInt(AppHelper.notifyKey, notify);

        editor.commit();
    }

    /**
     * Asks Google for an ID token bound to the server client id, plus email and profile. If
     * GoogleSignIn already holds a last signed-in account, it goes straight to the server without
     * showing any UI; otherwise the sign-in intent is started and its result arrives in
     * onActivityResult.
     */
    void startGoogleSignIn() {
        Log.i("***GOOGLE", "START");

        // Configure sign-in with the server client id.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if(account != null) {
            handleGoogleAccount(account);
        } else {
            // account is null start login UI
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, requestCode);
        }
    }

    /**
     * Sends the account id, ID token and email to registerSocialAccount with type 4. A null
     * account, or an exception while reading it, ends in the "ACC:NULL" log with no message shown
     * to the user.
     */
    void handleGoogleAccount(GoogleSignInAccount account) {
        if(account != null) {
            try {
                String id = account.getId();
                String token = account.getIdToken();

                Log.i("***GOOGLE", "ACCOUNT ID:" + id);
                registerSocialAccount(4, id, token, account.getEmail());
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("***GOOGLE", "ACC:NULL");
    }

    /**
     * Results carrying the Google request code are decoded here and not passed to super or to the
     * Facebook manager; every other result goes to both.
     */
    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        if((code == this.requestCode))
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            if(AppHelper.debug) Log.i("***ON ACTIVITY", "CODE:" + code + " RC:" + code + " DATA:" + data);

            super.onActivityResult(code, resultCode, data);
            callbackManager.onActivityResult(code, resultCode, data);
        }
    }

    /**
     * Builds the screen: reads the return flag, sets up preferences, the rules text with clickable
     * links, the Facebook callback and the five buttons, and finally resets two AppHelper flags in
     * preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Disable logo image for small devises
        final ImageView logo = (ImageView) findViewById(R.id.logo);
        if (AppHelper.isSmallScreen(this))
            logo.setVisibility(View.GONE);

        logo.setVisibility(View.GONE);

        returnToProfile = false;
        // The activity may be started without extras, in which case returnToProfile stays false.
        Intent mainIntent = getIntent();
        if(mainIntent != null) {
            Bundle b = mainIntent.getExtras();
            if(b != null) {
                returnToProfile = b.getBoolean("FG", false);
            }
        }
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        rulesCheckBox = (CheckBox) findViewById(R.id.cbRules);

        // Generate URL injections to the rules text

        String formStr = getString(R.string.str_rules_format);
        Spanned message;
        // Html.fromHtml with a mode flag only exists from Android N on; older versions use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            message = Html.fromHtml(formStr, Html.FROM_HTML_MODE_LEGACY);
        else
            message = Html.fromHtml(formStr);

        TextView txtRules = ((TextView) findViewById(R.id.txtRules));
        txtRules.setText(message);
        // Both link callbacks open the info page for the link's tag, so a rules link opens in-app
        // rather than through the default URL handling.
        txtRules.setMovementMethod(new LinkMovementHandler(new LinkMovementHandler.LinkListener() {
    @Override
    public void onLinkClick(String tag, LinkMovementHandler.LinkInfo info) {
        AppHelper.showInfoPage(LoginActivity.this, tag);
    }
    @Override
    public void onLinkClick(String tag) {
        AppHelper.showInfoPage(LoginActivity.this, tag);
    }
},this));

        // Callback registration
        fbCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Log.i("***LOGIN FB", "CANCEL");
                AppHelper.showUnknownError(LoginActivity.this);
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("***LOGIN FB", "ERROR");
                error.printStackTrace();
                AppHelper.showUnknownError(LoginActivity.this);
            }
            @Override
            public void onSuccess(LoginResult loginResult) {
                if(AppHelper.debug) Log.i("***LOGIN FB", "DONE");

                // Reads the token from AccessToken.getCurrentAccessToken instead of loginResult;
                // when it is null the user sees the unknown-error message.
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken != null) {
                    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            //Log JSON Response
                            if(AppHelper.debug) Log.i("***FACEBOOK", "ME JSON:" + object);

                            // Facebook may not return an email, for example when permission is
                            // refused, so the value defaults to an empty string and registration
                            // still proceeds with the user id and token.
                            String email = "";
                            try {
                                if(object.has("email")) email = object.getString("email");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            registerSocialAccount(1, accessToken.getUserId(), accessToken.getToken(), email);
                        }
                    });
                    Bundle parameters = new Bundle();
                    // Limits the Graph "me" request to the email field, the only value read from
                    // the reply.
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    AppHelper.showUnknownError(LoginActivity.this);
                }
            }
        };

        callbackManager = CallbackManager.Factory.create();

        // Registering here, before any button can be tapped, ensures the results forwarded from
        // onActivityResult reach fbCallback.
        LoginManager.getInstance().registerCallback(callbackManager, fbCallback);

        CardView fbButton = (CardView) findViewById(R.id.fb_button);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rulesNotAccepted()) return;
                // Requests only the "email" read permission; the outcome comes back through
                // callbackManager into fbCallback.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email"));
            }
        });

        CardView googleButton = (CardView) findViewById(R.id.google_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rulesNotAccepted()) return;
                startGoogleSignIn();
            }
        });

        CardView button = (CardView) findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rulesNotAccepted()) return;
                showLoginDialog();
            }
        });

        button = (CardView) findViewById(R.id.reg_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rulesNotAccepted()) return;
                showRegisterDialog();
            }
        });

        View restoreButton = findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rulesNotAccepted()) return;
                restoreAccount();
            }
        });

        // On each creation of this screen, the flag stored under loginModeKey is set to false and
        // the counter under eventsCountKey to 0, committed synchronously.
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(AppHelper.loginModeKey, false);
        editor.putInt(AppHelper.eventsCountKey, 0);
        editor.commit();
    }
}
