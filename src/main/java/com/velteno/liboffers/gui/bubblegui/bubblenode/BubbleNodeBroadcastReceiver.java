package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * BubbleNodeBroadcastReceiver contains the local broadcasts to make each individual bubble respond to state changes or calls made by the offers
 * system
 */
public final class BubbleNodeBroadcastReceiver extends BroadcastReceiver {
    private static final String EVENT_ACTIVATE_OFFER = "activateoffer";
    private static final String EVENT_CLOSE_OFFER = "closeoffer";
    private static final String EVENT_REMOVE_NODE = "removenode";
    private static final String EVENT_OFFER_RELEASED = "offerreleased";
    private static final String EVENT_OFFER_IMAGES_UPDATED = "offerimagesupdated";

    /**
     * Held weakly so that being registered with LocalBroadcastManager does not keep the node
     * alive. Once the node is collected, broadcasts are ignored.
     */
    private final WeakReference<BubbleNode> owner;
    private final Context context;

    /**
     * Constructor - needs an instance of the throwing object and registers the events
     *
     * @param owner     The class registering to listen to the events
     * @param context   The parent contexts
     */
    public BubbleNodeBroadcastReceiver(final BubbleNode owner, final Context context) {
        this.owner = new WeakReference<BubbleNode>(owner);
        this.context = context;

        // The same receiver is registered once per action. shutdown() must be called to remove all
        // five registrations; otherwise the receiver stays registered after the node is gone.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_ACTIVATE_OFFER));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_CLOSE_OFFER));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_REMOVE_NODE));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_OFFER_RELEASED));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_OFFER_IMAGES_UPDATED));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If the node has been collected, the event is dropped without effect.
        BubbleNode node = owner.get();
        if(node != null) {
            final String action = intent.getAction();
            // Actions that match none of the five constants fall through and do nothing.
            if (action.equals(EVENT_ACTIVATE_OFFER)) {
                node.activateOffer(intent);

            } else if (action.equals(EVENT_CLOSE_OFFER)) {
                node.closeOffer(intent);

            } else if (action.equals(EVENT_REMOVE_NODE)) {
                node.removeNode(intent);

            } else if (action.equals(EVENT_OFFER_RELEASED)) {
                node.offerReleased(intent);

            } else if (action.equals(EVENT_OFFER_IMAGES_UPDATED)) {
                node.offerImagesUpdated(intent);

            }
        }
    }

    /**
     * Unregisters from the local broadcasts
     */
    public void shutdown() {
        // A single call removes every filter registered in the constructor.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
