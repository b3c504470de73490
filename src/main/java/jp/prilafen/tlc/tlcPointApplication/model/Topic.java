/*
 * Holds one notification topic parsed from JSON. All six keys are required, and a missing one
 * throws JSONException.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic implements Serializable {
    public long id = 0;
    public String name = "";
    public String type = "";
    /**
     * ApiError.hasEndpointArn compares this value, as it is, against a name stripped of its
     * trailing UUID.
     */
    public String endpointArn = "";     // topic-arn

    public String createdAt = "";
    public String updatedAt = "";

    public Topic() {
    }

    public static Topic fromJson(JSONObject jsonObj) throws JSONException {
        Topic item = new Topic();

        // id is read with getLong, so large numeric ids fit.
        item.id = jsonObj.getLong("id");
        item.name = jsonObj.getString("name");
        item.type = jsonObj.getString("type");
        item.endpointArn = jsonObj.getString("endpointArn");
        item.createdAt = jsonObj.getString("createdAt");
        item.updatedAt = jsonObj.getString("updatedAt");

        return item;
    }

    @Override
    public String toString() {
        // The output uses its own labels, for example mTopicArn for endpointArn.
        return "NotificationGroupInfo{" +
                "mID=" + id +
                ", mName='" + name + '\'' +
                ", mType='" + type + '\'' +
                ", mTopicArn='" + endpointArn + '\'' +
                ", mCreatedAt='" + createdAt + '\'' +
                ", mUpdatedAt='" + updatedAt + '\'' +
                '}';
    }
}
