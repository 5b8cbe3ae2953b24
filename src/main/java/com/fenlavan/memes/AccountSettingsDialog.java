/*
 * Shows an account dialog prefilled with the stored display name and email, and sends edits to the
 * server before storing them. The constructor loads preferences into the fields, builds the view
 * and shows the dialog at once. Save copies the two text fields back into name and email and calls
 * saveAccount, which posts them; only on a confirmed success does it write all four stored values
 * through savePreferences and close the dialog. The fields are state shared by the click handler,
 * the network callback and the preference methods.
 */
package com.fenlavan.memes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.ion.builder.Builders;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSettingsDialog {

    Context context;
    SharedPreferences preferences;

    /**
     * Working copies of the stored account values. Save overwrites name and email before the
     * server answers, so after a failed save they hold the edited text while preferences still
     * hold the old values.
     */
    String email;
    String name;
    String userLogin;
    String password;

    AccountSettingsDialog(Context context) {

        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        loadPreferences();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.settings_account_dialog, null);

        TextView login = view.findViewById(R.id.txtLogin);
        // The login field shows name, which loadPreferences has already replaced with userLogin
        // when no display name is stored.
        login.setText(name);

        TextView mail = view.findViewById(R.id.txtMail);
        mail.setText(email);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        AppCompatButton btnSave = view.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView login = view.findViewById(R.id.txtLogin);
                name = login.getText().toString();

                TextView mail = view.findViewById(R.id.txtMail);
                email = mail.getText().toString();

                saveAccount(dialog);
            }
        });

        AppCompatButton btnCancel = view.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static AccountSettingsDialog create(Context context) {

        return new AccountSettingsDialog(context);
    }

    void saveAccount(AlertDialog dialog) {

        String path = AppHelper.baseUrl + "/settings.php";

        // The body carries name, email and a fixed full flag of 1; userLogin and password are not
        // sent.
        Builders.Any.B request = Ion.with(context).load(path);
        Builders.Any.U body = request.setBodyParameter("name", name);
        body = body.setBodyParameter("email", email);
        body = body.setBodyParameter("full", "1");

        body.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (e != null) {
                    e.printStackTrace();
                    AppHelper.showConnectionError(context);
                } else {

                    Log.i("***doSettings", "RESULT:" + result);

                    try {

                        JSONObject on = new JSONObject(result);

                        // A status of OK ends the handler through the return below whether or not
                        // state is 1. The generic error therefore appears only when status
                        // differs, a key is missing or the body is not JSON.
                        if (on.getString("status").equalsIgnoreCase("OK")) {

                            int settings_state = on.getInt("state");

                            // State 1 is the only case that persists the edits and closes the
                            // dialog. Any other state shows the first message of the error array
                            // and leaves the dialog open for another try.
                            if (settings_state == 1) {

                                savePreferences();

                                if (dialog != null)
                                    dialog.dismiss();

                            } else {
                                JSONArray errors = on.getJSONArray("error");
                                AppHelper.showLoginError(context, (String) errors.get(0));
                            }

                            return;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    AppHelper.showUnknownError(context);
                }

            }
        });
    }

    void loadPreferences() {

        email = preferences.getString(AppHelper.userMailKey, "");
        userLogin = preferences.getString(AppHelper.userLoginKey, "");
        name = preferences.getString(AppHelper.userNameKey, "");
        password = preferences.getString(AppHelper.userPassKey, "");

        // An empty stored display name is replaced by the login, so the dialog does not open with
        // a blank name while a login is stored.
        if (name == null)
            name = userLogin;

        if (name.length() == 0)
            name = userLogin;
    }

    void savePreferences() {

        if (name == null)
            name = userLogin;

        // This is the same fallback as loadPreferences: clearing the name field and saving stores
        // the login as the display name.
        if (name.length() == 0)
            name = userLogin;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppHelper.userMailKey, email);
        editor.putString(AppHelper.userLoginKey, userLogin);
        editor.putString(AppHelper.userNameKey, name);
        editor.putString(AppHelper.userPassKey, password);
        // commit blocks until the write finishes, so the values are stored before the dialog is
        // dismissed.
        editor.commit();
    }

}
