/*
 * Asks RegistrationUtil in the background whether the server knows the given GCM registration id,
 * and unregisters the device from GCM if it does not. On completion it clears the activity's task
 * field so onDestroy no longer cancels it.
 */
package com.renritec.android.rest.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.renritec.android.RegistrationUtil;
import com.google.android.gcm.GCMRegistrar;

final class RegistrationCheckTask extends AsyncTask
{
	final BaseActivity activity;
	final Context context;
	final String registrationId;
	
	RegistrationCheckTask(BaseActivity activity, Context context, String regId)
	{
		this.activity = activity;
		this.context = context;
		this.registrationId = regId;
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		if(!RegistrationUtil.isRegistered(context, registrationId))
			GCMRegistrar.unregister(context);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		activity.registrationTask = null;
	}
}
