/*
 * Holds the base content URI shared by the provider and each table contract.
 */
package com.renritec.android.rest.data.provider;

import android.net.Uri;

public abstract class DatabaseContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.renritec.android.rest.data.provider.DatabaseProvider");
}
