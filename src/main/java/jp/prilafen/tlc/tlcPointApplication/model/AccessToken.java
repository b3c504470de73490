/*
 * Builds a token holder from a JSON object. Every key read here must be present, so a missing one
 * raises JSONException and no partial object is returned.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    public String accessToken;
    public long expiresIn;
    public String refreshToken;

    public static AccessToken fromJson(JSONObject jsonObj) throws JSONException {
        AccessToken items = new AccessToken();

        items.accessToken = jsonObj.getString("access_token");
        // token_type は必須項目だが値は使用しない
        jsonObj.getString("token_type");
        items.expiresIn = jsonObj.getInt("expires_in");
        items.refreshToken = jsonObj.getString("refresh_token");

        return items;
    }
}
