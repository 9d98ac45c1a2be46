/*
 * Runs one background request per intent. The integer worker-type extra picks a worker, and the
 * intent's bundle extra is passed to that worker as input where it takes one. The returned Bundle
 * goes back to the caller through the base class's receiver helpers. onHandleIntent is called from
 * the MultiThreadService pool, so several requests can run at once. A JSON error reports error
 * code 2, a connection error reports code 1, and any other exception or an unknown type reports a
 * plain failure. All failures use result code -1.
 */
package com.renritec.android.rest.service;

import android.content.Intent;
import android.os.Bundle;

import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.worker.AlertWorker;
import com.renritec.android.rest.worker.AppConfigurationWorker;
import com.renritec.android.rest.worker.CategoryWorker;
import com.renritec.android.rest.worker.DealsWorker;
import com.renritec.android.rest.worker.EmailWorker;
import com.renritec.android.rest.worker.ExpressPreferencesWorker;
import com.renritec.android.rest.worker.FeedErrorWorker;
import com.renritec.android.rest.worker.FilterRuleWorker;
import com.renritec.android.rest.worker.HistoryWorker;
import com.renritec.android.rest.worker.JanrainWorker;
import com.renritec.android.rest.worker.LocalDealsWorker;
import com.renritec.android.rest.worker.LocalOffersWorker;
import com.renritec.android.rest.worker.NewsDetailWorker;
import com.renritec.android.rest.worker.ProductDetailWorker;
import com.renritec.android.rest.worker.SearchHintWorker;
import com.renritec.android.rest.worker.SearchWorker;
import com.renritec.android.rest.worker.AlertCategoryWorker;
import com.renritec.android.rest.worker.SubscriberRegistrationWorker;
import com.renritec.android.rest.worker.SubscriptionWorker;
import com.renritec.android.rest.exception.ConnectionException;

import org.json.JSONException;

/**
 * Service that takes action based on the worker type in the Intent's extras.
 * Each branch of the switch calls out to a specific worker and sends its result
 * back to the caller.
 */

public class WorkerService extends BaseWorkerService {

    /**
     * Separate from the base class's logTag, so dispatcher messages show under this class's name.
     */
    private static final String tag = WorkerService.class.getSimpleName();

    /**
     * Services are created by the platform through a public no-argument constructor, so the pool
     * size is fixed here rather than passed in.
     */
    public WorkerService() {
        // Passed to MultiThreadService as the fixed pool size. Requests beyond three wait in the
        // executor's queue until a thread frees.
        super(3);
    }

    /**
     * Runs on a pool thread rather than the main thread, so workers may block. Being final, it
     * keeps the dispatch the same for all subclasses.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        // A missing extra yields -1, which no case matches, so the request goes to the default
        // branch and is reported as a plain failure.
        int workerType = intent.getIntExtra("com.renritec.android.extras.workerType", -1);
        // Local to each call: up to three intents run at once on the pool threads.
        Bundle result;
        // Worker calls and result sends both sit inside this try, so an exception from either ends
        // in one of the failure reports below instead of escaping to the pool thread.
        try {
            switch (workerType) {
                // Type 0 fetches categories without a request bundle. The worker's bundle is
                // returned with result code 0.
                case 0:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = CategoryWorker.fetchCategories(this);
                    sendSuccess(intent, result);
                    return;

                // Type 1 hands the caller's bundle straight to the deals worker. An intent without
                // the bundle extra gives null here.
                case 1:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = DealsWorker.fetchDeals(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 2 loads search results from the parameters in the bundle extra.
                case 2:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = SearchWorker.loadSearchResults(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 3 loads one product's detail, described by the bundle extra.
                case 3:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = ProductDetailWorker.loadProductDetail(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 4 fetches search hints for the input in the bundle extra.
                case 4:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = SearchHintWorker.loadSearchHints(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 5 loads news details, with the bundle extra as input.
                case 5:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = NewsDetailWorker.loadNewsDetails(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 6 loads local offers, with the bundle extra as input.
                case 6:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = LocalOffersWorker.loadLocalOffers(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Alert categories need no input bundle.
                case 7:
                    // Like type 0, this reads no input for the worker.
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = AlertCategoryWorker.fetchAlertCategories(this);
                    sendSuccess(intent, result);
                    return;

                // Type 8 fetches local deals, with the bundle extra as input.
                case 8:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = LocalDealsWorker.fetchLocalDeals(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 9 runs the same alert category fetch as type 7, with the same result.
                case 9:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = AlertCategoryWorker.fetchAlertCategories(this);
                    sendSuccess(intent, result);
                    return;

                // Type 10 sends a feed error report. Whatever bundle the worker returns is
                // delivered as a success.
                case 10:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = FeedErrorWorker.sendFeedError(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 11 passes the bundle extra to the alert worker's doWork.
                case 11:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = AlertWorker.doWork(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Types 12 and 14 make the same syncJanrain call, so any difference between them
                // comes only from the bundle contents.
                case 12:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = JanrainWorker.syncJanrain(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 13 processes history, with the bundle extra as input.
                case 13:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = HistoryWorker.processHistory(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Same call as type 12.
                case 14:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = JanrainWorker.syncJanrain(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 15 handles a subscription change described by the bundle extra.
                case 15:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = SubscriptionWorker.handleSubscription(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 16 registers the subscriber without a request bundle.
                case 16:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = SubscriberRegistrationWorker.registerSubscriber(this);
                    sendSuccess(intent, result);
                    return;

                // Type 17 changes the email, using the bundle extra.
                case 17:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = EmailWorker.changeEmail(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Types 18 and 19 both call handleExpressPreferences with the bundle extra.
                case 18:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = ExpressPreferencesWorker.handleExpressPreferences(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                case 19:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    result = ExpressPreferencesWorker.handleExpressPreferences(this,
                            intent.getBundleExtra("com.renritec.android.extras.BundleData"));
                    sendSuccess(intent, result);
                    return;

                // Type 20 fetches filter rules without a request bundle.
                case 20:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 1);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = FilterRuleWorker.fetchFilterRules(this);
                    sendSuccess(intent, result);
                    return;

                // Type 21 fetches the app configuration without a request bundle.
                case 21:
                    intent.getIntExtra("com.renritec.android.extras.ReturnFormat", 0);
                    intent.getBundleExtra("com.renritec.android.extras.BundleData");
                    result = AppConfigurationWorker.fetchAppConfiguration(this);
                    sendSuccess(intent, result);
                    return;

                // Reached for any type outside 0 to 21, including the -1 used when the extra is
                // missing. The caller gets result -1 and a bundle holding only the request id.
                default:
                    Logger.debug(tag, "This worker type is not implemented");
                    sendFailure(intent);
                    return;
            }//switch
        } catch (JSONException ex) {
            // A JSON problem raised by any worker ends here. The caller gets result -1 with error
            // code 2 and the request id.
            Logger.error(tag, "JSONException", ex);
            sendParseFailure(intent);
        } catch (ConnectionException ex) {
            // Connection problems get error code 1, so callers can tell them apart from parse
            // errors.
            Logger.error(tag, "RuntimeException", ex);
            sendConnectionFailure(intent);
        } catch (Exception ex) {
            // Any other exception, including runtime ones from a worker or from the send, is
            // reported as a plain failure without an error code.
            Logger.error(tag, "Error", ex);
            sendFailure(intent);
        }


    }//onHandle

}
