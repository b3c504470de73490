/*
 * Parses the "data" array of a JSON object into Announcement entries in their original order.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationList {

    public ArrayList<Announcement> messages = new ArrayList<>();

    public static InformationList fromJson(JSONObject jsonObj) throws JSONException {
        InformationList messageList = new InformationList();

        JSONArray messages = jsonObj.getJSONArray("data");
        messageList.messages = new ArrayList<>();

        // A single malformed message throws JSONException, and the whole list is discarded with no
        // partial result.
        for( int i = 0 ; i < messages.length() ; i++ ){
            Announcement item = Announcement.fromJson(messages.getJSONObject(i));
            messageList.messages.add(item);
        }

        return messageList;
    }
}
