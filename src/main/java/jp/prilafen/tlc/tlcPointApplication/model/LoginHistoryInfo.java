/*
 * Holds a login history result: return code, granted point, next login count and grant point, a
 * WaonNumber string, a first-login flag and the login dates. Instances are parsed from JSON,
 * copied, and reset to the same empty state the default constructor sets.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

public class LoginHistoryInfo {

    private final static String TAG = "h";

    @SerializedName("ReturnCode")
    public String returnCode;

    @SerializedName("GrantedPoint")
    public int grantedPoint;

    @SerializedName("NextLoginCount")
    public int nextLoginCount;

    @SerializedName("NextGrantPoint")
    public int nextGrantPoint;

    @SerializedName("WaonNumber")
    public String waonNumber;

    @SerializedName("FirstLogin")
    public boolean firstLogin;

    @SerializedName("LoginDates")
    public ArrayList<Integer> loginDates;

    public LoginHistoryInfo() {
        this.returnCode = "";
        this.grantedPoint = 0;
        this.nextLoginCount = 0;
        this.nextGrantPoint = 0;
        this.waonNumber = "";
        this.firstLogin = false;
        this.loginDates = new ArrayList<>();
    }

    /**
     * Copies every field, but loginDates is the same list object as in i. Changes to that list are
     * seen through both objects until one of them is reset.
     */
    public LoginHistoryInfo(LoginHistoryInfo i) {
        this.returnCode = i.returnCode;
        this.grantedPoint = i.grantedPoint;
        this.nextLoginCount = i.nextLoginCount;
        this.nextGrantPoint = i.nextGrantPoint;
        this.waonNumber = i.waonNumber;
        this.firstLogin = i.firstLogin;
        this.loginDates = i.loginDates;
    }

    public static LoginHistoryInfo fromJson(JSONObject jsonObj) throws JSONException {
        // Logs the full response at info level before parsing.
        Log.i(TAG, jsonObj.toString());
        LoginHistoryInfo item = new LoginHistoryInfo();
        item.returnCode = jsonObj.getString("ReturnCode");
        item.grantedPoint = jsonObj.getInt("GrantedPoint");
        item.nextLoginCount = jsonObj.getInt("NextLoginCount");
        item.nextGrantPoint = jsonObj.getInt("NextGrantPoint");
        // WaonNumber is optional: a missing key, or the text "null" in any letter case, gives an
        // empty string.
        if (jsonObj.has("WaonNumber")) {
            item.waonNumber = jsonObj.getString("WaonNumber");
            if (item.waonNumber.toLowerCase().equals("null")) {
                item.waonNumber = "";
            }
        } else {
            item.waonNumber = "";
        }
        // FirstLogin arrives as a number, and only 1 means true; 0 or 2 give false.
        int firstLoginValue = jsonObj.getInt("FirstLogin");
        item.firstLogin = (1 == firstLoginValue);

        // LoginDates is required, and each element must be readable as an int, or JSONException is
        // thrown.
        JSONArray loginDates = jsonObj.getJSONArray("LoginDates");

        item.loginDates = new ArrayList<>();

        for (int i = 0; i < loginDates.length(); i++) {
            int loginDate = loginDates.getInt(i);
            item.loginDates.add(loginDate);
        }

        return item;
    }

    public int getLoginDateCount() {
        return loginDates.size();
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    /**
     * The stored copy of the checkpoint is kept by AppPreferences.SessionCheckPointStore; it is
     * cleared there and this object is reset.
     */
    public void clearPreferences() {
        AppPreferences.SessionCheckPointStore.clearSessionCheckPoints();
        reset();
    }

    /**
     * Gives loginDates a new list instead of clearing the old one, so copies made earlier keep
     * their dates.
     */
    public void reset() {
        this.returnCode = "";
        this.grantedPoint = 0;
        this.nextLoginCount = 0;
        this.nextGrantPoint = 0;
        this.waonNumber = "";
        this.firstLogin = false;
        this.loginDates = new ArrayList<>();
    }

}
