/*
 * Creates an OfferActivationHandlerImpl bound to a context: init_ copies the stored context into
 * the parent's context field, and rebind swaps it later.
 */
package com.velteno.liboffers.session;

import android.content.Context;

/**
 * Each getInstance_ call returns a new instance; nothing is shared between calls.
 */
public final class OfferActivationHandlerImpl_
        extends OfferActivationHandlerImpl
{

    private Context context_;

    private OfferActivationHandlerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
    }

    private void init_() {
        // The constructor and rebind both pass through here, so the parent's field matches
        // context_.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
