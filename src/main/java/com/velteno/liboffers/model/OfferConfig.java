/*
 * Holds the offers configuration as plain fields, with boxed types so that null can mean "not
 * supplied". Two string settings are turned into enums by the decode methods, which match exact,
 * case-sensitive names and fall back to UNKNOWN or NONE for null or unmatched text. The telemetry
 * helpers read single-letter flags out of one string. OfferImageQueueDownloadPolicyFactory calls
 * getDecodedImageDownloadPolicy to choose an image queue policy; it uses the offer-order policy
 * when the config itself is null.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;

/**
 * Configuration for the offers functionality
 */
public class OfferConfig implements Serializable {
	/**
	 * Java serialization compares this value when reading a stored object, so changing it makes
	 * previously serialized configs fail to deserialize.
	 */
	private static final long serialVersionUID = -4659459355130365769L;

	private String gameName;
	/**
	 * None of these boxed fields has a default, so any that were not supplied stay null, and
	 * unboxing such a value into a primitive throws NullPointerException.
	 */
	private Boolean enforceOrder;
	private Integer numberOfOffersAutoReleased;
	private Integer numberOfOffersCornerTap;
	private Integer numberOfOffers;
	private String countryCode;
	/**
	 * A set of one-letter flags, tested by substring through trueIfContains; for example "ov"
	 * enables conversion and page views but not events.
	 */
	private String telemetryStreams;
	private Integer telemetryThrottle;
	private Boolean greyBackground;
	private Boolean enableGreyBackgroundAfterAutoRelease;
	private String latestVersion;
	private Integer firstOfferWait;
	private String googleAccount;
	private Boolean disableEmbeddedAppStore;
	private Double bubbleSizeAdjust;
	private Double cornerPositionAdjust;
	/**
	 * Raw text that getDecodedRotationAlgorithm maps to RotationAlgorithm; it is kept as a string
	 * so that unknown values survive rather than failing to parse.
	 */
	private String rotationAlgorithm;
    private String conversionServerUrl;
    private String webAppVersion;
    /**
     * Raw text that getDecodedImageDownloadPolicy maps to OfferImageDownloadPolicy.
     */
    private String imageDownloadPolicy;
    private Integer maxConcurrentImageDownloads;

    /**
     * UNKNOWN is returned both for a null setting and for any text that matches none of the other
     * names.
     */
    public enum RotationAlgorithm {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM;
    }

    /**
     * NONE covers both null and unrecognised text; the policy factory treats NONE exactly like
     * OFFER_ORDER, so only FIRST_IMAGE_PRIORITY changes the download order.
     */
    public enum OfferImageDownloadPolicy {
        NONE,
        OFFER_ORDER,
        FIRST_IMAGE_PRIORITY;
    }

