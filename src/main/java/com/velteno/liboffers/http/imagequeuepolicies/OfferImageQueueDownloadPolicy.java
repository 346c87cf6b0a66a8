package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;

import java.util.List;

/**
 * Interface for an offer image download policy.
 * Provides an algorithm for ordering offer image downloads.
 */
public interface OfferImageQueueDownloadPolicy {

    /**
     * Used to generate the policies image resources list.
     *
     * @return the list of image download resources which make up the details for the offers
     */
    public List<ImageDownloadResourceDetails> offerImageResourcesToRequest();
}
