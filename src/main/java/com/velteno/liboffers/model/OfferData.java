/*
 * Bundles the offer list with its configuration into one serializable object. Both fields start
 * non-null, but the setters accept null.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Representation of the offer data: the list of offers and the offer configuration.
 */
public class OfferData implements Serializable {
	private static final long serialVersionUID = -4897836351923843982L;

	/**
	 * Defaults to an empty list, so getOffers never returns null unless setOffers(null) is called.
	 */
	private List<Offer> offers = new ArrayList<Offer>();
	private OfferConfig offerConfig = new OfferConfig();

	@Override
	public String toString() {
		String offersString = "offers: none";
		String offerConfigString = "offerConfig: " + offerConfig;

		// A null or empty list both print as "offers: none".
		if(offers != null && offers.size() > 0) {
			offersString = "offers: " + Arrays.toString(offers.toArray());
		}
		
		return offerConfigString + "\r" + offersString;
	}

	public List<Offer> getOffers() {
		return offers;
	}

	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}

	public OfferConfig getOfferConfig() {
		return offerConfig;
	}

	public void setOfferConfig(OfferConfig offerConfig) {
		this.offerConfig = offerConfig;
	}

}
