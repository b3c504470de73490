/*
 * Holds one campaign banner, built from JSON and passed between Android components as a
 * Parcelable.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerItem implements Parcelable {
    public String imageUrl;
    public String linkUrl;
    public String summary;
    public String participated;

    BannerItem() {
    }

    public static BannerItem fromJson(JSONObject jsonObj) throws JSONException {
        BannerItem item = new BannerItem();

        item.imageUrl = jsonObj.getString("ImageURL");
        item.linkUrl = jsonObj.getString("LinkURL");
        // Summary and Participated are optional, and optString yields an empty string when the key
        // is absent. A missing ImageURL or LinkURL throws JSONException.
        item.summary = jsonObj.optString("Summary");
        item.participated = jsonObj.optString("Participated");

        return item;
    }

    /**
     * Reads the four strings in the exact order writeToParcel writes them. Changing one order
     * without the other shifts values between fields.
     */
    protected BannerItem(Parcel in) {
        imageUrl = in.readString();
        linkUrl = in.readString();
        summary = in.readString();
        participated = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
        dest.writeString(summary);
        dest.writeString(participated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<BannerItem> CREATOR = new Creator<BannerItem>() {
        @Override
        public BannerItem createFromParcel(Parcel in) {
            return new BannerItem(in);
        }

        @Override
        public BannerItem[] newArray(int size) {
            return new BannerItem[size];
        }
    };
}
