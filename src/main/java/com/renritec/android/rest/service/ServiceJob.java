package com.renritec.android.rest.service;

import android.content.Intent;

final class ServiceJob
 implements Runnable {
	
	 public ServiceJob(MultiThreadService multithreadservice, Intent intent)
	    {
	        service = multithreadservice;
	        this.intent = intent;
	    }
	
    @Override
    public final void run() {
        service.onHandleIntent(intent);
        // The cleanup is posted only after onHandleIntent returns normally, so an exception
        // escaping it would leave the service running.
        service.handler.post(service.cleanupTask);
    }

    final MultiThreadService service;
    private Intent intent;
}
