/*
 * Shows a web page in a WebView inside an action-bar activity, taking its address, title, coupon
 * code and origin flags from the launching Intent's extras or, after recreation, from the
 * saved-state Bundle under the same keys. The origin flags (scan, local deals, deal detail,
 * splash) decide which menu is inflated, what the share dialog offers and where the back key and
 * continue action lead. The refresh/stop item follows showRefreshOption, and the next/previous
 * items follow canGoNext and canGoPrevious. setRefreshOption rebuilds the menu at once, while the
 * two page setters only take effect the next time the menu is built. When opened from the splash
 * screen, a 45-second timer, the back key, the continue item and the message dialog's OK button
 * all lead to proceedToHome, which picks the next screen from preference state.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.OverlayHelper;
import com.google.android.gms.analytics.HitBuilders;

/**
 * The Activity class that mainly drives the WebView component.
 * 
 */
public class CustomWebViewActivity extends SherlockFragmentActivity {

    /**
     * Log tag passed to Logger in onCreate and in the browser-launch error handlers.
     */
    static final String TAG = CustomWebViewActivity.class.getSimpleName();

    /*
     * Views
     */
    ProgressBar progressBar;
    /**
     * Created from the layout in onCreate; refresh, stop, next and previous menu actions all act
     * on this view.
     */
    WebView webView;

    /*
     * Activity Parameters
     */
    String webUrl;
    /**
     * Starts as "" in onCreate and is replaced only when a title is supplied, so the replaceAll
     * call that sets the action bar title has a string to work on when the extra is absent.
     */
    private String title;
    /**
     * Together with a non-empty couponCode, decides whether the coupon row and its divider are
     * shown.
     */
    private boolean showBottomBar;
    /**
     * Holds the bare code without the label, because this field is what gets saved and restored.
     */
    private String couponCode;
    /**
     * Checked first when building the menu, so a scan origin wins over every other origin flag.
     */
    private boolean fromScanScreen = false;
    boolean fromLocalDealsScreen = false;
    /**
     * True means the refresh item is inflated and false means the stop item is. It is changed only
     * through setRefreshOption, so the menu is rebuilt each time it flips.
     */
    boolean showRefreshOption = false;
    private boolean pageLoading;
    /**
     * Both start as false and are only read when the share/refresh menu is built; setCanGoPrevious
     * and setCanGoNext change them without invalidating the menu.
     */
    private boolean canGoPrevious = false, canGoNext = false;
    /**
     * Set in onPause and cleared in onResume; the splash timeout reads it so proceedToHome is
     * skipped if the timer fires while the screen is in the background.
     */
    boolean paused;
    private View divider;
    private boolean fromDealDetailScreen = false;
    private String dealExpiration;
    String dealShortTitle, dealTitle;
    String dealGuid;
    private String dealIconUrl;
    boolean dealIsBlogCategory;
    /**
     * Appended to the share address built in the deal share dialog.
     */
    private String dealNewsId;
    /**
     * Message body used by showMessageDialog.
     */
    String exitMessage;
    /**
     * Address the refresh item reloads; it is set once in onCreate from the final webUrl.
     */
    String currentUrl;
    boolean fromSplashUrlScreen = false;
    /**
     * Created only for the splash origin, so onDestroy checks it for null before removing
     * timeoutTask.
     */
    private Handler delayHandler;
    private Runnable timeoutTask;
    /**
     * Main-thread handler created in onCreate and passed to DialogUtils.afterSmsShare after an SMS
     * share.
     */
    Handler handler;

    /*
     * Reference to 'this'
     */
    CustomWebViewActivity activity; // for inner class access

    /**
     * onCreate() Method
     * 
     * @param savedInstanceState
     *            Bundle
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        /*
         * Enables the indeterminate progress indicator of the action bar.
         */
        requestWindowFeature( (long) Window.FEATURE_INDETERMINATE_PROGRESS );
        // The indeterminate progress feature is requested before this call because window features
        // must be requested before content is added.
        setContentView( R.layout.activity_custom_webview );
        title = "";
        // Kept so the anonymous listeners below can pass the activity to IntentLauncher and
        // ActivityUtils and can finish it.
        activity = this;

