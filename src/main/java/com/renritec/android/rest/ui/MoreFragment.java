/*
 * Runs the settings screen: it binds the rows of an inflated layout, routes most clicks through
 * one switch on view id, and keeps the account-dependent rows in step with the stored login id.
 * Network work goes through the shared RequestManager. Each caller sets the static requestCode,
 * registers this fragment as listener and records requestId; onResult keeps only the matching
 * result and posts ResponseSuccessTask or ResponseFailureTask, which branch on requestCode and may
 * start further requests. Actions that need an account are recorded in pendingAction, kept across
 * recreation in the saved state, and finished by continueAfterLogin, sometimes only after the
 * product preference screen returns result 30.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.phone.HistoryActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * State shared with the listener and task classes in this package is package-private (handler,
 * prefs, requestManager, requestId, errorTitle, errorMessage, responseBundle, milesEditText,
 * alertsToggle, alertSyncPending), so they read and set it directly.
 */
public class MoreFragment extends SherlockFragment implements View.OnClickListener,
        RequestListener {

    /**
     * Static, so it is shared by every instance and read by the response tasks. Values set in
     * shown code: 9 alert categories, 17 delete account, 18 to 21 alert toggle modes 1 to 4, 23 alert
     * status, 26 express preferences.
     */
    static byte requestCode;
    /**
     * Created in onCreate on the main thread, so the response tasks posted to it run there. The
     * progress dialog helpers also take it.
     */
    Handler handler;
    RequestManager requestManager;
    /**
     * Id of the single request this fragment is waiting for, or -1 for none. onResult ignores
     * results with any other id, and onPause removes the listener only when this is not -1.
     */
    int requestId = -1;
    private ViewGroup rootView;
    /**
     * App preferences. The login, alert, miles, zip and sound state shown on this screen is read
     * from and written back to them.
     */
    SharedPreferences prefs;

    /**
     * When true, the next alert-status response (code 23) chains into an express preferences
     * fetch (code 26). Every code-23 handler clears it afterwards.
     */
    boolean alertSyncPending;
    /**
     * Title and message for dialog 1. Callers set both before showMessageDialog(1). The title is
     * cleared after each dialog is shown; the message is kept.
     */
    String errorTitle;
    String errorMessage;
    /**
     * Result bundle of the last matching request. onResult stores it and the response tasks read
     * it when they run.
     */
    Bundle responseBundle;

    private TextView zipcodeValueView;
    private TextView localDealsView;
    /**
     * Package-private so that MilesEditorActionListener can read the typed miles and
     * DialogOkListener can restore them.
     */
    EditText milesEditText;

    private TextView createAccountView;
    private TextView loginLogoutView;
    private TextView emailAddressView;
    private TextView deleteAccountView;

    private TextView websiteView;
    private TextView facebookView;
    private TextView twitterView;

    private TextView alertsView;
    /**
     * Its checked state is what the response tasks write back to the enable_ALERT preference.
     */
    ToggleButton alertsToggle;
    private TextView rateUsView;
    private TextView shareAppView;

    private TextView sendFeedbackView;
    private TextView helpView;
    private TextView privacyPolicyView;
    private TextView termsOfUseView;
    private TextView aboutView;

    private TextView versionIdView;
    private TextView dealPreferencesView;

    private TextView historyView;
    
    private RelativeLayout zipcodeLayout;
    private RelativeLayout changeEmailLayout;

    private TextView createNewAlertView;

    private TextView changeEmailView;

    private TextView displayShoppingListView;

    /**
     * These are final ints with constant initializers, so they are constant expressions and can
     * serve as case labels. Actions 5 and 6 are written as plain literals instead.
     */
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;

    /**
     * Bundle key under which pendingAction is saved and restored.
     */
    private final String pendingActionKey = "JAINRAIN_AUTH_FOR";
    /**
     * Action that waits for an account. 1 is set by the shopping-list row, 2 by create account, 4
     * by create new alert, 5 by the login row while logged out, and 6 by change email while logged
     * out; -1 means none.
     */
    private byte pendingAction = -1;

    // information section
    private TextView informationView;
    private TextView optionsView;
    private TextView accountView;
    private TextView shoppingAlertView;
    private TextView shareView;
    private TextView legalView;

    private ToggleButton soundsToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());
        if (null != savedInstanceState) {
            // onSaveInstanceState always writes this key, so a recreated fragment picks up the
            // action it was running before.
            pendingAction = savedInstanceState.getByte(pendingActionKey);
        }
        prefs = AppPreferences.getPreferences(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The layout is inflated without a parent, so the layout params are set here to fill the
        // container.
        ViewGroup root = (ViewGroup) inflater.inflate(
                com.renritec.android.R.layout.fragment_more_screen, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept so onDestroy can unbind the drawables under it.
        this.rootView = root;

        Resources localResources = getResources();
        DeviceUtils
                .setActionBarTitle(localResources
                        .getString(com.renritec.android.R.string.title_preferences),
                        getSherlockActivity());

        // findview
        historyView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_history));
        aboutView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_about));
        alertsView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_alerts));
        createAccountView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_create_account));
        createNewAlertView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_create_new_alert));
        deleteAccountView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_delete_account));
        displayShoppingListView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_display_shopping_list));
        emailAddressView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_email_address));
        facebookView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_facebook));
        helpView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_help));
        rateUsView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_rate_us));
        localDealsView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_local_deals));
        loginLogoutView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_login_logout));
        dealPreferencesView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_deal_preferences));
        privacyPolicyView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_privacy_policy));
        sendFeedbackView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_send_feedback));
        shareAppView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_share_app));
        termsOfUseView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_terms_of_use));
        twitterView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_twitter));
        versionIdView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_version_id));
        websiteView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_website));
        zipcodeValueView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_zipcode_value));

        informationView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_information));

        optionsView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_options));

        accountView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_account));

        shoppingAlertView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_shopping_alert));

        shareView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_share));

        legalView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_legal));

        changeEmailView = ((TextView) this.rootView
                .findViewById(com.renritec.android.R.id.textView_change_email));

        // toggle buttons
        soundsToggle = ((ToggleButton) this.rootView
                .findViewById(com.renritec.android.R.id.toggle_button_sounds));

        alertsToggle = ((ToggleButton) this.rootView
                .findViewById(com.renritec.android.R.id.toggle_button_alerts));

        // edittext
        milesEditText = ((EditText) this.rootView
                .findViewById(com.renritec.android.R.id.editText_miles));

        // relative layouts
        zipcodeLayout = ((RelativeLayout) this.rootView
                .findViewById(com.renritec.android.R.id.relative_layout_zipcode));

        changeEmailLayout = ((RelativeLayout) this.rootView
                .findViewById(com.renritec.android.R.id.relative_layout_change_email));

        // listen to click events
        historyView.setOnClickListener(this);
        // Every row, toggle and layout here reports to this fragment's onClick, which switches on
        // the view id.
        aboutView.setOnClickListener(this);
        alertsView.setOnClickListener(this);
        createAccountView.setOnClickListener(this);
        createNewAlertView.setOnClickListener(this);
        deleteAccountView.setOnClickListener(this);
        displayShoppingListView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        rateUsView.setOnClickListener(this);
        localDealsView.setOnClickListener(this);
        loginLogoutView.setOnClickListener(this);
        dealPreferencesView.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);
        sendFeedbackView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);
        termsOfUseView.setOnClickListener(this);
        twitterView.setOnClickListener(this);
        websiteView.setOnClickListener(this);
        soundsToggle.setOnClickListener(this);
        alertsToggle.setOnClickListener(this);
        zipcodeLayout.setOnClickListener(this);
        changeEmailLayout.setOnClickListener(this);

        // listen for input actions
        milesEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field accepts digits only. Its Done action goes to MilesEditorActionListener, which
        // range-checks and saves the value.
        milesEditText
                .setOnEditorActionListener(new MilesEditorActionListener(this));

        // update the UI according to the janrain ID status
        String janrainID = prefs.getString("JANRAIN_LOGIN_ID", null);
        // A stored login id picks which of the two UI setups runs. The logged-out setup also
        // removes the login-related preference keys.
        if (null != janrainID) {
            updateUiIfLoggedIn();
        } else {
            updateUiIfLoggedOut();
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if categories of keywords is downloaded
        boolean isCategoryDownloaded = prefs.getBoolean(
                "TIME_STAMP_CATEGORY_DOWNLOADED", false);
        // Without the category flag, the alert category request runs first. Its success and failure tasks
        // both go on to requestAlertStatus for a logged-in user, so either path ends in an
        // alert-status request.
        if (!isCategoryDownloaded) {
            // The category download needs a network; offline, dialog 1 is shown and no
            // alert-status request follows.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgress(
                        com.renritec.android.R.string.progress_bar_please_wait,
                        handler, getActivity());

                Bundle params = new Bundle();
                // Code 9 marks the reply as the category download for the response tasks.
                requestCode = 9;
                requestManager.addListener(this);
                requestId = requestManager.requestAlertCategories(params);
            } else {
                errorMessage = getResources().getString(
                        com.renritec.android.R.string.network_not_available_msg);
                errorTitle = getResources().getString(
                        com.renritec.android.R.string.network_not_available_title);
                showMessageDialog(1);
            }
        } else {
            // With categories already downloaded, a logged-in user's alert status is fetched
            // straight away; a logged-out user sends no request.
            String loginId = prefs.getString("JANRAIN_LOGIN_ID", null);
            if (null != loginId) {
                requestAlertStatus();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // rootView is null if onCreateView never ran, and then there is nothing to unbind.
        if (null != rootView) {
            DeviceUtils
                    .unbindDrawables(rootView
                            .findViewById(com.renritec.android.R.id.root_view_fragment_more_screen));
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While a progress dialog is showing, the listener stays registered so a pending result
        // still reaches onResult. Otherwise an outstanding request is detached, and its result is
        // not handled.
        if (!DialogUtils.isProgressShowing()) {
            if (requestId != -1) {
                requestManager.removeListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // set text for all views as per language selection
        Resources localResources = getResources();
        informationView.setText(localResources
                .getString(com.renritec.android.R.string.information));
        optionsView.setText(localResources
                .getString(com.renritec.android.R.string.options));
        accountView.setText(localResources
                .getString(com.renritec.android.R.string.account));
        shoppingAlertView.setText(localResources
                .getString(com.renritec.android.R.string.shopping_alert));
        shareView.setText(localResources
                .getString(com.renritec.android.R.string.share));
        legalView.setText(localResources
                .getString(com.renritec.android.R.string.legal));

        versionIdView.setText(localResources
                .getString(com.renritec.android.R.string.client_version));

        // update the toggle button and the miles value from sharedpref
        boolean enable_ALERT = prefs.getBoolean("enable_ALERT", false);
        alertsToggle.setChecked(enable_ALERT);
        String default_miles = localResources
                .getString(com.renritec.android.R.string.localdeals_default_miles);
        String local_deals_miles = prefs.getString("local_deals_miles",
                default_miles);
        milesEditText.setText(local_deals_miles);

        // set the zip code entered by the user
        String user_entered_zip = prefs.getString("user_entered_zip", "");
        // An empty stored zip leaves the layout's own text in place.
        if (!TextUtils.isEmpty(user_entered_zip)) {
            zipcodeValueView.setText(user_entered_zip);
        }

        // check if notification sound is enabled or not
        boolean isNotificationSoundEnabled = prefs.getBoolean("enable_sound",
                true);
        // Sound counts as enabled when the key has never been written.
        if (isNotificationSoundEnabled) {
            soundsToggle.setChecked(true);
        } else {
            soundsToggle.setChecked(false);
        }
        updateAlertToggle();

        String storedMiles = prefs.getString("local_deals_miles", "");
        if (!TextUtils.isEmpty(storedMiles)) {
            milesEditText.setText(storedMiles);
        }

        // website link text
        String websiteText = "Website:"
                + "&#160<font color=" + "#9B9B9B" + ">"
                + "(www.shopdeals.example)";
        // Each link label is built as HTML, so the part after the non-breaking space entity is
        // drawn in gray.
        websiteView.setText(Html
                .fromHtml(websiteText));

        // facebook link text
        String facebookText = "Facebook:&#160<font color=#9B9B9B>(www.facebook.com/ShopDeals)";
        facebookView.setText(Html.fromHtml(facebookText));

        // twitter link text
        String twitterText = "Twitter:" + "&#160" + "<font color=" + "#9B9B9B" + ">"
                + "(@ShopDeals)";
        twitterView.setText(Html.fromHtml(twitterText));

        // if logged in, show the email of the account they logged in
        String loginId = prefs.getString("JANRAIN_LOGIN_ID", null);
        // The verified email replaces the label only when it is non-empty.
        if (null != loginId) {

            String email = prefs.getString("JANRAIN_VERIFIED_EMAIL", "");
            if (!TextUtils.isEmpty(email)) {
                emailAddressView.setText(email);
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved even when it is -1, so a restore always finds the key.
        savedInstanceState.putByte(pendingActionKey, pendingAction);
    }

    /**
     * Called to update the alert toggle button
     */
    final void updateAlertToggle() {
        // A missing flag counts as alerts off.
        boolean enable_ALERT = prefs.getBoolean("enable_ALERT", false);
        if (enable_ALERT) {
            alertsToggle.setChecked(true);
        } else {
            alertsToggle.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows that need an account set pendingAction and call runPendingAction; toggles and link
        // rows act directly. Ids not listed here do nothing.
        switch (v.getId()) {

        case com.renritec.android.R.id.textView_history:
            final Intent intent = new Intent(getSherlockActivity(),
                    HistoryActivity.class);
            startActivity(intent);
            break;

        case com.renritec.android.R.id.textView_create_new_alert:
            // Action 4 reaches CreateAlertActivity through continueAfterLogin,
            // showPreferencesIfNeeded and startCreateAlertActivity.
            pendingAction = modeFour;
            runPendingAction();
            // Each tracked row reports twice: once through AnalyticsUtils and once through the app
            // Tracker, with category and action both set to the same string resource.
            AnalyticsUtils
                    .trackEvent(getActivity(),
                            com.renritec.android.R.string.analytics_event_create_new_alert_clicked);
            Resources localResources = this.getActivity().getResources();
            Tracker localTracker = MainApplication.instance
                    .getTracker(TrackerName.APP_TRACKER);
            String catagory = localResources
                    .getString(com.renritec.android.R.string.analytics_event_create_new_alert_clicked);
            String action = localResources
                    .getString(com.renritec.android.R.string.analytics_event_create_new_alert_clicked);
            HitBuilders.EventBuilder localEventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(catagory).setAction(action);
            localTracker.send(localEventBuilder.build());
            break;

        case com.renritec.android.R.id.textView_display_shopping_list:
            // Action 1 opens the shopping alert list in continueAfterLogin and marks
            // PRODUCT_PREFERENCE_SHOWN.
            pendingAction = modeOne;
            runPendingAction();
            AnalyticsUtils
                    .trackEvent(getActivity(),
                            com.renritec.android.R.string.analytics_event_display_shopping_alert_clicked);

            Resources localResources2 = this.getActivity().getResources();
            Tracker localTracker2 = MainApplication.instance
                    .getTracker(TrackerName.APP_TRACKER);
            String catagory2 = localResources2
                    .getString(com.renritec.android.R.string.analytics_event_display_shopping_alert_clicked);
            String action2 = localResources2
                    .getString(com.renritec.android.R.string.analytics_event_display_shopping_alert_clicked);
            HitBuilders.EventBuilder localEventBuilder2 = new HitBuilders.EventBuilder()
                    .setCategory(catagory2).setAction(action2);
            localTracker2.send(localEventBuilder2.build());
            break;

        case com.renritec.android.R.id.toggle_button_alerts:
            // The toggle has already changed when the click arrives. Checked means alerts were
            // switched on and sends mode 1 (code 18); unchecked sends mode 2 (code 19).
            if (alertsToggle.isChecked()) {
                requestAlertToggle(modeOne);
            } else {
                requestAlertToggle(modeTwo);
            }
            break;

        case com.renritec.android.R.id.textView_about:
            openUrl("https://www.shopdeals.example/mobile/app-about.php");
            break;

        case com.renritec.android.R.id.textView_help:
            openUrl("https://www.shopdeals.example/mobile/app-help.php");
            break;

        case com.renritec.android.R.id.textView_rate_us:
            IntentLauncher.rateApp(getActivity());
            break;

        case com.renritec.android.R.id.textView_send_feedback:
            IntentLauncher.init(getActivity());
            IntentLauncher.sendFeedback(getActivity());
            break;

        case com.renritec.android.R.id.toggle_button_sounds:
            // The sound setting is stored right away; no request is sent.
            if (soundsToggle.isChecked()) {
                prefs.edit().putBoolean("enable_sound", true).commit();
            } else {
                prefs.edit().putBoolean("enable_sound", false).commit();
            }
            break;

        case com.renritec.android.R.id.relative_layout_zipcode:
            final Intent intent2 = new Intent(getSherlockActivity(),
                    EnterZipcodeActivity.class);
            startActivity(intent2);
            break;

        case com.renritec.android.R.id.textView_create_account:
            // Action 2 ends in showPreferencesIfNeeded, and startCreateAlertActivity opens nothing
            // for it.
            pendingAction = modeTwo;
            runPendingAction();
            AnalyticsUtils
                    .trackEvent(getActivity(),
                            com.renritec.android.R.string.analytics_event_create_account_clicked);

            Resources localResources3 = this.getActivity().getResources();
            Tracker localTracker3 = MainApplication.instance
                    .getTracker(TrackerName.APP_TRACKER);
            String catagory3 = localResources3
                    .getString(com.renritec.android.R.string.analytics_event_create_account_clicked);
            String action3 = localResources3
                    .getString(com.renritec.android.R.string.analytics_event_create_account_clicked);
            HitBuilders.EventBuilder localEventBuilder3 = new HitBuilders.EventBuilder()
                    .setCategory(catagory3).setAction(action3);
            localTracker3.send(localEventBuilder3.build());
            break;

        case com.renritec.android.R.id.textView_login_logout:

            String loginId = prefs.getString("JANRAIN_LOGIN_ID", null);
            // Without a login id, the row records action 5; runPendingAction takes no step for it
            // while no login id is stored, apart from the offline dialog. With a login id, dialog
            // 30 asks to confirm the logout, but only when a network is available.
            if (null == loginId) {
                pendingAction = 5;
                runPendingAction();
            } else {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    showMessageDialog(30);
                } else {
                    errorMessage = getResources()
                            .getString(
                                    com.renritec.android.R.string.network_not_available_msg);
                    errorTitle = getResources()
                            .getString(
                                    com.renritec.android.R.string.network_not_available_title);
                    showMessageDialog(1);
                }
            }
            // The event is tracked on every click of this row, whichever branch ran.
            AnalyticsUtils.trackEvent(getActivity(),
                    com.renritec.android.R.string.analytics_event_login_logout_clicked);

            Resources localResources4 = this.getActivity().getResources();
            Tracker localTracker4 = MainApplication.instance
                    .getTracker(TrackerName.APP_TRACKER);
            String catagory4 = localResources4
                    .getString(com.renritec.android.R.string.analytics_event_login_logout_clicked);
            String action4 = localResources4
                    .getString(com.renritec.android.R.string.analytics_event_login_logout_clicked);
            HitBuilders.EventBuilder localEventBuilder4 = new HitBuilders.EventBuilder()
                    .setCategory(catagory4).setAction(action4);
            localTracker4.send(localEventBuilder4.build());

            break;

        case com.renritec.android.R.id.textView_deal_preferences:
            Intent dealPrefIntent = new Intent(getActivity(),
                    ProductPreferenceActivity.class);
            startActivity(dealPrefIntent);
            break;

        case com.renritec.android.R.id.relative_layout_change_email:
            // Logged in, dialog 38 offers the change-email screen. Logged out, action 6 is
            // recorded and run.
            String loginId3 = prefs.getString("JANRAIN_LOGIN_ID", null);
            if (null != loginId3) {
                showMessageDialog(38);
            } else {
                pendingAction = 6;
                runPendingAction();
            }
            break;

        case com.renritec.android.R.id.textView_delete_account:

            String loginId2 = prefs.getString("JANRAIN_LOGIN_ID", null);
            // Logged out, the row is drawn gray and a click does nothing, even though its listener
            // stays set.
            if (null != loginId2) {
                AnalyticsUtils
                        .trackEvent(getActivity(),
                                com.renritec.android.R.string.analytics_event_delete_account_clicked);
                Resources localResources5 = this.getActivity().getResources();
                Tracker localTracker5 = MainApplication.instance
                        .getTracker(TrackerName.APP_TRACKER);
                String catagory5 = localResources5
                        .getString(com.renritec.android.R.string.analytics_event_delete_account_clicked);
                String action5 = localResources5
                        .getString(com.renritec.android.R.string.analytics_event_delete_account_clicked);
                HitBuilders.EventBuilder localEventBuilder5 = new HitBuilders.EventBuilder()
                        .setCategory(catagory5).setAction(action5);
                localTracker5.send(localEventBuilder5.build());
                showMessageDialog(31);
            }
            break;

        case com.renritec.android.R.id.textView_share_app:
            IntentLauncher.init(getActivity());
            IntentLauncher.shareApp(getActivity());
            break;

        case com.renritec.android.R.id.textView_website:
            openUrl("https://www.shopdeals.example");
            break;

        case com.renritec.android.R.id.textView_facebook:
            openUrl("https://www.facebook.com/ShopDeals");
            break;

        case com.renritec.android.R.id.textView_twitter:
            openUrl("https://twitter.com/ShopDeals");
            break;

        case com.renritec.android.R.id.textView_privacy_policy:

            openUrl("https://www.shopdeals.example/mobile/app-privacy.php");

            break;

        case com.renritec.android.R.id.textView_terms_of_use:
            openUrl("https://www.shopdeals.example/mobile/app-terms.php");
            break;

        }
    }

    /**
     * Sends the alert on or off choice. The response tasks store the outcome, and for codes 18 and
     * 19 they set the toggle back when the request fails.
     */
    private void requestAlertToggle(int mode) {
        // Without a network, the error dialog is shown and the toggle flipped back, since no
        // request is sent to change the state.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showProgress(
                    com.renritec.android.R.string.progress_bar_please_wait,
                    handler, getActivity());

            Bundle params = new Bundle();
            // The mode goes to the worker as "janrainworkermode", with request codes 18 to 21 for
            // modes 1 to 4. All modes use requestSubscription.
            switch (mode) {
            case modeOne:
                params.putByte("janrainworkermode", (byte) 1);
                requestCode = 18;
                requestManager.addListener(this);
                break;
            case modeTwo:
                params.putByte("janrainworkermode", (byte) 2);
                requestCode = 19;
                requestManager.addListener(this);
                break;
            case modeThree:
                params.putByte("janrainworkermode", (byte) 3);
                requestCode = 20;
                requestManager.addListener(this);
                break;
            case modeFour:
                params.putByte("janrainworkermode", (byte) 4);
                requestCode = 21;
                requestManager.addListener(this);
                break;
            }
            requestId = requestManager.requestSubscription(params);
        } else {
            errorMessage = getResources().getString(
                    com.renritec.android.R.string.network_not_available_msg);
            errorTitle = getResources().getString(
                    com.renritec.android.R.string.network_not_available_title);
            showMessageDialog(1);
            // For example, switching alerts on gives mode 1, so the toggle is unchecked again;
            // switching them off gives mode 2, so it is checked again.
            alertsToggle.setChecked(mode == modeTwo);
        }
    }

    /**
     * To open the url in browser
     * 
     * @param url
     *            : url to be opened
     * @return void
     */
    private void openUrl(String url) {

        // A null url is ignored.
        if (null != url) {

            // Text without an http or https prefix gets the http scheme prepended.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            // Any url containing .pdf is encoded with Uri.encode and passed as the url parameter
            // of an online document viewer.
            if (url.contains(".pdf")) {
                url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            }

            // Failures such as no app able to handle ACTION_VIEW are only logged, and the click
            // has no visible effect.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Logger.debug("MoreFragment", "ShowWebBrowser()", e);
            }
        }
    }

    /**
     * Builds and shows one alert dialog for the given id. 1 shows errorMessage, 15 the
     * invalid-miles text, 30 logout, 31 delete account and 38 change email. 30, 31 and 38 get Yes
     * and No listeners; any other id gets a single OK button through DialogOkListener, and unknown
     * ids show no message.
     */
    final void showMessageDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogKeyListener(this));

        // With no title set, the dialog shows the logo icon and a single-space title; a set title
        // uses the app icon.
        if (TextUtils.isEmpty(errorTitle)) {
            builder.setIcon(com.renritec.android.R.drawable.renritec_dialog_logo)
                    .setTitle(" ");
        } else {
            builder.setIcon(com.renritec.android.R.drawable.icon)
                    .setTitle(errorTitle);
        }

        switch (dialogId) {
        case 1:
            // Precondition for id 1: errorMessage is non-null. When it is the server-connection
            // message, the title is replaced with the unable-to-connect label.
            if (errorMessage
                    .equals(getResources()
                            .getString(
                                    com.renritec.android.R.string.toast_server_connection_error))) {
                errorTitle = getResources()
                        .getString(
                                com.renritec.android.R.string.unable_to_connect_label);
                builder.setTitle(errorTitle);
            }
            builder.setMessage(errorMessage);
            break;
        case 15:
            builder.setMessage(getActivity()
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.enter_valid_local_deals_miles_text));
            break;
        case 30:
            builder.setMessage(getActivity()
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.logout_user_account_message));
            break;
        case 31:
            builder.setMessage(getActivity()
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.delete_user_account_message));
            break;
        case 38:
            builder.setMessage(getActivity()
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.change_email_address));
            break;
        default:
            break;
        }
        // Cancelable, so Back closes the dialog without any button listener running.
        builder.setCancelable(true);

        if (dialogId == 30) {
            // Each confirm listener holds this fragment and performs the action; each No listener
            // only dismisses.
            builder.setPositiveButton(android.R.string.yes,
                    new LogoutConfirmListener(this));
            builder.setNegativeButton(android.R.string.no,
                    new LogoutCancelListener(this));
        } else if (dialogId == 31) {
            builder.setPositiveButton(android.R.string.yes,
                    new DeleteAccountConfirmListener(this));
            builder.setNegativeButton(android.R.string.no,
                    new DeleteAccountCancelListener(this));
        } else if (dialogId == 38) {
            builder.setPositiveButton(android.R.string.yes,
                    new ChangeEmailConfirmListener(this));
            builder.setNegativeButton(android.R.string.no,
                    new ChangeEmailCancelListener(this));
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogOkListener(
                    this, dialogId));
        }
        // errorTitle is cleared after showing, so a later dialog with no title of its own falls
        // back to the logo.
        builder.show();

        // reset the error title
        errorTitle = null;
    }

    @Override
    public final void onResult(int id, int code, Bundle resultBundle) {
        // A result for any other id is ignored, and the listener stays registered for the awaited
        // request.
        boolean isOwnRequest = id == requestId;

        /* removing this listener */
        if (isOwnRequest) {

            // The bundle is stored before a task is posted, because the tasks read it from this
            // field when they run.
            responseBundle = resultBundle;

            // The listener is removed and requestId reset before any task runs, since a task may
            // start a new request that registers again.
            requestManager.removeListener(this);

            requestId = -1;
            // -1 marks a failed request
            if (code == -1) {
                if (null != resultBundle) {
                    // Error extra 2 maps to the parsing message and 1 to the server-connection
                    // message, which showMessageDialog then titles as unable to connect. Any other
                    // value, or a null bundle, maps to the generic response error.
                    int error = resultBundle.getInt(
                            "com.renritec.android.rest.renritec.extras.error", -1);
                    if (error == 2) {
                        errorMessage = getResources().getString(
                                com.renritec.android.R.string.toast_parsing_error);
                    } else if (error == 1) {
                        errorMessage = getResources()
                                .getString(
                                        com.renritec.android.R.string.toast_server_connection_error);

                    } else {
                        errorMessage = getResources()
                                .getString(
                                        com.renritec.android.R.string.toast_response_error);
                    }
                } else {
                    errorMessage = getResources().getString(
                            com.renritec.android.R.string.toast_response_error);

                }
                // Posted instead of run here, so the task runs on the handler's thread, where it
                // creates dialogs and touches views.
                handler.post(failureTask);

            } else {
                handler.post(successTask);
            }
        }
    }

    /**
     * Each task is created once per fragment and reused; it reads requestCode and responseBundle
     * only when it runs.
     */
    private final Runnable successTask = new ResponseSuccessTask(this);

    private final Runnable failureTask = new ResponseFailureTask(this);

    /**
     * Finishes pendingAction once login state is settled. It first redraws the logged-in UI;
     * action 1 then opens the shopping alert list, and actions 2 to 6 go to
     * showPreferencesIfNeeded. For -1 or any other value it only redraws.
     */
    final void continueAfterLogin() {
        updateUiIfLoggedIn();
        switch (pendingAction) {
        case modeOne: {
            Intent list = new Intent(this.getSherlockActivity(),
                    ShoppingAlertListActivity.class);
            startActivity(list);
            // Marks preferences as shown, so later account actions skip the product preference
            // screen.
            prefs.edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();
            break;
        }
        case modeTwo:
            showPreferencesIfNeeded();
            break;
        case modeThree:
            showPreferencesIfNeeded();
            break;
        case modeFour:
            showPreferencesIfNeeded();
            break;
        case 5:
            showPreferencesIfNeeded();
            break;
        case 6:
            showPreferencesIfNeeded();
            break;
        }
    }

    /**
     * Used once a login id is stored. The change-email row becomes visible, and the
     * delete-account, alerts and deal-preference rows are enabled and drawn white.
     */
    private void updateUiIfLoggedIn() {
        Resources localResources = getResources();

        // show change email
        changeEmailView.setVisibility(View.VISIBLE);

        // update the account
        createAccountView.setTextColor(localResources
                .getColor(com.renritec.android.R.color.color_gray));
        loginLogoutView.setText(localResources
                .getString(com.renritec.android.R.string.label_log_out));

        // set the emailaddress
        String verifiedEmail = prefs.getString("JANRAIN_VERIFIED_EMAIL", "");
        emailAddressView.setText(verifiedEmail);

        // update the delete account
        deleteAccountView.setTextColor(localResources
                .getColor(android.R.color.white));
        deleteAccountView.setOnClickListener(this);

        // update the alert
        alertsView.setTextColor(localResources
                .getColor(android.R.color.white));
        alertsToggle.setEnabled(true);
        // The toggle is forced on here. On the code-26 success path, ResponseSuccessTask then
        // writes this checked state into enable_ALERT.
        alertsToggle.setChecked(true);

        // update the deal preference
        dealPreferencesView.setClickable(true);
        dealPreferencesView.setTextColor(getResources().getColor(
                android.R.color.white));
    }

    /**
     * Also removes the login keys from preferences, so calling it completes a local logout;
     * LogoutConfirmListener and the code-17 success path depend on this.
     */
    final void updateUiIfLoggedOut() {
        Logger.debug("MoreFragment", "updateUiIfLoggedOut()");
        Resources localResources = getResources();

        // show account
        createAccountView.setTextColor(localResources
                .getColor(android.R.color.white));
        loginLogoutView.setText(localResources
                .getString(com.renritec.android.R.string.login_logout));

        // update the preferences
        Editor editor = prefs.edit();
        editor.remove("JANRAIN_LOGIN_ID");
        editor.remove("JANRAIN_IS_EXISTING_USER");
        editor.remove("PRODUCT_PREFERENCE_SHOWN");
        editor.remove("JANRAIN_VERIFIED_EMAIL");
        editor.commit();

        // hide change email
        changeEmailView.setVisibility(View.GONE);

        String email_address = localResources.getString(com.renritec.android.R.string.email_address);
        emailAddressView.setText(email_address);

        deleteAccountView.setTextColor(localResources
                .getColor(com.renritec.android.R.color.color_gray));
        // The listener stays set; onClick itself ignores this row when no login id is stored.
        deleteAccountView.setOnClickListener(this);

        // update the alert
        alertsView.setTextColor(localResources
                .getColor(com.renritec.android.R.color.color_gray));
        alertsToggle.setEnabled(false);
        alertsToggle.setChecked(false);

        // update the deal preference
        dealPreferencesView.setClickable(false);
        dealPreferencesView.setTextColor(getResources().getColor(
                com.renritec.android.R.color.color_gray));
    }

    /**
     * Runs the pending action based on the modes
     */
    private void runPendingAction() {

        // A network is required even when only local screens would open. No stored login id means
        // nothing runs here.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            String janrainID = prefs.getString("JANRAIN_LOGIN_ID", null);
            if (null == janrainID) {
                // nothing is run while no user is logged in
                if (pendingAction == modeThree) {
                }
            } else if (!prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false)
                    && !prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {

                // A logged-in new user who has not yet seen product preferences is sent there
                // first with request 29. The action continues only if onActivityResult receives
                // result 30.
                startActivityForResult(new Intent(getActivity(),
                        ProductPreferenceActivity.class), 29);
            } else {
                continueAfterLogin();
            }
        } else {
            errorMessage = getResources().getString(
                    com.renritec.android.R.string.network_not_available_msg);
            errorTitle = getResources().getString(
                    com.renritec.android.R.string.network_not_available_title);
            showMessageDialog(1);
        }
    }

    private void showPreferencesIfNeeded() {
        // A logged-in new user who has not seen the preference screen is sent there first (request
        // 29). Everyone else, including an existing user or a logged-out caller, goes on to
        // startCreateAlertActivity.
        String janrainID = prefs.getString("JANRAIN_LOGIN_ID", null);
        if (null != janrainID
                && !prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false)) {
            if (!prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {

                startActivityForResult(new Intent(getActivity(),
                        ProductPreferenceActivity.class), 29);
            } else {
                startCreateAlertActivity();
            }
        } else {
            startCreateAlertActivity();
        }
    }

    private void startCreateAlertActivity() {
        // Only action 4 opens a screen: a Keyword alert with empty keyword, targetprice,
        // manupartnum and upc extras. Every other value ends without effect.
        switch (pendingAction) {
        case modeOne:
            break;
        case modeTwo:
            break;
        case modeThree:
            break;
        case modeFour: {
            Intent createAlert = new Intent(this.getActivity(),
                    CreateAlertActivity.class);
            createAlert.putExtra("com.renritec.android.rest.ui.alerttype",
                    "Keyword");
            createAlert.putExtra("com.renritec.android.rest.ui.keyword", "");
            createAlert.putExtra("com.renritec.android.rest.ui.targetprice", "");
            createAlert.putExtra("com.renritec.android.rest.ui.manupartnum", "");
            createAlert.putExtra("com.renritec.android.rest.ui.upc", "");
            getActivity().startActivity(createAlert);
            break;
        }
        case 5:
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter hides the static requestCode; here it is the activity request code. Only
        // result code 30 from request 29 continues the pending action, and any other result leaves
        // the action undone.
        if (requestCode == 29 && resultCode == 30) {
            continueAfterLogin();
        }
    }

    /**
     * Requests the server for alert status
     */
    final void requestAlertStatus() {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        if (isNetworkAvailable) {
            DialogUtils
                    .showProgress(
                            com.renritec.android.R.string.progress_bar_please_wait,
                            handler, getSherlockActivity());

            Bundle params = new Bundle();
            // Worker mode 5 through requestSubscription, with code 23. The tasks store the
            // returned status in enable_ALERT and, when alertSyncPending is set, go on to the
            // express preferences request.
            params.putByte("janrainworkermode", (byte) 5);
            MoreFragment.requestCode = 23;
            requestManager.addListener(this);
            requestId = requestManager.requestSubscription(params);
        } else {
            errorMessage = getResources().getString(
                    com.renritec.android.R.string.network_not_available_msg);
            errorTitle = getResources().getString(
                    com.renritec.android.R.string.network_not_available_title);
            showMessageDialog(1);
        }
    }

}
