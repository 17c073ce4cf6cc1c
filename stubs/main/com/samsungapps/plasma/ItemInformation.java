// Stand-in for the Samsung Apps Plasma SDK's description of an item on sale. The stand-in keeps
// no catalogue, so an item's name is its id.
package com.samsungapps.plasma;

public class ItemInformation {
    private final String mItemId;

    ItemInformation(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemId;
    }
}
