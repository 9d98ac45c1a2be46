package com.renritec.android.rest.service;

import android.content.Intent;

final class ServiceJob
 implements Runnable {
	
	 public ServiceJob(MultiThreadService service, Intent intent)
	    {
	        this.service = service;
	        this.intent = intent;
	    }
	
    @Override
    public final void run() {
        // The cleanup is posted by the job's future once it is done (MultiThreadService.onStart),
        // also when onHandleIntent throws.
        service.onHandleIntent(intent);
    }

    final MultiThreadService service;
    private Intent intent;
}
