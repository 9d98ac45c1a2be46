/* Stand-in for Google Play services' analytics HitBuilders (no analytics service here): builds the hit's parameter map, which a Tracker here does not record. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each build() returns a copy of its builder's parameter map.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        /**
         * Unlike Play services, which parses the URL's campaign parameters, this stores the whole
         * URL under one key.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            params.put("&dl", url);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
