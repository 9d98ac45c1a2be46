/*
 * Runs on the service's handler after each job finishes. It drops done futures from the shared
 * list and stops the service once none remain.
 */
package com.renritec.android.rest.service;

import java.util.ArrayList;
import java.util.concurrent.Future;

final class CleanupTask
implements Runnable
{
	CleanupTask(MultiThreadService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		ArrayList futures = service.futures;
		// i-- keeps the index on the element that shifted down after a removal.
		for(int i = 0; i < futures.size(); i++)
			if(((Future)futures.get(i)).isDone())
				futures.remove(i--);

		if(futures.isEmpty())
			service.stopSelf();
	}

	final MultiThreadService service;
}
