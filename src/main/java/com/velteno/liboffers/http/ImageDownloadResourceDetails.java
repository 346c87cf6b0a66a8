/*
 * Describes one image to download: offer id, URL and name fixed at construction. It also holds an
 * AtomicBoolean that starts false and is shared by reference, so callers change it through
 * getProcessing even though the field is final.
 */
package com.velteno.liboffers.http;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageDownloadResourceDetails {
    private final Long offerId;
    private final String imageUrl;
    private final AtomicBoolean processing;
    private final String imageName;


    public ImageDownloadResourceDetails(Long offerId, String imageUrl, String imageName) {
        this.offerId = offerId;
        this.imageUrl = imageUrl;
        this.imageName = imageName;
        this.processing = new AtomicBoolean();
    }

    public Long getOfferId() {
        return offerId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageName() {
        return imageName;
    }

    public AtomicBoolean getProcessing() {
        return processing;
    }
}
