package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Each getOffers call builds a new list in a fresh weighted random order; the stored list is left
 * in place.
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {

    private List<Offer> offerList;
    private static final Random random = new Random();

    public void initWithOffers(List<Offer> offerList) {
        this.offerList = offerList;
    }

    public List<Offer> getOffers() {
        if (offerList == null || offerList.isEmpty()) {
            // Early bail
            return Collections.emptyList();
        }

        // Build the list of random offers; an offer listed twice is placed once
        int numberOfOffers = new HashSet<Offer>(offerList).size();
        List<Offer> sortedOfferList = new ArrayList<Offer>(numberOfOffers);
        // Draws repeat until every offer is placed; an offer drawn again is rejected by equals.
        while (sortedOfferList.size() < numberOfOffers) {

            // select the next random offer
            int randomOfferIndex = randomIndexForOffers(offerList);
            // if that offer is not already in the new list put it in
            if (!sortedOfferList.contains(offerList.get(randomOfferIndex))) {
                sortedOfferList.add(offerList.get(randomOfferIndex));
            }
        }

        if (sortedOfferList.size() != numberOfOffers) {
            // check that my algorithm is correct in what it is supposed to be doing
            throw new IllegalStateException("Should have equal source and destination offer list length");
        }
        return sortedOfferList;
    }

    // ===========================================================================
    // Internal Methods
    // ===========================================================================

    private int randomIndexForOffers(List<Offer> offers) {
        final double KWeightMultiplier = 10000.0;
        // Deal with a trivial case
        if (offers.size() == 1) {
            return 0;
        }

        // calculate the scaled weight for each of the offers
        int[] weights = new int[offers.size()];
        for (Offer offer : offers) {

            if (offer.getWeightedPriority() != null) {
                // The raised priority is written back onto the offer, so later calls see 0.05.
                if (offer.getWeightedPriority() < 0.05) {
                    offer.setWeightedPriority(0.05);
                }
                // The cast truncates: 0.12345 scales to 1234, 0.05 to 500, and an unset priority
                // to 10000.
                weights[offers.indexOf(offer)] = (int) (offer.getWeightedPriority() * KWeightMultiplier);

            } else {
                weights[offers.indexOf(offer)] = (int) KWeightMultiplier;
            }
        }

        // calculate the total weight
        int totalWeight = 0;
        for (int i = 0; i < offers.size(); ++i) {
            totalWeight += weights[i];
        }
        if (totalWeight <= 0) {
            throw new IllegalStateException("Total weight should always be > 0");
        }

        // randomly select the offer to use based on a random number that falls within the totalweight
        int randNum = random.nextInt(totalWeight);
        int i = 0;
        // The loop stops just past the entry whose cumulative range holds randNum; the decrement
        // below steps back to it.
        for (; i < offers.size() && randNum >= 0; i++) {
            randNum -= weights[i];
        }

        i--;
        if (i >= offers.size() || i < 0) {
            throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + i + "][randNum" + randNum + "]");
        }
        return i;

    }
}
