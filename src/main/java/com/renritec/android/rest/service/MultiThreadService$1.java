package com.renritec.android.rest.service;

import java.util.ArrayList;
import java.util.concurrent.Future;

final class MultiThreadService$1
implements Runnable
{
	MultiThreadService$1(MultiThreadService multithreadservice)
	{
		service = multithreadservice;
	}

	@Override
	public final void run()
	{
		ArrayList arraylist = service.futures;
		// Stepping i back after a removal keeps the element that slid into slot i from being
		// skipped.
		for(int i = 0; i < arraylist.size(); i++)
			if(((Future)arraylist.get(i)).isDone())
				arraylist.remove(i--);

		// The service stops only when no submitted job is still pending.
		if(arraylist.isEmpty())
			service.stopSelf();
	}

	final MultiThreadService service;
}
