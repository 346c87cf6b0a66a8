/*
 * Runs offer sessions against a stub HTTP server under Robolectric and checks the feed and image
 * downloads, the listener's events, the file cache and its expiry, closing, and the private
 * session's answers to the GUI. Each test gets a server started in setUp and stopped in tearDown.
 * requestsTo counts the server's recorded request paths by prefix, and cacheFiles lists files in
 * the app's cache dir named "ptocache_" plus an id prefix. Tests poll with waitFor until the
 * expected events or files appear, and only then assert.
 */
package com.velteno.liboffers.session;

import static com.velteno.liboffers.OffersTestSupport.idleFor;
import static com.velteno.liboffers.OffersTestSupport.png;
import static com.velteno.liboffers.OffersTestSupport.startServer;
import static com.velteno.liboffers.OffersTestSupport.startSession;
import static com.velteno.liboffers.OffersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport.Listener;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;
import com.velteno.liboffers.session.offerlistprovider.OrderedListOfferListProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfferSessionTest {

    private Context app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The server is started anew for each test, so requestsTo counts only what this test's
        // sessions asked for.
        server = startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A session gets the feed and its images, tells the listener, and caches both. A game with its
     * own Application class is still asked for by its package.
     */
    @Test
    public void sessionGetsOffersAndImagesAndTellsListener() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.name = "com.example.game.GameApplication";
        Listener listener = new Listener(false);
        OfferSession session = startSession(listener, app);
        waitFor(() -> !listener.events.isEmpty());
        // Exactly one event is expected, so a second callback such as a failure after availability
        // would fail here.
        assertEquals(Arrays.asList("available"), listener.events);

        // The stub feed's images come to seven cache files; the assertions below require each to
        // be requested once and the feed once.
        waitFor(() -> cacheFiles("OfferImage").size() == 7);
        assertEquals(7, requestsTo("/images/"));
        assertEquals(1, requestsTo("/offers/offersfeed/2.1/"));
        assertTrue(server.requests().stream().anyMatch(request -> request.contains("/3.2/" + app.getPackageName() + "/")));
        assertEquals(1, cacheFiles("OfferData").size());
        session.closeSession();
    }

    /** Within the feed's max-age a new session needs no server: feed and images come from the cache. */
    @Test
    public void secondSessionWithinExpiryStartsFromCacheWithServerStopped() {
        Listener first = new Listener(false);
        OfferSession session = startSession(first, app);
        // Both the event and all seven image files are awaited before closing, so the second
        // session finds a complete cache.
        waitFor(() -> first.events.size() == 1 && cacheFiles("OfferImage").size() == 7);
        session.closeSession();
        // With the server stopped, any request from the second session fails, so an "available"
        // event shows the feed and images came from the cache.
        server.stop();

        Listener second = new Listener(false);
        session = startSession(second, app);
        waitFor(() -> !second.events.isEmpty());
        assertEquals(Arrays.asList("available"), second.events);
        session.closeSession();
    }

    /** Cache items are found and replaced by their whole id, not by an id inside another's. */
    @Test
    public void cacheItemsAreFoundAndReplacedByTheirWholeId() {
        Cache cache = Cache_.getInstance_(app);
        Date expiry = new Date(System.currentTimeMillis() + 60000);
        // "OfferData2" starts with "OfferData", so a lookup that matched by prefix would wrongly
        // return "other" at the next line.
        cache.putCacheItemForId("OfferData2", "other", expiry);
        assertNull(cache.getCacheItemForId("OfferData"));
        cache.replaceCacheItemForId("OfferData", "own", expiry);
        assertEquals("own", cache.getCacheItemForId("OfferData"));
        assertEquals("other", cache.getCacheItemForId("OfferData2"));
    }

    /** An expired feed is cleared from the cache and downloaded again. */
    @Test
    public void expiredFeedIsClearedAndDownloadedAgain() {
        // A max-age of 0 makes the cached feed expire at once, so round i has made i feed requests
        // in total.
        server.setMaxAge(0);
        for (int i = 1; i <= 2; i++) {
            Listener listener = new Listener(false);
            OfferSession session = startSession(listener, app);
            waitFor(() -> !listener.events.isEmpty() && cacheFiles("OfferImage").size() == 7);
            assertEquals(Arrays.asList("available"), listener.events);
            session.closeSession();
            assertEquals(i, requestsTo("/offers/offersfeed/"));
        }
        // The expired feed file was replaced, not added to, so one OfferData file remains.
        assertEquals(1, cacheFiles("OfferData").size());
        // Images keep their own, longer expiry, so the second session downloaded none.
        assertEquals(7, requestsTo("/images/"));
    }

    @Test
    public void unreachableServerEndsInOffersFailedWithReason() {
        // Stopping the server first makes the feed request fail; the event string is passed as the
        // assertion message so the reason shows on failure.
        server.stop();
        Listener listener = new Listener(false);
        OfferSession session = startSession(listener, app);
        waitFor(() -> !listener.events.isEmpty());
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).startsWith("failed: "));
        session.closeSession();
    }

    /**
     * Closing removes the UI at once; a session closed before its offers arrive downloads no
     * images and never calls its listener; a new session then starts as usual, and closing it
     * twice does no harm.
     */
    @Test
    public void closedSessionLeavesNothingRunningAndANewOneStarts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child count of the content view before any offer UI, used as the baseline.
        int views = content.getChildCount();

        Listener first = new Listener(false);
        OfferSession session = startSession(first, app);
        waitFor(() -> !first.events.isEmpty() && cacheFiles("OfferImage").size() == 7);
        // Activation adds exactly one view; the check after closeSession runs without waitFor, so
        // removal must happen inside the close call.
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        assertEquals(views + 1, content.getChildCount());
        session.closeSession();
        assertEquals(views, content.getChildCount());

        // Deleting every "ptocache_Offer" file forces the next session to download, so a stray
        // download after closing would raise the image request count.
        clearCache();
        int images = requestsTo("/images/");
        Listener closed = new Listener(false);
        // Closed right after starting, before its feed can arrive.
        startSession(closed, app).closeSession();
        // Idling 1.5 seconds lets any pending work run before checking that no event and no image
        // request happened.
        idleFor(1500);
        assertEquals(Collections.emptyList(), closed.events);
        assertEquals(images, requestsTo("/images/"));

        Listener next = new Listener(false);
        session = startSession(next, app);
        waitFor(() -> !next.events.isEmpty());
        assertEquals(Arrays.asList("available"), next.events);
        session.closeSession();
        // A second close on the same session must not throw.
        session.closeSession();
    }

    /**
     * The GUI's questions: the next offer is the first, in list order, whose images are loaded and
     * whose id the filter lacks; offers are ready in order when the next ones, filter left out, are
     * all loaded; released offers are remembered as displayed, across sessions.
     */
    @Test
    public void guiQuestionsFollowListOrderFilterLoadedImagesAndDisplayedOffers() throws Exception {
        Offer one = offer(1, true);
        // Offer 2 has no bitmap, so it counts as not loaded.
        Offer two = offer(2, false);
        Offer three = offer(3, true);
        OrderedListOfferListProvider provider = new OrderedListOfferListProvider();
        provider.initWithOffers(new ArrayList<Offer>(Arrays.asList(one, two, three)));
        OfferPrivateSession session = OfferPrivateSession_.getInstance_(app);
        assertFalse(session.offerDataAvailable());
        // Data becomes available only once a provider is handed to the private session.
        session.offerListProviderDetermined(provider);
        assertTrue(session.offerDataAvailable());

        assertSame(one, session.nextOfferDataFromListUsingFilter(ids()));
        // Filter {"1"} skips offer 1, offer 2 is not loaded, so offer 3 is next; with {"1","3"}
        // only unloaded offer 2 remains, giving null.
        assertSame(three, session.nextOfferDataFromListUsingFilter(ids("1")));
        assertNull(session.nextOfferDataFromListUsingFilter(ids("1", "3")));

        assertTrue(session.areOffersWithCountReadyInOrder(1, ids()));
        // Count 2 with no filter takes offers 1 and 2; offer 2 is not loaded, so false.
        assertFalse(session.areOffersWithCountReadyInOrder(2, ids()));
        assertFalse(session.areOffersWithCountReadyInOrder(1, ids("1")));
        assertTrue(session.areOffersWithCountReadyInOrder(2, ids("2")));
        // Filter {"2"} leaves offers 1 and 3, both loaded, so a count of 5, above the offers left,
        // is still true.
        assertTrue(session.areOffersWithCountReadyInOrder(5, ids("2")));
        // With every id filtered out no offer is left, and the answer is false.
        assertFalse(session.areOffersWithCountReadyInOrder(1, ids("1", "2", "3")));

        assertEquals(3, session.remainingNewOffersToDisplay());
        session.offerWasReleasedWithData(three, new HashMap<String, Object>());
        assertTrue(session.hasOfferBeenDisplayed("3"));
        assertFalse(session.hasOfferBeenDisplayed("1"));
        assertEquals(2, session.remainingNewOffersToDisplay());
        // A second lookup through getInstance_ still reports offer 3 as displayed.
        assertTrue(OfferPrivateSession_.getInstance_(app).hasOfferBeenDisplayed("3"));
    }

    // ---------------------------------------------------------------------------

    private int requestsTo(String prefix) {
        int count = 0;
        for (String request : server.requests()) {
            // Prefix match: "/images/" counts every image path, "/offers/offersfeed/" every feed
            // version.
            if (request.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private List<String> cacheFiles(String id) {
        List<String> files = new ArrayList<String>();
        for (String name : app.getCacheDir().list()) {
            // A prefix match, so "Offer" matches both OfferImage and OfferData files.
            if (name.startsWith("ptocache_" + id)) {
                files.add(name);
            }
        }
        return files;
    }

    private void clearCache() {
        for (String name : cacheFiles("Offer")) {
            // The delete result is asserted so a file left behind fails the test at once.
            assertTrue(new File(app.getCacheDir(), name).delete());
        }
    }

    private static ArrayList<String> ids(String... ids) {
        // A mutable ArrayList, the type the session's filter parameters take.
        return new ArrayList<String>(Arrays.asList(ids));
    }

    private static Offer offer(long id, boolean loaded) throws Exception {
        OfferImageData image = new OfferImageData();
        image.setImageUrl("http://127.0.0.1/images/" + id + ".png");
        image.setImageName("image" + id);
        // Only offers built with loaded true get bitmap data; the others keep none.
        if (loaded) {
            image.setBitmapData(png());
        }
        Offer offer = new Offer();
        offer.setId(id);
        offer.setType("googleplay");
        offer.setImageBundles(new ArrayList<OfferImageData>(Arrays.asList(image)));
        return offer;
    }
}
