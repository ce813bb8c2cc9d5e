// Stands in for the backend's store actions: vendors, categories and products from store.json, orders kept in memory.
package com.selmetec.mookieapp.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.selmetec.mookieapp.server.MookieServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MookieStore {
    private final Map<Integer, JsonObject> vendors = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), products = new LinkedHashMap<>();
    /** Orders by id, and the shipping address each user saved, by user id. */
    public final Map<Integer, JsonObject> orders = new LinkedHashMap<>(), addresses = new HashMap<>();
    private int lastId;

    MookieStore() {
        JsonObject data = new JsonParser().parse(new InputStreamReader(MookieStore.class.getResourceAsStream("/store.json"), UTF_8)).getAsJsonObject();
        load(data, "vendors", vendors);
        load(data, "categories", categories);
        load(data, "products", products);
    }

    // ids by position in the file, created a day apart
    private static void load(JsonObject data, String key, Map<Integer, JsonObject> table) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            JsonObject r = e.getAsJsonObject();
            r.addProperty("id", table.size() + 1);
            r.addProperty("created_at", 1704067200L + 86400L * table.size());
            r.add("updated_at", r.get("created_at"));
            table.put(table.size() + 1, r);
        }
    }

    JsonElement action(String action, Map<String, String> q, int uid, String email) {
        if (!action.equals("storeGetProductList") && num(q, "userProfile") != uid) {
            throw new Fail(-9);
        }
        switch (action) {
            case "storeGetProductList" -> {
                return arr(page(products.values().stream().filter(p -> (!q.containsKey("vendor") || str(p, "vendor_id").equals(q.get("vendor")))
                        && (!q.containsKey("category") || str(p, "category_id").equals(q.get("category")))
                        && (!"1".equals(q.get("onlyFeatured")) || num(p, "is_featured") == 1)), "created_at", q).stream().map(this::productJson));
            }
            case "storeGetOrderHistory" -> {
                return arr(page(orders.values().stream().filter(o -> num(o, "user_profile_id") == uid && str(o, "status").equals("charged")),
                        "updated_at", q).stream().map(this::orderJson));
            }
            case "storeCreateNewOrder" -> {
                JsonObject o = row(), vendor = null;
                JsonArray items = new JsonArray();
                for (String item : req(q, "items").split(",")) {
                    String[] productQuantity = item.split(":");
                    JsonObject p = get(products, Map.of("id", productQuantity[0]), "id"), i = row();
                    i.addProperty("product_id", id(p));
                    i.add("unit_price", p.get("unit_price"));
                    i.add("unit_price_currency", p.get("unit_price_currency"));
                    i.addProperty("quantity", Integer.parseInt(productQuantity[1]));
                    items.add(i);
                    vendor = vendors.get(num(p, "vendor_id"));
                }
                o.addProperty("user_profile_id", uid);
                o.addProperty("status", "new");
                o.addProperty("xrate", Double.parseDouble(req(q, "xRate")));
                o.add("shipping_details", vendor.get("shipping_details"));
                o.add("shipping_price", vendor.get("shipping_price"));
                o.add("shipping_price_currency", vendor.get("shipping_price_currency"));
                o.add("items", items);
                orders.put(id(o), o);
                return orderJson(o);
            }
            case "storeUpdateShippingAddress" -> {
                addresses.put(uid, address(q));
                return null;
            }
            case "storeAbortOrder", "storeOrderSubmit" -> {
                JsonObject o = get(orders, q, "order");
                if (num(o, "user_profile_id") != uid || !Set.of("new", "charge_fail").contains(str(o, "status"))) {
                    throw new Fail(-9);
                }
                o.addProperty("updated_at", now());
                if (action.equals("storeAbortOrder")) {
                    o.addProperty("status", "aborted");
                    return new JsonPrimitive("aborted");
                }
                o.add("shipping_address", address(q));
                o.addProperty("note_to_seller", q.get("message"));
                // Billing is not rebuilt: a card token pays when the amount is the order's total in US cents, at the order's rate.
                double total = num(o, "shipping_price");
                for (JsonElement i : o.getAsJsonArray("items")) {
                    total += num(i.getAsJsonObject(), "unit_price") * num(i.getAsJsonObject(), "quantity");
                }
                if (Math.round(Math.round(total / dbl(o, "xrate") * 100.0) / 100.0 * 100.0) != Long.parseLong(req(q, "amount"))) {
                    o.addProperty("status", "charge_fail");
                    return new JsonPrimitive("CHARGE_FAIL");
                }
                JsonObject charge = new JsonObject();
                charge.addProperty("created_at", now());
                charge.addProperty("receipt_number", String.format("%06d", id(o)));
                charge.addProperty("receipt_email", email);
                // the card behind the token is not known here
                charge.addProperty("card_brand", "Unknown");
                charge.addProperty("card_last4", "");
                charge.addProperty("source", req(q, "source"));
                o.addProperty("status", "charged");
                o.add("charge_info", charge);
                return new JsonPrimitive("CHARGE_OK:" + str(charge, "receipt_number"));
            }
            default -> throw new Fail(-3);
        }
    }

    private JsonObject row() {
        JsonObject r = new JsonObject();
        r.addProperty("id", ++lastId);
        r.addProperty("created_at", now());
        r.addProperty("updated_at", now());
        return r;
    }

    private static JsonObject address(Map<String, String> q) {
        JsonObject a = new JsonObject();
        for (String key : new String[] {"country", "fullName", "street", "aptSuiteNum", "city", "stateProvince", "postalCode"}) {
            a.addProperty(key, q.get(key));
        }
        return a;
    }

    private JsonObject productJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.add("vendor", vendors.get(num(p, "vendor_id")));
        o.add("category", categories.get(num(p, "category_id")));
        return o;
    }

    private JsonObject orderJson(JsonObject o) {
        JsonObject r = o.deepCopy();
        for (JsonElement i : r.getAsJsonArray("items")) {
            i.getAsJsonObject().add("product", productJson(products.get(num(i.getAsJsonObject(), "product_id"))));
        }
        return r;
    }
}
