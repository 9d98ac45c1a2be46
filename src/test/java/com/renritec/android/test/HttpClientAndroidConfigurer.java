package com.renritec.android.test;

import com.renritec.android.stubs.device.UrlContent;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Registered in META-INF/services, so every Robolectric test gets it. android-all holds Android's
 * own old copies of a few org.apache.http classes; left to the sandbox, the app's HttpClient
 * 4.5 classes would be linked against them and fail on https. The stand-in server is plain JDK
 * code: loaded once, outside the sandboxes, it is one server for every test class.
 */
public class HttpClientAndroidConfigurer extends AndroidConfigurer {

    public HttpClientAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("com.renritec.android.stubs.server.");
        builder.doNotAcquireClass("com.renritec.android.stubs.device.UrlContent");
        UrlContent.install();
    }
}