        // On recreation every value comes from the saved Bundle under the keys written in
        // onSaveInstanceState, and the Intent is not read again.
        if ( null != savedInstanceState ) {
            webUrl = savedInstanceState.getString( "web_url" );
            title = savedInstanceState.getString( "title" );
            showBottomBar =
                savedInstanceState.getBoolean( "show_bottom_bar" );

            couponCode =
                savedInstanceState.getString( "coupon_code" );

            fromScanScreen =
                savedInstanceState.getBoolean( "IS_FROM_SCAN_SCREEN" );

            fromLocalDealsScreen =
                savedInstanceState.getBoolean( "IS_FROM_LOCAL_DEALS_SCREEN" );

            fromDealDetailScreen =
                savedInstanceState.getBoolean( "IS_FROM_DEAL_DETAIL_SCREEN" );
            dealNewsId = savedInstanceState.getString( "DEAL_NEWS_ID" );
            dealShortTitle = savedInstanceState.getString( "DEAL_SHORT_TITLE" );
            dealTitle = savedInstanceState.getString( "DEAL_TITLE" );
            dealGuid = savedInstanceState.getString( "DEAL_GUID" );
            dealExpiration = savedInstanceState.getString( "DEAL_EXPIRATION" );
            dealIconUrl = savedInstanceState.getString( "DEAL_ICON_URL" );
            dealIsBlogCategory = savedInstanceState.getBoolean( "DEAL_IS_BLOG_CATEGORY" );

            fromSplashUrlScreen =
                savedInstanceState.getBoolean( "IS_FROM_SPLASH_URL_SCREEN" );

            // Goes through setRefreshOption rather than assigning the field, so the options menu
            // is also invalidated.
            setRefreshOption( savedInstanceState
                .getBoolean( "show_refresh_option" ) );
        } else {
            Intent callingIntent = getIntent();

            if ( null != callingIntent ) {
                // Each extra is read only when its key is present, so missing flags keep their
                // false defaults, title keeps "" and a missing address becomes "".
                if ( callingIntent.getExtras().containsKey( "web_url" ) ) {
                    webUrl = callingIntent.getExtras().getString( "web_url" );
                } else {
                    webUrl = "";
                }

                if ( callingIntent.getExtras().containsKey( "title" ) ) {
                    title = callingIntent.getExtras().getString( "title" );
                }

                if ( callingIntent.getExtras().containsKey( "show_bottom_bar" ) ) {
                    showBottomBar =
                        callingIntent.getExtras().getBoolean( "show_bottom_bar" );
                }
                if ( callingIntent.getExtras().containsKey( "coupon_code" ) ) {
                    couponCode =
                        callingIntent.getExtras().getString( "coupon_code" );
                }
                if ( callingIntent.getExtras()
                    .containsKey( "IS_FROM_SCAN_SCREEN" ) ) {
                    fromScanScreen =
                        callingIntent.getExtras()
                            .getBoolean( "IS_FROM_SCAN_SCREEN" );
                }
                if ( callingIntent.getExtras()
                    .containsKey( "IS_FROM_LOCAL_DEALS_SCREEN" ) ) {
                    fromLocalDealsScreen =
                        callingIntent.getExtras()
                            .getBoolean( "IS_FROM_LOCAL_DEALS_SCREEN" );
                }
                // The deal fields are read only when the deal-detail key is present; otherwise
                // they stay null and dealIsBlogCategory stays false.
                if ( callingIntent.getExtras()
                    .containsKey( "IS_FROM_DEAL_DETAIL_SCREEN" ) ) {
                    fromDealDetailScreen =
                        callingIntent.getExtras()
                            .getBoolean( "IS_FROM_DEAL_DETAIL_SCREEN" );

                    dealNewsId = callingIntent.getStringExtra( "DEAL_NEWS_ID" );
                    dealShortTitle =
                        callingIntent.getStringExtra( "DEAL_SHORT_TITLE" );
                    dealTitle = callingIntent.getStringExtra( "DEAL_TITLE" );
                    dealGuid = callingIntent.getStringExtra( "DEAL_GUID" );
                    dealExpiration =
                        callingIntent.getStringExtra( "DEAL_EXPIRATION" );
                    dealIconUrl =
                        callingIntent.getStringExtra( "DEAL_ICON_URL" );
                    dealIsBlogCategory = callingIntent.getBooleanExtra( "DEAL_IS_BLOG_CATEGORY", false );
                }
                if ( callingIntent.getExtras()
                    .containsKey( "IS_FROM_SPLASH_URL_SCREEN" ) ) {
                    fromSplashUrlScreen =
                        callingIntent.getExtras()
                            .getBoolean( "IS_FROM_SPLASH_URL_SCREEN" );
                    // web_url is read again here without a presence check, so if that extra is
                    // missing webUrl becomes null instead of "" and the load block below is
                    // skipped.
                    webUrl = callingIntent.getExtras().getString( "web_url" );
                }
            } else {
                // With no Intent at all, every flag keeps its default and an empty address is
                // loaded after the scheme prefix is added.
                webUrl = "";
            }
        }

