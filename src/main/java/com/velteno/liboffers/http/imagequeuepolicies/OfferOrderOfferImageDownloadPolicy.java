package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The image download policy which will just order the offer images based on the offer order.
 */
public final class OfferOrderOfferImageDownloadPolicy implements OfferImageQueueDownloadPolicy {

    private final List<Offer> offerList;

    public OfferOrderOfferImageDownloadPolicy(List<Offer> offerList) {
        this.offerList = offerList;
    }

    /**
     * Creates a list containing the sorted image download resources.
     */
    @Override
    public List<ImageDownloadResourceDetails> offerImageResourcesToRequest() {
        // A null offer list yields an empty list rather than null.
        if(offerList == null) {
            return new ArrayList<>(0);
        }

        List<ImageDownloadResourceDetails> imageData = new ArrayList<>(10); //initial capacity will be readjusted if required

        // Images follow offer order, and each offer's images keep their own order, so A[a1, a2]
        // and B[b1] give a1, a2, b1. Offers with a null image list add nothing.
        for(Offer offer : offerList) {
            List<OfferImageData> imageBundles = offer.getImageBundles();

            if(imageBundles != null) {
                for (OfferImageData imageBundleData : imageBundles) {
                    imageData.add(new ImageDownloadResourceDetails(offer.getId(), imageBundleData.getImageUrl(), imageBundleData.getImageName()));
                }
            }
        }

        return imageData;
    }
}
