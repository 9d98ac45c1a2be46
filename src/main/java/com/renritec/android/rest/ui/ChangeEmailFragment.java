/*
 * Lets the user change the stored email address and send the change to the server. The field is
 * prefilled from app preferences. Save checks the address with a regex and checks the network,
 * then shows a progress dialog, registers this fragment as a listener and keeps the request id.
 * onResult matches that id, stores the returned extras, unregisters, and posts a success or
 * failure Runnable to the handler. On success the address is written to preferences and the
 * activity finishes; errors reach the user through showDialog(1), which reads the shared
 * errorMessage field.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

import java.util.regex.Pattern;

public class ChangeEmailFragment extends SherlockFragment implements RequestListener
{
	private ViewGroup rootView;
	private TextView emailLabel;
	private TextView zipcodeLabel;
	/**
	 * Extras from the latest matching result, stored by onResult and read later by onSuccessTask
	 * once it runs on the handler.
	 */
	Bundle resultExtras;
	Handler handler; 
	/**
	 * Must be non-null before showDialog(1) runs, because case 1 calls equals on it.
	 */
	String errorMessage;
	String dialogTitle;
	EditText emailEditText;
	private EditText zipcodeEditText;
	/**
	 * -1 means no request is pending; onResult ignores any id that differs from this one.
	 */
	private int pendingRequestId = -1;
	private RequestManager requestManager;
	/**
	 * Static, so every instance shares it; Save sets it to 1, and onSuccessTask saves the email
	 * only when it is 1.
	 */
	static byte saveMode;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created in onCreate, so posted tasks run on the thread that created the fragment.
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_enter_zipcode, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.rootView = rootView;
		DeviceUtils.setActionBarTitle(getResources().getString(R.string.change_email_title), getSherlockActivity());
		emailEditText = (EditText)rootView.findViewById(R.id.editText_email_text);
		emailLabel =  (TextView)rootView.findViewById(R.id.textView_enter_email_label);

		zipcodeEditText = (EditText)rootView.findViewById(R.id.editText_zipcode_text);
		zipcodeLabel =  (TextView)rootView.findViewById(R.id.textView_enter_zip_label);

		SharedPreferences settings = AppPreferences.getPreferences(getActivity());

		// The zipcode layout is reused here, showing only the email field
		zipcodeLabel.setVisibility(View.GONE);
		zipcodeEditText.setVisibility(View.GONE);
		emailLabel.setVisibility(View.VISIBLE);
		emailEditText.setVisibility(View.VISIBLE);
		emailEditText.setText(settings.getString("JANRAIN_VERIFIED_EMAIL", ""));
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
		// Runs after the view exists, so emailEditText is already set when the keyboard is
		// toggled.
		DeviceUtils.toggleSoftKeyboard(getActivity(), emailEditText);

	}

	private final Runnable onSuccessTask = new Runnable()
	{
		@Override 
		public final void run()
		{
			DialogUtils.dismissProgressDialog(handler);
			// Status is compared ignoring case; a null status or one that is neither value only
			// dismisses the progress dialog.
			String responseStatus = resultExtras.getString("response_status");
			SharedPreferences settings = AppPreferences.getPreferences(getActivity());
			if (responseStatus != null && responseStatus.equalsIgnoreCase("Success"))
			{

				if(saveMode == 1){
					// The trimmed field text is what gets saved to preferences, read when the
					// result arrives.
					String emailAddress = emailEditText.getText().toString().trim();
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("JANRAIN_VERIFIED_EMAIL", emailAddress);
					editor.commit();
					getActivity().finish();
				}
			}
			else if (responseStatus != null && responseStatus.equalsIgnoreCase("Failure")){
				dialogTitle = getResources().getString(R.string.dialog_error_title);
				// A reply without error_msg gets the generic response error, since showDialog(1)
				// calls equals on the message.
				errorMessage = resultExtras.getString("error_msg", getResources().getString(R.string.toast_response_error));
				showDialog(1);	            
			}
		}
	};

	public final void handleBackPressed(){

		getActivity().finish();			
	}	
	private final Runnable onFailureTask = new Runnable()
	{
		@Override 
		public final void run()
		{
			DialogUtils.dismissProgressDialog(handler);

			// onResult always sets errorMessage before posting this task, so the dialog shows for
			// every failed result.
			if (!TextUtils.isEmpty(errorMessage))
			{
				dialogTitle = getResources().getString(R.string.dialog_error_title);
				showDialog(1);
			}
		}
	};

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
			// CLEAR_TOP brings back an existing HomeTabActivity and closes the activities above
			// it.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		case R.id.menu_save:
			if(emailEditText != null){
				String signInEmail = emailEditText.getText().toString().trim();
				boolean validEmail = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(signInEmail).matches();
				if (validEmail)
				{
					// Checked before the progress dialog, so nothing is left spinning when
					// offline.
					if (!NetworkUtils.isNetworkAvailable(getActivity()))
					{
						errorMessage = getResources().getString(R.string.network_not_available_msg);
						dialogTitle = getResources().getString(R.string.network_not_available_title);
						showDialog(1);
						break;
					}
					DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getActivity());
					Bundle extras = new Bundle();
					extras.putString("change_email", emailEditText.getText().toString().trim());
					saveMode = 1;
					// Registered before the request starts, so its result can be matched against
					// pendingRequestId.
					requestManager.addListener(ChangeEmailFragment.this);
					pendingRequestId = requestManager.requestEmailChange(extras);
				}
				else
				{
					showDialog(37);
					break;
				}
			}
			break;

		case R.id.menu_cancel:
			getActivity().finish();
			break;
		default:
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	final void showDialog(int id)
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

		// Any id other than 1 or 37 still shows the builder, with no title or message set.
		switch (id)
		{


		case 1:
			// Overrides any title the caller set: the connection-error text gets the "unable to
			// connect" title and every other message gets the generic error title.
			if (this.errorMessage.equals(getResources().getString(R.string.toast_server_connection_error)))
			{
				dialogTitle = getResources().getString(R.string.unable_to_connect_label);
			}
			else
			{
				dialogTitle = getResources().getString(R.string.dialog_error_title);
			}
			dialogBuilder.setIcon(R.drawable.icon).setTitle(dialogTitle)
			.setMessage(errorMessage)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog,final int id)
				{
					dialog.dismiss();
				}
			});
			break;

		case 37:
			dialogBuilder.setIcon(R.drawable.icon).setTitle(getActivity().getResources().getString(R.string.dialog_error_title))
			.setMessage(getActivity().getResources().getString(R.string.invalid_email_msg))
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog,final int id)
				{
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		dialogBuilder.show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (rootView != null)
		{
			// Releases drawables under the layout root before the view is dropped.
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_zipcode_screen));		
			System.gc();
		}
		// A save still in flight is dropped with the screen, so its result never reaches this
		// fragment once it is gone.
		requestManager.removeListener(this);
		if (pendingRequestId != -1)
		{
			// A request still pending means its progress dialog may still be on screen.
			DialogUtils.dismissProgressDialog(handler);
		}

	}
	@Override
	public final void onResult(int requestId, int resultCode, Bundle extras)
	{
		// A result for any other id is ignored and the listener stays registered.
		if (requestId == pendingRequestId)
		{
			resultExtras = extras;
			requestManager.removeListener(this);
			pendingRequestId = -1;

			// A result code of -1 means failure; every other value counts as success.
			boolean success = (resultCode != -1);

			if (success)
			{
				handler.post(onSuccessTask);
			}
			else
			{
				if (extras != null)
				{
					// Error 2 maps to the parsing message and 1 to the connection message; any
					// other value, including the -1 default for a missing key, maps to the generic
					// response error.
					int error = extras.getInt("com.renritec.android.rest.renritec.extras.error", -1);
					if (error == 2)
					{
						errorMessage = getResources().getString(R.string.toast_parsing_error);
					}
					else if (error == 1)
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
				handler.post(onFailureTask);
			}
		}
	}
}
