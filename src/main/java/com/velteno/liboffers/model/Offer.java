package com.velteno.liboffers.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal representation of an Offer object.
 */
public class Offer implements Serializable {
	/**
	 * Changing this breaks deserialisation of instances serialised with the current value.
	 */
	private static final long serialVersionUID = -3656838681570812185L;

	//offers.type
	private static final String OFFER_TYPE_HREF = "weblink";
	private static final String OFFER_TYPE_INTERSTITIAL = "interstitial";
	private static final String OFFER_TYPE_GOOGLEPLAY = "googleplay";
    private static final String OFFER_TYPE_AMAZON = "amazon";
    private static final String OFFER_TYPE_SAMSUNG = "samsung";

    // Number of images shown when no positive asset limit is set
    private static final int DEFAULT_ASSET_LIMIT = 3;

	/**
	 * getOfferType maps the type strings above to these values, and anything else becomes
	 * OFFER_TYPE_UNKNOWN.
	 */
	public enum OfferType {
		OFFER_TYPE_UNKNOWN,
		OFFER_TYPE_HREF,
		OFFER_TYPE_INTERSTITIAL,
		OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_SAMSUNG
	}

	//public offers data
	private Long id;
    private String targetBundleId;
	private String href;
	private String type;
	private String htmlPackage;
	private String name;
	private Boolean embeddedWebView;

    //algorithm data used to determine when to display the offer in rotation.
    private Double weightedPriority;

    /**
     * Order matters, because only the first images up to the display limit are shown.
     */
    private List<OfferImageData> imageBundles; //image data for offers
    private String affiliateRedirectUrl;
    private String transitionType;
    private String splitGroup;
    /**
     * Null or non-positive means the default display limit of 3 applies.
     */
    private Integer assetLimit;

    //not serialised
    private transient AssetListProvider assetListProvider;

    /**
     * affiliateRedirectUrl, transitionType, splitGroup and assetLimit are not included in this
     * text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Offer{");
        sb.append("name='").append(name).append('\'');
        sb.append(", id=").append(id);
        sb.append(", targetBundleId='").append(targetBundleId).append('\'');
        sb.append(", href='").append(href).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", htmlPackage='").append(htmlPackage).append('\'');
        sb.append(", embeddedWebView=").append(embeddedWebView);
        sb.append(", weightedPriority=").append(weightedPriority);
        sb.append(", imageBundles=").append(imageBundles);
        sb.append('}');
        return sb.toString();
    }

    public OfferType getOfferType() {
        // An offer without a type is an error, whereas an unrecognised type string maps to
        // OFFER_TYPE_UNKNOWN. Matching is exact and case-sensitive.
        if (type == null || type.isEmpty()) {
            throw new IllegalStateException("No offer type set");
        }

        OfferType offerType = OfferType.OFFER_TYPE_UNKNOWN;
        if (type.equals(OFFER_TYPE_HREF)) {
            offerType = OfferType.OFFER_TYPE_HREF;
        }
        else if (type.equals(OFFER_TYPE_INTERSTITIAL)) {
            offerType = OfferType.OFFER_TYPE_INTERSTITIAL;
        }
        else if (type.equals(OFFER_TYPE_GOOGLEPLAY)) {
            offerType = OfferType.OFFER_TYPE_GOOGLEPLAY;
        }
        else if (type.equals(OFFER_TYPE_AMAZON)) {
            offerType = OfferType.OFFER_TYPE_AMAZON;
        }
        else if (type.equals(OFFER_TYPE_SAMSUNG)) {
            offerType = OfferType.OFFER_TYPE_SAMSUNG;
        }
        return offerType;
    }

    public Long getId() {
        return id;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getHref() {
        return href;
    }

    public String getType() {
        return type;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public String getName() {
        return name;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    //SET methods
    public void setId(Long id) {
        this.id = id;
    }

    public void setTargetBundleId(String targetBundleId) {
        this.targetBundleId = targetBundleId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHtmlPackage(String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmbeddedWebView(Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public String getAffiliateRedirectUrl() {
        return affiliateRedirectUrl;
    }

    public void setAffiliateRedirectUrl(String affiliateRedirectUrl) {
        this.affiliateRedirectUrl = affiliateRedirectUrl;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void setWeightedPriority(Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    public List<OfferImageData> getImageBundles() {
        return imageBundles;
    }

    public void setImageBundles(List<OfferImageData> imageBundles) {
        this.imageBundles = imageBundles;
    }

    public String getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(String transitionType) {
        this.transitionType = transitionType;
    }

    public String getSplitGroup() {
        return splitGroup;
    }

    public void setSplitGroup(String splitGroup) {
        this.splitGroup = splitGroup;
    }

    public Integer getAssetLimit() {
        return assetLimit;
    }

    public void setAssetLimit(Integer assetLimit) {
        this.assetLimit = assetLimit;
    }

    /**
     * Null after deserialisation, since the field is transient, until it is set again.
     */
    public AssetListProvider getAssetListProvider() {
        return assetListProvider;
    }

