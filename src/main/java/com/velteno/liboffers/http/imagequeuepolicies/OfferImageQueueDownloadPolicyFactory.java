package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.List;

/**
 * A factory to generate the offer image download policies.
 */
public final class OfferImageQueueDownloadPolicyFactory {
    /**
     * Static factory only, so it is not instantiable.
     */
    private OfferImageQueueDownloadPolicyFactory() {}

    /**
     * Creates an OfferImageQueueDownloadPolicy based on the offer config and the list of external offers
     *
     * @param offerList the external offer list
     * @param offerConfig the offer config
     * @return the offer image queue download policy
     */
    public static OfferImageQueueDownloadPolicy offerImageQueueDownloadPolicyForOffers(List<Offer> offerList, OfferConfig offerConfig) {
        OfferImageQueueDownloadPolicy policy;

        // Without a config, the offer order policy is used.
        if(offerConfig == null) {
            policy = new OfferOrderOfferImageDownloadPolicy(offerList);
        } else {
            // The decoded policy is never null, so this switch cannot throw. NONE, unrecognised
            // strings and any enum value added later all fall through to offer order.
            switch (offerConfig.getDecodedImageDownloadPolicy()) {
                case FIRST_IMAGE_PRIORITY:
                    policy = new FirstImagePriorityOfferImageDownloadPolicy(offerList);
                    break;
                case NONE:
                case OFFER_ORDER:
                default:
                    policy = new OfferOrderOfferImageDownloadPolicy(offerList);
                    break;
            }
        }

        return policy;
    }
}
