package com.velteno.liboffers;

/**
 * Implemented by the game: tells it whether the session has offers to show.
 */
public interface OfferSessionListener {
	void offersAvailable();
	void offersFailedWithReason(String reason);
}
