/*
 * The public session API that Offers.initialiseSession returns. It defines the store, corner,
 * frame-interval and update-method choices. Its methods show or hide the offers UI and take the
 * host activity's lifecycle and state callbacks.
 */
package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Public Offer Session Interface, returned by Offers.initialiseSession
 */
public interface OfferSession {

	public enum StoreType {
		STORE_TYPE_GOOGLE_PLAY,
		STORE_TYPE_AMAZON,
		STORE_TYPE_SAMSUNG
	}

	public enum OffersCorner {
		OFFERS_CORNER_BOTTOM_LEFT,
		OFFERS_CORNER_BOTTOM_RIGHT,
		OFFERS_CORNER_TOP_LEFT,
		OFFERS_CORNER_TOP_RIGHT
	}

	/**
	 * The number of 60Hz frames between two GUI updates: LOW updates 60 times a second.
	 */
	public enum OffersFrameInterval {
		/**
		 * The values 1, 2 and 3 give 60/1 = 60, 60/2 = 30 and 60/3 = 20 GUI updates a second.
		 */
		OFFERS_FRAME_INTERVAL_LOW(1),
		OFFERS_FRAME_INTERVAL_MEDIUM(2),
		OFFERS_FRAME_INTERVAL_HIGH(3);

		private final int value;

		OffersFrameInterval(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum OffersUpdateMethod {
		TIMER,
		LINKED_TO_DRAW
	}

	public void closeSession();

	/**
	 * Declares IllegalArgumentException for arguments it rejects.
	 */
	public void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval)
		throws IllegalArgumentException;

	public void deactivateUI();

	public void onSaveInstanceState(Activity activity, Bundle outState);

	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

	public void onConfigurationChanged(Activity activity, Configuration newConfig);

	public void onPause();

	public void onResume();
}