    public void setAssetListProvider(AssetListProvider assetListProvider) {
        this.assetListProvider = assetListProvider;
    }

    /**
     * Whether this offer is ready to display or not.
     * This means at least one of its images to display has been loaded.
     *
     * @return true if this offer can be displayed
     */
    public boolean readyToDisplay() {
        // True only when at least one bitmap among the first images up to the display limit is
        // loaded. Later images do not count.
        boolean ready = false;
        List<Bitmap> images = offerImages();
        if(images != null && !images.isEmpty()) {
            ready = true;
        }

        return ready;
    }

    /**
     * The number of images that can be displayed for the offer.
     *
     * @throws IllegalStateException if the offer has no image data
     */
    public int offerImageCount() {
        // Guards maximumNumberOfImagesToDisplay, which calls size() on the image list.
        if(imageBundles == null) {
            throw new IllegalStateException("Offer data doesn't have any images??");
        }

        return maximumNumberOfImagesToDisplay();
    }

    /**
     * Calculates how many images should be displayed for this offer.
     * This is based on the asset limit (or the default of 3 if none is set) or the number of
     * offer images, whichever is smaller.
     *
     * @return The number of images that should be displayed.
     */
    private int maximumNumberOfImagesToDisplay() {
        int assetLimit;

        // Null, zero and negative limits all fall back to the default of 3.
        if (this.assetLimit != null && this.assetLimit > 0) {
            assetLimit = this.assetLimit;
        }
        else {
            assetLimit = DEFAULT_ASSET_LIMIT;
        }

        // Example: no limit and 5 images gives 3, while a limit of 10 and 4 images gives 4.
        // Callers must ensure imageBundles is not null.
        return Math.min(assetLimit, imageBundles.size());
    }

    /**
     * Return this offers images for display.
     * Only the loaded images among the first images up to the display limit are returned.
     *
     * @return List of bitmap images for this offer.
     */
    public List<Bitmap> offerImages() {
        // Returns an immutable empty list here, but a fresh modifiable list below.
        if (imageBundles == null) {
            return Collections.emptyList();
        }

        int maximumNumberOfImagesToDisplay = maximumNumberOfImagesToDisplay();
        List<Bitmap> finalOfferImages = new ArrayList<>(maximumNumberOfImagesToDisplay);

        for (int index = 0; index < maximumNumberOfImagesToDisplay; ++index)
        {
            OfferImageData imageBundle = imageBundles.get(index);
            Bitmap bitmap = imageBundle.getBitmap();

            // Images not yet downloaded are skipped, so the result can be shorter than the limit.
            // A bitmap's position need not match its index in imageBundles.
            if (bitmap != null) {
                finalOfferImages.add(bitmap);
            }
        }

        return finalOfferImages;
    }

    /**
     * Retrieve the name of the image for this offer at given index
     *
     * @param index the image index position in the offer
     * @return the image name
     */
    public String offerImageName(int index) {
        // Returned when there are no images or the index is past the end.
        String imageName = "unknown";

        if(imageBundles != null) {
            if(index < imageBundles.size())
            {
                OfferImageData imageData = imageBundles.get(index);
                imageName = imageData.getImageName();
            }
        }

        return imageName;
    }

    /**
     * Marks the image associated with the url as downloaded.
     * It will find the image and save the bitmap data to it.
     *
     * @param context the application context
     * @param image the data for the bitmap image
     * @param url the requested image url
     */
    public void imageDownloadedForUrl(Context context, byte[] image, String url) {
        // Every bundle with an equal URL gets the data, so duplicate URLs are all updated. Expects
        // imageBundles to be non-null.
        for(OfferImageData imageBundle : imageBundles) {
            if(imageBundle.getImageUrl().compareTo(url) == 0) {
                imageBundle.setBitmapData(image);
            }
        }

        //broadcast that the offer images have been updated
        final Intent intent = new Intent("offerimagesupdated");
        intent.putExtra("identifier", getId());
        intent.putExtra("image", image);
        intent.putExtra("imageLimit", maximumNumberOfImagesToDisplay());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
