/*
 * Checks after creation whether the device is registered for GCM push messages, but only when a
 * user secret id is stored and the device is not a test device. A device with no registration id
 * requests one. A device that has an id the server is not marked as knowing starts a
 * RegistrationCheckTask. That task is kept in a field which it clears when it finishes. onDestroy
 * cancels a pending task and calls GCMRegistrar.onDestroy under the same secret-id and test-device
 * checks.
 */
package com.renritec.android.rest.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;
import com.google.android.gcm.GCMRegistrar;

public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Set only while a server check is pending. RegistrationCheckTask sets it back to null in
     * onPostExecute.
     */
    AsyncTask<Void, Void, Void> registrationTask;
    private String userSecretId;
    private final String tag = "BaseActivity";

    /**
     * Checks GCMRegistration on Android devices.
     *
     */
    public final void checkGcmRegistration() {
        Logger.debug(tag, "checkGCMRegistration()");
        // Stored in a field so onDestroy can repeat the same empty-id test. With no stored
        // preference, the default makes isEmpty true and all GCM work is skipped.
        userSecretId = AppPreferences.getPreferences(BaseActivity.this).getString("USER_SECRET_ID", "");
        if (!TextUtils.isEmpty(userSecretId) && !DeviceUtils.isTestDevice()) {
            requireConfig("https://api.deals.example/register/pushNotification", "SERVER_URL");
            requireConfig("YOUR_GCM_SENDER_ID", "SENDER_ID");
            // A device that cannot use GCM gets no registration. checkManifest throws if the
            // manifest lacks the required entries.
            try {
                GCMRegistrar.checkDevice(this);
            } catch (UnsupportedOperationException e) {
                return;
            }
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            // An empty registration id means GCM has no registration stored for this app yet, so a
            // new one is requested with the sender id.
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
                if (!GCMRegistrar.isRegisteredOnServer(this)) {
                    // Unregisters from GCM in the background if the server does not know this id
                    registrationTask = new RegistrationCheckTask(this, this, regId);

                    // Runs the server check off the main thread. The field stays set until the
                    // task completes, which lets onDestroy cancel it meanwhile.
                    registrationTask.execute(null, null, null);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.debug(tag, "Inside onPostCreate");
        checkGcmRegistration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(tag, "Inside onDestroy");
        // cancel(true) may interrupt the thread running the server check. A task that has already
        // completed has cleared this field, so nothing is cancelled.
        if (registrationTask != null) {
            if (!DeviceUtils.isTestDevice()) {
                registrationTask.cancel(true);
            }
        }
        if (!TextUtils.isEmpty(userSecretId) && !DeviceUtils.isTestDevice()) {
            GCMRegistrar.onDestroy(this);
        }
        System.gc();
    }

    /**
     * Throws NullPointerException with the error_config string formatted with the setting name,
     * stopping the check before any GCM call.
     */
    private void requireConfig(Object config, String message) {
        if (config == null) {
            Logger.debug(tag, "Inside check for null");
            throw new NullPointerException(getString(R.string.error_config, message));
        }
    }
}
