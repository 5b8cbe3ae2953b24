/*
 * Wraps the User Messaging Platform consent flow behind one shared instance. requestConsentInfo
 * first refreshes the consent status; on success it loads and shows the consent form if the
 * library says one is required. The caller's callback receives the FormError from whichever step
 * ended the flow. isPrivacyOptionsRequired and showPrivacyOptions work from the status held by the
 * stored ConsentInformation.
 */
package com.fenlavan.memes;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
     private final ConsentInformation consentInformation;

     private static ConsentManager instance;
     private ConsentManager(Context context) {
           consentInformation = UserMessagingPlatform.getConsentInformation(context);
     }

     /**
      * Lazily creates the single instance. The Context passed on the first call is the one used,
      * and later contexts are ignored.
      */
     public static ConsentManager getInstance(Context context) {
           if (instance == null) {
               instance = new ConsentManager(context);
          }
           return instance;
     }
     public interface ConsentCallback {
           void onResult(FormError error);
     }
     public void requestConsentInfo(Activity activity, ConsentCallback callback) {
           // The builder sets no test devices or debug geography, so the request carries no debug
           // overrides.
           ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                     .build();

           ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                     .setConsentDebugSettings(debugSettings)
                     .build();

           // Only one of the two lambdas runs. Success reaches the callback through the form step,
           // and failure reaches it directly with the update error.
           consentInformation.requestConsentInfoUpdate(
                     activity,
                     params,
                     () -> showConsentForm(activity, callback),
                     error -> reportConsentError(callback, error)
           );
     }
     private static void showConsentForm(Activity activity, ConsentCallback callback) {
           UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                     activity,
                     error -> reportFormError(callback, error)
           );
     }
     private static void reportConsentError(ConsentCallback callback, FormError error) {
           callback.onResult(error);
     }
     private static void reportFormError(ConsentCallback callback, FormError error) {
           callback.onResult(error);
     }

     public boolean isPrivacyOptionsRequired() {
           return consentInformation.getPrivacyOptionsRequirementStatus() ==
                     ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
     }
     public void showPrivacyOptions(Activity activity,
                                         ConsentForm.OnConsentFormDismissedListener listener) {
           UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
     }
}