        progressBar =
            (ProgressBar) findViewById( R.id.ProgressBar_loading );

        // Coupon caption view from the layout; its text and visibility are set just below.
        TextView couponCodeTextView =
            (TextView) findViewById( R.id.TextView_coupon_code_caption );

        divider = findViewById( R.id.view01 );
        // The coupon row is shown only when the bottom bar is requested and the code is not empty.
        // It shows the label text followed by the code; the field keeps the bare code, which is
        // what gets saved.
        if ( showBottomBar && ( !TextUtils.isEmpty( couponCode ) ) ) {
            couponCodeTextView.setText(
                getResources().getString( R.string.label_code ) + couponCode );
            
            couponCodeTextView.setVisibility( View.VISIBLE );
            divider.setVisibility( View.VISIBLE );
        } else {
            couponCodeTextView.setVisibility( View.GONE );
            divider.setVisibility( View.GONE );
        }

        webView = (WebView) findViewById( R.id.webview );

        // JavaScript, DOM storage and the web database are turned on, and the page is laid out on
        // a wide viewport scaled to fit the screen, with pinch-zoom controls.
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setDomStorageEnabled( true );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setUseWideViewPort( true );

        webView.getSettings().setDatabaseEnabled( true );
        // The web database lives under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath(
            "/data/data/" + getPackageName() + "/databases/" );
        
        webView.getSettings().setAppCacheEnabled( true );
        // The application cache limit is 1024 * 1024 * 8 = 8,388,608 bytes, which is 8 MB, stored
        // under the package's cache directory.
        webView.getSettings().setAppCacheMaxSize( 1024 * 1024 * 8 );
        webView.getSettings().setAppCachePath( "/data/data/" + getPackageName() + "/cache/" );
        
        // The client is given this activity so it can call back into it.
        webView.setWebViewClient( new CustomWebViewClient( this ) );

        Logger.info( TAG, "Url is " + webUrl );
        if ( webUrl != null ) {
            if ( !( webUrl.startsWith( "http://" ) || webUrl.startsWith( "https://" ) ) ) {
                webUrl = "http://" + webUrl;
            }

            // A PDF is shown in the viewer page, its address encoded as the viewer's url
            // parameter. A restored webUrl is already the viewer address. currentUrl is the
            // address loaded here, so refresh reloads the viewer page for a PDF.
            if ( webUrl.contains( ".pdf" ) && null == savedInstanceState ) {
                webUrl =
                    "https://docs.google.com/gview?embedded=true&url=" +
                        Uri.encode( webUrl );
            }
            // currentUrl is set only here, so refresh always reloads the first address rather than
            // the page the user has navigated to.
            currentUrl = webUrl;

            webView.loadUrl( webUrl );
        }

        // The title is shown with "&amp;" unescaped. For example, "Shoes &amp; Bags" is displayed
        // as "Shoes & Bags".
        getSupportActionBar().setTitle(
            title.replaceAll( "&amp;", "&" ) );
        // Shows the home icon on creation; onConfigurationChanged may hide it later on phones in
        // portrait.
        getSupportActionBar().setDisplayShowHomeEnabled( true );

        // Created on the UI thread in onCreate, so work posted to it runs on the main thread.
        handler = new Handler();
        
        if(fromSplashUrlScreen){
            /**
             * If the webUrl is shown from Splash Screen,
             * set a runnable to proceed to home after 45 seconds
             * unless the activity is paused by then.
             */
            delayHandler = new Handler();
            
            timeoutTask = new Runnable() {
                
                @Override
                public void run() {
                    if(!paused){
                        proceedToHome();
                    }
                }
            };
            
            // 45000 ms is 45 seconds. The task is removed in onDestroy so it cannot run after the
            // activity is gone.
            delayHandler.postDelayed( timeoutTask, 45000 );
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
    }

    /**
     * Picks the menu in a fixed order: scan first, then local deals, then splash, and otherwise
     * the full browsing set. For example, with both the scan and splash flags true only the scan
     * menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        if ( fromScanScreen ) {
            getSupportMenuInflater().inflate(
                R.menu.scan_result_menu_items, menu );
        } else {
            if ( fromLocalDealsScreen ) {
                getSupportMenuInflater().inflate(
                    R.menu.share_menu_items, menu );
            } else if(fromSplashUrlScreen){
                getSupportMenuInflater().inflate(
                    R.menu.continue_menu_item, menu );
            }
            else {
                getSupportMenuInflater()
                    .inflate( R.menu.share_menu_items, menu );

                if ( showRefreshOption ) {
                    /**
                     * This indicates that refresh option has to be shown on
                     * expand
                     */
                    getSupportMenuInflater().inflate(
                        R.menu.refresh_menu_items, menu );
                } else {
                    /**
                     * This indicates that stop button should be shown on
                     * expand
                     */
                    getSupportMenuInflater().inflate(
                        R.menu.stop_page_menu_items, menu );
                }

                // Forward and back items appear only when the matching flag was set before this
                // menu was built.
                if ( canGoNext ) {
                    getSupportMenuInflater().inflate(
                        R.menu.next_page_menu_items, menu );
                }

                if ( canGoPrevious ) {
                    getSupportMenuInflater().inflate(
                        R.menu.previous_page_menu_items, menu );
                }
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Home is checked on its own rather than in the else-chain. After starting HomeTabActivity,
     * the home id matches none of the later ids, so it falls through to the superclass call and
     * its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean returnVal = false;

        if ( item.getItemId() == android.R.id.home ) {
            Intent intent =
                new Intent( this, HomeTabActivity.class );
            // CLEAR_TOP makes an existing HomeTabActivity in the task come forward with the
            // activities above it, this one included, finished.
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
        }

        // Refresh flips the menu back to showing stop, then reloads currentUrl and shows the
        // action-bar spinner only when that address is non-empty.
        if ( item.getItemId() == R.id.menu_refresh ) {
            /*
             * Toggle the bit so that (Stop Page) option will be shown on menu
             * expansion
             */
            setRefreshOption( false );
            if(!TextUtils.isEmpty( currentUrl )){
                setSupportProgressBarIndeterminateVisibility(true);
                webView.loadUrl( currentUrl );
            }
            returnVal = true;
        } else {
            if ( item.getItemId() == R.id.menu_share ) {
                if ( fromDealDetailScreen ) {
                    /*
                     * Dialog for sharing the deal.
                     */
                    final Dialog shareDialog = new Dialog( this );
                    // The deal dialog cannot be dismissed with back, so it closes only through the
                    // close button or one of the share actions.
                    shareDialog.setCancelable( false );
                    shareDialog.setContentView( R.layout.dialog_product_share );
                    shareDialog.setTitle(
                        getResources().getString( R.string.share_dialog_title ) );

                    Button doneButton =
                        (Button) shareDialog.findViewById( R.id.share_close_button );
                    // Built once per dialog and captured by both share listeners, so the SMS and
                    // email messages point to the same address.
                    final String shareUrl = "https://www.deals.example?post_type=deals&p=" + dealNewsId;
                    doneButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                shareDialog.dismiss();
                            }
                        });

                    Button printInWebView =
                        (Button) shareDialog
                            .findViewById( R.id.print_in_webView_button );
                    // For deals only SMS and email sharing are offered; the print and browser
                    // buttons are hidden.
                    printInWebView.setVisibility( View.GONE );

                    Button openBrowse =
                        (Button) shareDialog
                            .findViewById( R.id.open_browser_button );
                    openBrowse.setVisibility( View.GONE );

                    Button shareTextButton =
                        (Button) shareDialog
                            .findViewById( R.id.share_text_button );
                    // The SMS button is hidden on the device kind that DeviceUtils reports, and
                    // shown everywhere else.
                    if(DeviceUtils.isKindleDevice()){
                        shareTextButton.setVisibility( View.GONE );
                    }else{
                        shareTextButton.setVisibility( View.VISIBLE );
                    }
                    shareTextButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                String shareContext =
                                    getResources()
                                        .getString(
                                            R.string.sms_msg_deals_screen );
                                // The SMS text is the resource prefix, then the short title, ": "
                                // and the share address. For example, a prefix "Look: " and title
                                // "Tacos" give "Look: Tacos: " followed by the address.
                                StringBuffer buff =
                                    new StringBuffer( shareContext );
                                buff.append( dealShortTitle ).append( ": " )
                                    .append( shareUrl );
                                IntentLauncher.sendSms( activity,
                                    buff.toString() );
                                // Called right after handing off the SMS, before the dialog closes
                                // and the share is recorded in analytics and ActivityUtils.
                                DialogUtils.afterSmsShare(handler);
                                shareDialog.dismiss();
                                
                                /**
                                 * Track the action into GA
                                 */
                                AnalyticsUtils.trackShare( CustomWebViewActivity.this,
                                    dealTitle, "sms" );
                                ActivityUtils.recordShare( activity, dealTitle, "sms" );
                            }
                        });

                    Button shareEmailButton =
                        (Button) shareDialog
                            .findViewById( R.id.share_email_button );

                    shareEmailButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                String emailShareFooter =
                                    getResources()
                                        .getString(
                                            R.string.email_share_text );

                                Spanned spannedText = null;

                                final Resources resources =
                                    getResources();
                                // Blog-category deals link to dealGuid and all others link to
                                // shareUrl. The formatted title and link fill the body template,
                                // the footer is appended, and the whole string is parsed as HTML
                                // into a Spanned.
                                if ( dealIsBlogCategory ) {
                                    spannedText =
                                        Html.fromHtml( String.format(resources.getString( R.string.share_using_email_body_text ), 
                                            DeviceUtils.formatText(dealTitle), dealGuid ) + 
                                            emailShareFooter );
                                } else {
                                    spannedText =
                                        Html.fromHtml( String.format(resources.getString( R.string.share_using_email_body_text ), 
                                            DeviceUtils.formatText(dealTitle), shareUrl ) + 
                                            emailShareFooter );
                                }

                                // The subject is the short title followed by " Deal".
                                IntentLauncher
                                    .sendEmail( activity, dealShortTitle
                                        + " Deal", spannedText);
                                shareDialog.dismiss();
                                
                                /**
                                 * Track the action into GA
                                 */
                                AnalyticsUtils.trackShare( CustomWebViewActivity.this,
                                    dealTitle, "email" );
                                ActivityUtils.recordShare( activity, dealTitle, "email" );
                            }
                        });
                    shareDialog.show();
                } else if ( fromLocalDealsScreen || fromScanScreen ) {
                    // Dialog for sharing coupon code
                    final Dialog localDealDialog =
                        new Dialog( this );
                    // Unlike the deal dialog, this one keeps the default cancelable setting, so
                    // back also closes it.
                    localDealDialog
                        .setContentView( R.layout.dialog_product_share );
                    localDealDialog.setTitle(
                        getResources().getString( R.string.share_dialog_title ) );

                    Button doneButton =
                        (Button) localDealDialog
                            .findViewById( R.id.share_close_button );
                    doneButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                localDealDialog.dismiss();
                            }
                        });

                    Button printInWebView =
                        (Button) localDealDialog
                            .findViewById( R.id.print_in_webView_button );
                    // Both the print button and the open-browser button hand webUrl to an
                    // ACTION_VIEW intent, so the page opens in another app rather than in this
                    // WebView.
                    printInWebView.setVisibility( View.VISIBLE );
                    printInWebView
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    String url =webUrl;
                                    // The scheme is added to a local copy so webUrl itself is
                                    // unchanged. A null url reaches Uri.parse inside the try, and
                                    // any exception there or from startActivity, such as no app
                                    // handling the intent, is logged while the dialog is still
                                    // dismissed.
                                    if ( null != url &&
                                        ( !url.startsWith( "http://" ) && !url
                                            .startsWith( "https://" ) ) ) {
                                        url = "http://" + url;
                                    }

                                    try {
                                        startActivity( new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse( url ) ) );
                                    } catch ( Exception e ) {
                                        Logger.error( TAG, "ShowWebBrowser()", e );
                                    }
                                    localDealDialog.dismiss();
                                }
                            });

                    Button openBrowse =
                        (Button) localDealDialog
                            .findViewById( R.id.open_browser_button );
                    openBrowse
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    // Same address handling and error logging as the print button
                                    // above.
                                    String url = webUrl;
                                    if ( null != url &&
                                        ( !url.startsWith( "http://" ) && !url
                                            .startsWith( "https://" ) ) ) {
                                        url = "http://" + url;
                                    }

                                    try {
                                        startActivity( new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse( url ) ) );
                                    } catch ( Exception e ) {
                                        Logger.error( TAG, "ShowWebBrowser()", e );
                                    }
                                    localDealDialog.dismiss();
                                }
                            });

                    Button shareTextButton =
                        (Button) localDealDialog
                            .findViewById( R.id.share_text_button );
                    
                    if(DeviceUtils.isKindleDevice()){
                        shareTextButton.setVisibility( View.GONE );
                    }else{
                        shareTextButton.setVisibility( View.VISIBLE );
                    }
                    
                    shareTextButton
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    // The local-deals SMS uses a fixed resource text and then
                                    // calls DialogUtils.afterSmsShare. The scan branch appends
                                    // webUrl to the prefix and does not call afterSmsShare.
                                    if ( fromLocalDealsScreen ) {
                                        String shareContext =
                                            getResources()
                                                .getString(
                                                    R.string.share_local_coupon_using_sms );
                                        // share the local deal using sms
                                        IntentLauncher
                                            .sendSms( CustomWebViewActivity.this,
                                                shareContext );
                                        DialogUtils.afterSmsShare(handler);
                                        localDealDialog.dismiss();
                                    } else {
                                        String shareContext =
                                            getResources()
                                                .getString(
                                                    R.string.sms_msg_deals_screen );
                                        StringBuffer buff =
                                            new StringBuffer( shareContext );

                                        buff.append( webUrl );
                                        IntentLauncher
                                            .sendSms( CustomWebViewActivity.this,
                                                buff.toString() );
                                        localDealDialog.dismiss();
                                    }
                                }
                            });

                    Button shareEmailButton =
                        (Button) localDealDialog
                            .findViewById( R.id.share_email_button );

                    shareEmailButton
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    // Local deals send a fixed subject and body from resources as
                                    // plain strings. The scan branch builds an HTML body around
                                    // webUrl.
                                    if ( fromLocalDealsScreen ) {
                                        final Resources resources =
                                            getResources();

                                        String emailShareSubject =
                                            resources
                                                .getString(
                                                    R.string.share_local_coupon_subject );
                                        String emailShareBody =
                                            resources
                                                .getString(
                                                    R.string.share_local_coupon_using_email );

                                        IntentLauncher
                                            .sendEmail( CustomWebViewActivity.this,
                                                emailShareSubject, emailShareBody );
                                        localDealDialog.dismiss();
                                    } else {
                                        final Resources resources =
                                            getResources();

                                        /* For sharing the Product Url */
                                        String emailShareSubject =
                                            resources
                                                .getString(
                                                    R.string.share_QR_result_sub_text );
                                        String text =
                                            resources
                                                .getString(
                                                    R.string.email_share_text );
                                        // The body template is filled with webUrl for the first
                                        // argument and an empty string for the second, and the
                                        // footer text is appended before HTML parsing.
                                        String emailShareBody =
                                            String
                                                .format(
                                                    resources
                                                        .getString(
                                                            R.string.share_using_email_body_text ),
                                                    webUrl, "" ) + text;

                                        Spanned spannedText =
                                            Html.fromHtml( emailShareBody );

                                        IntentLauncher
                                            .sendEmail( CustomWebViewActivity.this,
                                                emailShareSubject, spannedText);
                                        localDealDialog.dismiss();
                                    }
                                }
                            });
                    localDealDialog.show();
                } else {
                    // Dialog for sharing product.
                    final Dialog shareDialog = new Dialog( this );
                    // The fallback dialog for any other origin offers only the print and browser
                    // buttons, because the SMS and email buttons are hidden below.
                    shareDialog.setContentView( R.layout.dialog_product_share );
                    shareDialog.setTitle(
                        getResources().getString( R.string.share_dialog_title ) );

                    Button doneButton =
                        (Button) shareDialog.findViewById( R.id.share_close_button );
                    doneButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                shareDialog.dismiss();
                            }
                        });

                    Button printInWebView =
                        (Button) shareDialog
                            .findViewById( R.id.print_in_webView_button );
                    printInWebView.setVisibility( View.VISIBLE );
                    printInWebView
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    // Same scheme prefix on a local copy and the same
                                    // logged-exception handling as in the local-deals dialog.
                                    String url = webUrl;
                                    if ( null != url &&
                                        ( !url.startsWith( "http://" ) && !url
                                            .startsWith( "https://" ) ) ) {
                                        url = "http://" + url;
                                    }

                                    try {
                                        startActivity( new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse( url ) ) );
                                    } catch ( Exception e ) {
                                        Logger.error( TAG, "ShowWebBrowser()", e );
                                    }
                                    shareDialog.dismiss();
                                }
                            });

                    Button openBrowse =
                        (Button) shareDialog
                            .findViewById( R.id.open_browser_button );
                    openBrowse
                        .setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    String url = webUrl;
                                    if ( null != url &&
                                        ( !url.startsWith( "http://" ) && !url
                                            .startsWith( "https://" ) ) ) {
                                        url = "http://" + url;
                                    }

                                    try {
                                        startActivity( new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse( url ) ) );
                                    } catch ( Exception e ) {
                                        Logger.error( TAG, "ShowWebBrowser()", e );
                                    }
                                    shareDialog.dismiss();
                                }
                            });

                    Button shareTextButton =
                        (Button) shareDialog
                            .findViewById( R.id.share_text_button );
                    // Text and email sharing are hidden here whatever the device.
                    shareTextButton.setVisibility( View.GONE );
                    Button shareEmailButton =
                        (Button) shareDialog
                            .findViewById( R.id.share_email_button );
                    shareEmailButton.setVisibility( View.GONE );
                    shareDialog.show();
                }

                returnVal = true;
            } else if ( item.getItemId() == R.id.menu_next_page_item ) {
                // Navigation is guarded by the WebView's own history check, so a stale menu item
                // with no forward page does nothing but still reports the item as handled.
                if ( webView.canGoForward() ) {
                    webView.goForward();
                }

                returnVal = true;
            } else if ( item.getItemId() == R.id.menu_previous_page_item ) {
                if ( webView.canGoBack() ) {
                    webView.goBack();
                }

                returnVal = true;
            } else if ( item.getItemId() == R.id.menu_stop_page_item ) {
                /*
                 * Toggle the bit so that (Refresh) option will be shown on
                 * menu expansion
                 */
                setRefreshOption( true );

                // The menu is switched to show refresh before loading stops, so the user can
                // reload the page that was interrupted.
                webView.stopLoading();
                returnVal = true;
            } else {
                // Continue runs proceedToHome, which may finish this activity, and the item is
                // still passed to the superclass, whose result is returned.
                if (item.getItemId() == R.id.menu_continue){
                    proceedToHome();
                }
                returnVal = super.onOptionsItemSelected( item );
            }
        }

        return returnVal;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // The saved address is the already rewritten one, with its scheme prefix and, for a PDF,
        // the viewer address. onCreate therefore skips the PDF rewrite when restoring.
        outState.putString( "web_url", webUrl );
        // These keys must match the ones read in onCreate. canGoNext, canGoPrevious and currentUrl
        // are not saved. After recreation the first two start as false. currentUrl is rebuilt from
        // webUrl, which for a PDF is already the viewer address.
        outState.putString( "title", title );
        outState.putBoolean( "show_bottom_bar", showBottomBar );
        outState.putString( "coupon_code", couponCode );
        outState.putBoolean( "IS_FROM_SCAN_SCREEN", fromScanScreen );
        outState.putBoolean( "IS_FROM_LOCAL_DEALS_SCREEN", fromLocalDealsScreen );
        outState.putBoolean( "show_refresh_option", showRefreshOption );

        outState.putBoolean( "IS_FROM_DEAL_DETAIL_SCREEN", fromDealDetailScreen );
        outState.putBoolean( "DEAL_IS_BLOG_CATEGORY", dealIsBlogCategory );
        outState.putString( "DEAL_NEWS_ID", dealNewsId );
        outState.putString( "DEAL_SHORT_TITLE", dealShortTitle );
        outState.putString( "DEAL_TITLE", dealTitle );
        outState.putString( "DEAL_GUID", dealGuid );
        outState.putString( "DEAL_ICON_URL", dealIconUrl );
        outState.putString( "DEAL_EXPIRATION", dealExpiration );
        
        outState.putBoolean( "IS_FROM_SPLASH_URL_SCREEN", fromSplashUrlScreen );

        // The superclass call comes after the fields are written so the Bundle holds both these
        // values and the view hierarchy state.
        super.onSaveInstanceState( outState );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean handled = true;
        // From the splash origin, back leads to proceedToHome instead of returning to the previous
        // screen; any other back just finishes. Both cases return true, so the default back
        // handling never runs, and other keys go to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK && fromSplashUrlScreen ) {
            proceedToHome();
        } else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
        } else
            handled = super.onKeyDown( keyCode, event );

        return handled;
    }

    /**
     * Shows exitMessage in a non-cancelable dialog. On OK it either
     * continues to the home screen or closes this screen.
     */
    void showMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                // Swallow the search key
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        } );
        // Not cancelable, so only the OK button closes the dialog and triggers the follow-up
        // navigation.
        builder.setIcon( R.drawable.renritec_dialog_logo ).setTitle( " " ).setMessage( exitMessage ).setCancelable( false )
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                    if ( fromSplashUrlScreen ) {
                        proceedToHome();
                    } else {
                        // Uses the stored activity reference because this runs inside an anonymous
                        // listener.
                        activity.finish();
                    }
                }
            } );
        builder.show();
    }
    
    /**
     * @param pageLoading
     *            the pageLoading to set
     */
    public final void setPageLoading( boolean pageLoading ) {
        // Stores the flag only and changes nothing else on screen.
        this.pageLoading = pageLoading;
    }

    @Override
    public void onDestroy() {
        /** Clean up the views in this activity */
        DeviceUtils.cleanUpViews(findViewById( R.id.root_view_custom_webview ));
        
        if(webView!=null){
            if(DeviceUtils.isKindleDevice()){
                webView.clearCache( true );
            }
        }
        
        if(delayHandler != null){
            // Without this, the 45-second task could still run after destroy and start the home
            // flow from a dead activity.
            delayHandler.removeCallbacks( timeoutTask );
        }
        
        // Asks for a garbage collection before the superclass call completes the teardown.
        System.gc();
        super.onDestroy();

    }
    
    @Override
    protected void onPause() {
        // Set before super.onPause so the splash timeout sees the paused state as early as
        // possible.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after super.onResume; a timeout that fired while paused is not run again.
        paused = false;
    }

    /**
     * Changing the flag alone would leave the old items showing. supportInvalidateOptionsMenu
     * makes onCreateOptionsMenu run again, which swaps the refresh and stop items.
     */
    private void setRefreshOption( boolean showReload ) {
        showRefreshOption = showReload;
        supportInvalidateOptionsMenu();
    }

    /**
     * @param canGoPrevious
     *            the canGoPrevious to set
     */
    public final void setCanGoPrevious( boolean canGoPrevious ) {
        // Unlike setRefreshOption, this does not invalidate the menu, so the item appears or
        // disappears only when the menu is next built.
        this.canGoPrevious = canGoPrevious;
    }

    /**
     * @param canGoNext
     *            the canGoNext to set
     */
    public final void setCanGoNext( boolean canGoNext ) {
        // Same rule as setCanGoPrevious: the menu is not rebuilt here.
        this.canGoNext = canGoNext;
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        // The home icon is hidden only on a non-tablet in portrait. Tablets and landscape phones
        // show it.
        if(!DeviceUtils.isTablet( this ) 
                && DeviceUtils.getOrientation( this ) == Configuration.ORIENTATION_PORTRAIT){
            getSupportActionBar().setDisplayShowHomeEnabled( false );
        }else{
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        super.onConfigurationChanged( newConfig );
    }
    
    /**
     * Records the splash-closed event twice, once straight to the app tracker and once through
     * AnalyticsUtils. It then picks the next screen in order: the express preference screen, then
     * the overlay activity, then the OverlayHelper flow, and finally HomeTabActivity.
     */
    final void proceedToHome() {
        /**
         * Before continuing to the home page, track the click on continue
         */
        final Resources resources = getResources();
        MainApplication.instance.getTracker( MainApplication.TrackerName.APP_TRACKER )
                .send( new HitBuilders.EventBuilder()
                .setCategory( resources.getString( R.string.analytics_screen_food_splash_closed ) )
                .setAction( resources.getString( R.string.analytics_screen_food_splash_closed ) ).build() );
        AnalyticsUtils.trackEvent( this, R.string.analytics_screen_food_splash_closed );
        
        /**
         * Show the express preference screen only if preferences are not
         * set up yet and the express preference property is enabled
         */
        String booleanPrefFlag = AppProperties.getProperty( "expressPref", this );
        // The property must equal "true" ignoring case, so "TRUE" passes while null or "yes" do
        // not. It is used only when preferences have not been viewed yet.
        if (!PreferenceScreenHelperActivity.hasViewedPreferences( this )
            && booleanPrefFlag != null && booleanPrefFlag.equalsIgnoreCase( "true" )) {
            /**
             * Display the express preference screen...
             */
            Intent launchIntent = new Intent( this, PreferenceScreenHelperActivity.class );
            startActivity( launchIntent );
            // Finishing after the launch keeps this web screen from being returned to with back.
            finish();
        } else {
            /**
             * Show the overlay screen if it is not displayed at all
             */
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "viewed_overlay_screen", false)) {
                Intent launchIntent = new Intent(this, OverlayActivity.class);
                startActivity(launchIntent);
                finish();
            } else {
                // When OverlayHelper is not complete, its launch runs without finishing this
                // activity here. When it is complete, HomeTabActivity is started and this activity
                // finishes.
                if (!OverlayHelper.isCompleted(this)) {
                    OverlayHelper.launch(this);
                } else {
                    Intent intent = new Intent(this, HomeTabActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
