/*
 * Shows the form for creating, updating or deleting one shopping alert, checks what the user typed
 * and sends the alert through RequestManager. onCreate loads the starting values from the
 * launching intent or from saved state into fields. onCreateView shows or hides rows by device
 * type, alert type, launch mode and deal promotion, and onResume copies the fields into the
 * widgets. The create button checks the input and builds a request bundle, and the delete menu
 * item does the same through a confirmation dialog. Each request records pendingRequestId and
 * pendingRequestMode. onResult accepts only the matching reply and posts a runnable to handler,
 * which shows the result dialog through showDialog.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.location.LocationProviders;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.ShoppingAlertCategoryActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AlertJsonBuilder;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Registers itself as a RequestListener only while a request is outstanding. onResult ignores any
 * reply whose id differs from pendingRequestId.
 */
public class CreateAlertFragment extends SherlockFragment implements RequestListener 
{
    /**
     * Only MODE_UPDATE is treated specially in most branches. Any other launchMode, including 0
     * when the intent extra is missing, follows the create path, while setResult(28) on success
     * happens only for MODE_CREATE itself.
     */
    public static byte MODE_UPDATE = 1;
    public static byte MODE_CREATE = 2;

    private ViewGroup rootView;
    ToggleButton localDealsToggle;
    ToggleButton emailToggle;
    private Button createShoppingAlertbutton;
    EditText targetPriceText;
    EditText keywordText;
    TextView selectCategory;
    /**
     * keyword and targetPrice keep the text of the two boxes across lifecycle calls. onPause and
     * the category click copy the boxes into them, onResume writes them back, and
     * onSaveInstanceState stores them.
     */
    String keyword;
    String targetPrice;
    String imageUrl;
    String categoryId;
    /**
     * These flags are what onResume puts into the toggles. In create mode onResume first reloads
     * email and push from preferences and clears local deals; in update mode they keep the values
     * set from the status strings in onCreateView.
     */
    private boolean localDealsChecked;
    boolean emailChecked;
    boolean pushChecked;
    byte launchMode;
    ToggleButton pushToggle;
    
    /**
     * Compared case-insensitively against "Product", "Keyword" and "Category". The promotion
     * branch and the create button may rewrite it, and the rewritten value is what
     * onSaveInstanceState stores.
     */
    String alertType;
    String upc;
    String manuPartNumber;
    String alertId;
    
    /**
     * Read only by isDealPromotion and the promotion branch in onCreateView, which picks the fixed
     * keyword from the sub-category id.
     */
    private String itemCategoryId;
    private String itemSubCategoryId;
    private String dealBrand;
    
    private String categoryName;
    /**
     * Status strings from the launching intent. In update mode only the value "1" turns the
     * matching toggle on.
     */
    private String emailStatus;
    private String pushStatus;
    private String localDealsStatus;
    
    private TextView keywordLabel;
    private TextView readOnlyKeywordText;
    private TextView localDealsLabel;
    private TextView pushLabel;
    private ImageView localDealsSeparatorImage;
    private ImageView pushSeparatorImage;
    private TextView fixedTextLabel;
    private TextView orLabel;
    
	/**
	 * Under item category "0", each of these sub-category ids marks a deal promotion, and each one
	 * picks its own fixed keyword string.
	 */
	private final String BLOG_CATEGORY_ID = "10000";
	private final String BLACK_FRIDAY_ID = "2400";
	private final String CYBER_MONDAY_ID = "2401";
    
    /**
     * Last bundle sent to create an alert
     */
    Bundle pendingBundle;
    
    /**
     * Created in onCreate, so it posts to that thread's looper. onResult posts the response and
     * error runnables here, and the progress dialog helpers receive it too.
     */
    Handler handler;
    /**
     * Kind of the outstanding request: 9 for the category download, 10 for create, 14 for delete
     * and 15 for update. responseRunnable picks the success dialog from it. Mode 9 has no branch
     * there, so a successful category download only closes the progress dialog.
     */
    static byte pendingRequestMode;
    /**
     * Callers set these before asking showDialog for DIALOG_ERROR. showDialog clears errorTitle
     * after each dialog, while errorMessage stays until it is overwritten.
     */
    String errorMessage;
    String errorTitle;
    /**
     * Set by onResult just before responseRunnable is posted. The runnable reads response_status
     * and error_msg from it.
     */
    Bundle responseBundle;

    RequestManager requestManager;
    
    /**
     * -1 means no request is outstanding. It is replaced by the id returned from each
     * RequestManager call and reset to -1 once the matching reply arrives.
     */
    int pendingRequestId = -1;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The handler has to exist before any request is made, because the progress dialog and
        // onResult both use it.
        handler = new Handler();
        
        requestManager = RequestManager.getInstance(getActivity());

