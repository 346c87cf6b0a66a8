/*
 * Produces a random ordering of an offer's image assets in which assets with larger weights tend
 * to come earlier. assetListFromOffer rejects a null offer and passes any non-empty image list to
 * randomlyWeightAssets. That method keeps drawing indexes from randomIndexForAssets until every
 * distinct asset has been placed once. Each draw recomputes integer weights from the assets'
 * weight values, and raises any weight below 0.05 on the asset objects themselves.
 */
package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class WeightedRandomAssetListProviderImpl implements AssetListProvider {

    /**
     * Shared by all instances; every draw calls nextInt on it.
     */
    private static final Random random = new Random();

    public List<OfferImageData> assetListFromOffer(Offer offer) {
        if (offer == null) {
            throw new IllegalArgumentException("Offer is invalid");
        }

        List<OfferImageData> assetList = offer.getImageBundles();
        if (assetList == null || assetList.size() == 0) {
            // A null or empty image list comes back as the same reference, so callers can receive
            // null.
            return assetList;

        } else {
            return randomlyWeightAssets(assetList);
        }
    }


    // ===========================================================================
    // Internal Methods
    // ===========================================================================


    private List<OfferImageData> randomlyWeightAssets(List<OfferImageData> sourceAssetList) {
        // Build the list of random assets; an entry listed twice is placed once
        Integer numberOfAssets = new HashSet<OfferImageData>(sourceAssetList).size();
        List<OfferImageData> assetList = new ArrayList<OfferImageData>(numberOfAssets);
        // Draws repeat until each distinct asset is placed. A draw that lands on an asset already
        // in the result is discarded, so the last few picks can take many draws when their weights
        // are small.
        while (assetList.size() < numberOfAssets) {
            int randomAssetIndex = randomIndexForAssets(sourceAssetList);
            OfferImageData sourceObject = sourceAssetList.get(randomAssetIndex);
            if (!assetList.contains(sourceObject)) {
                assetList.add(sourceObject);
            }
        }

        if (numberOfAssets != assetList.size()) {
            throw new IllegalArgumentException("Should have equal source and dest asset list length");
        }
        return assetList;
    }

    private int randomIndexForAssets(List<OfferImageData> assets) {
        // Deal with a trivial case
        if (assets.size() == 1) {
            return 0;
        }

        final double KWeightMultiplier = 10000.0;
        int[] weights = new int[assets.size()];
        for (OfferImageData asset : assets) {
            Double scaledWeight;
            // If the weight has not been set we use the default value of 1.0.
            // If the weight is below 0.05 (e.g. explicitly set to 0) we raise it to 0.05,
            //   since 0 weighted assets can have crashes when doing probability selection based on weight
            //   especially when the total weight is 0
            if (asset.getWeight() != null) {
                if (asset.getWeight() < 0.05) {
                    asset.setWeight(0.05);
                }
                // Example: a weight of 0.25 scales to 2500, a missing weight to 10000, and a
                // weight of 0 is first raised to 0.05 and then scales to 500.
                scaledWeight = asset.getWeight() * KWeightMultiplier;

            } else {
                scaledWeight = 1.0 * KWeightMultiplier;
            }
            // indexOf returns the first equal element. For a duplicated asset only its first
            // position gets a weight; later positions keep 0 and can never be selected.
            weights[assets.indexOf(asset)] = scaledWeight.intValue();
        }

        int totalWeight = 0;
        for (int i = 0; i < assets.size(); ++i)
            totalWeight += weights[i];

        // A sum that wraps past Integer.MAX_VALUE can come out negative, and is rejected here.
        if (totalWeight < 0) {
            throw new IllegalArgumentException("Total weight should always be > 0");
        }
        // nextInt returns a value from 0 to totalWeight - 1, and throws IllegalArgumentException
        // for a bound of 0.
        int randNum = random.nextInt(totalWeight);

        // This walks the cumulative weights. With weights 10000 and 5000 and randNum 12000, the
        // first subtraction leaves 2000 and the second leaves -3000, so the loop exits with i at
        // 2. With randNum 3000, it exits with i at 1.
        int i = 0;
        for (; i < assets.size()
                && randNum >= 0; i++)
            randNum -= weights[i];

        // The loop stops one past the entry that drove randNum below zero, so stepping back
        // selects that entry: index 1 and index 0 in the two examples above.
        i--;
        if (i >= assets.size() || i < 0) {
            throw new IllegalArgumentException("Returned index must be within the bounds of the array [idx +" + i + "][randNum " + randNum + "]");
        }
        return i;
    }

}
