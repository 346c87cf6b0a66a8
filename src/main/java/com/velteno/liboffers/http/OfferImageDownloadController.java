package com.velteno.liboffers.http;

/**
 * Downloads offer images, a limited number at a time, and reports each result through the result
 * handler.
 */
public interface OfferImageDownloadController {

    public void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails);

    public void setResultHandler(OfferImageDataClientResultHandler resultHandler);

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads);

    /**
     * Told on the main thread of each image that was downloaded or could not be.
     */
    public interface OfferImageDataClientResultHandler {

        void imageDownloaded(Long offerId, byte[] data, String url, String name, Long cacheExpiryTime);

        void imageDownloadFailed(Long offerId, String url, String name);
    }
}
