/*
 * Holds one line of point history parsed from JSON. ProcessDate, PointType and Point are required
 * and throw JSONException when missing, while Note and PointMemo default to an empty string.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryItem {
    public String processDate = "";
    public String note = "";
    public String pointType = "";
    public int point = 0;
    public String pointMemo = "";

    public static PointHistoryItem fromJson(JSONObject jsonObj) throws JSONException {
        PointHistoryItem item = new PointHistoryItem();

        item.processDate = jsonObj.getString("ProcessDate");
        item.note = jsonObj.optString("Note","");
        item.pointType = jsonObj.getString("PointType");
        item.point = jsonObj.getInt("Point");
        item.pointMemo = jsonObj.optString("PointMemo","");

        return item;
    }
}
