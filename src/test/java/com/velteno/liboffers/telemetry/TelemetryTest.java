package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.OffersTestSupport.privateSession;
import static com.velteno.liboffers.OffersTestSupport.startServer;
import static com.velteno.liboffers.OffersTestSupport.startSession;
import static com.velteno.liboffers.OffersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.Offers;
import com.velteno.liboffers.OffersTestSupport.AnalyticsHits;
import com.velteno.liboffers.OffersTestSupport.Listener;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.user.UuidManager_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private Context app;
    private StubServer server;
    private AnalyticsHits analytics;
    private String uuid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        analytics = new AnalyticsHits();
        // Read before any session so it can be compared with the "trackingId" the conversion
        // tracker receives.
        uuid = UuidManager_.getInstance_(app).getUuid();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A game's session with the feed's streams "evo": its start reaches Google Analytics and the
     * conversion tracker; opening a store offer posts the store event with the offer's fields; the
     * advertised game, started later on the same device, reports the conversion.
     */
    @Test
    public void sessionStartAndStoreOpenReachEveryStreamAndALaterStartConverts() {
        final Listener listener = new Listener(true);
        OfferSession session = startSession(listener, app);

        // Both streams are awaited together: the Google Analytics session start and one conversion
        // start event.
        waitFor(() -> analytics.event("sessionstart", null) != null && server.startEvents().size() == 1);
        // The account comes from the feed's config, not from the test.
        assertEquals("UA-00000000-1", analytics.event("sessionstart", null).get("&tid"));
        assertEquals(uuid, server.startEvents().get(0).get("trackingId"));
        assertEquals(app.getPackageName(), server.startEvents().get(0).get("targetBundleId"));

        // The bubble of the amazon offer is popped: the GUI hands it, with its event data, to the
        // session's activation.
        final OfferPrivateSession privateSession = privateSession(session);
        // Filtering out these three ids leaves the racer offer as the next one, as the
        // "targetBundleId" check below confirms.
        final ArrayList<String> others = new ArrayList<String>(Arrays.asList("101", "103", "104"));
        // The offer must have its images loaded before nextOfferDataFromListUsingFilter returns
        // it.
        waitFor(() -> listener.available() && privateSession.nextOfferDataFromListUsingFilter(others) != null);
        Offer racer = privateSession.nextOfferDataFromListUsingFilter(others);
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("index", 1);
        // The image name must match the index passed, since the store event repeats it as
        // "imageName".
        eventData.put("imageName", racer.offerImageName(1));
        privateSession.activateOfferWithData(racer, eventData);

        waitFor(() -> server.storeEvents().size() == 1);
        Map<String, String> storeEvent = server.storeEvents().get(0);
        assertEquals(uuid, storeEvent.get("trackingId"));
        assertEquals(app.getPackageName(), storeEvent.get("sourceBundleId"));
        assertEquals("com.example.racer", storeEvent.get("targetBundleId"));
        assertEquals(racer.offerImageName(1), storeEvent.get("imageName"));
        assertEquals("B", storeEvent.get("splitGroup"));
        assertEquals("https://example.com/redirect?target=com.example.racer", storeEvent.get("redirectURL"));
        assertTrue(analytics.event("appstoreopen", "Example Racer") != null);

        session.closeSession();
        // Closing dispatches the local hits, so the dispatched count equals every hit recorded so
        // far.
        assertEquals(analytics.ga.getHits().size(), analytics.ga.getDispatchedCount());

        // The advertised game starts on the same device.
        Context racerApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.racer";
            }
        };
        Offers.initialiseSession(new Listener(true), "default", OfferSession.StoreType.STORE_TYPE_AMAZON, racerApp);
        waitFor(() -> analytics.event("purchaseconversion", "com.example.racer") != null);
        // The newest start event comes from the racer app's session.
        assertEquals("com.example.racer", server.startEvents().get(server.startEvents().size() - 1).get("targetBundleId"));
    }

    /**
     * Posters follow the config's streams: rebuilt only when the streams change; without "o"
     * nothing reaches the conversion tracker; page views without events give screen views only.
     */
    @Test
    public void postersFollowTheConfigStreams() {
        AnalyticsPostController controller = AnalyticsPostController_.getInstance_(app);
        // The poster is fetched once and kept; later calls show whether a config change rebuilt
        // what it posts through.
        AnalyticsPoster poster = controller.getAnalyticsPoster();
        Offer offer = new Offer();
        offer.setName("Rule Offer");
        offer.setType("googleplay");
        offer.setTargetBundleId("com.example.rule");

        // Stream "e" alone gives Google Analytics events for all calls; the store open is not
        // posted to the server, as the zero store events at the end confirm.
        controller.offerConfigUpdated(config("e", "UA-1"));
        poster.logSessionStartEventWithData(new HashMap<String, String>());
        poster.logAppstoreOpenEventForOffer(offer, new HashMap<String, Object>());
        poster.logDisplayEventForOffer(offer, new HashMap<String, Object>());
        assertEquals("UA-1", analytics.event("sessionstart", null).get("&tid"));
        assertEquals("UA-1", analytics.event("display", "Rule Offer").get("&tid"));

        // Same streams, new account: the posters are kept.
        controller.offerConfigUpdated(config("e", "UA-2"));
        poster.logReleaseEventForOffer(offer, new HashMap<String, Object>());
        // Still "UA-1": same streams mean no rebuild, so the new account is ignored.
        assertEquals("UA-1", analytics.event("release", "Rule Offer").get("&tid"));

        // New streams: rebuilt, with page views and conversion tracking but no events.
        controller.offerConfigUpdated(config("vo", "UA-3"));
        int before = analytics.ga.getHits().size();
        poster.logDisplayEventForOffer(offer, new HashMap<String, Object>());
        poster.logSessionStartEventWithData(new HashMap<String, String>());
        List<Map<String, String>> hits = analytics.ga.getHits();
        // Only one new hit: the display became a screen view named by the offer ("&cd"), and the
        // session start gave no Google Analytics hit.
        assertEquals(before + 1, hits.size());
        assertEquals("screenview", hits.get(before).get("&t"));
        assertEquals("Rule Offer", hits.get(before).get("&cd"));
        assertEquals("UA-3", hits.get(before).get("&tid"));

        // With "o" now in the streams, the session start reaches the conversion tracker.
        waitFor(() -> server.startEvents().size() == 1);
        assertEquals(uuid, server.startEvents().get(0).get("trackingId"));
        assertEquals(0, server.storeEvents().size());
    }

    // ---------------------------------------------------------------------------

    private OfferConfig config(String streams, String googleAccount) {
        OfferConfig config = new OfferConfig();
        config.setTelemetryStreams(streams);
        config.setGoogleAccount(googleAccount);
        // Points the conversion tracker at the stub server, with a trailing slash.
        config.setConversionServerUrl(server.baseUrl() + "/");
        return config;
    }
}
