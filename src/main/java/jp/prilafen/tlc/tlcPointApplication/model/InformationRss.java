/*
 * Turns the information feed JSON into an InformationRss holding Item objects with date, title and
 * url strings. The outer fromJson walks the items array in order and passes each entry to
 * Item.fromJson.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The information feed: an "items" array whose entries carry date ("yyyy-MM-dd"), title and url.
 */
public class InformationRss {

    /**
     * Empty until fromJson fills it, one Item for each array entry, in array order.
     */
    public List<Item> items = new ArrayList<>();

    public static class Item {
        /**
         * These empty defaults last only on an Item built directly; fromJson overwrites all three
         * fields.
         */
        public String date = "";
        public String title = "";
        public String url = "";

        /**
         * All three keys are required, and a missing one throws JSONException.
         */
        public static Item fromJson(JSONObject jsonObj) throws JSONException {
            Item item = new Item();

            item.date = jsonObj.getString("date");
            item.title = jsonObj.getString("title");
            item.url = jsonObj.getString("url");

            return item;
        }
    }

    /**
     * The items array is required. Any bad entry aborts the whole parse.
     */
    public static InformationRss fromJson(JSONObject jsonObj) throws JSONException {
        InformationRss rss = new InformationRss();

        JSONArray items = jsonObj.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // getJSONObject throws when an entry is not an object, so a bare string in the array
            // also fails the parse.
            rss.items.add(Item.fromJson(items.getJSONObject(i)));
        }

        return rss;
    }
}