    @Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("OfferConfig{");
		sb.append("gameName='").append(gameName).append('\'');
		sb.append(", enforceOrder=").append(enforceOrder);
		sb.append(", numberOfOffersAutoReleased=").append(numberOfOffersAutoReleased);
		sb.append(", numberOfOffersCornerTap=").append(numberOfOffersCornerTap);
		sb.append(", numberOfOffers=").append(numberOfOffers);
		sb.append(", countryCode='").append(countryCode).append('\'');
		sb.append(", telemetryStreams='").append(telemetryStreams).append('\'');
		sb.append(", greyBackground=").append(greyBackground);
		sb.append(", enableGreyBackgroundAfterAutoRelease=").append(enableGreyBackgroundAfterAutoRelease);
		sb.append(", latestVersion='").append(latestVersion).append('\'');
		sb.append(", firstOfferWait=").append(firstOfferWait);
		sb.append(", googleAccount='").append(googleAccount).append('\'');
		sb.append(", disableEmbeddedAppStore=").append(disableEmbeddedAppStore);
		sb.append(", bubbleSizeAdjust=").append(bubbleSizeAdjust);
		sb.append(", cornerPositionAdjust=").append(cornerPositionAdjust);
		sb.append(", rotationAlgorithm='").append(rotationAlgorithm).append('\'');
        sb.append(", conversionServerUrl='").append(conversionServerUrl).append('\'');
        sb.append(", webAppVersion='").append(webAppVersion).append('\'');
        sb.append(", imageDownloadPolicy='").append(imageDownloadPolicy).append('\'');
        sb.append(", maxConcurrentImageDownloads='").append(maxConcurrentImageDownloads).append('\'');
		sb.append('}');
		return sb.toString();
	}


	//telemetry stream helper methods
	private boolean trueIfContains(String cs) {
		return telemetryStreams != null && telemetryStreams.contains(cs);
	}

	public boolean telemetryStreamsGoogleEventsEnabled() {
		return trueIfContains("e");
	}

	public boolean telemetryStreamsGooglePageViewsEnabled() {
		return trueIfContains("v");
	}

	public boolean telemetryStreamsConversionEnabled() {
		return trueIfContains("o");
	}

	// GET and SET methods
	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public Boolean getEnforceOrder() {
		return enforceOrder;
	}

	public void setEnforceOrder(Boolean enforceOrder) {
		this.enforceOrder = enforceOrder;
	}

	public Integer getNumberOfOffersAutoReleased() {
		return numberOfOffersAutoReleased;
	}

	public void setNumberOfOffersAutoReleased(Integer numberOfOffersAutoReleased) {
		this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
	}

	public Integer getNumberOfOffersCornerTap() {
		return numberOfOffersCornerTap;
	}

	public void setNumberOfOffersCornerTap(Integer numberOfOffersCornerTap) {
		this.numberOfOffersCornerTap = numberOfOffersCornerTap;
	}

	public Integer getNumberOfOffers() {
		return numberOfOffers;
	}

	public void setNumberOfOffers(Integer numberOfOffers) {
		this.numberOfOffers = numberOfOffers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getTelemetryStreams() {
		return telemetryStreams;
	}

	public void setTelemetryStreams(String telemetryStreams) {
		this.telemetryStreams = telemetryStreams;
	}

	public Integer getTelemetryThrottle() {
		return telemetryThrottle;
	}

	public void setTelemetryThrottle(Integer telemetryThrottle) {
		this.telemetryThrottle = telemetryThrottle;
	}

	public Boolean getGreyBackground() {
		return greyBackground;
	}

	public void setGreyBackground(Boolean greyBackground) {
		this.greyBackground = greyBackground;
	}

	public Boolean getEnableGreyBackgroundAfterAutoRelease() {
		return enableGreyBackgroundAfterAutoRelease;
	}

	public void setEnableGreyBackgroundAfterAutoRelease(Boolean enableGreyBackgroundAfterAutoRelease) {
		this.enableGreyBackgroundAfterAutoRelease =
			enableGreyBackgroundAfterAutoRelease;
	}

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public void setFirstOfferWait(Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public void setGoogleAccount(String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public void setCornerPositionAdjust(Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public void setRotationAlgorithm(String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    /**
     * Comparison is exact and case-sensitive, so "round_robin" or " ROUND_ROBIN" both decode to
     * UNKNOWN.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm() {
        if(rotationAlgorithm == null) {
            return RotationAlgorithm.UNKNOWN;
        }

        if(rotationAlgorithm.equals("ORDERED_LIST")) {
            return RotationAlgorithm.ORDERED_LIST;
        }

        if(rotationAlgorithm.equals("ROUND_ROBIN")) {
            return RotationAlgorithm.ROUND_ROBIN;
        }

        if(rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
            return RotationAlgorithm.COMPLETELY_RANDOM;
        }

        if(rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
            return RotationAlgorithm.WEIGHTED_RANDOM;
        }

        return RotationAlgorithm.UNKNOWN;
    }

    public String getConversionServerUrl() {
        return conversionServerUrl;
    }

    public void setConversionServerUrl(String url) {
        conversionServerUrl = url;
    }

    public String getWebAppVersion() {
        return webAppVersion;
    }

    public void setWebAppVersion(String webAppVersion) {
        this.webAppVersion = webAppVersion;
    }

    public String getImageDownloadPolicy() {
        return imageDownloadPolicy;
    }

    public void setImageDownloadPolicy(String policy) {
        this.imageDownloadPolicy = policy;
    }

    /**
     * Example: "FIRST_IMAGE_PRIORITY" gives FIRST_IMAGE_PRIORITY, while "first_image_priority"
     * falls through every check and gives NONE, which leaves images downloading in offer order.
     */
    public OfferImageDownloadPolicy getDecodedImageDownloadPolicy() {
        if(imageDownloadPolicy == null) {
            return OfferImageDownloadPolicy.NONE;
        }

        if(imageDownloadPolicy.equals("OFFER_ORDER")) {
            return OfferImageDownloadPolicy.OFFER_ORDER;
        }

        if(imageDownloadPolicy.equals("FIRST_IMAGE_PRIORITY")) {
            return OfferImageDownloadPolicy.FIRST_IMAGE_PRIORITY;
        }

        return OfferImageDownloadPolicy.NONE;
    }

    /**
     * May return null when the setting was not supplied; no range check is applied here, so
     * callers must handle null, zero and negative values.
     */
    public Integer getMaxConcurrentImageDownloads() {
        return maxConcurrentImageDownloads;
    }

    public void setMaxConcurrentImageDownloads(Integer max) {
        maxConcurrentImageDownloads = max;
    }
}
