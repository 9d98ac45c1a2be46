/* Stand-in for Google Play services' AppIndexApi (no app indexing service here): views are reported to nobody. */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public interface AppIndexApi {

    void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
            List<AppIndexingLink> outLinks);

    void viewEnd(GoogleApiClient client, Activity activity, Uri appUri);

    final class AppIndexingLink {
    }
}
