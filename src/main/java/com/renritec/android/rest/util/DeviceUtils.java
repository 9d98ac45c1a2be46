package com.renritec.android.rest.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.log.JsonValues;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * What the app asks about the device and its screen, and small text and view helpers. Several
 * names stand for one test: the Kindle (Amazon) devices, which have no SMS, no rear camera and
 * no location prompt (isKindleDevice, isTextShareUnavailable), and a large screen (isTablet and
 * its forms).
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isKindleDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isTextShareUnavailable() {
        return isKindleDevice();
    }

    /** An emulator, where push registration is skipped. */
    public static boolean isTestDevice() {
        return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk");
    }

    /** The device's "limit ad tracking" setting. */
    public static boolean isAdTrackingDisabled() {
        return Settings.Secure.getInt(MainApplication.instance.getContentResolver(),
                "limit_ad_tracking", 0) != 0;
    }

    /** The "food" app property ("true", any case) turns on the food features. */
    public static boolean isFoodEnabled(Context context) {
        return "true".equalsIgnoreCase(AppProperties.getProperty("food", context));
    }

    public static boolean isFoodBlogEnabled(Context context) {
        return isFoodEnabled(context);
    }

    public static boolean canMakeCalls(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A large or extra large screen: the tablet layouts. */
    public static boolean isLargeScreen(Resources resources) {
        return screenSize(resources) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeScreen() {
        return isLargeScreen(Resources.getSystem());
    }

    public static boolean isTablet(Resources resources) {
        return isLargeScreen(resources);
    }

    public static boolean isTablet(Context context) {
        return isLargeScreen(context.getResources());
    }

    public static boolean isTablet() {
        return isLargeScreen();
    }

    public static boolean isTabletDevice() {
        return isTablet();
    }

    public static boolean isTabletModel() {
        return isTablet();
    }

    public static boolean isTabletLayout(Context context) {
        return isTablet(context);
    }

    public static boolean hasLargeScreen(Context context) {
        return isTablet(context);
    }

    public static boolean isLargeTablet() {
        return screenSize(Resources.getSystem()) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isSmallScreen(Context context) {
        return screenSize(context.getResources()) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isTv() {
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    private static int screenSize(Resources resources) {
        return resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static void setActionBarTitle(String title, SherlockFragmentActivity activity) {
        activity.getSupportActionBar().setTitle(title);
    }

    public static void setScreenTitle(String title, SherlockFragmentActivity activity) {
        setActionBarTitle(title, activity);
    }

    public static void setTitle(String title, SherlockFragmentActivity activity) {
        setActionBarTitle(title, activity);
    }

    /**
     * Shows the screen's bottom ad space only for a product that names an ad type.
     */
    public static void applyAdType(String adType, SherlockFragmentActivity activity) {
        View adContainer = activity.findViewById(R.id.LinearLayout_BottomAd);
        if (adContainer != null) {
            adContainer.setVisibility(TextUtils.isEmpty(adType) ? View.GONE : View.VISIBLE);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the keyboard for editText when it is hidden, hides it when it is shown. */
    public static void toggleKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
    }

    public static void toggleSoftKeyboard(Context context, EditText editText) {
        toggleKeyboard(context, editText);
    }

    /**
     * Lets go of a screen's views when it is destroyed: drops every background drawable's
     * callback and empties the view groups, so the drawables do not hold the old activity.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // An AdapterView does not support removeAllViews.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public static void unbindViews(View view) {
        unbindDrawables(view);
    }

    public static void recycleView(View view) {
        unbindDrawables(view);
    }

    public static void recycleViews(View view) {
        unbindDrawables(view);
    }

    public static void releaseView(View view) {
        unbindDrawables(view);
    }

    public static void cleanUpView(View view) {
        unbindDrawables(view);
    }

    public static void cleanUpViews(View view) {
        unbindDrawables(view);
    }

    /** URL-encodes text as UTF-8, for a query or form field. */
    public static String encode(String text) {
        return JsonValues.encodeValue(text, false);
    }

    /**
     * Text for an HTML body (the share e-mails): "&amp;" as the server sends it is read as "&",
     * then the text is HTML-escaped. null gives "".
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return TextUtils.htmlEncode(text.replace("&amp;", "&"));
    }

    public static String formatText(String text) {
        return escapeHtml(text);
    }

    public static String formatShareText(String text) {
        return escapeHtml(text);
    }

    /** A keyword may hold letters, digits and spaces only. */
    public static boolean containsSpecialChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A UPC-A (12 digits) or EAN-13 (13 digits) code whose last digit is its check digit.
     */
    public static boolean isValidUpc(String code) {
        if (code == null || (code.length() != 12 && code.length() != 13) || !isAllDigits(code)) {
            return false;
        }
        // A UPC-A code is the EAN-13 code with a leading 0.
        String ean = code.length() == 12 ? "0" + code : code;
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = ean.charAt(i) - '0';
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        int check = (10 - sum % 10) % 10;
        return check == ean.charAt(12) - '0';
    }

    /**
     * A price as "$1,299.99". "$" and "," in the input are ignored; text that is not a number is
     * returned as it is.
     */
    public static String formatPrice(String price) {
        Double value = parsePrice(price);
        if (value == null) {
            return price;
        }
        return NumberFormat.getCurrencyInstance(Locale.US).format(value.doubleValue());
    }

    /** A deal whose sale price is zero while its original price is not. */
    public static boolean isFreePrice(String originalPrice, String salePrice) {
        Double original = parsePrice(originalPrice);
        Double sale = parsePrice(salePrice);
        return sale != null && sale.doubleValue() == 0 && original != null
                && original.doubleValue() > 0;
    }

    /**
     * The saving in whole percent of the original price (199.99 down to 149.99 gives 25), or 0
     * when a price is missing or the sale price is not lower.
     */
    public static int getDiscountPercent(String originalPrice, String salePrice) {
        Double original = parsePrice(originalPrice);
        Double sale = parsePrice(salePrice);
        if (original == null || sale == null || original.doubleValue() <= 0
                || sale.doubleValue() >= original.doubleValue()) {
            return 0;
        }
        return (int) Math.round((original.doubleValue() - sale.doubleValue()) * 100
                / original.doubleValue());
    }

    private static Double parsePrice(String price) {
        if (TextUtils.isEmpty(price)) {
            return null;
        }
        try {
            return Double.valueOf(price.replace("$", "").replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
