/*
 * Returns a new WeightedRandomAssetListProviderImpl on every call; no other provider is ever
 * returned.
 */
package com.velteno.liboffers.session.assetlistprovider;

public class AssetListProviderFactory {

    public static AssetListProvider assetListProviderForOffer() {
        // Only one algorithm
        return new WeightedRandomAssetListProviderImpl();
    }
}
