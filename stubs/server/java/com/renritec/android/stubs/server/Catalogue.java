/*
 * Part of the stand-in for the deals server (see StandInServer): the calls that read the catalogue
 * in stubs/server/data/ and keep nothing per user: the deal category feed and the deal feeds, product
 * search with paging, search hints, product lookup by UPC or master id, deal details, the stores
 * that stock a product near a point or zip code, local coupons and stores near a point or zip code,
 * one store's coupons, the shopping-alert categories, the filter rules and the feed error report.
 * Every answer is worked out from the request and the data; a request that names nothing there gets
 * the empty answer or a Failure (HTTP 200, response_status "Failure", error_code, error_msg). A product
 * or deal a signed-in user looks up goes to its history (Accounts.lookedUp).
 */
package com.renritec.android.stubs.server;

import static com.renritec.android.stubs.server.StandInServer.data;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Catalogue {

    /** Results per page of /search. */
    static final int SEARCH_PAGE = 3;
    /** Miles within which a store counts as near for a product lookup (the app's default radius). */
    static final double LOCAL_RADIUS = 10;
    /** Search hints per answer. */
    static final int MAX_HINTS = 10;

    private final Accounts accounts;

    Catalogue(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Map<String, Route> routes) {
        routes.put("www.dealhub.example /feeds/categories_android.json", this::categories);
        routes.put("www.dealhub.example /", this::feed);
        routes.put("api.shop.example /search", this::search);
        routes.put("api.shop.example /hints", this::hints);
        routes.put("api.shop.example /scan", this::scan);
        routes.put("api.shop.example /searchDetail", this::searchDetail);
        routes.put("api.shop.example /newsdetails", this::newsDetails);
        routes.put("api.shop.example /local/inventory", this::inventory);
        routes.put("api.dealfinder.example /local/coupons", this::coupons);
        routes.put("api.dealfinder.example /local/stores", this::stores);
        routes.put("api.dealfinder.example /local/storecoupons", this::storeCoupons);
        routes.put("api.dealhub.example /alerts/categories", this::alertCategories);
        routes.put("www.dealfinder.example /Filter_Rule.json", this::filterRules);
        routes.put("www.dealfinder.example /apperror.php", this::feedError);
        routes.put("localhost /_standin/apperrors", this::errorReports);
    }

    // ---------------------------------------------------------------- data

    static List<Map<String, Object>> objects(String file, String key) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data(file).get(key))) {
            out.add(object(o));
        }
        return out;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) {
            if (string(item.get(key)).equals(value)) {
                return item;
            }
        }
        return null;
    }

    static Map<String, Object> seller(String id) throws IOException {
        return object(object(data("products.json").get("sellers")).get(id));
    }

    static Map<String, Object> product(String id) throws IOException {
        return find(objects("products.json", "products"), "id", id);
    }

    /** By UPC-A or its EAN-13 form (leading zeros do not count). */
    static Map<String, Object> productByUpc(String code) throws IOException {
        String digits = code.replaceFirst("^0+", "");
        for (Map<String, Object> p : objects("products.json", "products")) {
            if (!digits.isEmpty() && string(p.get("upc")).replaceFirst("^0+", "").equals(digits)) {
                return p;
            }
        }
        return null;
    }

    static Map<String, Object> deal(String newsId) throws IOException {
        return find(objects("deals.json", "deals"), "newsId", newsId);
    }

    static Map<String, Object> store(String id) throws IOException {
        return find(objects("stores.json", "stores"), "id", id);
    }

    static Set<String> words(Object... texts) {
        Set<String> words = new LinkedHashSet<>();
        for (Object text : texts) {
            for (String w : string(text).toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static double number(Object text) {
        try {
            return Double.parseDouble(string(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- places

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double miles(double[] point, Map<String, Object> store) {
        return miles(point[0], point[1], ((Number) store.get("lat")).doubleValue(),
                ((Number) store.get("lon")).doubleValue());
    }

    /**
     * The point a request names: lat and lon, or a zip code (zipcode or zip) of zips.json; null when
     * it names none. Unreadable coordinates or an unknown zip code refuse the request.
     */
    static double[] point(Map<String, String> params) throws IOException {
        String lat = params.get("lat"), lon = params.get("lon");
        if (!empty(lat) && !empty(lon)) {
            try {
                return new double[] {Double.parseDouble(lat), Double.parseDouble(lon)};
            } catch (NumberFormatException e) {
                throw new Refusal("400", "The location " + lat + "," + lon + " is not valid.");
            }
        }
        String zip = params.containsKey("zipcode") ? params.get("zipcode") : params.get("zip");
        if (!empty(zip)) {
            Map<String, Object> z = object(object(data("zips.json").get("zips")).get(zip.trim()));
            if (z.isEmpty()) {
                throw new Refusal("400", "The zip code " + zip + " is not known.");
            }
            return new double[] {((Number) z.get("lat")).doubleValue(), ((Number) z.get("lon")).doubleValue()};
        }
        return null;
    }

    static double[] requiredPoint(Map<String, String> params) throws IOException {
        double[] point = point(params);
        if (point == null) {
            throw new Refusal("400", "Your location is not known. Please enter a zip code.");
        }
        return point;
    }

    static double radius(Request r) {
        String radius = r.param("radius");
        try {
            double miles = Double.parseDouble(string(radius));
            if (miles > 0) {
                return miles;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal("400", "The distance " + radius + " is not valid.");
    }

    /** The stores within miles of the point, nearest first. */
    static List<Map<String, Object>> storesNear(double[] point, double radius) throws IOException {
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> s : objects("stores.json", "stores")) {
            if (miles(point, s) <= radius) {
                near.add(s);
            }
        }
        near.sort(Comparator.comparingDouble(s -> miles(point, s)));
        return near;
    }

    static Map<String, Object> stock(Map<String, Object> store, String productId) {
        return find(objectList(store.get("inventory")), "productId", productId);
    }

    static List<Map<String, Object>> objectList(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list(o)) {
            out.add(object(item));
        }
        return out;
    }

    static String address(Map<String, Object> store) {
        return store.get("address") + ", " + store.get("city") + ", " + store.get("state") + " " + store.get("zipcode");
    }

    // ---------------------------------------------------------------- items, as the parsers read them

    static String imageUrl(Map<String, Object> product) {
        return "https://images.example/p/" + product.get("id") + ".png";
    }

    static String thumbnailUrl(Map<String, Object> product) {
        return "https://images.example/p/" + product.get("id") + "_t.png";
    }

    static String couponImageUrl(Map<String, Object> coupon) {
        return "https://images.example/c/" + coupon.get("id") + ".png";
    }

    static String dealLink(Map<String, Object> deal) {
        return "https://www.dealhub.example/deals/" + deal.get("newsId");
    }

    /**
     * The product's local offers link: its id when a store within LOCAL_RADIUS of the point stocks
     * it (any store when no point is given), otherwise "-1" (no link).
     */
    static String localOfferId(Map<String, Object> product, double[] point) throws IOException {
        String id = string(product.get("id"));
        for (Map<String, Object> s : objects("stores.json", "stores")) {
            if (stock(s, id) != null && (point == null || miles(point, s) <= LOCAL_RADIUS)) {
                return id;
            }
        }
        return "-1";
    }

    /** A product of a search or lookup (ResultsParser): its lowest online price, its seller count. */
    static Map<String, Object> productItem(Map<String, Object> p, double[] point) throws IOException {
        List<Map<String, Object>> offers = objectList(p.get("offers"));
        double lowest = Double.MAX_VALUE;
        for (Map<String, Object> o : offers) {
            lowest = Math.min(lowest, number(o.get("price")));
        }
        String id = string(p.get("id"));
        return map("itemId", id, "title", p.get("title"), "shortTitle", p.get("title"),
                "description", p.get("description"), "price", offers.isEmpty() ? p.get("price") : money(lowest),
                "sellersCount", String.valueOf(offers.size()), "brand", p.get("brand"), "upc", p.get("upc"),
                "manufacturerPartNumber", p.get("mpn"), "thumbnailUrl", thumbnailUrl(p), "imageUrl", imageUrl(p),
                "localOfferId", localOfferId(p, point), "newsId", "-1", "flagged", false, "adType", "",
                "categoryName", p.get("category"), "shareUrl", "https://www.dealhub.example/products/" + id,
                "providerName", "", "bottomBarText", "", "bottomBarUrl", "");
    }

    /** A deal among search results: it opens by its news id (its product's id, if any, as item id). */
    static Map<String, Object> dealResultItem(Map<String, Object> d) throws IOException {
        Map<String, Object> p = empty(string(d.get("upcBarCode"))) ? null : productByUpc(string(d.get("upcBarCode")));
        return map("itemId", p != null ? p.get("id") : d.get("newsId"), "title", d.get("title"),
                "shortTitle", d.get("shortTitle"), "description", d.get("content"), "price", d.get("salePrice"),
                "sellersCount", "1", "brand", d.get("brand"), "upc", d.get("upcBarCode"),
                "manufacturerPartNumber", d.get("manupartnum"), "thumbnailUrl", d.get("picture"),
                "imageUrl", d.get("picture"), "localOfferId", "-1", "newsId", d.get("newsId"), "flagged", false,
                "adType", "", "shipping", d.get("shipping"), "expiration", d.get("expirationDate"),
                "publishDate", d.get("pubDate"), "categoryName", d.get("category"), "shareUrl", dealLink(d),
                "providerName", d.get("vendor"), "bottomBarText", "", "bottomBarUrl", "");
    }

    /** A deal of a feed (DealsParser). */
    static Map<String, Object> feedItem(Map<String, Object> d) {
        return map("newsId", d.get("newsId"), "title", d.get("title"), "shortTitle", d.get("shortTitle"),
                "iconUrl", d.get("picture"), "salePrice", d.get("salePrice"), "shipping", d.get("shipping"),
                "publishDate", d.get("pubDate"), "expiration", d.get("expirationDate"),
                "categoryName", d.get("category"), "description", d.get("content"),
                "buyUrl", dealLink(d) + "/buy", "manuPartNumber", d.get("manupartnum"));
    }

    /**
     * A product's offers (priority "a": the deals on its UPC, "b": its online sellers), each priority
     * ranked (quality 1, 2, ...) by price, total price for the sellers.
     */
    static List<Object> offers(Map<String, Object> p) throws IOException {
        List<Map<String, Object>> deals = new ArrayList<>();
        for (Map<String, Object> d : objects("deals.json", "deals")) {
            if (!empty(string(d.get("upcBarCode"))) && string(d.get("upcBarCode")).equals(string(p.get("upc")))) {
                deals.add(d);
            }
        }
        deals.sort(Comparator.comparingDouble(d -> number(d.get("salePrice"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : deals) {
            out.add(map("offerId", "d" + d.get("newsId"), "sellerName", d.get("vendor"), "price", d.get("salePrice"),
                    "totalPrice", d.get("salePrice"), "buyUrl", dealLink(d) + "/buy", "dealNewsId", d.get("newsId"),
                    "dealTitle", d.get("title"), "dealShortTitle", d.get("shortTitle"),
                    "dealManuPartNumber", d.get("manupartnum"), "dealUpc", d.get("upcBarCode"),
                    "dealBuyUrl", dealLink(d) + "/buy", "dealIconUrl", d.get("picture"), "dealShipping", d.get("shipping"),
                    "dealListPrice", p.get("price"), "dealExpiration", d.get("expirationDate"),
                    "dealPublishDate", d.get("pubDate"), "dealCategoryName", d.get("category"),
                    "dealVendor", d.get("vendor"), "dealSalePrice", d.get("salePrice"), "dealDescription", d.get("content"),
                    "priority", "a", "quality", out.size() + 1));
        }
        List<Map<String, Object>> sellers = objectList(p.get("offers"));
        sellers.sort(Comparator.comparingDouble(o -> number(o.get("price")) + number(o.get("shipping"))));
        int rank = 0;
        for (Map<String, Object> o : sellers) {
            String sid = string(o.get("seller"));
            Map<String, Object> s = seller(sid);
            out.add(map("offerId", p.get("id") + "-" + sid, "sellerName", s.get("name"), "sellerLogoUrl", s.get("icon"),
                    "sellerRating", s.get("rating"), "sellerReviewCount", s.get("reviews"), "price", o.get("price"),
                    "totalPrice", money(number(o.get("price")) + number(o.get("shipping"))),
                    "shippingCost", o.get("shipping"), "tax", "", "condition", "New",
                    "buyUrl", "https://www.dealhub.example/buy/" + p.get("id") + "/" + sid,
                    "availability", o.get("availability"), "priority", "b", "quality", ++rank));
        }
        return out;
    }

    // ---------------------------------------------------------------- deal feeds

    /** The device category feed (CategoryWorker): titles and links, in the data's order. */
    Answer categories(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> c : objects("deals.json", "categories")) {
            categories.add(map("title", c.get("title"), "link", c.get("link")));
        }
        return Answer.json(categories.isEmpty() ? failure("404", "No categories") : success("categories", categories));
    }

    /** A category's deal feed (DealsWorker), named by its link; any other path: Failure, no deals. */
    Answer feed(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String link = r.path.substring(1);
        if (link.isEmpty() || find(objects("deals.json", "categories"), "link", link) == null) {
            return Answer.json(failure("404", "There is no deal feed " + r.path + "."));
        }
        List<Object> deals = new ArrayList<>();
        for (Map<String, Object> d : objects("deals.json", "deals")) {
            if (list(d.get("feeds")).contains(link)) {
                deals.add(feedItem(d));
            }
        }
        return Answer.json(success("deals", deals));
    }

    /** One deal in full (NewsDetailWorker). */
    Answer newsDetails(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        Map<String, Object> d = deal(string(r.param("newsId")));
        if (d == null) {
            return Answer.json(failure("404", "This deal is no longer available."));
        }
        accounts.lookedUp(r, "historyType", "NewsHistory", "newsId", d.get("newsId"));
        return Answer.json(success("NewsDetails", map("newsId", d.get("newsId"), "title", d.get("title"),
                "shortTitle", d.get("shortTitle"), "content", d.get("content"), "picture", d.get("picture"),
                "link", dealLink(d) + "/buy", "salePrice", d.get("salePrice"), "shipping", d.get("shipping"),
                "pubDate", d.get("pubDate"), "expirationDate", d.get("expirationDate"), "category", d.get("category"),
                "manupartnum", d.get("manupartnum"), "upcBarCode", d.get("upcBarCode"), "brand", d.get("brand"),
                "guid", dealLink(d), "vendor", d.get("vendor"))));
    }

    // ---------------------------------------------------------------- search

    /**
     * Products, then deals, having every word of searchtext; page n of SEARCH_PAGE results. page in
     * the answer is the page to ask next ("0": no more), start the number of this page's first
     * result, end that of its last (results shown so far), offset the results before the next page.
     */
    Answer search(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String text = string(r.param("searchtext")).trim();
        Set<String> query = words(text);
        if (query.isEmpty()) {
            return Answer.json(failure("400", "Please enter a product name, brand or barcode."));
        }
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> p : objects("products.json", "products")) {
            if (words(p.get("title"), p.get("brand"), p.get("category"), p.get("mpn"), p.get("upc"),
                    String.join(" ", objectStrings(p.get("keywords")))).containsAll(query)) {
                results.add(productItem(p, null));
            }
        }
        int products = results.size();
        for (Map<String, Object> d : objects("deals.json", "deals")) {
            if (words(d.get("title"), d.get("brand"), d.get("category"), d.get("manupartnum"), d.get("upcBarCode"),
                    d.get("vendor")).containsAll(query)) {
                results.add(dealResultItem(d));
            }
        }
        if (results.isEmpty()) {
            return Answer.json(failure("404", "No results were found for \"" + text + "\"."));
        }
        int page;
        try {
            page = Integer.parseInt(string(r.param("page")).trim());
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            return Answer.json(failure("400", "The page " + r.param("page") + " is not valid."));
        }
        int n = results.size();
        int from = Math.min((page - 1) * SEARCH_PAGE, n), to = Math.min(from + SEARCH_PAGE, n);
        return Answer.json(success("page", to < n ? String.valueOf(page + 1) : "0", "numResults", String.valueOf(n),
                "newsResults", String.valueOf(n - products), "extResults", "0", "offset", String.valueOf(to),
                "start", String.valueOf(from < to ? from + 1 : 0), "end", String.valueOf(to),
                "search_list", new ArrayList<>(results.subList(from, to))));
    }

    static List<String> objectStrings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object item : list(o)) {
            out.add(string(item));
        }
        return out;
    }

    /** Keywords and brands starting with text, in alphabetical order. */
    Answer hints(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String prefix = string(r.param("text")).trim().toLowerCase(Locale.ROOT);
        if (prefix.isEmpty()) {
            return Answer.json(failure("400", "No text to complete."));
        }
        Set<String> hints = new TreeSet<>();
        for (Map<String, Object> p : objects("products.json", "products")) {
            List<String> candidates = objectStrings(p.get("keywords"));
            candidates.add(string(p.get("brand")));
            for (String c : candidates) {
                if (c.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    hints.add(c.toLowerCase(Locale.ROOT));
                }
            }
        }
        List<Object> list = new ArrayList<>(hints);
        return Answer.json(success("search_hint_list", list.subList(0, Math.min(MAX_HINTS, list.size()))));
    }

    // ---------------------------------------------------------------- product lookup

    /** By barcode (ProductDetailWorker): an unknown one gives Success with no product (the app's 500U). */
    Answer scan(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String code = string(r.param("upccode")).trim();
        if (code.isEmpty()) {
            return Answer.json(failure("400", "No barcode was given."));
        }
        return lookup(r, productByUpc(code), code);
    }

    /** By master id, the itemId of a search result: an unknown one gives Success with no product (501U). */
    Answer searchDetail(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String id = string(r.param("masterId")).trim();
        if (id.isEmpty()) {
            return Answer.json(failure("400", "No product was named."));
        }
        return lookup(r, product(id), null);
    }

    /** scanCode: the barcode asked for, null for a lookup by id (the history then keeps the product's UPC). */
    private Answer lookup(Request r, Map<String, Object> p, String scanCode) throws IOException {
        if (p == null) {
            return Answer.json(success("search_list", new ArrayList<>(), "offer_list", new ArrayList<>()));
        }
        accounts.lookedUp(r, "historyType", "ProductHistory", "itemId", p.get("id"), "upc", p.get("upc"),
                "scanCode", scanCode == null ? p.get("upc") : scanCode);
        double[] point;
        try {
            point = point(r.params);
        } catch (Refusal e) {
            // an unknown zip: no store counts as near
            point = new double[] {Double.NaN, Double.NaN};
        }
        return Answer.json(success("search_list", Collections.singletonList(productItem(p, point)),
                "offer_list", offers(p)));
    }

    // ---------------------------------------------------------------- local: stores, stock, coupons

    /** The stores within radius of the point or zip that stock the product (LocalOffersWorker), nearest first. */
    Answer inventory(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String productId = string(r.param("productId"));
        Map<String, Object> p = product(productId);
        if (p == null) {
            return Answer.json(failure("404", "The product " + productId + " is not known."));
        }
        double radius = radius(r);
        double[] point = requiredPoint(r.params);
        List<Object> offers = new ArrayList<>(), stores = new ArrayList<>();
        for (Map<String, Object> s : storesNear(point, radius)) {
            Map<String, Object> stock = stock(s, productId);
            if (stock == null) {
                continue;
            }
            String icon = string(seller(string(s.get("seller"))).get("icon"));
            offers.add(map("offerId", s.get("id") + "-" + productId, "sellerName", s.get("name"), "sellerLogoUrl", icon,
                    "price", stock.get("price"), "totalPrice", stock.get("price"), "shippingCost", "0.00",
                    "condition", "New", "availability", stock.get("available"), "storeId", s.get("id"),
                    "storeIcon", icon, "storeName", s.get("name"), "priority", "z", "quality", offers.size() + 1));
            stores.add(map("id", s.get("id"), "address", s.get("address"), "city", s.get("city"),
                    "state", s.get("state"), "zipcode", s.get("zipcode"), "phone", s.get("phone"),
                    "available", stock.get("available")));
        }
        if (offers.isEmpty()) {
            return Answer.json(failure("404", "No store within " + r.param("radius") + " miles has this product."));
        }
        return Answer.json(success("localOffers", offers, "storeLocation", stores));
    }

    /**
     * Coupons of the stores within radius (LocalDealsWorker, a POST: the point may come in the form
     * instead of the query), nearest store first; food=1: food coupons only.
     */
    Answer coupons(Request r) throws IOException {
        StandInServer.expect(r, "POST", "GET");
        double radius = radius(r);
        double[] point = point(r.params);
        if (point == null) {
            point = requiredPoint(r.form());
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> s : storesNear(point, radius)) {
            for (Map<String, Object> c : couponsOf(s, r)) {
                items.add(couponItem(c, s, point));
            }
        }
        return Answer.json(success("localDeals", items));
    }

    /** The stores within radius that have coupons (food=1: food coupons), nearest first. */
    Answer stores(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        double radius = radius(r);
        double[] point = requiredPoint(r.params);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> s : storesNear(point, radius)) {
            int coupons = couponsOf(s, r).size();
            if (coupons > 0) {
                String icon = string(seller(string(s.get("seller"))).get("icon"));
                items.add(map("storeName", s.get("name"), "title", s.get("name"),
                        "description", coupons + (coupons == 1 ? " coupon" : " coupons"), "imageUrl", icon,
                        "storeLogoUrl", icon, "address", address(s), "distance", String.format(Locale.US, "%.1f", miles(point, s)),
                        "phone", s.get("phone"), "latitude", string(s.get("lat")), "longitude", string(s.get("lon")),
                        "detailLink", "stores/" + s.get("id")));
            }
        }
        return Answer.json(success("localDeals", items));
    }

    /** One store's coupons, the store named by its link (stores/<id>); a point, if any, gives distances. */
    Answer storeCoupons(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        String link = string(r.param("link"));
        Map<String, Object> s = link.startsWith("stores/") ? store(link.substring(7)) : null;
        if (s == null) {
            return Answer.json(failure("404", "The store " + link + " is not known."));
        }
        double[] point = point(r.params);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> c : couponsOf(s, r)) {
            items.add(couponItem(c, s, point));
        }
        return Answer.json(success("localDeals", items));
    }

    private static List<Map<String, Object>> couponsOf(Map<String, Object> store, Request r) throws IOException {
        boolean food = "1".equals(r.param("food"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : objects("localdeals.json", "coupons")) {
            if (string(c.get("store")).equals(string(store.get("id"))) && (!food || Boolean.TRUE.equals(c.get("food")))) {
                out.add(c);
            }
        }
        return out;
    }

    private static Map<String, Object> couponItem(Map<String, Object> c, Map<String, Object> s, double[] point)
            throws IOException {
        String base = "https://www.dealfinder.example/coupons/" + c.get("id");
        String web = empty(string(c.get("webUrl"))) ? base + ".html" : string(c.get("webUrl"));
        return map("storeName", s.get("name"), "title", c.get("title"), "description", c.get("description"),
                "discount", c.get("discount"), "expiration", c.get("expiration"), "couponWebUrl", web,
                "couponPdfUrl", Boolean.TRUE.equals(c.get("pdf")) ? base + ".pdf" : "", "couponCode", c.get("code"),
                "imageUrl", couponImageUrl(c), "storeLogoUrl", seller(string(s.get("seller"))).get("icon"),
                "address", address(s), "distance", point == null ? "" : String.format(Locale.US, "%.1f", miles(point, s)),
                "phone", s.get("phone"), "latitude", string(s.get("lat")), "longitude", string(s.get("lon")),
                "detailLink", "stores/" + s.get("id"));
    }

    // ---------------------------------------------------------------- the rest

    /** The categories a shopping alert can name (AlertCategoryWorker). */
    Answer alertCategories(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> c : objects("alert_categories.json", "categories")) {
            categories.add(map("id", c.get("id"), "name", c.get("name")));
        }
        return Answer.json(categories.isEmpty() ? failure("404", "No alert categories")
                : success("alert_category_list", categories));
    }

    Answer filterRules(Request r) throws IOException {
        StandInServer.expect(r, "GET");
        List<Object> rules = list(data("filter_rules.json").get("rules"));
        return Answer.json(rules.isEmpty() ? failure("404", "No filter rules") : success("rules", rules));
    }

    /** The error reports accepted so far (id and data), oldest first. */
    private final List<Object> errorReports = Collections.synchronizedList(new ArrayList<Object>());

    /** A feed error report (FeedErrorWorker): an empty one is refused, any other is recorded. */
    Answer feedError(Request r) {
        StandInServer.expect(r, "GET");
        String data = string(r.param("data")).trim();
        if (data.isEmpty()) {
            return Answer.json(failure("400", "Empty error report"));
        }
        errorReports.add(map("id", string(r.param("id")), "data", data));
        System.out.println("stand-in server: error report " + string(r.param("id")) + ": " + data.replace('\n', ' '));
        return Answer.json(success());
    }

    /** What the tests read back: the error reports recorded. */
    Answer errorReports(Request r) {
        StandInServer.expect(r, "GET");
        synchronized (errorReports) {
            return Answer.json(map("reports", new ArrayList<Object>(errorReports)));
        }
    }
}
