/*
 * Part of the stand-in for the deals server (see StandInServer): the calls that keep something per
 * user, in memory. A user is named by the headers every worker sends (BaseWorker.buildHeaders):
 * loginId (issued by /register/user) when signed in, else secretId (issued by /register/subscriber;
 * any secret names a subscriber, so a restarted server still knows the device). A request with
 * neither, or with the login id of a deleted account, is refused (Failure 401).
 * Kept per user: e-mail address, alert and newsletter subscriptions, shopping alerts, history,
 * express preferences, the deals the user expired, push registration ids.
 */
package com.renritec.android.stubs.server;

import static com.renritec.android.stubs.server.StandInServer.failure;
import static com.renritec.android.stubs.server.StandInServer.list;
import static com.renritec.android.stubs.server.StandInServer.map;
import static com.renritec.android.stubs.server.StandInServer.object;
import static com.renritec.android.stubs.server.StandInServer.string;
import static com.renritec.android.stubs.server.StandInServer.success;

import com.renritec.android.stubs.server.StandInServer.Answer;
import com.renritec.android.stubs.server.StandInServer.Refusal;
import com.renritec.android.stubs.server.StandInServer.Request;
import com.renritec.android.stubs.server.StandInServer.Route;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class Accounts {

    /** History entries per page. */
    static final int HISTORY_PAGE = 3;
    /**
     * alertFrom refuses any alertType not in this list, and the match is case-sensitive, so
     * "keyword" is refused.
     */
    static final List<String> ALERT_TYPES = Arrays.asList("Keyword", "Category", "Product");
    /**
     * postHistory refuses a whole batch when any entry's historyType is missing from this list;
     * lookedUp does not check it.
     */
    static final List<String> HISTORY_TYPES = Arrays.asList("NewsHistory", "ProductHistory", "QRCodeHistory", "WishHistory");

    /**
     * An Account starts empty the first time account() meets a new login or secret; email stays
     * null until registerUser or changeEmail sets it.
     */
    static final class Account {
        String email;
        /**
         * Starts true, so alert_status reports true before any subscribe call.
         */
        boolean alertsOn = true;
        boolean newsletterOn;
        /**
         * Keyed by alertId. Insertion order gives the GET list oldest first, and updates change
         * values in place without moving an alert.
         */
        final Map<String, Map<String, Object>> alerts = new LinkedHashMap<>();
        /** Oldest first. */
        final List<Map<String, Object>> history = new ArrayList<>();
        /**
         * Null until saved; expressPreferences and myDeals each stand in defaults while it is
         * null.
         */
        Map<String, Object> expressPreferences;
        /**
         * newsIds that myDeals leaves out.
         */
        final Set<String> expiredDeals = new HashSet<>();
        /**
         * A set, so POSTing the same registration id twice keeps one copy.
         */
        final Set<String> pushIds = new HashSet<>();
    }

    /** "login:<id>" or "secret:<secret>" -> account. */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Never cleared, so a deleted login id is refused for the life of the server.
     */
    private final Set<String> deletedLogins = new HashSet<>();
    /** deviceID -> secret. */
    private final Map<String, String> secrets = new HashMap<>();
    /** "<account type>/<user id>" -> login id. */
    private final Map<String, String> logins = new HashMap<>();
    /**
     * Shared by all accounts, so alert ids are unique across users; a user still reaches only the
     * alerts in their own map.
     */
    private final AtomicLong alertIds = new AtomicLong(101);
    /**
     * History ids come from one counter for all users, like alert ids.
     */
    private final AtomicLong historyIds = new AtomicLong(9001);
    private final SecureRandom random = new SecureRandom();

    /**
     * Keys are "<host> <path>". alert and deleteHistory read ids from the text after "/alert/" and
     * "/history/", so their paths must begin with those prefixes.
     */
    void register(Map<String, Route> routes) {
        routes.put("api.shop.example /register/subscriber", this::registerSubscriber);
        routes.put("api.dealfinder.example /register/user", this::registerUser);
        routes.put("api.dealfinder.example /account/delete", this::deleteAccount);
        routes.put("api.dealhub.example /register/email", this::changeEmail);
        routes.put("api.dealhub.example /register/expprefs", this::saveExpressPreferences);
        routes.put("api.dealhub.example /register/getExpprefs", this::expressPreferences);
        // One handler serves four routes: the first flag picks alerts over newsletter, the second
        // is the new on or off state.
        routes.put("api.dealhub.example /alerts/subscribe", r -> subscription(r, true, true));
        routes.put("api.dealhub.example /alerts/unsubscribe", r -> subscription(r, true, false));
        routes.put("api.dealhub.example /newsletter/subscribe", r -> subscription(r, false, true));
        routes.put("api.dealhub.example /newsletter/unsubscribe", r -> subscription(r, false, false));
        routes.put("api.dealhub.example /alerts/status", this::alertStatus);
        routes.put("api.dealhub.example /alert", this::alerts);
        routes.put("api.dealhub.example /alert/", this::alert);
        routes.put("api.dealhub.example /unregister/expprefs", this::expireDeal);
        routes.put("api.dealfinder.example /history", this::history);
        routes.put("api.dealfinder.example /history/", this::deleteHistory);
        routes.put("www.dealhub.example /feeds/mydeals.json", this::myDeals);
        routes.put("api.deals.example /register/pushNotification", this::pushRegistration);
    }

    // ---------------------------------------------------------------- who asks

    private Account account(Request r) {
        // The login is checked first, so a request sending both headers is treated as the
        // signed-in user and its secret is ignored.
        String login = r.header("loginId");
        if (login != null && !login.isEmpty()) {
            if (deletedLogins.contains(login)) {
                throw new Refusal("401", "This account was deleted. Please sign in again.");
            }
            // Any login id not deleted gets an Account here, even one registerUser never issued.
            return accounts.computeIfAbsent("login:" + login, k -> new Account());
        }
        String secret = r.header("secretId");
        if (secret != null && !secret.isEmpty()) {
            return accounts.computeIfAbsent("secret:" + secret, k -> new Account());
        }
        throw new Refusal("401", "This device is not registered.");
    }

    /**
     * Each byte becomes exactly two lowercase hex digits (Formatter treats a negative byte as
     * unsigned, so -1 gives "ff"), so token(16) is 32 characters and token(6) is 12.
     */
    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    }

    static String today() {
        // Formatted in the JVM's default time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- registration and account

    /** A device's subscriber secret (SubscriberRegistrationWorker): the same device keeps its secret. */
    synchronized Answer registerSubscriber(Request r) {
        StandInServer.expect(r, "POST");
        String device = string(r.header("deviceID")).trim();
        if (device.isEmpty()) {
            return Answer.json(failure("400", "No device id was sent."));
        }
        // Secrets are keyed by the trimmed deviceID, so a repeat call during this run returns the
        // secret first issued.
        return Answer.json(success("user_secret_id", secrets.computeIfAbsent(device, d -> token(16))));
    }

    /**
     * Sign-in (JanrainWorker mode 1): the same account type and user id keep their login id
     * (is_existing_user true). A new user takes over what the device's subscriber had (alerts,
     * history, preferences) and the e-mail address.
     */
    synchronized Answer registerUser(Request r) {
        StandInServer.expect(r, "POST");
        String email = string(r.header("email")).trim(), userId = string(r.header("userId")).trim();
        // userId and accesstoken only need to be non-blank.
        if (userId.isEmpty() || string(r.header("accesstoken")).trim().isEmpty()) {
            return Answer.json(failure("400", "The sign-in did not complete. Please try again."));
        }
        if (!validEmail(email)) {
            return Answer.json(failure("400", "A valid e-mail address is needed to sign in."));
        }
        // The account type is part of the identity, so the same userId under another loginAcctType
        // is a different user.
        String identity = string(r.header("loginAcctType")) + "/" + userId;
        String login = logins.get(identity);
        // For an existing user nothing is stored, and the e-mail address sent with this sign-in is
        // not saved.
        boolean existing = login != null;
        if (!existing) {
            // "u" followed by 12 hex digits.
            login = "u" + token(6);
            logins.put(identity, login);
            // The subscriber's Account is moved, not copied: after this, that secret starts a
            // fresh, empty Account on its next request. An absent or unknown secret gives a new
            // Account.
            Account account = accounts.remove("secret:" + string(r.header("secretId")));
            if (account == null) {
                account = new Account();
            }
            // The sign-in address replaces any address the subscriber had.
            account.email = email;
            accounts.put("login:" + login, account);
        }
        return Answer.json(success("user_login_id", login, "is_existing_user", existing));
    }

    /** Deletes the signed-in user's account and all it held; its login id is refused from now on. */
    synchronized Answer deleteAccount(Request r) {
        StandInServer.expect(r, "DELETE");
        String login = string(r.header("loginId"));
        // Reads the header directly instead of using account(), so a login id with no Account
        // still succeeds and is marked deleted.
        if (login.isEmpty() || deletedLogins.contains(login)) {
            return Answer.json(failure("401", "You are not signed in."));
        }
        accounts.remove("login:" + login);
        deletedLogins.add(login);
        // Each login id is put in logins once, so this drops its identity, and a later sign-in
        // with the same account type and user id gets a new login id and is_existing_user false.
        logins.values().remove(login);
        return Answer.json(success());
    }

    synchronized Answer changeEmail(Request r) {
        StandInServer.expect(r, "POST");
        String email = string(r.header("email")).trim();
        // The account is resolved before the address is checked, so an unregistered caller gets
        // 401 even when the address is bad too.
        Account account = account(r);
        if (!validEmail(email)) {
            return Answer.json(failure("400", "\"" + email + "\" is not a valid e-mail address."));
        }
        account.email = email;
        return Answer.json(success());
    }

    /** Alert (push and e-mail) and newsletter subscriptions; the newsletter needs an e-mail address. */
    synchronized Answer subscription(Request r, boolean alerts, boolean on) {
        StandInServer.expect(r, "POST");
        Account account = account(r);
        if (alerts) {
            account.alertsOn = on;
        } else {
            // Only turning the newsletter on needs an address; turning it off, and either alerts
            // change, do not.
            if (on && account.email == null) {
                return Answer.json(failure("400", "Please add an e-mail address to get the newsletter."));
            }
            account.newsletterOn = on;
        }
        return Answer.json(success());
    }

    synchronized Answer alertStatus(Request r) {
        StandInServer.expect(r, "GET");
        return Answer.json(success("alert_status", account(r).alertsOn));
    }

    /** Registers (POST) or looks up (GET: Success only when held) a push registration id. */
    synchronized Answer pushRegistration(Request r) {
        StandInServer.expect(r, "GET", "POST");
        String regId = string(r.param("regId")).trim();
        // Resolved before regId is checked, so a missing user gets 401 ahead of the 400.
        Account account = account(r);
        if (regId.isEmpty()) {
            return Answer.json(failure("400", "No registration id was sent."));
        }
        // The GET branch stores nothing and only reports whether the id is held.
        if (r.method.equals("POST")) {
            account.pushIds.add(regId);
        } else if (!account.pushIds.contains(regId)) {
            return Answer.json(failure("404", "This device is not registered for notifications."));
        }
        return Answer.json(success());
    }

    // ---------------------------------------------------------------- express preferences, my deals

    /** Product categories and vendors (ids of deals.json, "-1" for none) and how to notify. */
    synchronized Answer saveExpressPreferences(Request r) throws IOException {
        StandInServer.expect(r, "POST");
        Account account = account(r);
        // deals.json is read on every call.
        Map<String, Object> deals = StandInServer.data("deals.json");
        String categories = string(r.header("categories")).trim(), vendors = string(r.header("vendors")).trim();
        // Categories are checked before vendors, and only the first unknown id is reported, in
        // quotes: categories "3,x" with x unknown gives Unknown category or vendor "x".
        String unknown = unknownIds(categories, list(deals.get("expressCategories")));
        if (unknown == null) {
            unknown = unknownIds(vendors, list(deals.get("expressVendors")));
        }
        if (unknown != null) {
            return Answer.json(failure("400", "Unknown category or vendor " + unknown + "."));
        }
        String emailOn = string(r.header("emailOn")), pushOn = string(r.header("pushOn"));
        // Each flag must be exactly "0" or "1".
        if (!emailOn.matches("[01]") || !pushOn.matches("[01]")) {
            return Answer.json(failure("400", "Choose e-mail or push notifications."));
        }
        // Stored as the trimmed strings sent; myDeals splits the lists again when it reads them.
        account.expressPreferences = map("vendors", vendors, "categories", categories, "emailOn", emailOn,
                "pushOn", pushOn);
        return Answer.json(success());
    }

    /** The first id of the comma list that is not one of known; null when all are known or it is "-1". */
    private static String unknownIds(String ids, List<Object> known) {
        // Only the whole string "-1" means none. An empty string splits to one empty id, which is
        // reported as unknown unless the known list holds "".
        if (ids.equals("-1")) {
            return null;
        }
        for (String id : ids.split(",")) {
            if (!known.contains(id.trim())) {
                return "\"" + id.trim() + "\"";
            }
        }
        return null;
    }

    /** What the user saved last; nothing picked (e-mail off, push on) when nothing was saved. */
    synchronized Answer expressPreferences(Request r) {
        StandInServer.expect(r, "GET");
        Account account = account(r);
        return Answer.json(success("EXPRESSPREFERENCES", account.expressPreferences == null
                ? map("vendors", "", "categories", "", "emailOn", "0", "pushOn", "1") : account.expressPreferences));
    }

    /** The "My Deals" feed: deals in the user's express categories or from its vendors, less expired ones. */
    synchronized Answer myDeals(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        Account account = account(r);
        // With nothing saved, an empty map stands in, so the lists hold only what string gives for
        // a missing key.
        Map<String, Object> prefs = account.expressPreferences == null ? map() : account.expressPreferences;
        List<String> categories = Arrays.asList(string(prefs.get("categories")).split(","));
        List<String> vendors = Arrays.asList(string(prefs.get("vendors")).split(","));
        List<Object> deals = new ArrayList<>();
        for (Map<String, Object> d : Catalogue.objects("deals.json", "deals")) {
            // A deal matches on either its category or its vendor, and is dropped when its newsId
            // is in expiredDeals.
            if ((categories.contains(string(d.get("expressCategory"))) || vendors.contains(string(d.get("vendorId"))))
                    && !account.expiredDeals.contains(string(d.get("newsId")))) {
                deals.add(Catalogue.feedItem(d));
            }
        }
        return Answer.json(success("deals", deals));
    }

    /** Express deal unregister (AlertWorker mode 6): the deal leaves the user's My Deals. */
    synchronized Answer expireDeal(Request r) throws IOException {
        StandInServer.expect(r, "DELETE");
        Account account = account(r);
        String newsId = string(r.param("id"));
        // Only deals that Catalogue.deal finds can be expired; expiring one twice is harmless
        // because expiredDeals is a set.
        if (Catalogue.deal(newsId) == null) {
            return Answer.json(failure("404", "The deal " + newsId + " is not known."));
        }
        account.expiredDeals.add(newsId);
        return Answer.json(success());
    }

    // ---------------------------------------------------------------- shopping alerts

    /** POST: create the alerts of {"Alert":[...]}; GET: the user's alerts, oldest first. */
    synchronized Answer alerts(Request r) throws IOException {
        StandInServer.expect(r, "GET", "POST");
        Account account = account(r);
        if (r.method.equals("GET")) {
            return Answer.json(success("shopping_alert_list", new ArrayList<Object>(account.alerts.values())));
        }
        List<Object> items;
        try {
            // Any RuntimeException while parsing the body or taking the Alert list gives 400.
            items = list(StandInServer.object(Json.parse(r.body)).get("Alert"));
        } catch (RuntimeException e) {
            return Answer.json(failure("400", "The alert could not be read."));
        }
        if (items.isEmpty()) {
            return Answer.json(failure("400", "No alert was sent."));
        }
        List<Map<String, Object>> created = new ArrayList<>();
        // Every item is checked before any is stored, so one bad or duplicate item stores nothing.
        // Items are compared only with the alerts already held, so two equal items in one batch
        // are both stored.
        for (Object item : items) {
            Map<String, Object> alert = alertFrom(object(item));
            for (Map<String, Object> other : account.alerts.values()) {
                if (sameAlert(alert, other)) {
                    return Answer.json(failure("409", "You already have this alert."));
                }
            }
            created.add(alert);
        }
        for (Map<String, Object> alert : created) {
            // With a fresh counter, the first alert of the run gets "101", the next "102".
            String id = String.valueOf(alertIds.getAndIncrement());
            Map<String, Object> stored = map("alertId", id);
            stored.putAll(alert);
            // Set only at creation; an update's putAll does not include this key, so the date is
            // kept.
            stored.put("alertCreateDate", today());
            account.alerts.put(id, stored);
        }
        return Answer.json(success());
    }

    /** PUT /alert/<id>: update it from the form; DELETE /alert/<id>[,<id>...] or /alert/All. */
    synchronized Answer alert(Request r) throws IOException {
        StandInServer.expect(r, "PUT", "DELETE");
        Account account = account(r);
        // The ids are URL-decoded first, so "101%2C102" becomes "101,102".
        String ids = URLDecoder.decode(r.path.substring("/alert/".length()), StandardCharsets.UTF_8).trim();
        if (r.method.equals("DELETE")) {
            // Only the exact text "All" clears everything.
            if (ids.equals("All")) {
                account.alerts.clear();
                return Answer.json(success());
            }
            List<String> list = new ArrayList<>();
            // Every id is checked before any removal, so "101,999" with 999 unknown gives 404 and
            // deletes nothing.
            for (String id : ids.split(",")) {
                if (!account.alerts.containsKey(id.trim())) {
                    return Answer.json(failure("404", "The alert " + id.trim() + " is not yours or no longer exists."));
                }
                list.add(id.trim());
            }
            account.alerts.keySet().removeAll(list);
            return Answer.json(success());
        }
        // PUT takes the whole text as one id, so "101,102" is looked up as a single key and gives
        // 404.
        Map<String, Object> stored = account.alerts.get(ids);
        if (stored == null) {
            return Answer.json(failure("404", "The alert " + ids + " is not yours or no longer exists."));
        }
        Map<String, Object> form = new LinkedHashMap<>(r.form());
        Map<String, Object> alert = alertFrom(form);
        for (Map<String, Object> other : account.alerts.values()) {
            // The identity check skips the alert being edited, so saving it unchanged is not a
            // conflict.
            if (other != stored && sameAlert(alert, other)) {
                return Answer.json(failure("409", "You already have this alert."));
            }
        }
        // Every key that alertFrom returns is overwritten, so a flag missing from the form becomes
        // "0" instead of keeping its old value.
        stored.putAll(alert);
        return Answer.json(success());
    }

    /** An alert's fields, as sent by create (JSON) or update (form); refused when it names nothing to watch. */
    private static Map<String, Object> alertFrom(Map<String, Object> in) throws IOException {
        String type = string(in.get("alertType"));
        String keyword = string(in.get("keyword")).trim();
        String category = string(in.get("category")).trim();
        // The literal text "null" is treated as no category.
        if (category.equals("null")) {
            category = "";
        }
        String upc = string(in.get("upc")).trim(), mpn = string(in.get("manuPartNumber")).trim();
        if (!ALERT_TYPES.contains(type)) {
            throw new Refusal("400", "The alert type " + type + " is not known.");
        }
        // A category, when given, must be an id in alert_categories.json, whatever the alert type.
        if (!category.isEmpty()
                && Catalogue.find(Catalogue.objects("alert_categories.json", "categories"), "id", category) == null) {
            throw new Refusal("400", "The category " + category + " is not known.");
        }
        // && binds tighter than ||: Keyword needs a keyword, Category needs a category, and
        // Product needs at least one of upc, part number or keyword.
        if (type.equals("Keyword") && keyword.isEmpty() || type.equals("Category") && category.isEmpty()
                || type.equals("Product") && upc.isEmpty() && mpn.isEmpty() && keyword.isEmpty()) {
            throw new Refusal("400", "Please enter a keyword or choose a category.");
        }
        String price = string(in.get("price")).trim();
        // Digits with an optional decimal part: "10" and "9.99" pass; ".5", "-1" and "1e3" fail;
        // an empty price is allowed.
        if (!price.isEmpty() && !price.matches("\\d+(\\.\\d+)?")) {
            throw new Refusal("400", "The price " + price + " is not valid.");
        }
        // The image is read from "imageURL" but stored as "imageUrl".
        return map("keyword", keyword, "category", category, "price", price, "emailOn", flag(in.get("emailOn")),
                "pushOn", flag(in.get("pushOn")), "localDealsOn", flag(in.get("localDealsOn")), "alertType", type,
                "imageUrl", string(in.get("imageURL")), "upc", upc, "manuPartNumber", mpn);
    }

    private static String flag(Object value) {
        // Only "1" or "true" give "1"; "TRUE", "yes" or a missing value give "0".
        return "1".equals(string(value)) || "true".equals(string(value)) ? "1" : "0";
    }

    /**
     * Type, category, upc and part number must match exactly; keywords match ignoring case, so
     * "TV" and "tv" clash. Price and notification flags are not compared.
     */
    private static boolean sameAlert(Map<String, Object> a, Map<String, Object> b) {
        for (String key : new String[] {"alertType", "category", "upc", "manuPartNumber"}) {
            if (!string(a.get(key)).equals(string(b.get(key)))) {
                return false;
            }
        }
        return string(a.get("keyword")).equalsIgnoreCase(string(b.get("keyword")));
    }

    // ---------------------------------------------------------------- history

    /** GET ?page=n: newest first, HISTORY_PAGE a page; POST: add the entries of {"History":[...]}. */
    synchronized Answer history(Request r) throws IOException {
        StandInServer.expect(r, "GET", "POST");
        Account account = account(r);
        if (r.method.equals("POST")) {
            return postHistory(account, r.body);
        }
        int page;
        try {
            // A missing or non-numeric page becomes 0 and so gets the 400 below, whose message
            // shows the raw parameter.
            page = Integer.parseInt(string(r.param("page")).trim());
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            return Answer.json(failure("400", "The page " + r.param("page") + " is not valid."));
        }
        List<Object> newest = new ArrayList<>();
        // Stored oldest first, so the list is reversed to serve the newest first.
        for (int i = account.history.size() - 1; i >= 0; i--) {
            newest.add(account.history.get(i));
        }
        // With 7 entries, page 3 gives from 6 and to 7 (one entry, next false, nextPage "-1");
        // page 5 clamps both to 7 and gives an empty list.
        int from = Math.min((page - 1) * HISTORY_PAGE, newest.size()), to = Math.min(from + HISTORY_PAGE, newest.size());
        boolean next = to < newest.size();
        return Answer.json(success("page", String.valueOf(page), "nextPage", next ? String.valueOf(page + 1) : "-1",
                "next", next, "history_list", new ArrayList<>(newest.subList(from, to))));
    }

    /**
     * Entries as the history items the app reads (historyType required); what an entry leaves out is
     * filled from the deal (newsId) or product (upc) it names. The server gives id and date. An empty
     * list (a device with no history yet) keeps nothing.
     */
    private Answer postHistory(Account account, String body) throws IOException {
        List<Object> items;
        try {
            Object json = Json.parse(body);
            // Accepts either a bare array or an object with a "History" array.
            items = json instanceof List ? list(json) : list(object(json).get("History"));
        } catch (RuntimeException e) {
            return Answer.json(failure("400", "The history could not be read."));
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> in = object(o);
            // Every entry is checked before any is added, so one unknown type stores nothing.
            if (!HISTORY_TYPES.contains(string(in.get("historyType")))) {
                return Answer.json(failure("400", "The history type " + string(in.get("historyType")) + " is not known."));
            }
            entries.add(entry(in));
        }
        for (Map<String, Object> entry : entries) {
            add(account, entry);
        }
        return Answer.json(success());
    }

    /**
     * A lookup a signed-in user made (Catalogue: a product by barcode or master id, a deal's details),
     * given as the history entry it makes: it goes on top of the user's history unless the newest
     * entry names the same item. Nothing without the login id of a known user.
     */
    synchronized void lookedUp(Request r, Object... keysAndValues) throws IOException {
        // Uses no account(): a subscriber, or a login without an Account such as a deleted one,
        // records nothing and is not refused.
        Account account = accounts.get("login:" + string(r.header("loginId")));
        if (account == null) {
            return;
        }
        Map<String, Object> entry = entry(map(keysAndValues));
        Map<String, Object> newest = account.history.isEmpty() ? null : account.history.get(account.history.size() - 1);
        // Only the newest entry is compared, on type, newsId and upc, so viewing deal A, then B,
        // then A again records three entries.
        if (newest != null && newest.get("historyType").equals(entry.get("historyType"))
                && string(newest.get("newsId")).equals(string(entry.get("newsId")))
                && string(newest.get("upc")).equals(string(entry.get("upc")))) {
            return;
        }
        add(account, entry);
    }

    /** An entry as sent, its values as text; what it leaves out filled from the deal or product it names. */
    private static Map<String, Object> entry(Map<String, Object> in) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            // Every value sent is kept as text, including keys the app does not read.
            entry.put(e.getKey(), string(e.getValue()));
        }
        // The deal fills first, and fill only sets empty keys, so a deal's title or category wins
        // over the product's.
        Map<String, Object> deal = Catalogue.deal(string(in.get("newsId")));
        if (deal != null) {
            fill(entry, "title", deal.get("title"), "shortTitle", deal.get("shortTitle"), "imageUrl", deal.get("picture"),
                    "salePrice", deal.get("salePrice"), "category", deal.get("category"), "publishDate", deal.get("pubDate"),
                    "expiration", deal.get("expirationDate"), "shipping", deal.get("shipping"),
                    "description", deal.get("content"), "buyUrl", Catalogue.dealLink(deal) + "/buy",
                    "manuPartNumber", deal.get("manupartnum"), "upc", deal.get("upcBarCode"), "brand", deal.get("brand"),
                    "vendor", deal.get("vendor"));
        }
        // The product is found from the upc that was sent, not from one the deal just filled in,
        // so a deal entry without a upc gets no product fields.
        Map<String, Object> product = Catalogue.empty(string(in.get("upc"))) ? null
                : Catalogue.productByUpc(string(in.get("upc")));
        if (product != null) {
            fill(entry, "title", product.get("title"), "imageUrl", Catalogue.imageUrl(product),
                    "price", product.get("price"), "category", product.get("category"),
                    "description", product.get("description"), "manuPartNumber", product.get("mpn"),
                    "brand", product.get("brand"));
        }
        return entry;
    }

    /** Stores the entry as the newest; the server gives id and date. */
    private void add(Account account, Map<String, Object> entry) {
        // Any historyId sent is replaced, while a creationDate sent is kept and today is used only
        // when it is empty.
        entry.put("historyId", String.valueOf(historyIds.getAndIncrement()));
        fill(entry, "creationDate", today());
        account.history.add(entry);
    }

    private static void fill(Map<String, Object> entry, Object... keysAndValues) {
        // Reads the arguments as key, value pairs; a key left without a value is skipped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Only keys whose current value Catalogue.empty judges empty are filled, so values the
            // sender gave win.
            if (Catalogue.empty(string(entry.get(keysAndValues[i])))) {
                entry.put((String) keysAndValues[i], string(keysAndValues[i + 1]));
            }
        }
    }

    /** DELETE /history/<id>[,<id>...] or /history/All. */
    synchronized Answer deleteHistory(Request r) {
        StandInServer.expect(r, "DELETE");
        Account account = account(r);
        // Read like the ids of alert: URL-decoded, with "All" clearing everything.
        String ids = URLDecoder.decode(r.path.substring("/history/".length()), StandardCharsets.UTF_8).trim();
        if (ids.equals("All")) {
            account.history.clear();
            return Answer.json(success());
        }
        List<Map<String, Object>> gone = new ArrayList<>();
        for (String id : ids.split(",")) {
            // Any unknown id fails the whole request before anything is removed.
            Map<String, Object> entry = Catalogue.find(account.history, "historyId", id.trim());
            if (entry == null) {
                return Answer.json(failure("404", "The history entry " + id.trim() + " no longer exists."));
            }
            gone.add(entry);
        }
        // removeAll matches by equals, but each entry carries its own historyId, so only the named
        // entries go.
        account.history.removeAll(gone);
        return Answer.json(success());
    }
}
