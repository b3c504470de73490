/*
 * Holds the rules for which URLs each screen may open: a list that applies to every screen,
 * per-screen lists keyed by screen or class name, and the device date the rules were built on. The
 * constructor always loads the stored rules first, and fromJson then replaces all three fields
 * with server data; saveToPreferences writes them back under the same keys that
 * loadFromPreferences reads. isUrlAllowed merges the shared list with one per-screen list and
 * hands the result to StringUtils.matchesAnyUrl.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.DateUtil;
import jp.prilafen.tlc.tlcPointApplication.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenUrlRules {
    @SerializedName("all")
    public String[] allUrls;
    @SerializedName("screen")
    public Map<String, String[]> screenUrls;
    // 端末日付 (yyyyMMdd)
    public String currentDate;

    public ScreenUrlRules() {
        // Loading here means a bare instance already carries the saved rules, with empty defaults
        // when none are stored.
        loadFromPreferences();
    }

    /**
     * JSON から公開ルールを生成する
     */
    public static ScreenUrlRules fromJson(JSONObject json) throws JSONException {
        ScreenUrlRules screenUrlRules = new ScreenUrlRules();
        {
            JSONArray jsonArray = json.optJSONArray("all");
            // A missing "all" array becomes an empty array rather than null, and a missing
            // "screen" object becomes an empty map.
            String[] urlArray = new String[0];
            if (jsonArray != null) {
                urlArray = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    urlArray[i] = jsonArray.getString(i);
                }
            }
            JSONObject screenJson = json.optJSONObject("screen");
            Map<String, String[]> screens = new HashMap<>();
            if (screenJson != null) {
                Type type = new TypeToken<Map<String, String[]>>() {
                }.getType();
                Gson gson = new Gson();
                screens = gson.fromJson(screenJson.toString(), type);
            }
            screenUrlRules.allUrls = urlArray;
            screenUrlRules.screenUrls = screens;
            // Stamped with today's date in Japan time as yyyyMMdd.
            screenUrlRules.currentDate = DateUtil.todayAsYyyyMMdd();
        }
        return screenUrlRules;
    }

    public boolean isUrlAllowed(String screenName, String className, String url) {
        List<String> urlList = new ArrayList<>();
        if (allUrls != null) {
            urlList.addAll(Arrays.asList(allUrls));
        }
        try {
            //screenName が空の場合はclassName で公開ルールを適用する
            if (screenName.equals("") || screenUrls.get(screenName) == null) {
                // The className list is used only in this branch; when screenName has its own
                // entry, className is ignored.
                if (screenUrls.get(className) != null) {
                    urlList.addAll(Arrays.asList(screenUrls.get(className)));
                }
            } else {
                urlList.addAll(Arrays.asList(screenUrls.get(screenName)));
            }

            for (int i = 0; i < urlList.size(); i++) {
                if(urlList.get(i).endsWith("/")){
                    String trimmedUrl = urlList.get(i).substring(0, urlList.get(i).length() - 1);
                    Collections.replaceAll(urlList, urlList.get(i), trimmedUrl);
                }
            }

            return StringUtils.matchesAnyUrl(urlList, url);
        } catch (Exception e) {
            // Any exception, such as a null screenName or a null list entry, makes the URL count
            // as not allowed.
            return false;
        }
    }

    public void loadFromPreferences() {
        SharedPreferences pref = AppPreferences.getPreferences();
        Gson gson = new Gson();
        {
            String all = pref.getString("PREF_KEY_ALL", "");
            // When the stored text parses to null, such as when nothing has been saved, the empty
            // default below applies.
            allUrls = gson.fromJson(all, String[].class);
            if (allUrls == null) {
                allUrls = new String[0];
            }
        }
        {
            String screens = pref.getString("PREF_KEY_SCREEN", "");
            screenUrls = gson.fromJson(screens, new TypeToken<Map<String, String[]>>() {
            }.getType());
            if (screenUrls == null) {
                screenUrls = new HashMap<>();
            }
        }
        this.currentDate = pref.getString("PREF_KEY_CURRENT_DATE", "");
    }

    public void saveToPreferences() {
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        Gson gson = new Gson();
        editor.putString("PREF_KEY_ALL", gson.toJson(allUrls));
        editor.putString("PREF_KEY_SCREEN", gson.toJson(screenUrls));
        editor.putString("PREF_KEY_CURRENT_DATE", currentDate);
        editor.apply();
    }
}
