package com.renritec.android.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Abstract Service class that runs each started intent on a fixed thread pool.
 * When a job's future is done, a cleanup task is posted to the handler, which stops the
 * service once all submitted jobs are done. The pool is shut down when the service is destroyed.
 */
public abstract class MultiThreadService extends Service {
    /**
     * Always posted to the handler, so the futures list is only touched on the main thread.
     */
    final Runnable cleanupTask = new CleanupTask(this);
    private ExecutorService executor;
    Handler handler;
    ArrayList<Future> futures;
    private int threadCount;

    public MultiThreadService(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The pool size is fixed when the service is created. WorkerService passes 3, so at most
        // three intents are handled at once and the rest queue.
        executor = Executors.newFixedThreadPool(threadCount);
        // Created in onCreate, so the handler is bound to the main looper.
        handler = new Handler();
        futures = new ArrayList<Future>();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        ServiceJob job = new ServiceJob(this, intent);
        // Posted from done(), so the cleanup always finds this future done.
        FutureTask<Object> future = new FutureTask<Object>(job, null) {
            @Override
            protected void done() {
                handler.post(cleanupTask);
            }
        };
        futures.add(future);
        executor.execute(future);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY: the system recreates the service if its process is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use start intents and the ResultReceiver only.
        return null;
    }
}
