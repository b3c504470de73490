/*
 * Describes the latest app version the server offers, validates it when parsed from JSON, and
 * keeps it in SharedPreferences under five fixed keys. The no-argument constructor loads those
 * stored values, so fromJson starts from them and then overwrites every field. isUpdateAvailable
 * compares the version code for update with the installed one.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.DateUtil;
import jp.prilafen.tlc.tlcPointApplication.util.PackageUtil;

public class AppVersionInfo {

    @SerializedName("CurrentVersion")
    public String currentVersion;

    @SerializedName("VersionCode")
    public int versionCode;

    @SerializedName("VersionCodeForUpdate")
    public int versionCodeForUpdate;

    @SerializedName("Url")
    public String url;

    /**
     * Stamped with DateUtil.todayAsYyyyMMdd() by the four-argument constructor and by fromJson.
     * Otherwise it comes from preferences, or is empty if nothing was saved.
     */
    public String currentDate;


    public AppVersionInfo() {
        loadFromPreferences();
    }

    /**
     * Builds directly from the given values without reading preferences.
     */
    public AppVersionInfo(String currentVersion, int versionCode, int versionCodeForUpdate, String url) {
        this.currentVersion = currentVersion;
        this.versionCode = versionCode;
        this.versionCodeForUpdate = versionCodeForUpdate;
        this.url = url;
        this.currentDate = DateUtil.todayAsYyyyMMdd();
    }

    public static AppVersionInfo fromJson(JSONObject jsonObj) throws JSONException {
        AppVersionInfo item = new AppVersionInfo();

        // SequentialId and Timestamp are only validated, not stored. Each check throws
        // JSONException, so one bad value rejects the whole response.
        int sequentialId = jsonObj.getInt("SequentialId");
        if (sequentialId <= 0) {
            throw new JSONException("org.json.JSONException: Value " +sequentialId+" <= 0, " +
                    " value for SequentialId require > 0");
        }

        String timestamp = jsonObj.getString("Timestamp");
        if (timestamp.equals("") || timestamp.equals(null)) {
            throw new JSONException("org.json.JSONException: No value for Timestamp");
        }

        item.currentVersion = jsonObj.getString("CurrentVersion");
        if (item.currentVersion.equals("") || item.currentVersion.equals(null)) {
            throw new JSONException("org.json.JSONException: No value for CurrentVersion");
        }

        item.versionCode = jsonObj.getInt("VersionCode");
        if (item.versionCode <= 0) {
            throw new JSONException("org.json.JSONException: Value "+item.versionCode+" <= 0, " +
                    " value for VersionCode require > 0");
        }

        item.versionCodeForUpdate = jsonObj.getInt("VersionCodeForUpdate");
        if (item.versionCodeForUpdate <= 0) {
            throw new JSONException("org.json.JSONException: Value "+item.versionCodeForUpdate+" <= 0, " +
                    " value for VersionCodeForUpdate require > 0");
        }
        // VersionCode must be at least VersionCodeForUpdate: for example, 12 and 10 pass, while 10
        // and 12 throw.
        if (item.versionCode < item.versionCodeForUpdate) {
            throw new JSONException("org.json.JSONException: Value VersionCode "+item.versionCode+" less " +
                    "than VersionCodeForUpdate "+item.versionCodeForUpdate );
        }

        item.url = jsonObj.getString("Url");
        if (item.url.equals("") || item.url.equals(null)) {
            throw new JSONException("org.json.JSONException: No value for Url");
        }

        item.currentDate = DateUtil.todayAsYyyyMMdd();

        return item;
    }

    /**
     * True only when versionCodeForUpdate exceeds the installed version code. With
     * versionCodeForUpdate 12, an installed code of 10 gives true and 12 gives false; with nothing
     * stored the field is 0.
     */
    public boolean isUpdateAvailable() {
        return versionCodeForUpdate > PackageUtil.getVersionCode();
    }

    public void loadFromPreferences() {
        SharedPreferences sp = AppPreferences.getPreferences();
        // Missing keys fall back to an empty string or 0.
        currentVersion = sp.getString("PREF_KEY_CURRENT_VERSION", "");
        versionCode = sp.getInt("PREF_KEY_VERSION_CODE", 0);
        versionCodeForUpdate = sp.getInt("PREF_KEY_VERSION_CODE_UPDATE", 0);
        url = sp.getString("PREF_KEY_URL", "");
        currentDate = sp.getString("PREF_KEY_CURRENT_DATE","");
    }

    /**
     * Writes the same keys that loadFromPreferences reads, using apply(). A key renamed in one
     * method and not the other loses its value.
     */
    public void saveToPreferences() {
        SharedPreferences.Editor ed = AppPreferences.getEditor();

        ed.putString("PREF_KEY_CURRENT_VERSION", currentVersion);
        ed.putInt("PREF_KEY_VERSION_CODE",versionCode);
        ed.putInt("PREF_KEY_VERSION_CODE_UPDATE",versionCodeForUpdate);
        ed.putString("PREF_KEY_URL",url);
        ed.putString("PREF_KEY_CURRENT_DATE",currentDate);

        ed.apply();
    }

    @Override
    public String toString() {
        return "AppUpdate{" +
                "currentVersion='" + currentVersion + '\'' +
                ", versionCode=" + versionCode +
                ", versionCodeForUpdate=" + versionCodeForUpdate +
                ", url='" + url + '\'' +
                ", currentDate='" + currentDate + '\'' +
                '}';
    }
}
