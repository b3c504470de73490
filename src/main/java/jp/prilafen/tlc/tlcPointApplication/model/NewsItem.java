/*
 * Holds one news entry. optString turns each missing key into an empty string, so fromJson needs
 * no throws clause.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.io.Serializable;

import org.json.JSONObject;

public class NewsItem implements Serializable {
    public String title = "";
    public String url = "";
    public String pubDate = "";

    public static NewsItem fromJson(JSONObject jsonObj) {
        NewsItem item = new NewsItem();

        item.title = jsonObj.optString("title");
        item.url = jsonObj.optString("url");
        item.pubDate = jsonObj.optString("pubDate");

        return item;
    }
}
