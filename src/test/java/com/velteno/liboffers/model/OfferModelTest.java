package com.velteno.liboffers.model;

import static com.velteno.liboffers.OffersTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velteno.liboffers.session.assetlistprovider.WeightedRandomAssetListProviderImpl;
import com.velteno.liboffers.session.offerlistprovider.WeightedRandomOfferListProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferModelTest {

    /**
     * A weighted draw ranges over the whole total weight: weights 1.0 and 0.05 scale to 10000 and
     * 500, and the draw's top value, 10499, picks the light entry. Seed 3728 makes
     * java.util.Random's first nextInt(10500) give 10499.
     */
    @Test
    public void weightedDrawsReachTheTopOfTheTotalWeight() {
        OfferImageData heavy = image(1.0);
        OfferImageData light = image(0.05);
        Offer offer = new Offer();
        offer.setImageBundles(new ArrayList<OfferImageData>(Arrays.asList(heavy, light)));
        randomOf(WeightedRandomAssetListProviderImpl.class).setSeed(3728);
        assertSame(light, new WeightedRandomAssetListProviderImpl().assetListFromOffer(offer).get(0));

        Offer heavyOffer = offer(1.0);
        Offer lightOffer = offer(0.05);
        WeightedRandomOfferListProvider provider = new WeightedRandomOfferListProvider();
        provider.initWithOffers(new ArrayList<Offer>(Arrays.asList(heavyOffer, lightOffer)));
        randomOf(WeightedRandomOfferListProvider.class).setSeed(3728);
        assertSame(lightOffer, provider.getOffers().get(0));
    }

    /**
     * An image or offer listed twice is placed once, and the draws come to an end. They run on a
     * thread of their own, so that draws that never end fail the test instead of hanging it.
     */
    @Test
    public void anEntryListedTwiceIsPlacedOnce() throws Exception {
        OfferImageData image = image(1.0);
        Offer offer = new Offer();
        offer.setImageBundles(new ArrayList<OfferImageData>(Arrays.asList(image, image(0.5), image)));
        Offer twice = offer(1.0);
        WeightedRandomOfferListProvider provider = new WeightedRandomOfferListProvider();
        provider.initWithOffers(new ArrayList<Offer>(Arrays.asList(twice, offer(0.5), twice)));

        FutureTask<List<Integer>> placed = new FutureTask<List<Integer>>(() -> Arrays.asList(
                new WeightedRandomAssetListProviderImpl().assetListFromOffer(offer).size(),
                provider.getOffers().size()));
        Thread drawing = new Thread(placed);
        drawing.setDaemon(true);
        drawing.start();
        assertEquals(Arrays.asList(2, 2), placed.get(10, TimeUnit.SECONDS));
    }

    private static Random randomOf(Class<?> provider) {
        return field(null, provider, "random");
    }

    private static OfferImageData image(double weight) {
        OfferImageData image = new OfferImageData();
        image.setWeight(weight);
        return image;
    }

    private static Offer offer(double weightedPriority) {
        Offer offer = new Offer();
        offer.setWeightedPriority(weightedPriority);
        return offer;
    }
}
