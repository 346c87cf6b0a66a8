/*
 * Contract for storing a list of offers through initWithOffers and getting them back, possibly
 * reordered, from getOffers.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

public interface OfferListProvider {
    public void initWithOffers(List<Offer> offerList);

    public List<Offer> getOffers();
}
