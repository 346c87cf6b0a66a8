/*
 * AndroidAnnotations subclass that builds the single UuidManager instance on the first
 * getInstance_ call. It binds the instance to the application context and fills the parent's cache
 * and context fields.
 */
package com.velteno.liboffers.user;

import android.content.Context;

import com.velteno.liboffers.http.Cache_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UuidManager_
    extends UuidManager
{

    private Context context_;
    private static UuidManager_ instance_;

    private UuidManager_(Context context) {
        context_ = context;
    }

    /**
     *
     * @return The singleton instance of this bean
     */
    public static UuidManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current OnViewChangedNotifier is set aside while the bean is built and restored
            // afterward.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UuidManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        cache = Cache_.getInstance_(context_);
        context = context_;
    }

}
