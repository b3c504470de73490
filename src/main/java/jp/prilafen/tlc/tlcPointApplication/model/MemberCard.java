/*
 * Holds a member card's three identifiers and moves them between server JSON, SharedPreferences
 * and Gson text. The JSON factories, the copy constructor and loadFromPreferences each also set
 * the Crashlytics user ID to the member ID, so crash reports follow whichever card was last built
 * or loaded. savePreferences and loadFromPreferences use the same three keys, and clearPreferences
 * removes those keys and blanks the fields.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

public class MemberCard {
    // Member card information
    @SerializedName("MembersId")
    public String membersId;
    @SerializedName("SerialNumber")
    public String serialNumber;
    @SerializedName("WaonNumber")
    public String waonNumber;

    public MemberCard() {
    }

    /**
     * JSON から会員カード情報を生成する
     */
    public static MemberCard fromJson(JSONObject json) throws JSONException {
        MemberCard card = new MemberCard();
        // MembersId and SerialNumber are required: getString throws JSONException if either is
        // missing, and no card is returned.
        card.membersId = json.getString("MembersId");
        card.serialNumber = json.getString("SerialNumber");
        // WaonNumber を取得する。
        // "null" が返された場合は空文字として扱う。
        card.waonNumber = json.optString("WaonNumber", "");
        if (card.waonNumber.toLowerCase().equals("null")) {
            card.waonNumber = "";
        }
        FirebaseCrashlytics.getInstance().setUserId(card.membersId);
        return card;
    }

    /**
     * Works like fromJson except that a WaonNumber whose text is "null" is kept as it is, so
     * isMember returns true for such a card.
     */
    public static MemberCard fromJsonLenient(JSONObject json) throws JSONException {
        MemberCard card = new MemberCard();
        card.membersId = json.getString("MembersId");
        card.serialNumber = json.getString("SerialNumber");
        card.waonNumber = json.optString("WaonNumber", "");
        FirebaseCrashlytics.getInstance().setUserId(card.membersId);
        return card;
    }

    public String getCardKey() {
        // Plain concatenation with no separator: member ID "A100", serial "1" and an empty WAON
        // number give "A1001".
        return this.membersId + this.serialNumber + this.waonNumber;
    }

    /**
     * Only the exact text "1" is primary, so "01" counts as not primary; serialNumber must not be
     * null or equals throws.
     */
    public boolean isNotPrimaryCard() {
        // Primary card = serial number is 1
        // otherwise it 's not primary card
        return !serialNumber.equals("1");
    }

    /**
     * A member here is a card with a WAON number linked to it.
     */
    public boolean isMember() {
        return !TextUtils.isEmpty(waonNumber);
    }

    /**
     * Reads a session-wide flag from AppPreferences and does not depend on this card's fields.
     */
    public boolean isCheckPointShown() {
        return AppPreferences.SessionCheckPointStore.isCheckPointShown();
    }

    public void loadFromPreferences() {
        SharedPreferences pref = AppPreferences.getPreferences();
        membersId = pref.getString("PREF_KEY_MEMBERS_ID", "");
        serialNumber = pref.getString("PREF_KEY_SERIAL_NUMBER", "");
        waonNumber = pref.getString("PREF_KEY_WAON_NUMBER", "");
        FirebaseCrashlytics.getInstance().setUserId(membersId);
    }

    public void clearPreferences() {
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.remove("PREF_KEY_MEMBERS_ID");
        editor.remove("PREF_KEY_SERIAL_NUMBER");
        editor.remove("PREF_KEY_WAON_NUMBER");
        // apply writes asynchronously, while the fields below are blanked at once, so this object
        // reads as empty before the write finishes.
        editor.apply();
        this.membersId = "";
        this.serialNumber = "";
        this.waonNumber = "";
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putString("PREF_KEY_MEMBERS_ID", membersId);
        editor.putString("PREF_KEY_SERIAL_NUMBER", serialNumber);
        editor.putString("PREF_KEY_WAON_NUMBER", waonNumber);
        editor.apply();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        // Gson uses the SerializedName keys, giving text such as
        // {"MembersId":...,"SerialNumber":...}, and leaves null fields out by default.
        return gson.toJson(this);
    }

    public MemberCard(MemberCard card) {
        membersId = card.membersId;
        serialNumber = card.serialNumber;
        waonNumber = card.waonNumber;
        FirebaseCrashlytics.getInstance().setUserId(membersId);
    }
}
