/*
 * Parses a point history page into the reported count and the PointDetail entries.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryList {
    public int count = 0;
    public ArrayList<PointHistoryItem> details = new ArrayList<>();

    public static PointHistoryList fromJson(JSONObject jsonObj) throws JSONException {
        PointHistoryList historyList = new PointHistoryList();

        // Taken as sent rather than from the array length, so it can differ from details.size().
        historyList.count = jsonObj.getInt("PointDetailCount");

        JSONArray details = jsonObj.getJSONArray("PointDetail");
        historyList.details = new ArrayList<>();

        for( int i = 0 ; i < details.length() ; i++ ){
            PointHistoryItem item = PointHistoryItem.fromJson(details.getJSONObject(i));
            historyList.details.add(item);
        }

        return historyList;
    }

    /**
     * Appends the other list's entries after this one's entries; count is left unchanged.
     */
    public void addAll(PointHistoryList param) {
        for (PointHistoryItem item: param.details) {
            this.details.add(item);
        }
    }
}
