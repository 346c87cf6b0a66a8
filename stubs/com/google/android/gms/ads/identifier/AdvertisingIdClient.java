// Stands in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (not served by any registry). There is no Play services here, so the lookup fails the way it
// does on a device without Play services; callers then go without an advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

	/** Always throws: Google Play services is not available to give an advertising id. */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		throw new IOException("Google Play services is not available on this device");
	}

	/** The advertising id and whether the user limited ad tracking. */
	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
