/* Stand-in for Google Play services' AppIndex (no app indexing service here): its API records nothing. */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {

    public static final Api<Void> APP_INDEX_API = new Api<Void>("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        public void view(GoogleApiClient client, Activity activity, Uri appUri, String title,
                Uri webUrl, List<AppIndexApi.AppIndexingLink> outLinks) {
        }

        public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
        }
    };

    private AppIndex() {
    }
}
