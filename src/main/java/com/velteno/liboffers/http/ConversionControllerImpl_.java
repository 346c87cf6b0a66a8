/*
 * Subclass factory that returns a new ConversionControllerImpl on each getInstance_ call and keeps
 * the given context. init_ is empty, so rebind only swaps the stored context.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class ConversionControllerImpl_
        extends ConversionControllerImpl
{

    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
