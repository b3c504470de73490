/*
 * Holds one inbox message and fills it from a JSON object. The keys id, title, text, pushDatetime
 * and isRead are required, and any one of them missing throws JSONException.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement implements Serializable {
    public String id = "";
    public String title = "";
    public String text = "";
    public String richTextUrl = "";
    public String pushDatetime = "";
    public boolean isRead = false;
    public String isGroup = "";

    public static Announcement fromJson(JSONObject jsonObj) throws JSONException {
        Announcement item = new Announcement();

        item.id = jsonObj.getString("id");
        item.title = jsonObj.getString("title");
        item.text = jsonObj.getString("text");

        // The rich text link is optional: if richTextContent or its url is absent, the field is
        // set to an empty string instead of failing the parse.
        try {
            JSONObject richTextContent = jsonObj.getJSONObject("richTextContent");
            item.richTextUrl = richTextContent.getString("url");
        }
        catch( JSONException ex ){
            item.richTextUrl = "";
        }

        // 画像・動画コンテンツは読み取るのみで保持しない
        try {
            // Errors in this block and the next are swallowed, so a missing or malformed image or
            // video block never stops the parse.
            JSONObject imageContent = jsonObj.getJSONObject("imageContent");
            imageContent.getString("url");
        }
        catch( JSONException ex ){
        }

        try {
            JSONObject videoContent = jsonObj.getJSONObject("videoContent");
            videoContent.getString("url");
        }
        catch( JSONException ex ){
        }

        item.pushDatetime = jsonObj.getString("pushDatetime");
        item.isRead = jsonObj.getBoolean("isRead");

        return item;
    }
}
