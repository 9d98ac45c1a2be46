/*
 * Stand-in for the phone's geocoder (android.location.Geocoder), the outside service that turns a
 * place name into coordinates. It answers from the stand-in deals server's data
 * (System.getProperty("standin.data"), stores.json and zips.json): a name or address that names a
 * store gives that store's place, a zip code of zips.json gives the zip's centre, anything else no
 * place at all (an empty list), as the service answers a name it cannot find.
 */
package com.renritec.android.stubs.device;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * The places the name names, at most maxResults. The name is read as comma-separated parts
     * ("1200 Mission St, San Francisco, CA, 94103", or a store's name): a store matches when each
     * part is one of its name, street address, city, state or zip code and one of them is its name
     * or street address. With no store, a part that is a known zip code gives that zip's centre.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<String> parts = new ArrayList<>();
        for (String part : locationName.split(",")) {
            if (!words(part).isEmpty()) {
                parts.add(words(part));
            }
        }
        List<Address> found = new ArrayList<>();
        if (parts.isEmpty()) {
            return found;
        }
        try {
            JSONArray stores = data("stores.json").getJSONArray("stores");
            for (int i = 0; i < stores.length() && found.size() < maxResults; i++) {
                JSONObject store = stores.getJSONObject(i);
                List<String> fields = Arrays.asList(words(store.optString("name")), words(store.optString("address")),
                        words(store.optString("city")), words(store.optString("state")), words(store.optString("zipcode")));
                if (fields.containsAll(parts) && (parts.contains(fields.get(0)) || parts.contains(fields.get(1)))) {
                    Address address = new Address(Locale.getDefault());
                    address.setFeatureName(store.optString("name"));
                    address.setAddressLine(0, store.optString("address"));
                    address.setLocality(store.optString("city"));
                    address.setAdminArea(store.optString("state"));
                    address.setPostalCode(store.optString("zipcode"));
                    address.setLatitude(store.getDouble("lat"));
                    address.setLongitude(store.getDouble("lon"));
                    found.add(address);
                }
            }
            if (found.isEmpty()) {
                JSONObject zips = data("zips.json").getJSONObject("zips");
                for (String part : parts) {
                    JSONObject zip = zips.optJSONObject(part);
                    if (zip != null) {
                        Address address = new Address(Locale.getDefault());
                        address.setFeatureName(part);
                        address.setPostalCode(part);
                        address.setLatitude(zip.getDouble("lat"));
                        address.setLongitude(zip.getDouble("lon"));
                        found.add(address);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("geocoder data not readable", e);
        }
        return found;
    }

    /** Lower case, words joined by single spaces, so that "1200  Mission St." matches "1200 mission st". */
    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static JSONObject data(String file) throws IOException, JSONException {
        String dir = System.getProperty("standin.data", "stubs/server/data");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dir, file)), StandardCharsets.UTF_8));
    }
}
