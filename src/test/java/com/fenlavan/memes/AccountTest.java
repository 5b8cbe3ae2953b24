/*
 * Robolectric tests of the account flows against the stub server: login, registration, Google and
 * Facebook sign-in, logout, account settings, the restore, delete and verify pages, the ban notice
 * and the push token sent on a guest start. loggedOut clears the static token and the push SDK's
 * store before each test, so each one starts as a guest. Helpers open screens as the app does and
 * follow what they start: next and started read the activity a screen launched, login opens the
 * login screen with the rules accepted, and settingsRow and comments reach a settings row or the
 * comment box. Each test checks both the app's side, such as the saved token and preferences, and
 * the stub server's user records.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** The account jobs. */
public class AccountTest extends AppTest {
    /**
     * The Robolectric application, taken again for each test.
     */
    Application app;

    @Before
    public void loggedOut() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHelper.saveToken(app, ""); // the token is cached in a static field, which outlives a test
        // clearStoreForTest is not public, so it is reached by reflection and called as a static
        // method with a null receiver.
        java.lang.reflect.Method m = com.google.firebase.messaging.FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        m.setAccessible(true);
        m.invoke(null); // so is the push SDK's store of tokens
        // the host's part: Android starts the providers of the manifest, Robolectric doesn't
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.fenlavan.memes.FacebookInitProvider");
    }

    /**
     * A push token in the push SDK's own store, as an earlier registration on this device left it (no
     * registration can be made here); the members for it are the SDK's own, not public.
     */
    void pushTokenHeld(String token) throws Exception {
        // getStore is a static method taking the Context and returning the store object.
        java.lang.reflect.Method m = com.google.firebase.messaging.FirebaseMessaging.class.getDeclaredMethod("getStore", android.content.Context.class);
        m.setAccessible(true);
        Object store = m.invoke(null, app);
        // The sender id comes from the default FirebaseApp; it is part of what the store saves
        // with the token.
        m = Class.forName("com.google.firebase.messaging.Metadata").getDeclaredMethod("getDefaultSenderId", com.google.firebase.FirebaseApp.class);
        m.setAccessible(true);
        String sender = (String) m.invoke(null, com.google.firebase.FirebaseApp.getInstance());
        // The app's versionCode as text, saved alongside the token.
        String version = "" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The store's saveToken takes four strings: an empty first one, the sender id, the token
        // and the version.
        m = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(store, "", sender, token, version);
    }

    /** The activity of this type that `from` started, built from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Waits for the next started activity that has a component.
        Intent intent = started(from);
        // Fails fast when a different screen was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds a live activity from the very intent the app made, so its extras are the app's
        // own.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The login screen as AppHelper.openLogin opens it, rules accepted. */
    LoginActivity login() {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("FG", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().visible().get();
        // The rules box has to be checked before the login and register buttons open their
        // dialogs.
        click(login.findViewById(R.id.cbRules));
        return login;
    }

    static View dialogView(int id) {
        // Always the latest dialog, so type and the clicks act on whichever dialog opened last.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void type(int id, String text) {
        ((TextView) dialogView(id)).setText(text);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity that `from` started in this app, once it has (a permission request, with no component, is passed over). */
    static Intent started(Activity from) throws InterruptedException {
        // A one-element array lets the lambda hand its result out.
        Intent[] next = {null};
        assertTrue(waitFor(() -> {
            // Drains started intents without a component until one with a component or none is
            // left.
            while ((next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() == null) { }
            return next[0] != null;
        }));
        return next[0];
    }

    /** Logs a seed user in the way the app keeps a login. */
    void as(String token) {
        // Only the stored token changes; no request is made.
        AppHelper.saveToken(app, token);
    }

    /** The settings screen as the own profile opens it (AppHelper.openSettings, STATE 0), and a click on a row. */
    SettingsActivity settingsRow(int title) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("STATE", 0)).setup().visible().get();
        ((androidx.recyclerview.widget.RecyclerView) settings.findViewById(R.id.mList)).scrollToPosition(7);
        // Lets the list lay out after the scroll so the row exists as a view before it is searched
        // by text.
        idle();
        // The row is clicked through the title text's parent.
        click((View) findByText(content(settings), app.getString(title)).getParent());
        return settings;
    }

    @Test
    public void loginFromTheCreateButtonOfAGuest() throws Exception {
        // Starts the main screen as a guest, whose create button leads to login.
        MainActivity main = FeedTest.startMain();
        click(main.findViewById(R.id.btn_create));
        LoginActivity login = next(main, LoginActivity.class);
        click(login.findViewById(R.id.cbRules));
        click(login.findViewById(R.id.login_button));
        type(R.id.txtLogin, "anna");
        type(R.id.txtPass, "anna-pass");
        click(dialogView(R.id.login_button));
        // A successful login closes the login screen.
        assertTrue(waitFor(login::isFinishing));
        assertEquals("token-anna", AppHelper.getToken(app));
        assertEquals("Anna", PreferenceManager.getDefaultSharedPreferences(app).getString(AppHelper.userNameKey, ""));
        // After login the profile screen is started.
        assertEquals(ProfileActivity.class.getName(), started(login).getComponent().getClassName());
        // neither the password nor the session is left where others read them
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(AppHelper.userPassKey));
        // The session token must not appear in the log.
        assertFalse(logged("token-anna"));
    }

    /** Whether the system log holds this text. */
    static boolean logged(String text) {
        // Scans every log entry; String.valueOf turns a null message into "null" rather than
        // failing.
        return org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).contains(text));
    }

    @Test
    public void loginNeedsTheRulesAndTheRightPassword() throws Exception {
        // Opened without the extra that AppHelper.openLogin adds.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        click(login.findViewById(R.id.login_button));
        // Without the rules accepted the login button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        click(login.findViewById(R.id.cbRules));
        click(login.findViewById(R.id.login_button));
        type(R.id.txtLogin, "anna");
        type(R.id.txtPass, "wrong");
        click(dialogView(R.id.login_button));
        // A wrong password shows the error toast and saves no token.
        assertTrue(waitFor(() -> app.getString(R.string.str_error_login_pass).equals(toast())));
        assertEquals("", AppHelper.getToken(app));
        // The dialog stays open for another try.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLoginsTermsLinkShowsItsPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        TextView rules = login.findViewById(R.id.txtRules);
        String text = rules.getText().toString();
        // Two characters into the link text, so the point lies inside the span rather than on its
        // edge.
        int at = text.indexOf("Terms of Service") + 2;
        android.text.Layout layout = rules.getLayout();
        int line = layout.getLineForOffset(at);
        // Layout positions plus the padding give view coordinates, which LinkMovementHandler turns
        // back into a text offset; the extra pixel keeps x inside the character.
        float x = layout.getPrimaryHorizontal(at) + rules.getTotalPaddingLeft() + 1;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + rules.getTotalPaddingTop();
        long t = android.os.SystemClock.uptimeMillis();
        // A press then a release 50 ms later at the same point; the handler acts only on the
        // release.
        rules.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        rules.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The info page dialog starts with the link's own text.
        assertTrue(waitFor(() -> ProfileTest.dialogText().startsWith("Terms of Service")));
    }

    @Test
    public void registerMakesAMemberAndLogsIn() throws Exception {
        LoginActivity login = login();
        click(login.findViewById(R.id.reg_button));
        type(R.id.txtMail, "dasha@example.com");
        type(R.id.txtLogin, "dasha");
        type(R.id.txtPass, "dasha-pass");
        click(dialogView(R.id.reg_button));
        assertTrue(waitFor(login::isFinishing));
        // A newly registered user is the last in the server's list.
        State.User dasha = server.state.users.get(server.state.users.size() - 1);
        assertEquals("dasha@example.com", dasha.mail);
        assertEquals(dasha.token, AppHelper.getToken(app));
    }

    @Test
    public void registerRefusesATakenLoginAShortPasswordAndABadMail() throws Exception {
        int users = server.state.users.size();
        LoginActivity login = login();
        click(login.findViewById(R.id.reg_button));
        // Each row holds mail, login, password and the name of the error string expected; all go
        // through the same register dialog.
        String[][] cases = {{"x@example.com", "anna", "long-pass", "str_error_login_same"},
                {"x@example.com", "xenia", "123", "str_error_pass_short"}, {"no-mail", "xenia", "long-pass", "str_error_email_symbols"}};
        for (String[] c : cases) {
            type(R.id.txtMail, c[0]);
            type(R.id.txtLogin, c[1]);
            type(R.id.txtPass, c[2]);
            click(dialogView(R.id.reg_button));
            // The string resource is looked up by name at run time.
            int id = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertTrue(c[3], waitFor(() -> app.getString(id).equals(toast())));
        }
        // None of the refused cases added a user.
        assertEquals(users, server.state.users.size());
    }

    /** A click on the Google button, and the sign-in result as the provider's SDK hands it back for request 1288. */
    LoginActivity googleSignIn(String idToken) {
        LoginActivity login = login();
        click(login.findViewById(R.id.google_button));
        // The Google button starts an activity for result with request code 1288.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1288, request.requestCode);
        // the SDK's factory of accounts is obfuscated: id, id token, mail, names, photo, expiry, obfuscated id, scopes
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(
                "g-77", idToken, "gleb@example.com", "Gleb", "Gleb", null, null, 4_000_000_000L, "g-77", new java.util.HashSet<>());
        // The made-up account is handed back as the result intent's "googleSignInAccount" extra.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return login;
    }

    @Test
    public void googleSignInResultLogsInANewAccount() throws Exception {
        LoginActivity login = googleSignIn("id-token-77");
        assertTrue(waitFor(login::isFinishing));
        State.User gleb = server.state.users.get(server.state.users.size() - 1);
        assertEquals("gleb@example.com", gleb.mail);
        // The new user holds a social entry built from the account id.
        assertTrue(gleb.socials.contains("4:g-77"));
        assertEquals(gleb.token, AppHelper.getToken(app));
        // The new user's token must not appear in the log.
        assertFalse(logged(gleb.token));
    }

    @Test
    public void aRefusedSocialSignInShowsTheErrorAndTheRegisterDialog() throws Exception {
        int users = server.state.users.size();
        // An empty id token is refused by the stub server.
        LoginActivity login = googleSignIn("");
        assertTrue(waitFor(() -> app.getString(R.string.str_error_login_pass).equals(toast())));
        // The register dialog, recognised by its mail field, is shown instead.
        assertNotNull(dialogView(R.id.txtMail));
        assertFalse(login.isFinishing());
        assertEquals(users, server.state.users.size());
    }

    @Test
    public void theFacebookButtonSignsInThroughTheProvidersActivity() throws Exception {
        // Links the Facebook id "fb-2" to user 2, so signing in with it logs in as that user.
        server.state.user(2).socials.add("1:fb-2");
        LoginActivity login = login();
        click(login.findViewById(R.id.fb_button));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(com.facebook.FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        // A cancelled provider activity shows the unknown-error toast.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.str_error_unknown_try_again), toast());
        click(login.findViewById(R.id.fb_button));
        request = shadowOf(login).getNextStartedActivityForResult();
        // the provider's activity hands back a token that grants the asked permission
        com.facebook.login.LoginClient.Request asked = request.intent.getBundleExtra(com.facebook.login.LoginFragment.REQUEST_KEY)
                .getParcelable(com.facebook.login.LoginFragment.EXTRA_REQUEST);
        // A token for user id "fb-2" granting the "email" permission.
        com.facebook.AccessToken token = new com.facebook.AccessToken("fb-token", app.getString(R.string.facebook_app_id), "fb-2",
                java.util.Arrays.asList("email"), null, null, null, null, null, null);
        // The result is built from the request the app sent, so it matches what the SDK is waiting
        // for.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(com.facebook.login.LoginFragment.RESULT_KEY,
                com.facebook.login.LoginClient.Result.createTokenResult(asked, token)));
        // the app then asks the provider's Graph API for the mail, which fails here (offline or a made-up token)
        assertTrue(waitFor(login::isFinishing) || waitFor(login::isFinishing) || waitFor(login::isFinishing));
        assertEquals("token-boris", AppHelper.getToken(app));
    }

    @Test
    public void restoreOpensItsPageInTheAppBrowser() throws Exception {
        LoginActivity login = login();
        click(login.findViewById(R.id.btnRestore));
        BrowserActivity browser = next(login, BrowserActivity.class);
        android.webkit.WebView web = browser.findViewById(R.id.wbContent);
        // The restore button loads the server's restore page in the in-app browser.
        assertEquals(server.baseUrl() + "/admin/restore.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void logoutFromSettings() throws Exception {
        as("token-anna");
        settingsRow(R.string.str_settings_logout);
        click(dialogView(R.id.logout_button));
        // Logout clears the app's token and, on the server, the user's token.
        assertTrue(waitFor(() -> "".equals(AppHelper.getToken(app))));
        assertNull(server.state.user(1).token);
        // The logout dialog closes itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutFromTheOwnProfilesNameSignsOutOfTheProvidersAndCloses() throws Exception {
        as("token-anna");
        // A current Facebook token is set so the test can see logout clear it.
        com.facebook.AccessToken.setCurrentAccessToken(new com.facebook.AccessToken("fb-token", app.getString(R.string.facebook_app_id), "fb-1",
                null, null, null, null, null, null, null));
        ProfileActivity profile = ProfileTest.open(0);
        // A click on the own name opens the logout dialog.
        click(profile.findViewById(R.id.txtLogin));
        click(dialogView(R.id.logout_button));
        assertTrue(waitFor(profile::isFinishing));
        assertEquals("", AppHelper.getToken(app));
        assertNull(server.state.user(1).token);
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
    }

    @Test
    public void accountSettingsSaveTheNameAndMail() throws Exception {
        as("token-vera");
        settingsRow(R.string.str_settings_account);
        type(R.id.txtLogin, "Vera V.");
        type(R.id.txtMail, "anna@example.com");
        click(dialogView(R.id.btnSave));
        // The first mail belongs to another user, so the save is refused with the same-mail toast
        // and the dialog stays.
        assertTrue(waitFor(() -> app.getString(R.string.str_error_email_same).equals(toast())));
        type(R.id.txtMail, "vv@example.com");
        click(dialogView(R.id.btnSave));
        // With a free mail the dialog closes after saving.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Vera V.", server.state.user(3).name);
        assertEquals("vv@example.com", server.state.user(3).mail);
        // The new name is also kept in preferences.
        assertEquals("Vera V.", PreferenceManager.getDefaultSharedPreferences(app).getString(AppHelper.userNameKey, ""));
    }

    @Test
    public void deleteOpensItsPageWithTheLogin() throws Exception {
        as("token-boris");
        SettingsActivity settings = settingsRow(R.string.str_settings_delete);
        BrowserActivity browser = next(settings, BrowserActivity.class);
        android.webkit.WebView web = browser.findViewById(R.id.wbContent);
        assertEquals(server.baseUrl() + "/admin/delete.php", shadowOf(web).getLastLoadedUrl());
        // The delete page gets the login token as a "token" header.
        assertEquals("token-boris", shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
    }

    /** The comments of post 8 as AppHelper.openComments opens them, once user.php has answered. */
    CommentsActivity comments() throws Exception {
        // Opens post 8's comments at comment 0, the extras AppHelper.openComments passes.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("postID", 8).putExtra("commentID", 0)).setup().visible().get();
        // loggedIn is set once user.php has answered; sending earlier would not reach the
        // logged-in path.
        assertTrue(waitFor(() -> comments.loggedIn));
        comments.input.setText("Hello");
        // Sending a comment is what brings up the verify prompt in verifyPromptOpensTheVerifyPage.
        click(comments.findViewById(R.id.btn_send));
        return comments;
    }

    @Test
    public void aBannedMemberGetsTheBanInsteadOfTheCreateSheet() throws Exception {
        State.User boris = server.state.user(2);
        boris.banDate = State.now();
        // A ban of 3 days, 3 x 86400 = 259200 seconds, from now.
        boris.banFree = 3 * 86400;
        boris.banReason = "Spam";
        as("token-boris");
        MainActivity main = FeedTest.startMain();
        click(main.findViewById(R.id.btn_create));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The message begins with the ban text and ends with the reason.
        assertTrue(text, text.startsWith(app.getString(R.string.str_ban_account_till_time)) && text.endsWith("Spam"));
        // No fragment tagged "add" means the create sheet was never shown.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("add"));
    }
    
    @Test
    public void verifyPromptOpensTheVerifyPage() throws Exception {
        // The verify flag makes the server ask this user to verify.
        server.state.user(3).verify = true;
        as("token-vera");
        CommentsActivity comments = comments();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted.
        idle();
        BrowserActivity browser = next(comments, BrowserActivity.class);
        android.webkit.WebView web = browser.findViewById(R.id.wbContent);
        assertEquals(server.baseUrl() + "/admin/verify.php", shadowOf(web).getLastLoadedUrl());
        // The page moves to a URL ending in "#action.finish", which makes the browser close.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/admin/verify.php?confirm=1#action.finish");
        assertTrue(browser.isFinishing());
    }

    State.User device() {
        // The server's user for the app's current token, null until fcm.php has made one.
        return server.state.byToken(AppHelper.getToken(app));
    }

    @Test
    public void aGuestStartSendsThePushTokenAndTheInstallReport() throws Exception {
        // The token is held before the main screen starts, so the first start can send it.
        pushTokenHeld("fcm-1");
        MainActivity main = FeedTest.startMain();
        // a guest: fcm.php makes a device account, whose token the app keeps
        assertTrue(waitFor(() -> device() != null && "fcm-1".equals(device().fcm)));
        State.User device = device();
        // A device account has no login.
        assertNull(device.login);
        // A new token from the push service goes to the same device account.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-2");
        assertTrue(waitFor(() -> "fcm-2".equals(device.fcm)));
        // Runs main-looper work scheduled up to 16 seconds ahead, after which the server's extras
        // list is expected to fill.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertTrue(waitFor(() -> !server.state.extras.isEmpty()));
        // The first extra the app reported carries the value "FEATURE_NOT_SUPPORTED".
        assertEquals("FEATURE_NOT_SUPPORTED", server.state.extras.get(0).get("extra"));
    }
}
