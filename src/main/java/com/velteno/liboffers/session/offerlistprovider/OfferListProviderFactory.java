/*
 * Maps an OfferConfig rotation algorithm to a new provider. WEIGHTED_RANDOM gets the weighted
 * random provider. Every other constant, including UNKNOWN, and the default branch get the ordered
 * list provider.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.OfferConfig;

public class OfferListProviderFactory {

    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm) {
        // A null rotationAlgorithm throws NullPointerException here, because switching on an enum
        // dereferences it.
        switch (rotationAlgorithm) {
            case UNKNOWN:
                return new OrderedListOfferListProvider();

            case ORDERED_LIST:
                return new OrderedListOfferListProvider();

            case ROUND_ROBIN:
                return new OrderedListOfferListProvider();

            case COMPLETELY_RANDOM:
                return new OrderedListOfferListProvider();

            case WEIGHTED_RANDOM:
                return new WeightedRandomOfferListProvider();

            default:
                return new OrderedListOfferListProvider();
        }
    }
}
