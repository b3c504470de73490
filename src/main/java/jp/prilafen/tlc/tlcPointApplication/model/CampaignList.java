/*
 * Parses the "Campaigns" array of a JSON object into BannerItem entries, keeping their order.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignList {

    public ArrayList<BannerItem> campaigns = new ArrayList<>();

    public static CampaignList fromJson(JSONObject jsonObj) throws JSONException {
        CampaignList campaignList = new CampaignList();

        JSONArray campaigns = jsonObj.getJSONArray("Campaigns");
        campaignList.campaigns = new ArrayList<>();

        // Any element that fails BannerItem.fromJson throws out of the loop, so the whole list is
        // rejected rather than partly filled.
        for (int i = 0; i < campaigns.length(); i++) {
            BannerItem item = BannerItem.fromJson(campaigns.getJSONObject(i));
            campaignList.campaigns.add(item);
        }

        return campaignList;
    }

}
