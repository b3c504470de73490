/*
 * Holds the member's point summary: name, usable, expiring, normal and limited points, exchange
 * status, expiry date and login id. fromJson builds it from a response, and the copy constructor
 * duplicates it. saveToPreferences, loadFromPreferences and clearPreferences keep it in
 * SharedPreferences under shared key strings. A key changed in one of these three methods must be
 * changed in the others, or stored values stop loading or clearing.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

public class PointInfo {
    @SerializedName("NameKanji")
    public String nameKanji;

    @SerializedName("UsablePoint")
    public int usablePoint;

    @SerializedName("MembersExchangeStatus")
    public String membersExchangeStatus;

    @SerializedName("ExpireDate")
    public long expireDate;

    @SerializedName("ExpirePoint")
    public int expirePoint;

    @SerializedName("MonthExpirePoint")
    public int monthExpirePoint;

    @SerializedName("NormalPoint")
    public int normalPoint;

    @SerializedName("LimitedPoint")
    public int limitedPoint;

    @SerializedName("LoginId")
    public String loginId;

    @SerializedName("BillingUpdateDate")
    public String billingUpdateDate;

    /**
     * Empty strings and zeros, matching what loadFromPreferences yields when nothing is stored.
     */
    public PointInfo() {
        this.nameKanji = "";
        this.usablePoint = 0;
        this.membersExchangeStatus = "";
        this.expireDate = 0;
        this.expirePoint = 0;
        this.monthExpirePoint = 0;
        this.normalPoint = 0;
        this.limitedPoint = 0;
        this.loginId = "";
        this.billingUpdateDate = "";
    }

    /**
     * Every field is a String or a primitive, so the copy shares nothing that can change under it.
     */
    public PointInfo(PointInfo i) {
        this.nameKanji = i.nameKanji;
        this.usablePoint = i.usablePoint;
        this.membersExchangeStatus = i.membersExchangeStatus;
        this.expireDate = i.expireDate;
        this.expirePoint = i.expirePoint;
        this.monthExpirePoint = i.monthExpirePoint;
        this.normalPoint = i.normalPoint;
        this.limitedPoint = i.limitedPoint;
        this.loginId = i.loginId;
        this.billingUpdateDate = i.billingUpdateDate;
    }

    public static PointInfo fromJson(JSONObject jsonObj) throws JSONException {
        PointInfo item = new PointInfo();

        // NameKanji, MembersExchangeStatus, LoginId and BillingUpdateDate are required and throw
        // JSONException if missing. The four point counts and ExpireDate default to 0 when absent.
        item.nameKanji = jsonObj.getString("NameKanji");
        item.usablePoint = jsonObj.optInt("UsablePoint",0);
        item.membersExchangeStatus = jsonObj.getString("MembersExchangeStatus");
        // ExpireDate is read as a long, so values beyond the int range are kept.
        item.expireDate = jsonObj.optLong("ExpireDate",0);
        item.expirePoint = jsonObj.optInt("ExpirePoint",0);
        item.monthExpirePoint = jsonObj.optInt("MonthExpirePoint",0);
        item.normalPoint = jsonObj.optInt("NormalPoint", 0);
        item.limitedPoint = jsonObj.optInt("LimitedPoint", 0);
        item.loginId = jsonObj.getString("LoginId");
        item.billingUpdateDate = jsonObj.getString("BillingUpdateDate");

        return item;
    }

    /**
     * Each missing key falls back to an empty string or 0.
     */
    public void loadFromPreferences() {
        SharedPreferences sp = AppPreferences.getPreferences();
        nameKanji = sp.getString("PREF_KEY_NAME_KANJI","");
        usablePoint = sp.getInt("PREF_KEY_USEABLE_POINT", 0);
        membersExchangeStatus = sp.getString("PREF_KEY_MEMBERS_EXCHANGE_STATUS","");
        expireDate = sp.getLong("PREF_KEY_EXPIRE_DATE", 0);
        expirePoint = sp.getInt("PREF_KEY_EXPIRE_POINT", 0);
        monthExpirePoint = sp.getInt("PREF_KEY_MONTH_EXPIRE_POINT", 0);
        normalPoint = sp.getInt("PREF_KEY_NORMAL_POINT", 0);
        limitedPoint = sp.getInt("PREF_KEY_LIMITED_POINT", 0);
        loginId = sp.getString("PREF_KEY_LOGINID_POINT","");
    }

    /**
     * Removes the stored keys in one editor batch, then resets the matching fields in memory.
     * Later loads and this object both see the empty state.
     */
    public void clearPreferences() {
        SharedPreferences.Editor ed = AppPreferences.getEditor();

        ed.remove("PREF_KEY_NAME_KANJI");
        ed.remove("PREF_KEY_USEABLE_POINT");
        ed.remove("PREF_KEY_MEMBERS_EXCHANGE_STATUS");
        ed.remove("PREF_KEY_EXPIRE_DATE");
        ed.remove("PREF_KEY_EXPIRE_POINT");
        ed.remove("PREF_KEY_MONTH_EXPIRE_POINT");
        ed.remove("PREF_KEY_NORMAL_POINT");
        ed.remove("PREF_KEY_LIMITED_POINT");
        ed.remove("PREF_KEY_LOGINID_POINT");

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so callers do not block here.
        ed.apply();

        nameKanji = "";
        usablePoint = 0;
        membersExchangeStatus = "";
        expireDate = 0;
        expirePoint = 0;
        monthExpirePoint = 0;
        normalPoint = 0;
        limitedPoint = 0;
        loginId = "";

    }

    /**
     * Writes the values that loadFromPreferences reads back, key for key.
     */
    public void saveToPreferences() {
        SharedPreferences.Editor ed = AppPreferences.getEditor();

        ed.putString("PREF_KEY_NAME_KANJI",nameKanji);
        ed.putInt("PREF_KEY_USEABLE_POINT",usablePoint);
        ed.putString("PREF_KEY_MEMBERS_EXCHANGE_STATUS", membersExchangeStatus);
        ed.putLong("PREF_KEY_EXPIRE_DATE",expireDate);
        ed.putInt("PREF_KEY_EXPIRE_POINT",expirePoint);
        ed.putInt("PREF_KEY_MONTH_EXPIRE_POINT",monthExpirePoint);
        ed.putInt("PREF_KEY_NORMAL_POINT",normalPoint);
        ed.putInt("PREF_KEY_LIMITED_POINT",limitedPoint);
        ed.putString("PREF_KEY_LOGINID_POINT", loginId);

        // Same background write as in clearPreferences; a load right after this call already sees
        // the new values.
        ed.apply();

    }

}
