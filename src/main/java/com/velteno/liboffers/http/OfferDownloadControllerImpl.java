package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.imagequeuepolicies.OfferImageQueueDownloadPolicyFactory;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.assetlistprovider.AssetListProviderFactory;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Gets the offer data from the cache while it is fresh, or from the offers server, and then the
 * images of its offers, from the cache or the server. Results reach the listener on the main
 * thread.
 */
@EBean
public class OfferDownloadControllerImpl implements OfferDownloadController,
        OfferDataDownloadController.OfferDataDownloadControllerListener,
        OfferImageDownloadController.OfferImageDataClientResultHandler {

    private static final String LOG_TAG = "Offers";

    /**
     * Id of this controller's background tasks, so that a closing session can cancel them.
     */
    public static final String BACKGROUND_TASK_ID = "OfferDownloadController";

    /**
     * Cache ids become part of file names, so image ids are built from a hex digest of the URL.
     * All image ids have the same length, so one never contains another.
     */
    private static final String CACHE_KEY_OFFER_DATA = "OfferData";
    private static final String CACHE_KEY_IMAGE_PREFIX = "OfferImage";

    @RootContext
    Context context;

    @Bean
    Cache cache;

    @Bean(OfferDataDownloadControllerImpl.class)
    OfferDataDownloadController offerDataDownloadController;

    @Bean(OfferImageDownloadControllerImpl.class)
    OfferImageDownloadController offerImageDownloadController;

    /**
     * Held weakly, like the listeners of the other download controllers.
     */
    private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadControllerListener>(null);

    private OfferConfig currentOfferConfig;
    private List<Offer> offers;

    /**
     * Images still to arrive or fail, and whether any arrived, so that a session whose images all
     * fail hears why.
     */
    private int imagesOutstanding;
    private boolean imageLoaded;

    @Override
    public void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        }
        this.listener = new WeakReference<OfferDownloadControllerListener>(listener);
        loadOfferData(baseUrl, storeType);
    }

    @Override
    public OfferConfig getCurrentOfferConfig() {
        return currentOfferConfig;
    }

    /**
     * Called when the session closes: nothing more reaches the listener, and queued images that
     * have not started are left waiting, since a limit of zero starts none.
     */
    public void cancelDownload() {
        this.listener = new WeakReference<OfferDownloadControllerListener>(null);
        offerImageDownloadController.setMaxConcurrentDownloads(0);
    }

    // ===========================================================================
    // Offer data
    // ===========================================================================

    /**
     * Clears expired cache items, then uses the cached offer data if there is any left, or asks
     * the offers server for it.
     */
    @Background(id = BACKGROUND_TASK_ID)
    void loadOfferData(String baseUrl, OfferSession.StoreType storeType) {
        try {
            cache.clearCacheOfAllItemsExpiringBefore(new Date());
            final Object cachedOfferData = cache.getCacheItemForId(CACHE_KEY_OFFER_DATA);
            if (cachedOfferData instanceof OfferData) {
                OffersLog.d(LOG_TAG, "Using offer data from cache");
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        offerDataLoaded((OfferData) cachedOfferData);
                    }
                });
                return;
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to read offer data from cache: " + t);
        }

        // The country is the one of the device's locale; the under age segment is not sent.
        offerDataDownloadController.downloadOfferData(baseUrl, storeType, this, Locale.getDefault().getCountry(), null);
    }

    @Override
    public void offerDataDownloaded(OfferData offerData, Long cacheExpiryTime) {
        if (listener.get() == null) {
            return;
        }
        // Written before the offers are used, so the cached copy holds the server's order and no
        // image data.
        try {
            if (cacheExpiryTime != null) {
                cache.replaceCacheItemForId(CACHE_KEY_OFFER_DATA, offerData, expiryDateAfter(cacheExpiryTime));
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to store offer data in cache: " + t);
        }
        offerDataLoaded(offerData);
    }

    @Override
    public void offerDataDownloadFailed(String reason) {
        if (reason == null) {
            reason = "Failed to download offer data";
        }
        reportFailure(reason);
    }

    /**
     * Picks the list provider by the config's rotation algorithm, orders each offer's images with
     * its asset list provider, tells the listener, then starts on the images.
     */
    private void offerDataLoaded(OfferData offerData) {
        final OfferDownloadControllerListener listener = this.listener.get();
        if (listener == null) {
            OffersLog.d(LOG_TAG, "Listener not available after offer data was loaded");
            return;
        }

        try {
            currentOfferConfig = offerData.getOfferConfig();
            offers = offerData.getOffers();

            OfferConfig.RotationAlgorithm rotationAlgorithm = OfferConfig.RotationAlgorithm.UNKNOWN;
            if (currentOfferConfig != null) {
                rotationAlgorithm = currentOfferConfig.getDecodedRotationAlgorithm();
            }
            OfferListProvider offerListProvider = OfferListProviderFactory.providerForRotationAlgorithm(rotationAlgorithm);

            for (Offer offer : offers) {
                offer.setAssetListProvider(AssetListProviderFactory.assetListProviderForOffer());
                offer.setImageBundles(offer.getAssetListProvider().assetListFromOffer(offer));
            }
            offerListProvider.initWithOffers(offers);

            listener.offerListProviderDetermined(offerListProvider);
            for (Offer offer : offers) {
                listener.offerDownloaded(offer);
            }
            listener.offerDataUpdatedWithConfig(currentOfferConfig);

            if (offers.isEmpty()) {
                reportFailure("No offers available");
                return;
            }

            // Images are queued in the order of the config's image policy, over the offers in the
            // order they will be shown.
            List<ImageDownloadResourceDetails> imageResources = OfferImageQueueDownloadPolicyFactory
                    .offerImageQueueDownloadPolicyForOffers(offerListProvider.getOffers(), currentOfferConfig)
                    .offerImageResourcesToRequest();
            if (imageResources.isEmpty()) {
                reportFailure("No offer images available");
                return;
            }

            imagesOutstanding = imageResources.size();
            imageLoaded = false;
            if (currentOfferConfig != null && currentOfferConfig.getMaxConcurrentImageDownloads() != null
                    && currentOfferConfig.getMaxConcurrentImageDownloads() > 0) {
                offerImageDownloadController.setMaxConcurrentDownloads(currentOfferConfig.getMaxConcurrentImageDownloads());
            }
            offerImageDownloadController.setResultHandler(this);
            loadImages(imageResources);

        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to process offer data: " + t);
            reportFailure("Failed to process offer data: " + t);
        }
    }

    // ===========================================================================
    // Images
    // ===========================================================================

    /**
     * Uses each image's cached data where there is some, and queues the rest for download.
     */
    @Background(id = BACKGROUND_TASK_ID)
    void loadImages(List<ImageDownloadResourceDetails> imageResources) {
        for (final ImageDownloadResourceDetails imageResource : imageResources) {
            if (listener.get() == null) {
                return;
            }
            try {
                Object cachedImage = cache.getCacheItemForId(cacheIdForImageUrl(imageResource.getImageUrl()));
                if (cachedImage instanceof byte[]) {
                    final byte[] imageData = (byte[]) cachedImage;
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            imageLoaded(imageResource.getOfferId(), imageData, imageResource.getImageUrl(), imageResource.getImageName());
                        }
                    });
                } else {
                    offerImageDownloadController.queueImageDataToDownloadForOffer(imageResource);
                }
            } catch (Throwable t) {
                OffersLog.e(LOG_TAG, "Failed to load image " + imageResource.getImageUrl() + ": " + t);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        imageDownloadFailed(imageResource.getOfferId(), imageResource.getImageUrl(), imageResource.getImageName());
                    }
                });
            }
        }
    }

    @Override
    public void imageDownloaded(Long offerId, byte[] data, String url, String name, Long cacheExpiryTime) {
        if (listener.get() == null) {
            return;
        }
        try {
            if (cacheExpiryTime != null) {
                cache.replaceCacheItemForId(cacheIdForImageUrl(url), data, expiryDateAfter(cacheExpiryTime));
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to store image " + url + " in cache: " + t);
        }
        imageLoaded(offerId, data, url, name);
    }

    @Override
    public void imageDownloadFailed(Long offerId, String url, String name) {
        if (listener.get() == null) {
            return;
        }
        OffersLog.e(LOG_TAG, "Failed to download image " + name + " for offer " + offerId + " from " + url);
        imagesOutstanding--;
        if (imagesOutstanding == 0 && !imageLoaded) {
            reportFailure("Failed to download offer images");
        }
    }

    private void imageLoaded(Long offerId, byte[] data, String url, String name) {
        imagesOutstanding--;
        imageLoaded = true;

        Offer offer = offerForId(offerId);
        if (offer == null) {
            return;
        }
        offer.imageDownloadedForUrl(context, data, url);

        final OfferDownloadControllerListener listener = this.listener.get();
        if (listener != null) {
            listener.offerImageDownloaded(offerId, data, name);
        }
    }

    // ===========================================================================
    // Internal Methods
    // ===========================================================================

    private Offer offerForId(Long offerId) {
        if (offers == null || offerId == null) {
            return null;
        }
        for (Offer offer : offers) {
            if (offerId.equals(offer.getId())) {
                return offer;
            }
        }
        return null;
    }

    private void reportFailure(String reason) {
        OffersLog.e(LOG_TAG, "Offer download failed: " + reason);
        final OfferDownloadControllerListener listener = this.listener.get();
        if (listener != null) {
            listener.offerDownloadControllerFailed(reason);
        }
    }

    private void postToMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * The expiry times given with downloads are durations in milliseconds from now.
     */
    private static Date expiryDateAfter(Long cacheExpiryTime) {
        return new Date(System.currentTimeMillis() + cacheExpiryTime);
    }

    /**
     * For example "OfferImage" followed by the 40 hex digits of the URL's SHA-1 digest.
     */
    static String cacheIdForImageUrl(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(url.getBytes(Config.DEFAULT_CHARSET));
            StringBuilder sb = new StringBuilder(CACHE_KEY_IMAGE_PREFIX);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build cache id for " + url, e);
        }
    }
}
