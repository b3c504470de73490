/*
 * Parses the "data" array of a JSON object into Topic entries and answers whether a given resource
 * name matches one of their endpointArn values.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
    public ArrayList<Topic> groups = new ArrayList<>();

    public static ApiError fromJson(JSONObject jsonObj) throws JSONException {
        ApiError obj = new ApiError();

        JSONArray groups = jsonObj.getJSONArray("data");
        obj.groups = new ArrayList<>();

        for( int i = 0 ; i < groups.length() ; i++ ){
            Topic item = Topic.fromJson(groups.getJSONObject(i));
            obj.groups.add(item);
        }

        return obj;
    }

    // 既存の登録済みデバイスかチェック(末尾のuuidを考慮)
    public boolean hasEndpointArn(String serviceResourceName){
        // Only the argument is stripped of a trailing UUID, and each stored endpointArn is
        // compared as it is. So "a:b:<uuid>" matches a topic whose endpointArn is exactly "a:b".
        String strippedArn = LocalTopics.stripUuidSuffix(serviceResourceName);

        for (Topic item: groups) {
            if(item.endpointArn.equals(strippedArn)) {
                return true;
            }
        }
        return false;
    }
}
