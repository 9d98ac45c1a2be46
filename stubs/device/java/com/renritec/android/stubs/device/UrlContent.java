/*
 * Stand-in for the phone's URL content handling: on Android, URL.getContent() hands back the
 * response stream whatever the content type (BitmapLoader reads images that way); the JDK would
 * turn image/* into AWT image sources. Installed once for the whole JVM.
 */
package com.renritec.android.stubs.device;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public final class UrlContent {

    private static boolean installed;

    private UrlContent() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // another class loader of this JVM installed it first: the same handler
        }
    }
}
