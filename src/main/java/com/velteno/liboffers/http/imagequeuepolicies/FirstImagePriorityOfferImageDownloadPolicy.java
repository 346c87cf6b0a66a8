package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * An image request details list generation algorithm which tries to order the requests to ensure
 * the first image of all offers are downloaded first and then all the rest of the offer images.
 */
public final class FirstImagePriorityOfferImageDownloadPolicy implements OfferImageQueueDownloadPolicy {

    private final List<Offer> offerList;

    public FirstImagePriorityOfferImageDownloadPolicy(List<Offer> offerList) {
        this.offerList = offerList;
    }

    /**
     * Creates the images resources to request details list
     */
    @Override
    public List<ImageDownloadResourceDetails> offerImageResourcesToRequest() {

        // A null offer list yields an empty, modifiable list rather than null.
        if(offerList == null) {
            return new ArrayList<ImageDownloadResourceDetails>(0);
        }

        // Example: offers A with images a1, a2, a3 and B with b1, b2 give a1, b1, a2, a3, b2.
        // Offer order is kept within each pass.
        List<ImageDownloadResourceDetails> firstImageResources = getFirstImageResourceFromAllOffers();
        List<ImageDownloadResourceDetails> allButFirstImageResources = getAllButFirstImageResourcesFromAllOffers();
        List<ImageDownloadResourceDetails> imageData = new ArrayList<>(firstImageResources.size() + allButFirstImageResources.size());
        imageData.addAll(firstImageResources);
        imageData.addAll(allButFirstImageResources);

        return imageData;
    }

    /**
     * This will go through all the external offers and find the first image URL and create
     * the image download resource.
     *
     * @return the list of first image ImageDownloadResourceDetails from all the offers
     */
    private List<ImageDownloadResourceDetails> getFirstImageResourceFromAllOffers() {
        // Offers with a null or empty image list are skipped, so this list can be shorter than the
        // offer list. The capacity is only a hint.
        List<ImageDownloadResourceDetails> imageData = new ArrayList<>(offerList.size());

        for(Offer offer : offerList) {
            List<OfferImageData> imageBundles = offer.getImageBundles();
            if(imageBundles != null && !imageBundles.isEmpty()) {
                OfferImageData imageBundleData = imageBundles.get(0);
                imageData.add(new ImageDownloadResourceDetails(offer.getId(), imageBundleData.getImageUrl(), imageBundleData.getImageName()));
            }
        }

        return imageData;
    }

    /**
     * This will go through all the offers and add into list all other images available after the first
     * image.
     *
     * @return the list of ImageDownloadResourceDetails from all the offers after the first
     */
    private List<ImageDownloadResourceDetails> getAllButFirstImageResourcesFromAllOffers() {
        List<ImageDownloadResourceDetails> imageData = new ArrayList<>(offerList.size());

        for(Offer offer : offerList) {
            List<OfferImageData> imageBundles = offer.getImageBundles();
            // An offer with a single image adds nothing here, because its one image is already in
            // the first pass.
            if(imageBundles != null && imageBundles.size() > 1) {

                // Starting at 1 keeps the first image out, so this policy never lists an image
                // twice.
                for(int index = 1; index < imageBundles.size(); ++index) {
                    OfferImageData imageBundleData = imageBundles.get(index);
                    imageData.add(new ImageDownloadResourceDetails(offer.getId(), imageBundleData.getImageUrl(), imageBundleData.getImageName()));
                }
            }
        }

        return imageData;
    }
}
