/*
 * Runs one of four history operations against the server, chosen by the byte "historyworkermode"
 * in the input bundle, and mirrors the result in the local history table through the content
 * provider. The first switch picks the URL and HTTP method; the second sends the request and
 * handles the reply, so both must cover the same modes. Mode 1 loads a page and hands it to
 * saveHistoryList, which reads the static replaceExisting flag set earlier in the same call. Every
 * path that returns copies status, error code and message into the returned bundle.
 */
package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.HistoryItem;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.HistoryParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class HistoryWorker extends BaseWorker {

    /**
     * Static and overwritten on every processHistory call; it carries the mode from the first
     * switch to the second.
     */
    private static byte workerMode;
    /**
     * Mode 1 writes this just before saveHistoryList reads it, and saveHistoryList is only called
     * from mode 1, so the initial value is always overwritten before use.
     */
    private static boolean replaceExisting = true;

    public static Bundle processHistory(Context context, Bundle inBundle)
            throws OperationApplicationException, RemoteException,
            URISyntaxException, JSONException {

        String serverRequestUrl = null;
        NetworkConnection.Method historyHttpMethod = NetworkConnection.Method.GET;
        Bundle outBundle = new Bundle();
        // Bundle.getByte returns 0 for a missing key, which falls to the default branch and throws
        // URISyntaxException.
        workerMode = inBundle.getByte("historyworkermode");
        StringBuilder sb;
        int indexof;

        switch (workerMode) {

            // delete the given history entries
            case 2:

                String historyId = inBundle
                        .getString("history_id");
                // A null id is rejected here, before any request is made; the same id is later
                // pasted into the local delete selection.
                if (historyId != null) {

                    // The id string is appended without encoding, so a comma list such as "5,7"
                    // goes into the path as it is.
                    serverRequestUrl = "https://api.dealfinder.example/history/" + historyId;
                    historyHttpMethod = NetworkConnection.Method.DELETE;

                } else {
                    throw new URISyntaxException("Worker mode not set.", "DealFinder: The caller for this method has not set the"
                            + "worker mode.");
                }

                break;

            // post history data
            case 4:

                serverRequestUrl = "https://api.dealfinder.example/history";
                historyHttpMethod = NetworkConnection.Method.POST;

                break;

            // delete all history entries
            case 3:

                serverRequestUrl = "https://api.dealfinder.example/history/All";
                historyHttpMethod = NetworkConnection.Method.DELETE;
                break;

            // load a page of the history list
            case 1:

                serverRequestUrl = "https://api.dealfinder.example/history?page=page_val";
                sb = new StringBuilder(serverRequestUrl);

                String nextPage = inBundle.getString("nextPage");
                indexof = sb.indexOf("page_val");
                // With nextPage "3" the URL ends in "?page=3"; the value is inserted without URL
                // encoding.
                sb.replace(indexof, indexof + "page_val".length(), nextPage);

                serverRequestUrl = sb.toString();
                historyHttpMethod = NetworkConnection.Method.GET;

                // next true appends the loaded page to the local list. False makes saveHistoryList
                // delete all local rows first when the reply has a list.
                boolean next = inBundle.getBoolean("next");
                if (next) {
                    replaceExisting = false;
                } else {
                    replaceExisting = true;
                }

                break;
            default:
                throw new URISyntaxException("Worker mode not set.", "DealFinder: The caller for this method has not set the"
                        + "worker mode.");
        }

        NetworkResponse res;
        HashMap<String, Object> parsed;

        // Headers are built once here and shared by the request of every mode.
        ArrayList<Header> headers = buildHeaders(context);
        switch (workerMode) {

            case 4:

                String jsonData = inBundle
                        .getString("historyworkerjsondata");
                Logger.debug("HistoryWorker", "jsonData= "
                        + jsonData);

                // Mode 4's reply only goes through parseStatus, and the local table is not changed
                // for this POST.
                res = NetworkConnection.request(serverRequestUrl,
                        historyHttpMethod, null, headers, true, jsonData, false,
                        context);
                parsed = HistoryParser
                        .parseStatus(res.body);
                break;

            case 2:
            case 3:

                res = NetworkConnection.request(serverRequestUrl,
                        historyHttpMethod, null, headers, false, context);
                parsed = HistoryParser.parseStatus(res.body);
                String responseStatus = (String) parsed
                        .get("response_status");
                // The local delete runs only after the server reports success
                // (case-insensitively). A missing status or any other status leaves the local rows
                // in place.
                if (responseStatus != null) {
                    if (responseStatus.equalsIgnoreCase("Success")) {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        // Mode 3 clears the whole table and mode 2 only the listed ids. With
                        // history_id "5,7" the selection becomes HISTORY_ID IN (5,7).
                        if (workerMode == 3) {
                            operations
                                    .add(ContentProviderOperation
                                            .newDelete(
                                                    HistoryContract.CONTENT_URI)
                                            .build());
                        } else if (workerMode == 2) {
                            String history_id = inBundle
                                    .getString("history_id");
                            operations
                                    .add(ContentProviderOperation
                                            .newDelete(
                                                    HistoryContract.CONTENT_URI)
                                            .withSelection(
                                                    "HISTORY_ID"
                                                            + " IN ("
                                                            + history_id + ")",
                                                    null).build());
                        }
                        // applyBatch runs the operation list on the provider under this authority,
                        // and its OperationApplicationException or RemoteException propagates to
                        // the caller.
                        context.getContentResolver().applyBatch(
                                "com.renritec.android.rest.data.provider.DatabaseProvider", operations);
                    }
                }
                break;

            case 1:

                res = NetworkConnection.request(serverRequestUrl,
                        historyHttpMethod, null, headers, false, context);
                // parseHistory, unlike parseStatus, supplies the item list and paging values that
                // saveHistoryList reads.
                parsed = HistoryParser.parseHistory(res.body);
                // outBundle is replaced by the bundle saveHistoryList builds, so in mode 1 the
                // status fields below are added on top of the paging values.
                outBundle = saveHistoryList(parsed, context);
                break;
            default:
                throw new URISyntaxException("Worker mode not set.", "DealFinder: The caller for this method has not set the"
                        + "worker mode.");
        }

        Logger.info("HistoryWorker",
                res.body);
        // Keys missing from parsed become null entries, so the bundle still gets all three keys.
        outBundle.putString("response_status",
                (String) parsed.get("response_status"));

        outBundle.putString("error_code",
                (String) parsed.get("error_code"));

        outBundle.putString("error_msg",
                (String) parsed.get("error_msg"));

        return outBundle;
    }

    // Method to insert history entries to database
    @SuppressWarnings("unchecked")
    private static Bundle saveHistoryList(HashMap<String, Object> parsed,
                                          Context context) throws OperationApplicationException,
            RemoteException {
        // Read the parsed response object containing HistoryList

        ArrayList<HistoryItem> historyItems = (ArrayList<HistoryItem>) parsed
                .get("history_list");
        // A missing list counts as zero items. An empty first page clears the local table, but a
        // reply without a list (a failure) leaves it as it is.
        int count = (historyItems != null) ? historyItems.size() : 0;

        // Stays empty unless the reply reports success, so callers see no paging keys after a
        // failure.
        Bundle bundle = new Bundle();

        // Insert response data to database
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // With replaceExisting true, the delete is queued first, so the batch clears old rows
        // before inserting the new page. For example, a first page of 20 items yields 21
        // operations.
        if (replaceExisting && historyItems != null) {
            operations.add(
                    ContentProviderOperation.newDelete(
                            HistoryContract.CONTENT_URI).build());

        }
        // count is 0 for a missing list, so the loop adds nothing and the batch may hold no
        // operations.
        for (int i = 0; i < count; i++) {
            HistoryContract.addInsertOperation(HistoryContract.CONTENT_URI,
                    operations, historyItems.get(i));
        }
        // The delete and the inserts go through a single applyBatch call.
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider",
                operations);

        // Update the bundle return object with the parsed result
        if (((String) parsed
                .get("response_status"))
                .equals("Success")) {
            // Reached only when the status is exactly "Success", a case-sensitive match. The
            // Boolean unboxing needs "next" to be present in the parsed map.
            bundle.putBoolean("next",
                    (Boolean) parsed.get("next"));
            // These keys match the ones processHistory reads for mode 1, so the bundle can be
            // passed back to request the following page, with "next" true to append.
            bundle.putString("nextPage",
                    (String) parsed.get("nextPage"));
            bundle.putString("page",
                    (String) parsed.get("page"));
        }
        return bundle;
    }
}
