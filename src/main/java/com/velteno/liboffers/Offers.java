package com.velteno.liboffers;

import android.content.Context;

/**
 * Entry point of the Offers library
 */
public final class Offers {

	private Offers() {}

	/**
	 * Starts a session: its listener hears whether offers are available.
	 *
	 * @throws IllegalArgumentException for a null listener or a null or empty theme
	 */
	public static OfferSession initialiseSession(OfferSessionListener listener, String theme,
			OfferSession.StoreType store, Context context) throws IllegalArgumentException {
		return new OfferSessionImpl(listener, theme, store, context);
	}
}
