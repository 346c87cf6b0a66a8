package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.List;

/**
 * Implementations decide the order in which an offer's images are shown.
 */
public interface AssetListProvider {
    /*
    This interface is responsible for providing the ordered list of offer assets
      that implementors of this interface can provide. This is to allow for
      different randomizing algorithms
     */
    public List<OfferImageData> assetListFromOffer(Offer offer);
}
