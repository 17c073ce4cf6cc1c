// Stand-in for the Turkcell SDK's Asset: an item on sale as the proxy describes it.
package com.ralvetro.turkcellsdk.model;

public class Asset {
    private String mImageUrl;
    private String mName;
    private String mType;
    private String mPrice;
    private String mGuid;

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }
}
