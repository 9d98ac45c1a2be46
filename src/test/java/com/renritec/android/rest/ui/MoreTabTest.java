/*
 * Walks the More tab and the screens it opens through a user's steps in Robolectric, against a
 * server started once for the class. It checks what ends up on screen, in shared preferences, in
 * the history content provider and in the intents the tab starts. Each test begins with
 * freshProcess, which clears the RequestManager and cached device id singletons and the progress
 * dialog. Most tests first call MoreSupport.signIn and then openTab, so the tab's opening requests
 * see a registered, signed-in account. openTab returns only once categories are marked downloaded
 * and no progress dialog shows.
 */
package com.renritec.android.rest.ui;

import static com.renritec.android.rest.ui.MoreSupport.answerDialog;
import static com.renritec.android.rest.ui.MoreSupport.assertDialog;
import static com.renritec.android.rest.ui.MoreSupport.clickMenu;
import static com.renritec.android.rest.ui.MoreSupport.openTab;
import static com.renritec.android.rest.ui.MoreSupport.prefs;
import static com.renritec.android.rest.ui.MoreSupport.settle;
import static com.renritec.android.rest.ui.MoreSupport.signIn;
import static com.renritec.android.rest.ui.MoreSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renritec.android.R;
import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.ui.phone.ChangeEmailActivity;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.phone.HistoryActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.HistoryHelper;
import com.renritec.android.stubs.server.StandInServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The More tab (HomeTabActivity's tab 4) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /**
     * Runs once before any test, because openTab and signIn send requests that need the server
     * already up.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    /**
     * Runs before every test, so a test never reuses the RequestManager, its listeners or the
     * device id left by the test before it.
     */
    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    /**
     * The cast to TextView also covers EditText fields such as the radius. A view that is not a
     * TextView throws ClassCastException, and an id missing from the layout throws
     * NullPointerException.
     */
    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns from Robolectric's queue, so successive
     * calls see successive intents. The result is null when the click started nothing.
     */
    private static Intent click(Activity tab, int id) {
        tab.findViewById(id).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    /**
     * The tab is opened twice, because the signed-in labels and the enabled alerts toggle come
     * from state the tab reads only when it is created.
     */
    @Test
    public void tabShowsStoredValuesSignedOutThenSignedIn() throws Exception {
        // commit rather than apply, so both values are written before openTab creates the tab that
        // reads them.
        prefs().edit().putString("user_entered_zip", "10001").putString("local_deals_miles", "25").commit();
        Activity tab = openTab().get();
        assertEquals(text(R.string.client_version), shown(tab, R.id.textView_version_id));
        assertEquals(text(R.string.information), shown(tab, R.id.textView_information));
        assertEquals("10001", shown(tab, R.id.textView_zipcode_value));
        assertEquals("25", shown(tab, R.id.editText_miles));
        assertEquals(text(R.string.login_logout), shown(tab, R.id.textView_login_logout));
        assertEquals(text(R.string.email_address), shown(tab, R.id.textView_email_address));
        // Signed out, the change-email row is hidden and the alerts toggle is disabled.
        assertEquals(View.GONE, tab.findViewById(R.id.textView_change_email).getVisibility());
        assertFalse(tab.findViewById(R.id.toggle_button_alerts).isEnabled());

        // signIn returns only after a user secret id and then a login id are stored, so the second
        // tab is created signed in.
        signIn("ann@example.com");
        tab = openTab().get();
        assertEquals(text(R.string.label_log_out), shown(tab, R.id.textView_login_logout));
        assertEquals("ann@example.com", shown(tab, R.id.textView_email_address));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.textView_change_email).getVisibility());
        ToggleButton alerts = (ToggleButton) tab.findViewById(R.id.toggle_button_alerts);
        assertTrue(alerts.isEnabled());
        // The server's alert status, read when the tab opens: a new account has alerts on.
        assertTrue(alerts.isChecked());
    }

    @Test
    public void zipCodeIsStoredAndShownAndAnInvalidOneRefused() throws Exception {
        ActivityController<MoreSupport.Host> tab = openTab();
        Intent open = click(tab.get(), R.id.relative_layout_zipcode);
        assertEquals(EnterZipcodeActivity.class.getName(), open.getComponent().getClassName());
        Activity zip = Robolectric.buildActivity(EnterZipcodeActivity.class, open).setup().get();
        EditText field = (EditText) zip.findViewById(R.id.editText_zipcode_text);

        // A four-digit zip is refused: the save shows the validity dialog and stores nothing, so
        // the preference stays null.
        field.setText("9410");
        clickMenu(zip, R.id.menu_save);
        assertDialog(R.string.enter_zipcode_validity_text);
        assertNull(prefs().getString("user_entered_zip", null));

        field.setText("94103");
        clickMenu(zip, R.id.menu_save);
        assertTrue(zip.isFinishing());
        // The zip activity is not recreated, so pause then resume is what makes the tab read the
        // stored zip again.
        tab.pause().resume();
        assertEquals("94103", shown(tab.get(), R.id.textView_zipcode_value));
    }

    @Test
    public void radiusIsStoredByTheDoneActionAndAnInvalidOneRefused() throws Exception {
        Activity tab = openTab().get();
        EditText miles = (EditText) tab.findViewById(R.id.editText_miles);
        miles.setText("40");
        // The radius is stored on the Done editor action, not as the text changes.
        miles.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("40", prefs().getString("local_deals_miles", null));

        // A value of 120 is refused. After the dialog's positive button, both the preference and
        // the field hold 40, the last accepted value.
        miles.setText("120");
        miles.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answerDialog(R.string.enter_valid_local_deals_miles_text, DialogInterface.BUTTON_POSITIVE);
        assertEquals("40", prefs().getString("local_deals_miles", null));
        assertEquals("40", miles.getText().toString());
    }

    @Test
    public void soundsAndAlertsToggleAndTheAlertStatusOnOpening() throws Exception {
        signIn("cy@example.com");
        Activity tab = openTab().get();
        // The sounds toggle writes enable_sound at once with no server request, so no settle is
        // needed before checking it.
        tab.findViewById(R.id.toggle_button_sounds).performClick();
        assertFalse(prefs().getBoolean("enable_sound", true));

        // Alerts off: the server unsubscribes; the next opening reads that status back.
        tab.findViewById(R.id.toggle_button_alerts).performClick();
        // Waits for the unsubscribe request to finish before the preference is overwritten below.
        settle(() -> !DialogUtils.isProgressShowing());
        // enable_ALERT is forced back to true. The unchecked toggle and the false preference after
        // reopening can then only come from the status the server returns on opening.
        prefs().edit().putBoolean("enable_ALERT", true).commit();
        tab = openTab().get();
        assertFalse(((ToggleButton) tab.findViewById(R.id.toggle_button_alerts)).isChecked());
        assertFalse(prefs().getBoolean("enable_ALERT", true));
        assertEquals(text(R.string.label_log_out), shown(tab, R.id.textView_login_logout));
    }

    @Test
    public void alertsToggleWithoutNetworkShowsTheNetworkDialogAndKeepsItsState() throws Exception {
        signIn("di@example.com");
        Activity tab = openTab().get();
        // Goes offline only after openTab, so the tab's own opening requests have already gone
        // through.
        MoreSupport.offline();
        ToggleButton alerts = (ToggleButton) tab.findViewById(R.id.toggle_button_alerts);
        // performClick flips a ToggleButton before its listener runs. Without a network, the
        // listener is expected to undo that flip: false stays false here, and true stays true
        // below.
        alerts.setChecked(false);
        alerts.performClick();
        assertDialog(R.string.network_not_available_msg);
        assertFalse(alerts.isChecked());

        // Off without a network: nothing is sent, so alerts stay on, as on the server.
        alerts.setChecked(true);
        alerts.performClick();
        assertDialog(R.string.network_not_available_msg);
        assertTrue(alerts.isChecked());
        // The preference stays true as well, since nothing reached the server.
        assertTrue(prefs().getBoolean("enable_ALERT", false));
    }

    @Test
    public void createNewAlertGoesOnAfterThePreferencesWhenTheTabWasRecreatedMeanwhile() throws Exception {
        signIn("hal@example.com");
        ActivityController<MoreSupport.Host> tab = openTab();
        // Signed in, create new alert starts ProductPreferenceActivity first.
        tab.get().findViewById(R.id.textView_create_new_alert).performClick();
        Intent preferences = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(ProductPreferenceActivity.class.getName(), preferences.getComponent().getClassName());

        // The activity and its fragment are rebuilt before the result comes back. The result
        // therefore goes to the new fragment, found by its container id.
        tab.recreate();
        // The flag is set before the result is delivered, and the test expects the new fragment to
        // go on to CreateAlertActivity with it set.
        prefs().edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();
        tab.get().getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(29, 30, null);
        Intent create = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(CreateAlertActivity.class.getName(), create.getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheAccountAndTheHistory() throws Exception {
        signIn("ed@example.com");
        // One history row is added through HistoryHelper and counted through the provider, so
        // logout is seen emptying the provider.
        Bundle history = new Bundle();
        history.putString("HISTORY_TITLE", "Garden Hose");
        history.putString("HISTORY_TYPE", "ProductHistory");
        history.putString("CREATION_DATE", HistoryHelper.getCurrentDate());
        HistoryHelper.addHistory(MoreSupport.app(), history);
        Activity tab = openTab().get();
        Cursor rows = tab.getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();

        tab.findViewById(R.id.textView_login_logout).performClick();
        // Confirming with the positive button must drop the row count to 0, remove the login id
        // and restore the signed-out labels.
        answerDialog(R.string.logout_user_account_message, DialogInterface.BUTTON_POSITIVE);
        rows = tab.getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertNull(prefs().getString("JANRAIN_LOGIN_ID", null));
        assertEquals(text(R.string.login_logout), shown(tab, R.id.textView_login_logout));
        assertEquals(text(R.string.email_address), shown(tab, R.id.textView_email_address));
    }

    @Test
    public void deleteAccountOnTheServerThenSignsOut() throws Exception {
        signIn("flo@example.com");
        Activity tab = openTab().get();
        tab.findViewById(R.id.textView_delete_account).performClick();
        answerDialog(R.string.delete_user_account_message, DialogInterface.BUTTON_POSITIVE);
        // The delete goes to the server, so the test waits for the login id to be cleared before
        // checking the signed-out labels and the disabled toggle.
        settle(() -> prefs().getString("JANRAIN_LOGIN_ID", null) == null);
        assertEquals(text(R.string.login_logout), shown(tab, R.id.textView_login_logout));
        assertFalse(tab.findViewById(R.id.toggle_button_alerts).isEnabled());
    }

    @Test
    public void changeEmailOnTheServerStoredAndShownAndAnInvalidOneRefused() throws Exception {
        signIn("gus@example.com");
        ActivityController<MoreSupport.Host> tab = openTab();
        tab.get().findViewById(R.id.relative_layout_change_email).performClick();
        // Change email first asks for confirmation. ChangeEmailActivity is started only after the
        // positive button.
        answerDialog(R.string.change_email_address, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(ChangeEmailActivity.class.getName(), open.getComponent().getClassName());
        Activity change = Robolectric.buildActivity(ChangeEmailActivity.class, open).setup().get();
        EditText field = (EditText) change.findViewById(R.id.editText_email_text);
        // The edit field starts with the signed-in address that signIn stored.
        assertEquals("gus@example.com", field.getText().toString());

        // An address whose domain has no dot is refused with the invalid email dialog.
        field.setText("gus@example");
        clickMenu(change, R.id.menu_save);
        assertDialog(R.string.invalid_email_msg);

        field.setText("gus.new@example.com");
        clickMenu(change, R.id.menu_save);
        // Waits until the server's reply finishes the screen. Only then is the new address in
        // preferences and, after resume, on the tab.
        settle(change::isFinishing);
        assertEquals("gus.new@example.com", prefs().getString("JANRAIN_VERIFIED_EMAIL", null));
        tab.pause().resume();
        assertEquals("gus.new@example.com", shown(tab.get(), R.id.textView_email_address));
    }

    @Test
    public void changeEmailFailureWithoutAMessageAndAReplyAfterLeaving() throws Exception {
        signIn("ike@example.com");
        // Built directly, without the tab, so the fragment can be reached and driven itself.
        ActivityController<ChangeEmailActivity> change = Robolectric.buildActivity(ChangeEmailActivity.class).setup();
        ChangeEmailFragment screen = (ChangeEmailFragment) change.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_change_email);
        screen.emailEditText.setText("ike.new@example.com");
        clickMenu(change.get(), R.id.menu_save);
        // The server refuses without saying why: the generic message.
        Field pending = ChangeEmailFragment.class.getDeclaredField("pendingRequestId");
        pending.setAccessible(true);
        Bundle failure = new Bundle();
        failure.putString("response_status", "Failure");
        // Result code 0 and a bundle holding only a Failure status, with no message, must lead to
        // the generic error dialog.
        screen.onResult(pending.getInt(screen), 0, failure);
        answerDialog(R.string.toast_response_error, DialogInterface.BUTTON_POSITIVE);

        // The screen is left before the reply comes: the reply no longer reaches it.
        screen.emailEditText.setText("ike.other@example.com");
        clickMenu(change.get(), R.id.menu_save);
        // The screen is destroyed while the second save is still waiting for its reply.
        change.pause().stop().destroy();
        // A one-element array, because the lambda may only capture effectively final locals but
        // must record the reply.
        final boolean[] replied = {false};
        // The test's own listener only shows that some reply arrived. It is removed afterwards so
        // it stays off the RequestManager.
        RequestListener reply = (id, code, data) -> replied[0] = true;
        RequestManager.getInstance(MoreSupport.app()).addListener(reply);
        settle(() -> replied[0]);
        RequestManager.getInstance(MoreSupport.app()).removeListener(reply);
        // The reply arriving after the screen is gone must leave no progress dialog showing.
        assertFalse(DialogUtils.isProgressShowing());
    }

    @Test
    public void linkRowsOpenTheirPagesAndSendTheirIntents() throws Exception {
        Activity tab = openTab().get();
        // rows and pages are parallel arrays: clicking rows[i] must start an ACTION_VIEW intent
        // for pages[i].
        int[] rows = {R.id.textView_help, R.id.textView_about, R.id.textView_privacy_policy,
            R.id.textView_terms_of_use, R.id.textView_website, R.id.textView_facebook, R.id.textView_twitter};
        String[] pages = {"https://www.shopdeals.example/mobile/app-help.php",
            "https://www.shopdeals.example/mobile/app-about.php",
            "https://www.shopdeals.example/mobile/app-privacy.php",
            "https://www.shopdeals.example/mobile/app-terms.php", "https://www.shopdeals.example",
            "https://www.facebook.com/ShopDeals", "https://twitter.com/ShopDeals"};
        for (int i = 0; i < rows.length; i++) {
            Intent page = click(tab, rows[i]);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
        assertEquals("market://details?id=com.renritec.android",
                click(tab, R.id.textView_rate_us).getDataString());
        // The started intent carries the send intent in its EXTRA_INTENT extra, so the share and
        // feedback checks read that inner intent.
        Intent share = click(tab, R.id.textView_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text(R.string.renritec_link_to_share_product), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent feedback = click(tab, R.id.textView_send_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback subject is built from the app name and version name resources.
        assertEquals("Feedback: " + text(R.string.app_name) + " " + text(R.string.version_name),
                feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // The history row starts an activity inside the app, so its component is checked instead
        // of data.
        assertEquals(HistoryActivity.class.getName(),
                click(tab, R.id.textView_history).getComponent().getClassName());
    }
}
