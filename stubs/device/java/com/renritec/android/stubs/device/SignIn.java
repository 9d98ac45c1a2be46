/*
 * Stand-in for the sign-in service (a hosted social/e-mail login that is not part of the app): it
 * leaves for the app what that service leaves, the signed-in user's e-mail, identifier, provider and
 * token in the app's preferences, then runs the app's own registration request (JanrainWorker mode 1),
 * which stores the login id that the deals server issues.
 */
package com.renritec.android.stubs.device;

import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;

final class SignIn {

    private SignIn() {
    }

    static void signIn(Context context, String email) {
        AppPreferences.getPreferences(context).edit()
                .putString("JANRAIN_VERIFIED_EMAIL", email)
                .putString("JANRAIN_IDENTIFIRE", "signin:" + email)
                .putString("JANRAIN_PROVIDER_NAME", "Email")
                .putString("JANRAIN_TOKEN", Integer.toHexString(email.hashCode()) + Long.toHexString(System.currentTimeMillis()))
                .commit();
        Bundle params = new Bundle();
        params.putByte("janrainworkermode", (byte) 1);
        RequestManager.getInstance(context).requestJanrainSync(params);
    }
}
