/*
 * Collects a five-digit zip code, prefilled from the "user_entered_zip" preference, and returns it
 * to the calling activity. Both the Save menu item and the keyboard action call saveZipcode. A
 * valid code is stored in preferences and returned; an invalid one shows a dialog and the screen
 * stays open. Cancel and back return an empty string under the same result code, so the caller can
 * tell them apart only by the value.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.util.DeviceUtils;

public class EnterZipcodeFragment extends SherlockFragment
{
    /**
     * Kept so that onDestroy can unbind the layout's drawables.
     */
    private ViewGroup rootView;
	private EditText zipcodeEditText;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_enter_zipcode, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      
        this.rootView = rootView;
		DeviceUtils.setActionBarTitle(getResources().getString(R.string.enter_zipcode_title), getSherlockActivity());
		zipcodeEditText = (EditText)rootView.findViewById(R.id.editText_zipcode_text);
		SharedPreferences settings = AppPreferences.getPreferences(getActivity());
		
		zipcodeEditText.setText(settings.getString("user_entered_zip", ""));

		zipcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;            
                // A null event always saves. With a key event, only ACTION_DOWN counts, so an
                // Enter press saves once, not again on key-up.
                if ((event == null || event.getAction() ==  KeyEvent.ACTION_DOWN) && 
                        (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || 
                        actionId == EditorInfo.IME_NULL || event == null ||    
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {   
                	saveZipcode();
                    handled = true;
                }
                return handled;
            }
        });
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
    }
   
    @Override
    public void onResume()
    {
    	
        super.onResume();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	// Runs after the view exists, so zipcodeEditText is set when the keyboard is toggled.
    	DeviceUtils.toggleSoftKeyboard(getActivity(), zipcodeEditText);
    	
    }
    public final void handleBackPressed(){
    	
    	// Back sends an empty zip, meaning nothing was chosen.
    	returnZipcode("");
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.enter_zip_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        
    	case android.R.id.home:	    	
			final Intent homeIntent = new Intent(getActivity(), HomeTabActivity.class);  
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
        	break;
	        case R.id.menu_save:
	        	saveZipcode();
	        	break;
	        case R.id.menu_cancel:
	        	// Toggles the soft keyboard before leaving the screen.
	        	DeviceUtils.toggleSoftKeyboard(getActivity(), zipcodeEditText);
	        	returnZipcode("");
	            break;
	        	default:
	        	break;
	        }
        return super.onOptionsItemSelected(item);
        
    }
    final void saveZipcode(){
		if(zipcodeEditText != null){
			String pinText=zipcodeEditText.getText().toString().trim();
			// A valid zipcode is exactly five digits
	        boolean status=pinText.matches("\\d{5}?");
	        if(status) {
	        	SharedPreferences settings = AppPreferences.getPreferences(getActivity());
	        	// commit writes synchronously, so the value is stored before the activity
	        	// finishes.
	        	settings.edit().putString("user_entered_zip", pinText).commit();
	        	returnZipcode(pinText);
			}else
             {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
		        {
		            public boolean onKey(final DialogInterface dialog, final int keyCode,final KeyEvent event)
		            {
		                // Swallow the search key while the dialog is shown
		                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
		                {
		                    return true;
		                }
		                else
		                {
		                    return false;
		                }
		            }
		        });
		        // A single-space title keeps a title area next to the icon without any text.
		        dialogBuilder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ")
        		.setMessage(getActivity().getResources().getString(R.string.enter_zipcode_validity_text))
        		.setCancelable(true)
        		.setPositiveButton(android.R.string.ok,
        				new DialogInterface.OnClickListener()
        		{
        			public void onClick(final DialogInterface dialog,final int id)
        			{
        				dialog.dismiss();
        			}
        		});
		        dialogBuilder.show();
             }
		}
	}
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (rootView != null)
        {
        	DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_zipcode_screen));		
            // Runs only when the view was created.
            System.gc();
        }
        
    }
    private void returnZipcode(String zipcode)
    {
        Intent data = new Intent();
        data.putExtra("user_entered_zip", zipcode);
        // Result code 22 is used for every outcome; the extra holds the zip code, or an empty
        // string for cancel and back.
        getActivity().setResult(22, data);
        getActivity().finish();
    }
 
}
