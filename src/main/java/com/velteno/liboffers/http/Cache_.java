package com.velteno.liboffers.http;

import android.content.Context;

/**
 * Each getInstance_ call returns a new instance; they all share the one cache directory.
 */
public final class Cache_
        extends Cache
{

    private Context context_;

    private Cache_(Context context) {
        context_ = context;
        init_();
    }

    public static Cache_ getInstance_(Context context) {
        return new Cache_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
