package com.renritec.android.rest.model;

/**
 * One configuration property from the app configuration feed, saved into the preferences by
 * AppConfigurationWorker under its title.
 */
public class AppProperty {
    public String title;
    public String value;
}
