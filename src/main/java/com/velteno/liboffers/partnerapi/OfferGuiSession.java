/*
 * Declares what an offer GUI can ask of its session: whether offer data exists, how many new
 * offers remain, which offer comes next or is ready, and the config. It also carries two calls
 * reporting that the GUI activated or released an offer.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.HashMap;

public interface OfferGuiSession {

    public boolean offerDataAvailable();

    public int remainingNewOffersToDisplay();

    public boolean hasOfferBeenDisplayed(String offerId);

    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offerIdFilter);

    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offerIdFilter);

    public OfferConfig getOfferConfig();

    public void activateOfferWithData(Offer offer, HashMap<String, Object> data);

    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);

}
