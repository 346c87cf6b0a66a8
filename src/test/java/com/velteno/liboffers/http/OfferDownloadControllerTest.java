/*
 * Tests the image download queue against a local HTTP server that serves a formatted feed and slow
 * PNG images. Each download() call clears the cache, sets the policy and concurrency limit that
 * the next feed will carry, and resets the request log and peak counter. It then starts a
 * controller and waits until the listener has seen all six images. The handler runs on a thread
 * pool so image requests can overlap. It logs each image path and tracks the peak number of
 * requests open at once with two atomic counters. The last step leaves the cache filled and checks
 * that nothing is fetched again.
 */
package com.velteno.liboffers.http;

import static com.velteno.liboffers.OffersTestSupport.png;
import static com.velteno.liboffers.OffersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferImageData;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image queue, against a server that answers slowly and counts the downloads it serves at
 * once: the order of the config's image policy, its concurrency limit, and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferDownloadControllerTest {

    /**
     * Eight placeholders: the policy, the concurrency limit, then six image bundles split three,
     * two and one over offers 1, 2 and 3, so images 0–2 belong to offer 1, 3–4 to offer 2 and 5 to
     * offer 3.
     */
    private static final String FEED = "{\"data\":{\"offerConfig\":{\"rotationAlgorithm\":\"ORDERED_LIST\","
            + "\"imageDownloadPolicy\":\"%s\",\"maxConcurrentImageDownloads\":%d},\"offers\":["
            + "{\"id\":1,\"type\":\"googleplay\",\"imageBundles\":[%s,%s,%s]},"
            + "{\"id\":2,\"type\":\"amazon\",\"imageBundles\":[%s,%s]},"
            + "{\"id\":3,\"type\":\"weblink\",\"imageBundles\":[%s]}]}}";

    private Context app;
    private HttpServer server;
    private byte[] png;
    /** Held here: the download controllers hold their listeners, this one included, weakly. */
    private OfferDownloadControllerImpl controller;
    private String policy;
    private int maxConcurrent;
    /**
     * Synchronized because handler threads add to it concurrently while the test thread reads and
     * clears it.
     */
    private final List<String> imageRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Requests being served right now; mostInFlight keeps the highest value this reached since the
     * last reset.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger mostInFlight = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        png = png();
        // Port 0 lets the system pick a free port, which baseUrl reads back for both the feed URL
        // and the image URLs inside it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Without an executor the server handles exchanges one at a time on its dispatcher thread,
        // so more than one request in flight could never be observed.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void imagesFollowThePolicyWithTheConfigsConcurrencyAndAreReusedFromTheCache() {
        // One at a time, the requests come in exactly the policy's order.
        List<Offer> offers = download("FIRST_IMAGE_PRIORITY", 1);
        List<String> expected = new ArrayList<String>();
        for (Offer offer : offers) {
            expected.add(path(offer.getImageBundles().get(0)));
        }
        for (Offer offer : offers) {
            for (OfferImageData image : offer.getImageBundles().subList(1, offer.getImageBundles().size())) {
                expected.add(path(image));
            }
        }
        assertEquals(expected, imageRequests);
        assertEquals(1, mostInFlight.get());

        offers = download("OFFER_ORDER", 1);
        expected.clear();
        // OFFER_ORDER takes each offer's images in turn, giving /images/0 through 5 in sequence.
        for (Offer offer : offers) {
            for (OfferImageData image : offer.getImageBundles()) {
                expected.add(path(image));
            }
        }
        assertEquals(expected, imageRequests);

        // With two at a time the arrival order is not fixed, so only the six distinct paths and a
        // peak of two overlapping requests are checked.
        download("OFFER_ORDER", 2);
        assertEquals(6, new HashSet<String>(imageRequests).size());
        assertEquals(2, mostInFlight.get());

        // Without clearing the cache: feed and images come from it, and the offers are ready.
        imageRequests.clear();
        Listener listener = new Listener();
        controller = OfferDownloadControllerImpl_.getInstance_(app);
        // Port 1 is not the test server's port, so whatever it returns must come from the cache
        // filled by the last download.
        controller.startDownload("http://127.0.0.1:1", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, listener);
        waitFor(() -> listener.images.size() == 6);
        assertEquals(0, imageRequests.size());
        for (Offer offer : listener.offers) {
            assertTrue(offer.readyToDisplay());
        }
    }

    // ---------------------------------------------------------------------------

    private List<Offer> download(String policy, int maxConcurrent) {
        // Cleared so every image is requested again; otherwise images cached by an earlier run
        // would never reach the handler and would be missing from the log.
        Cache_.getInstance_(app).clearCacheOfAllItems();
        this.policy = policy;
        this.maxConcurrent = maxConcurrent;
        imageRequests.clear();
        mostInFlight.set(0);
        Listener listener = new Listener();
        controller = OfferDownloadControllerImpl_.getInstance_(app);
        controller.startDownload(baseUrl(), OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, listener);
        waitFor(() -> listener.images.size() == 6);
        return listener.offers;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String path(OfferImageData image) {
        // Cuts the URL at "/images/" so it matches the request path the handler logs, without host
        // and port.
        return image.getImageUrl().substring(image.getImageUrl().indexOf("/images/"));
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = png;
        if (path.startsWith("/offers/")) {
            Object[] values = new Object[8];
            values[0] = policy;
            values[1] = maxConcurrent;
            for (int i = 0; i < 6; i++) {
                values[i + 2] = "{\"imageUrl\":\"" + baseUrl() + "/images/" + i + ".png\",\"imageName\":\"i" + i + "\"}";
            }
            body = String.format(FEED, values).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        } else {
            imageRequests.add(path);
            // Raises the peak to the new in-flight count whenever that count is higher.
            mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                // Holding each request for 100 ms keeps it open long enough for parallel downloads
                // to overlap and show in the peak.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            inFlight.decrementAndGet();
        }
        // Allows both the feed and the images to be cached for 600 seconds, which the cache-only
        // step at the end relies on.
        exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Listener implements OfferDownloadController.OfferDownloadControllerListener {
        final List<Offer> offers = new ArrayList<Offer>();
        final List<String> images = new ArrayList<String>();

        public void offerListProviderDetermined(OfferListProvider offerListProvider) {
        }

        public void offerDownloaded(Offer offer) {
            offers.add(offer);
        }

        /**
         * Only the image names are kept; six of them is the signal that a download has finished.
         */
        public void offerImageDownloaded(Long offerInternalId, byte[] bytes, String imageName) {
            images.add(imageName);
        }

        public void offerDownloadControllerFailed(String reason) {
            fail("failed: " + reason);
        }

        public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        }
    }
}