        // On a fresh start the launching intent supplies the values. A recreated fragment reads
        // them back from the keys onSaveInstanceState wrote, so the two key sets must stay the
        // same.
        if(savedInstanceState == null)
        {
            Intent intent = getActivity().getIntent();
            // The byte default 0 matches neither mode constant, so a missing extra behaves as
            // create wherever the code tests for MODE_UPDATE.
            launchMode = intent.getByteExtra("com.renritec.android.rest.ui.launchmode", (byte)0);
            alertId = intent.getStringExtra("com.renritec.android.rest.ui.alertid");
            alertType = intent.getStringExtra("com.renritec.android.rest.ui.alerttype");
            keyword = intent.getStringExtra("com.renritec.android.rest.ui.keyword");
            categoryId= intent.getStringExtra("com.renritec.android.rest.ui.categoryid");
            
            
            // A new alert starts with the passed price reduced by 5 percent in presetTargetPrice,
            // while an update shows the stored price unchanged. For example, the extra "$1,200"
            // becomes "1140.00".
            if(launchMode != MODE_UPDATE)
            {
                targetPrice = presetTargetPrice(intent.getStringExtra("com.renritec.android.rest.ui.targetprice"));
            }else{
                targetPrice = intent.getStringExtra("com.renritec.android.rest.ui.targetprice");
            }
            imageUrl = intent.getStringExtra("com.renritec.android.rest.ui.imageurl");
            manuPartNumber = intent.getStringExtra("com.renritec.android.rest.ui.manupartnum");
            emailStatus = intent.getStringExtra("com.renritec.android.rest.ui.emailnotificationstatus");
            pushStatus= intent.getStringExtra("com.renritec.android.rest.ui.pushnotificationstatus");
            upc = intent.getStringExtra("com.renritec.android.rest.ui.upc");
            localDealsStatus = intent.getStringExtra("com.renritec.android.rest.ui.localdealstatus");
            itemCategoryId = intent.getStringExtra("com.renritec.android.rest.ui.itemCategoryid");
            itemSubCategoryId = intent.getStringExtra("com.renritec.android.rest.ui.itemSubCategoryid");
            dealBrand = intent.getStringExtra("com.renritec.android.rest.ui.dealBrand");
        }else{
            alertId = savedInstanceState.getString("com.renritec.android.rest.ui.alertid");
            alertType = savedInstanceState.getString("com.renritec.android.rest.ui.alerttype");
            keyword = savedInstanceState.getString("com.renritec.android.rest.ui.keyword");
            categoryId= savedInstanceState.getString("com.renritec.android.rest.ui.categoryid");
            // categoryName is read only in this branch. On a fresh start it stays null until
            // onActivityResult sets it.
            categoryName = savedInstanceState.getString("com.renritec.android.rest.ui.categoryname");
            targetPrice = savedInstanceState.getString("com.renritec.android.rest.ui.targetprice");
            imageUrl = savedInstanceState.getString("com.renritec.android.rest.ui.imageurl");
            manuPartNumber = savedInstanceState.getString("com.renritec.android.rest.ui.manupartnum");
            upc = savedInstanceState.getString("com.renritec.android.rest.ui.upc");
            launchMode = savedInstanceState.getByte("com.renritec.android.rest.ui.launchmode");
            emailStatus = savedInstanceState.getString("com.renritec.android.rest.ui.emailnotificationstatus");
            pushStatus = savedInstanceState.getString("com.renritec.android.rest.ui.pushnotificationstatus");
            localDealsStatus = savedInstanceState.getString("com.renritec.android.rest.ui.localdealstatus");
            itemCategoryId = savedInstanceState.getString("com.renritec.android.rest.ui.itemCategoryid");
            itemSubCategoryId = savedInstanceState.getString("com.renritec.android.rest.ui.itemSubCategoryid");
            dealBrand = savedInstanceState.getString("com.renritec.android.rest.ui.dealBrand");
        }
        // Replaced by the create request bundle once an alert is sent.
        pendingBundle = new Bundle();
        
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Needed for onCreateOptionsMenu to run, and that method adds the delete item only in
        // update mode.
        setHasOptionsMenu(true);
        
        
        // Inflated without a parent, so no layout params come from a container, and the next line
        // sets match-parent params explicitly.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_create_alert, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.rootView = rootView;
        DeviceUtils.setActionBarTitle(getResources().getString(R.string.title_shopping_alert), getSherlockActivity());
        // widgets
        keywordText = (EditText) rootView.findViewById(R.id.editText_keyword);
        targetPriceText = (EditText) rootView.findViewById(R.id.editText_target_price);
        createShoppingAlertbutton = (Button) rootView.findViewById(R.id.button_create_shopping_alert);
        emailToggle = (ToggleButton) rootView.findViewById(R.id.toggle_button_email_notification);
        pushToggle = (ToggleButton)rootView.findViewById(R.id.toggle_button_push_notification);
        localDealsToggle = (ToggleButton) rootView.findViewById(R.id.toggle_button_local_deals);
        
        keywordLabel = (TextView) rootView.findViewById(R.id.textView_keyword);
        readOnlyKeywordText = (TextView) rootView.findViewById(R.id.textView_keyword_text);
        selectCategory = (TextView) rootView.findViewById(R.id.textView_category_selection);
        localDealsLabel = (TextView) rootView.findViewById(R.id.textView_local_deals);
        pushLabel = (TextView) rootView.findViewById(R.id.textView_push_notification);
        fixedTextLabel = (TextView) rootView.findViewById(R.id.textView_fixed_text);
        orLabel = (TextView) rootView.findViewById(R.id.textView_or);
        
        localDealsSeparatorImage = (ImageView) rootView.findViewById(R.id.imageView_below_local_deals);
        pushSeparatorImage = (ImageView) rootView.findViewById(R.id.imageView_below_push_notification);
        
        // Tablets hide the local deals and push rows together with their separators, and phones
        // show them. The alert type and promotion branches below may hide the local deals row
        // again.
        if(DeviceUtils.isTablet()){
        	localDealsLabel.setVisibility(View.GONE);
        	pushLabel.setVisibility(View.GONE);
            localDealsToggle.setVisibility(View.GONE);
            pushSeparatorImage.setVisibility(View.GONE);
            pushToggle.setVisibility(View.GONE);
            localDealsSeparatorImage.setVisibility(View.GONE);
        }else{
        	localDealsLabel.setVisibility(View.VISIBLE);
        	pushLabel.setVisibility(View.VISIBLE);
            localDealsToggle.setVisibility(View.VISIBLE);
            pushSeparatorImage.setVisibility(View.VISIBLE);
            pushToggle.setVisibility(View.VISIBLE);
            localDealsSeparatorImage.setVisibility(View.VISIBLE);
        }
        
