/*
 * Stores the given list reference as it is and returns it unchanged from getOffers. When no list
 * has been set, or null was passed, it returns an immutable empty list.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.Collections;
import java.util.List;

public class OrderedListOfferListProvider implements OfferListProvider {
    private List<Offer> offerList;

    public void initWithOffers(List<Offer> offerList) {
        this.offerList = offerList;
    }

    public List<Offer> getOffers() {
        if (offerList != null) {
            return offerList;
        } else {
            return Collections.emptyList();
        }
    }
}