        // A product alert has no category choice, so the category label, the selector and the "or"
        // label are hidden. The optional marker is changed to the required text because a product
        // alert must have a target price.
        if(alertType.equalsIgnoreCase("Product"))
        {
        	orLabel.setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.textView_category)).setVisibility(View.GONE);
        	selectCategory.setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.textView_optional)).setText(getResources().getString(R.string.label_required));
        }else if(alertType.equalsIgnoreCase("Keyword") || alertType.equalsIgnoreCase("Category"))
        {
            keywordText.setFocusable(true);
            keywordText.setClickable(true);
            keywordText.setFocusableInTouchMode(true);
            
            orLabel.setVisibility(View.VISIBLE);
        	localDealsToggle.setVisibility(View.GONE);
            localDealsLabel.setVisibility(View.GONE);
            localDealsSeparatorImage.setVisibility(View.GONE);
        }
        // Only the status value "1" turns a toggle on, and the matching flag is set as well
        // because onResume copies the flags into the toggles afterwards.
        if(launchMode == MODE_UPDATE)
        {
        	if(alertType.equalsIgnoreCase("Product"))
        	{
	            if(localDealsStatus.equalsIgnoreCase("1"))
	            {
	                localDealsToggle.setChecked(true);
	                localDealsChecked = true;
	            }
        	}else{
        		orLabel.setVisibility(View.VISIBLE);
            	localDealsToggle.setVisibility(View.GONE);
                localDealsLabel.setVisibility(View.GONE);
                localDealsSeparatorImage.setVisibility(View.GONE);
        	}
            
            if(emailStatus.equalsIgnoreCase("1"))
            {
                emailToggle.setChecked(true);
                emailChecked = true;
            }
            
            if(pushStatus.equalsIgnoreCase("1"))
            {
                pushToggle.setChecked(true);
                pushChecked = true;
            }
        }
        
        // The stored value becomes the default email state that onResume loads in create mode, so
        // the choice carries over to the next new alert.
        emailToggle.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                //If the user clicks on email toggle, save its state in the preferences
				SharedPreferences sharedPreferences = AppPreferences.getPreferences(getActivity());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("email_notification_shopping_alert", emailToggle.isChecked());
				editor.commit(); 

            }
        });
        
        // Saved under the key that onResume reads in create mode, where it defaults to true when
        // nothing has been stored.
        pushToggle.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                //If the user clicks on push toggle, save its state in the preferences
                SharedPreferences sharedPreferences = AppPreferences.getPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("push_notification_shopping_alert", pushToggle.isChecked());
                editor.commit(); 

            }
        });
        
        
        // Checks run in a fixed order and only the first one that fails shows a dialog: network,
        // price longer than 7 characters, unparsable price, negative price, empty price on a
        // product alert, neither or both of keyword and category, no notification method, then
        // local deals with no location provider. For example, "12345678" stops at the length
        // check, and "-5" passes length and parsing but fails the negative check.
        createShoppingAlertbutton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	if(!NetworkUtils.isNetworkAvailable(getActivity())){
                    errorMessage = getResources().getString(R.string.network_not_available_msg);
                    errorTitle = getResources().getString(R.string.network_not_available_title);
                    showDialog(Message.DIALOG_ERROR);
                }
            	else{
            		// An empty price leaves 0, which then passes the negative check below. An
            		// unparsable one is marked NaN and gets the invalid-price dialog.
            		float parsedTargetPrice = 0.0f;
            		try {
                        // A comma is turned into a dot, so "9,99" parses as 9.99. "1,234.50"
                        // becomes "1.234.50", which throws and is marked NaN.
                        String strParsedTarget = targetPriceText.getText().toString().trim();
                        if(!TextUtils.isEmpty(strParsedTarget))
                        {
                        	parsedTargetPrice = Float.parseFloat(strParsedTarget.replaceAll(",", "."));
                        }
            		} catch (Exception e) {
            		    Logger.error("CreateAlertFragment", "parseFloat()", e);
            		    parsedTargetPrice = Float.NaN;
            		}
            		
            		// The length is measured on the trimmed raw text before the comma is replaced,
            		// so "1,234.5" is 7 characters long and passes this check.
            		if(targetPriceText.getText().toString().trim().length() > 7)
        			{
        				showDialog(Message.DIALOG_TARGET_PRICE_TOO_LONG);
        			}
            		else if(Float.isNaN(parsedTargetPrice))
            		{
            			showDialog(Message.DIALOG_INVALID_TAGET_PRICE);
            		}
            		else if(parsedTargetPrice < 0)
            		{
            			showDialog(Message.DIALOG_TARGET_CANNOT_BE_NEGATIVE);
            		}
            		else if(TextUtils.isEmpty(targetPriceText.getText().toString().trim()) && alertType.equalsIgnoreCase("Product"))
            		{
                        showDialog(Message.TARGET_PRICE_LEFT_EMPTY);
            		}
            		else if(TextUtils.isEmpty(keywordText.getText().toString().trim())
            		        && TextUtils.isEmpty(selectCategory.getText().toString().trim()))
            		{
                        showDialog(Message.KEYWORD_AND_CATEGORY_ARE_EMPTY);
            		}
            		else if(!TextUtils.isEmpty(keywordText.getText().toString().trim())
            		        && !TextUtils.isEmpty(selectCategory.getText().toString().trim()))
            		{
            			showDialog(Message.DIALOG_ENTER_EITHER_KEYWORD_OR_CATEGORY);
            		}
            		else if(!emailToggle.isChecked() && !pushToggle.isChecked())
            		{
            			showDialog(Message.NO_ALERT_METHOD_SET);
            		}
            		else if(alertType.equalsIgnoreCase("Product")
            				&& localDealsToggle.isChecked() && !LocationProviders.isGpsOrNetworkEnabled(getSherlockActivity()))
            		{
            			showDialog(Message.DIALOG_ID_GPS_SETTING);
            		}
            		else
            		{
            		    // Keyword validation
            		    if(!alertType.equalsIgnoreCase("Product"))
                        {
                            String currentKeywordText = keywordText.getText().toString().trim();

                            if ((!TextUtils.isEmpty(currentKeywordText)	&&
                                    (currentKeywordText.length() <= 20)
                                    && ((!DeviceUtils.containsSpecialChars(currentKeywordText)) &&
                                            (!DeviceUtils.isAllDigits(currentKeywordText))))
                                    || (TextUtils.isEmpty(keywordText.getText().toString().trim())))
                            {

                            }
                            else
                            {
                                showDialog(Message.DIALOG_KEYWORD_INVALID);
                                return;
                            }
                        }

            		    /**
            		     * If the keyword text box is empty but the type is keyword then
            		     * change the alert type to category.
            		     */
            		    if(alertType.equalsIgnoreCase("Keyword"))
            		    {
            		        if(TextUtils.isEmpty(keywordText.getText().toString().trim()))
            		        {
            		            alertType = "Category";
            		        }
            		        else
            		        {
            		            alertType = "Keyword";
            		        }
            		    }
            		    // itemKeyword is used only for analytics and recordKeywordAlert. It is the
            		    // selector text for a category alert and the keyword box text for every
            		    // other type.
            		    String itemKeyword = "";
            		    
            		    if (alertType.equalsIgnoreCase("Category")) {
                            itemKeyword = selectCategory.getText().toString().trim();
                        } 
                        else {
                            itemKeyword = keywordText.getText().toString().trim();
                        }
            		    
            		    //Analytics for deal alert keyword and price
            		    String itemPrice = parsedTargetPrice + "";
            		    Context context = getActivity();
            		    HashMap<String, String> clickParams = new HashMap<String, String>();
            		    clickParams.put(context.getResources().getString(R.string.analytics_event_deal_alert_clicked), itemKeyword);
            		    AnalyticsUtils.logEvent(context, R.string.analytics_event_deal_alert_clicked, clickParams);
            		    HashMap<String, String> priceParams = new HashMap<String, String>();
            		    priceParams.put(context.getResources().getString(R.string.analytics_event_deal_alert_price), itemPrice);
            		    AnalyticsUtils.logEvent(context, R.string.analytics_event_deal_alert_price, priceParams);
            		    ActivityUtils.recordKeywordAlert(getActivity(), itemKeyword);
            		    Resources resources = context.getResources();
            		    // One event is sent with the price string resource as both category and
            		    // action and the price as the label.
            		    MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
            		            .send(new HitBuilders.EventBuilder()
            		            .setCategory(resources.getString(R.string.analytics_event_deal_alert_price))
            		            .setAction(resources.getString(R.string.analytics_event_deal_alert_price))
            		            .setLabel(itemPrice).build());
            			// The network is checked again right before each request. On failure the
            			// user sees the same error dialog as at the start.
            			if(launchMode == MODE_UPDATE)
            			{
            				if(!NetworkUtils.isNetworkAvailable(getActivity()))
            				{
            				    errorMessage = getResources().getString(R.string.network_not_available_msg);
            				    errorTitle = getResources().getString(R.string.network_not_available_title);
            				    showDialog(Message.DIALOG_ERROR);
            				}
            				else
            				{
            				// The progress dialog stays up until responseRunnable or errorRunnable
            				// dismisses it through the handler.
            				DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getActivity());
            				// Request to update the existing alert
            				Bundle alertBundle = new Bundle();
            				alertBundle.putString("alert_id", alertId);
            				// Worker mode 4 with requestShoppingAlerts updates the alert named by
            				// alertId. The reply is tracked as mode 15.
            				alertBundle.putByte("alertworkermode", (byte) 4);
            				alertBundle.putString("category", categoryId);
            				alertBundle.putString("emailOn", emailToggle.isChecked() ? "1" : "0");
            				// When no image URL was passed, a fixed default image URL is sent
            				// instead.
            				alertBundle.putString("imageURL", TextUtils.isEmpty(imageUrl) ? "https://api.shop.example/NO_IMAGE_200x200.png" : imageUrl);
            				alertBundle.putString("keyword", keywordText.getText().toString().trim());
            				alertBundle.putString("localDealsOn", localDealsToggle.isChecked() ? "1" : "0");
            				alertBundle.putString("manuPartNumber", manuPartNumber);
            				// The price string is rebuilt through a double, so "9,99" becomes
            				// "9.99" and "10" becomes "10.0". An empty box sends "0.0" here, while
            				// create sends "0.00".
            				String strPrice = "0.0";
            				if(!TextUtils.isEmpty(targetPriceText.getText().toString().trim()))
            				{
            				    strPrice = targetPriceText.getText().toString().trim().replaceAll(",", ".");
            				    strPrice = (Double.parseDouble(strPrice) * 1)+"";
            				}
            				alertBundle.putString("price", strPrice+"");
            				alertBundle.putString("pushOn", pushToggle.isChecked() == true ? "1":"0");
            				
            				/**
            				 * Unless this is a product alert, determine the type from the keyword
            				 * since the user may have changed the keyword but not the category.
            				 */
            				if(!alertType.equalsIgnoreCase("Product"))
            				{
            				    if(TextUtils.isEmpty(keywordText.getText().toString().trim()))
                                {
            				        alertType = "Category";
                                }
                                else
                                {
                                    alertType = "Keyword";
                                }
            				}
            				// The type is worked out again in the branch above, so the type sent
            				// always follows the current keyword box, whatever the launching
            				// intent said.
            				alertBundle.putString("alertType", alertType);
            				alertBundle.putString("upc", upc);
            				
            				// The mode and the listener are both set before the request is sent.
            				// onResult then matches the returned id, and responseRunnable uses
            				// mode 15 to show the updated dialog.
            				pendingRequestMode = 15;
            				requestManager.addListener(CreateAlertFragment.this);
            				pendingRequestId = requestManager.requestShoppingAlerts(alertBundle);
            				}
            			}
            			else
            			{
            				if(!NetworkUtils.isNetworkAvailable(getActivity()))
            				{
            				    errorMessage = getResources().getString(R.string.network_not_available_msg);
            				    errorTitle = getResources().getString(R.string.network_not_available_title);
            				    showDialog(Message.DIALOG_ERROR);
            				}
            				else
            				{
            				DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getActivity());
            				// AlertJsonBuilder.toJson takes an array of alert bundles, and this
            				// request carries exactly one.
            				Bundle requestBundle = new Bundle();
            				Bundle[] alerts = 
            					{ 
            						requestBundle
            					};
            				
            				alerts[0].putString("category", categoryId);
            				alerts[0].putString("emailOn", emailToggle.isChecked() ? "1" : "0");
            				alerts[0].putString("imageURL", TextUtils.isEmpty(imageUrl) ? "https://api.shop.example/NO_IMAGE_200x200.png" : imageUrl);
            				alerts[0].putString("keyword", keywordText.getText().toString().trim());
            				alerts[0].putString("localDealsOn", localDealsToggle.isChecked() ? "1" : "0");
            				// A null part number or UPC is sent as an empty string in create
            				// requests, whereas the update request puts them in as they are.
            				alerts[0].putString("manuPartNumber", TextUtils.isEmpty(manuPartNumber) ? "" : manuPartNumber);
            				// An empty box leaves strPrice empty, so "0.00" is sent, while "5" is
            				// sent as "5.0".
            				String strPrice = "";
            				if(!TextUtils.isEmpty(targetPriceText.getText().toString().trim()))
            				{
            				    strPrice = targetPriceText.getText().toString().trim().replaceAll(",", ".");
            				    strPrice = (Double.parseDouble(strPrice) * 1)+"";
            				}
            				alerts[0].putString("price", (TextUtils.isEmpty(strPrice) ? "0.00" : strPrice+""));
            				alerts[0].putString("pushOn", pushToggle.isChecked() == true ? "1":"0");
            				
            				// The type is determined from the keyword unless this is a product alert
            				if(!alertType.equalsIgnoreCase("Product"))
            				{
            				    if(TextUtils.isEmpty(keywordText.getText().toString().trim()))
                                {
                                    alertType = "Category";
                                }
                                else
                                {
                                    alertType = "Keyword";
                                }
            				}    
            				// This value can be overwritten below. With a part number the computed
            				// type stays, for example "Product". Without one, only "Category" is
            				// kept and every other type, including "Product", is sent as
            				// "Keyword".
            				alerts[0].putString("alertType", alertType);
            				
            				if(!TextUtils.isEmpty(manuPartNumber))
            				{
            				    alerts[0].putString("alertType", alertType);
            				}
            				else
                            {
            				    if(alertType.equalsIgnoreCase("Category"))
            				    {
                                    alerts[0].putString("alertType", "Category");
            				    }
            				    else
            				    {
            				        alerts[0].putString("alertType", "Keyword");
            				    }
                            }
            				alerts[0].putString("upc", TextUtils.isEmpty(upc) ? "" : upc); 
            				
            				// Serialise the alert before clearing the bundle. requestBundle is both
            				// the only entry in alerts and the request carrier, so calling clear()
            				// first would lose every field put above.
            				String jsonString = AlertJsonBuilder.toJson(alerts);
            				
            				// From here on, requestBundle holds only the worker mode and the JSON
            				// text, not the individual alert fields.
            				requestBundle.clear();
            				requestBundle.putByte("alertworkermode", (byte) 1);
            				requestBundle.putString("alertworkerjsondata", jsonString);

            				// Keeps the last create request, which at this point holds only the
            				// worker mode and the JSON text.
            				pendingBundle = requestBundle;

            				// Mode 10 makes responseRunnable show the added dialog and store the
            				// toggle states as the next defaults.
            				pendingRequestMode = 10;
            				requestManager.addListener(CreateAlertFragment.this);
            				pendingRequestId = requestManager.requestShoppingAlerts(requestBundle);
            				}
            			}
            		}
            	}
            }
        });
        
        // Before the category picker opens, the typed text and toggle states are copied into the
        // fields, because onResume writes those fields back into the views on return. Request code
        // 23 is the one onActivityResult checks for.
        selectCategory.setOnClickListener(new View.OnClickListener()
		{

            public void onClick(View v)
            {
                // Store current keyword and target price value
                keyword = keywordText.getText().toString().trim();
                targetPrice = targetPriceText.getText().toString().trim();
                // Push & Email toggle state
                SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
                emailChecked = emailToggle.isChecked();
                pushChecked = pushToggle.isChecked();
                
                Intent intent = new Intent(getActivity(), ShoppingAlertCategoryActivity.class);
                startActivityForResult(intent, 23);
            }
        });
        
        // Deal blog cannot have category selected
        if(isDealPromotion()){
        	// itemSubCategoryId is not null here, because isDealPromotion returns true only when
        	// it is set.
        	if(itemSubCategoryId.equalsIgnoreCase(BLOG_CATEGORY_ID)){ // Blog
        		keyword = getResources().getString(R.string.blog);
        	}else if(itemSubCategoryId.equalsIgnoreCase(BLACK_FRIDAY_ID)){ // Black Friday
        		keyword = getResources().getString(R.string.black_friday);
        	}else if(itemSubCategoryId.equalsIgnoreCase(CYBER_MONDAY_ID)){ // Cyber Monday
        		keyword = getResources().getString(R.string.cyber_monday);
        	}
        	
        	orLabel.setVisibility(View.GONE);
        	((TextView)rootView.findViewById(R.id.textView_category)).setVisibility(View.GONE);
        	selectCategory.setVisibility(View.GONE);
        	((ImageView)rootView.findViewById(R.id.imageView_below_price_target)).setVisibility(View.GONE);
        	((RelativeLayout)rootView.findViewById(R.id.relative_layout_target_price)).setVisibility(View.GONE);
        	((ImageView)rootView.findViewById(R.id.imageView_below_category)).setVisibility(View.GONE);
        	localDealsLabel.setVisibility(View.GONE);
        	localDealsToggle.setVisibility(View.GONE);
        	alertType = "Keyword";
        }
        return rootView;
    }
    
    @Override
    public void onDestroy()
    {
        // Drawables under the root layout are unbound before garbage collection is requested, and
        // System.gc is only a hint to the VM.
        super.onDestroy();
        if(rootView != null)
        {
            DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_create_alert_fragment));
            System.gc();
        }
    }
    
    @Override
    public void onPause()
    {
        // With no progress dialog showing and a request still recorded, the listener is removed,
        // so a reply arriving while paused does not reach onResult. While the progress dialog
        // shows, the listener stays registered.
        super.onPause();
        // onResume puts these fields back into the text boxes, so they keep what was typed.
        keyword = keywordText.getText().toString().trim();
        targetPrice = targetPriceText.getText().toString().trim();
        if(!DialogUtils.isShowing())
        {
            if(pendingRequestId != -1)
            {
                requestManager.removeListener(this);
            }
        }
    }
    
    @Override
    public void onResume()
    {
        // Product alerts focus the price box for the keyboard, since their keyword is shown
        // read-only. Every other type focuses the keyword box.
        super.onResume();
        
        if(!alertType.equalsIgnoreCase("Product")){
            DeviceUtils.showKeyboard(getActivity(), keywordText);
        }else{
            DeviceUtils.showKeyboard(getActivity(), targetPriceText);
        }
        
        ViewGroup rootView = this.rootView;
        
        // Starts from the editable keyword box. The product and promotion branch below swaps in
        // the read-only text.
        readOnlyKeywordText.setVisibility(View.GONE);
        keywordText.setVisibility(View.VISIBLE);
        
        // Create mode reloads the defaults each time it resumes: email off and push on unless
        // stored otherwise, and local deals always off.
        if(launchMode != MODE_UPDATE){
            SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
            emailChecked = preferences.getBoolean("email_notification_shopping_alert", false);
            pushChecked = preferences.getBoolean("push_notification_shopping_alert", true);
            localDealsChecked = false;
            
        }

        // Without a part number, a brand replaces the keyword unless it is empty, "Various" or
        // "Generic". With a part number, any non-empty brand replaces it. For example, brand
        // "Generic" keeps the keyword when there is no part number but becomes the keyword when
        // there is one.
        if(TextUtils.isEmpty(manuPartNumber) && !TextUtils.isEmpty(dealBrand) && !dealBrand.equalsIgnoreCase("Various") && !dealBrand.equalsIgnoreCase("Generic")){
            keyword = dealBrand;
        }
        if(!TextUtils.isEmpty(manuPartNumber) && !TextUtils.isEmpty(dealBrand))
        {
            keyword = dealBrand;
        }
        keywordText.setText(keyword);

        // Product and promotion alerts show the keyword as fixed text. The explanatory line uses
        // the promotion wording when isDealPromotion holds.
        if(alertType.equalsIgnoreCase("Product") || isDealPromotion())
        {
        	keywordLabel.setText(getResources().getString(R.string.keywords)+ " :");
        	if(isDealPromotion()) // Deal blog
        	{
        		fixedTextLabel.setText(getResources().getString(R.string.set_target_price_fixed_text_for_blogs));	
        	}
        	else
        	{
        		fixedTextLabel.setText(getResources().getString(R.string.set_target_price_fixed_text));	
        	}
        	
            keywordText.setVisibility(View.GONE);
            readOnlyKeywordText.setVisibility(View.VISIBLE);
            readOnlyKeywordText.setText(keyword);
        }

        // For category alerts the visible name is looked up again from categoryId whenever the
        // fragment resumes.
        if(alertType.equalsIgnoreCase("Category"))
        {
            selectCategory.setText(LocalDealsCategory.getAlertCategoryName(getActivity(),categoryId));
        }
        
        // Writes the fields back into the widgets, which undoes any widget state Android restored
        // on its own.
        targetPriceText.setText(targetPrice);
        localDealsToggle.setChecked(localDealsChecked);
        emailToggle.setChecked(emailChecked);
        pushToggle.setChecked(pushChecked);
        
        if(launchMode == MODE_UPDATE)
        {
            createShoppingAlertbutton.setText(getResources().getString(R.string.update_shopping_alert));
        }
        else
        {
            createShoppingAlertbutton.setText(getResources().getString(R.string.create_shopping_alert));
        }
        // Moves focus to the root view.
        if(rootView != null) rootView.requestFocus();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // Writes each value that onCreate reads back, under the same keys. keyword and targetPrice
        // hold what onPause copied from the boxes. Toggle flags are not saved; after recreation
        // they come from preferences in create mode or from the status strings in update mode.
        outState.putString("com.renritec.android.rest.ui.alertid", alertId);
        outState.putString("com.renritec.android.rest.ui.alerttype", alertType);
        outState.putString("com.renritec.android.rest.ui.keyword", keyword);
        outState.putString("com.renritec.android.rest.ui.categoryid", categoryId);
        outState.putString("com.renritec.android.rest.ui.categoryname", categoryName);
        outState.putString("com.renritec.android.rest.ui.targetprice", targetPrice);
        outState.putString("com.renritec.android.rest.ui.imageurl", imageUrl);
        outState.putString("com.renritec.android.rest.ui.manupartnum", manuPartNumber);
        outState.putString("com.renritec.android.rest.ui.upc", upc);
        outState.putString("com.renritec.android.rest.ui.emailnotificationstatus", emailStatus);
        outState.putString("com.renritec.android.rest.ui.pushnotificationstatus", pushStatus);
        outState.putString("com.renritec.android.rest.ui.localdealstatus", localDealsStatus);
        outState.putByte("com.renritec.android.rest.ui.launchmode", launchMode);
        outState.putString("com.renritec.android.rest.ui.itemCategoryid", itemCategoryId);
        outState.putString("com.renritec.android.rest.ui.itemSubCategoryid", itemSubCategoryId);
        outState.putString("com.renritec.android.rest.ui.dealBrand", dealBrand);
        super.onSaveInstanceState(outState);
    }

    /**
     * Dialog ids for showDialog. SHOPPING_LIST_SUCCESSFULLY_ADDED (18) is the create success and
     * SHOPPING_LIST_SUCESSFULLY_UPDATED (26) is the update success.
     */
    public static final class Message
    {
        /**
         * showDialog switches on these values, so each id must be distinct. DIALOG_ERROR is
         * private but still reachable from the enclosing class.
         */
        static final int DIALOG_ID_GPS_SETTING = 9;
        public static final int TARGET_PRICE_LEFT_EMPTY = 27;
        public static final int NO_ALERT_METHOD_SET = 17;
        public static final int SHOPPING_LIST_SUCCESSFULLY_ADDED = 18;
        public static final int DIALOG_TARGET_PRICE_TOO_LONG = 19;
        public static final int DIALOG_INVALID_TAGET_PRICE = 20;
        public static final int DIALOG_TARGET_CANNOT_BE_NEGATIVE = 21;
        public static final int DIALOG_ENTER_EITHER_KEYWORD_OR_CATEGORY = 22;
        public static final int DELETE_CONFIRMATION_DIALOG = 24;
        public static final int SHOPPING_LIST_SUCESSFULLY_UPDATED = 26;
        public static final int SHOPPING_LIST_SUCESSFULLY_DELETED = 28;
        private static final int DIALOG_ERROR = 1;
        public static final int DIALOG_KEYWORD_INVALID = 42;
        public static final int KEYWORD_AND_CATEGORY_ARE_EMPTY = 16;
    }
    
    /**
     * Builds a dialog that cannot be cancelled. The title comes from errorTitle, or a logo with a
     * blank title when errorTitle is empty. The message is chosen by id, and the buttons are
     * either yes/no for delete or OK with a follow-up action. errorTitle is cleared after the
     * dialog is shown, so the next dialog does not reuse it.
     */
    final void showDialog(final int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = null;
        Resources res = getResources();
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            // Because && binds tighter than ||, this consumes a first, unrepeated search press or
            // a long-pressed menu key. Every other key is passed on.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Eat the search and the long-pressed menu button
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 || keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
                {
                    return true;
                }
                return false;
            }
        });
        if(TextUtils.isEmpty(errorTitle))
        {
            builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
        }
        else
        {
            builder.setIcon(R.drawable.icon).setTitle(errorTitle);
        }
        
        switch(id)
        {
        	case Message.DIALOG_KEYWORD_INVALID:
    			message = getResources().getString(R.string.dialog_keyword_invalid);
    			builder.setMessage(message);
    			break;
        	case Message.DELETE_CONFIRMATION_DIALOG:
        	    message = getResources().getString(R.string.dialog_delete_confirmation);
                builder.setMessage(message);
    			break;
            case Message.TARGET_PRICE_LEFT_EMPTY:
                message = res.getString(R.string.enter_target_price);
                builder.setMessage(message);
                break;
            // The category text is cleared along with the message, so the next attempt starts from
            // an empty category.
            case Message.KEYWORD_AND_CATEGORY_ARE_EMPTY:
                message = res.getString(R.string.enter_keywords_or_select_category);
                builder.setMessage(message);
                selectCategory.setText("");
                break;
            case Message.DIALOG_TARGET_PRICE_TOO_LONG:
                message = res.getString(R.string.target_price_is_too_long);
                builder.setMessage(message);
                break;
            case Message.DIALOG_INVALID_TAGET_PRICE:
                message = res.getString(R.string.invalid_taget_price);
                builder.setMessage(message);
                break;
            case Message.DIALOG_TARGET_CANNOT_BE_NEGATIVE:
                message = res.getString(R.string.target_price_cannot_be_negavite);
                builder.setMessage(message);
                break;
            case Message.DIALOG_ID_GPS_SETTING:
                message = res.getString(R.string.gps_setting_msg);
                builder.setMessage(message);
                break;
            case Message.NO_ALERT_METHOD_SET:
                message = res.getString(R.string.no_alert_method_set);
                builder.setMessage(message);
                break;
            case Message.DIALOG_ENTER_EITHER_KEYWORD_OR_CATEGORY:
                message = res.getString(R.string.enter_either_keywords_or_category);
                builder.setMessage(message);
                selectCategory.setText("");
                break;
            case Message.SHOPPING_LIST_SUCCESSFULLY_ADDED:
                message = res.getString(R.string.successfully_added_shopping_list_alert);
                builder.setMessage(message);
                break;
            case Message.SHOPPING_LIST_SUCESSFULLY_UPDATED:
                message = res.getString(R.string.shopping_list_sucessfully_updated);
                builder.setMessage(message);
                break;
            case Message.SHOPPING_LIST_SUCESSFULLY_DELETED:
                message = res.getString(R.string.shopping_list_sucessfully_deleted);
                builder.setMessage(message);
                break;
            // A server connection failure gets its own title in place of the one the caller set,
            // and errorMessage must already be set before this id is requested.
            case Message.DIALOG_ERROR:
                if(errorMessage.equals(getResources().getString(R.string.toast_server_connection_error)))
                {
                    errorTitle = getResources().getString(R.string.unable_to_connect_label);
                }
                builder.setTitle(errorTitle);
                builder.setMessage(errorMessage);
            	break;
        }
        
        // With the dialog not cancellable, only its buttons can close it.
        builder.setCancelable(false);

        // Saying yes sends the delete request (worker mode 2 for this alert id, tracked as mode
        // 14) after its own network check. The dialog is dismissed either way.
        if(id == Message.DELETE_CONFIRMATION_DIALOG)
        {
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(!NetworkUtils.isNetworkAvailable(getActivity()))
                    {
                        errorMessage = getResources().getString(R.string.network_not_available_msg);
                        errorTitle = getResources().getString(R.string.network_not_available_title);
                        showDialog(Message.DIALOG_ERROR);
                    }
                    else
                    {
                        DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getActivity());
                        Bundle bundle = new Bundle();
                        pendingRequestMode = 14;
                        bundle.putByte("alertworkermode", (byte) 2);
                        bundle.putString("alert_id", alertId);
                        requestManager.addListener(CreateAlertFragment.this);
                        pendingRequestId = requestManager.requestShoppingAlerts(bundle);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            // OK closes the dialog. After a create success the activity finishes, with result 28
            // only in MODE_CREATE. After an update or delete success it finishes with result 26.
            // Every other id only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
    
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    if(id == Message.SHOPPING_LIST_SUCCESSFULLY_ADDED)
                    {
                        if(launchMode == MODE_CREATE)
                        {
                            getSherlockActivity().setResult(28);
                        }
                        getActivity().finish();
                    }
                    else if(id == Message.SHOPPING_LIST_SUCESSFULLY_DELETED || id == Message.SHOPPING_LIST_SUCESSFULLY_UPDATED)
                    {
                        getSherlockActivity().setResult(26);
                        getSherlockActivity().finish();
                    }
                }
            });
        }
        builder.show();
        // Cleared after show, so a later dialog without a title of its own gets the logo and a
        // blank title.
        errorTitle = null;  //reset error title
    }

    /**
     * Runs on the handler after onResult. "Success" shows the dialog for pendingRequestMode, and
     * "Failure" shows an error with the server's message. A null or any other status only closes
     * the progress dialog.
     */
    private final Runnable responseRunnable = new Runnable()
    {

        public final void run()
        {
            DialogUtils.dismissProgressDialog(handler);
            String responseStatus = responseBundle.getString("response_status");
                 
                if((responseStatus != null) && responseStatus.equalsIgnoreCase("Success"))
                {
                    if(pendingRequestMode == 10)
                    {
                        // Show success message
                        errorMessage = getResources().getString(R.string.successfully_added_shopping_list_alert);

                        // After a create succeeds, the current toggle states are stored as the
                        // defaults that onResume loads for the next new alert.
                        showDialog(Message.SHOPPING_LIST_SUCCESSFULLY_ADDED);
                        
                        // Preset email and push toggle to last toggle value
                        SharedPreferences sharedPreferences = AppPreferences.getPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("push_notification_shopping_alert", pushToggle.isChecked());
                        editor.putBoolean("email_notification_shopping_alert", emailToggle.isChecked());
                        editor.commit();
                    }
                    else if(pendingRequestMode == 14)
                    {
                        showDialog(CreateAlertFragment.Message.SHOPPING_LIST_SUCESSFULLY_DELETED);
                    }
                    else if(pendingRequestMode == 15)
                    {
                        showDialog(CreateAlertFragment.Message.SHOPPING_LIST_SUCESSFULLY_UPDATED);
                    }
                }
                else if((responseStatus != null) && responseStatus.equalsIgnoreCase("Failure"))
                {
                    errorTitle = getResources().getString(R.string.dialog_error_title);
                    // Bundle.getString with a default falls back to the generic response error
                    // text when error_msg is missing.
                    errorMessage = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
                    showDialog(CreateAlertFragment.Message.DIALOG_ERROR);
                }

        }
    };
    
    /**
     * onResult always sets errorMessage before posting this, so the error dialog shows with the
     * generic error title.
     */
    private final Runnable errorRunnable = new Runnable()
    {
        public final void run()
        {
            DialogUtils.dismissProgressDialog(handler);
            if(!TextUtils.isEmpty(errorMessage))
            {
                errorTitle = getResources().getString(R.string.dialog_error_title);
                showDialog(CreateAlertFragment.Message.DIALOG_ERROR);
            }
        }
    };
    
    /**
     * Strips commas and dollar signs, takes 5 percent off, and formats the result with two
     * decimals and at least one integer digit. For example, "20" becomes 19.0 and then "19.00",
     * and "1" becomes "0.95" rather than ".95". A null or empty input gives "". If parsing fails,
     * the already stripped string is returned, so "abc$" gives "abc".
     */
    private static String presetTargetPrice(String priceStr)
    {
        // Deduct 5% from price
        if(!TextUtils.isEmpty(priceStr))
        {
            try
            {
                priceStr = priceStr.replaceAll(",", "").replace("$", "").trim();
                double price = Double.parseDouble(priceStr);
            	double deduction = price * 0.05d;
                price = price - deduction;
                priceStr = price+"";
                DecimalFormat df = new DecimalFormat("#.00");
                df.setMinimumIntegerDigits(1);
                priceStr = df.format(Double.parseDouble(priceStr));
                return priceStr;
            }
            catch(Exception e)
            {
                Logger.error(CreateAlertFragment.class.getSimpleName(), "presetTargetPrice()", e);
                return priceStr;
            }
        }
        return "";
    }

    /**
     * Replies for other ids are ignored. For the matching one the bundle is kept, the listener is
     * removed and the id is reset before any UI work is posted to the handler.
     */
    @Override
    public final void onResult(int requestId, int resultCode, Bundle bundle)
    {
        if(requestId == pendingRequestId)
        {
            responseBundle = bundle;
            requestManager.removeListener(this);
            pendingRequestId = -1;
            // A result code of -1 marks a failed request. Any other value means a response bundle
            // arrived, and its response_status decides success or failure.
            if(resultCode != -1)
            {
                handler.post(this.responseRunnable);
            }
            else
            {
                // Error code 2 gives the parsing message and 1 the server connection message.
                // Anything else, including a missing code or a null bundle, gives the generic
                // response error.
                if(bundle != null)
                {
                    int errorCode = bundle.getInt("com.renritec.android.rest.renritec.extras.error", -1);
                    if(errorCode == 2)
                    {
                        errorMessage = getResources().getString(R.string.toast_parsing_error);
                    }
                    else if(errorCode == 1)
                    {
                        errorMessage = getResources().getString(R.string.toast_server_connection_error);
                    }
                    else
                    {
                        errorMessage = getResources().getString(R.string.toast_response_error);
                    }
                }
                else
                {
                    errorMessage = getResources().getString(R.string.toast_response_error);
                }
                handler.post(this.errorRunnable);
            }

        }
    }
    
    /**
     * The category download starts only while the TIME_STAMP_CATEGORY_DOWNLOADED flag is unset,
     * and the reply is tracked as mode 9.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        /**
		 * Code to download the category list from server to populate the
		 * database.
		 */
		SharedPreferences sharedPreferences = AppPreferences.getPreferences(getActivity());
		if (!sharedPreferences.getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false))
		{
			// First time: connect to network first
			if (!NetworkUtils.isNetworkAvailable(getActivity()))
			{
			    errorMessage = getResources().getString(R.string.network_not_available_msg);
                errorTitle = getResources().getString(R.string.network_not_available_title);
                showDialog(Message.DIALOG_ERROR);
			}
			else
			{
			    DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getActivity());

                Bundle categoriesBundle = new Bundle();
                pendingRequestMode = 9;
                requestManager.addListener(this);
                pendingRequestId = requestManager.requestAlertCategories(categoriesBundle);
			}
			
		}
    }

    /**
     * Only request 23 with result 24 is handled. The picked name and id replace the current ones,
     * and the trimmed name is shown in the selector.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 23 && resultCode == 24)
        {
            // Update category name and category id
            categoryName = data.getStringExtra("alert_category_name");
            categoryId = data.getStringExtra("alert_category_id");
            selectCategory.setText(categoryName.trim());
        }
    }
    
    /**
     * The delete item exists only in update mode, since only an existing alert has an alertId to
     * delete.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if(launchMode == MODE_UPDATE) inflater.inflate(R.menu.delete_menu_items, menu);
    }
    
    /**
     * Home returns to HomeTabActivity with CLEAR_TOP, and delete asks for confirmation first. The
     * superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                Intent intent = new Intent(getActivity(), HomeTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menu_delete_item:
                showDialog(Message.DELETE_CONFIRMATION_DIALOG);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when the item category is "0" and the sub-category is one of the three promotion
     * ids, compared case-insensitively. For example, "0" with "2400" is true, "1" with "2400" is
     * false, and a null for either id gives false.
     */
    private boolean isDealPromotion(){
    	if(itemCategoryId != null && itemSubCategoryId != null){
    		if(itemCategoryId.equalsIgnoreCase("0") && 
					(itemSubCategoryId.equalsIgnoreCase(BLOG_CATEGORY_ID)
					|| itemSubCategoryId.equalsIgnoreCase(BLACK_FRIDAY_ID)
					|| itemSubCategoryId.equalsIgnoreCase(CYBER_MONDAY_ID))){
				return true;
			}else{
				return false;
			}
    	}else{
    		return false;
    	}
    }
}
