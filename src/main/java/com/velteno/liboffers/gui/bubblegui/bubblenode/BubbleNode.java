package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

/**
 * Interface used by the BubbleNodeBroadcastReceiver. This must be implemented in the OpenGL implementation (and all other platform-specific implementations)
 * of BubbleNode
 */
public interface BubbleNode {

    /**
     * Upper limit on bubble speed, shared by every implementation.
     */
    float BUBBLE_SPEED_LIMIT_MAX = 1000.0f;

    void setIconScale(PointF value);
    PointF getIconScale();

    float iconScaleFactor();

    void setIconOffset(PointF value);

    float targetSpeed();

    /**
     * Each of these is called by BubbleNodeBroadcastReceiver with the intent of the local
     * broadcast whose action matches it.
     */
    void activateOffer(Intent intent);
    void closeOffer(Intent intent);
    void removeNode(Intent intent);
    void offerReleased(Intent intent);
    void offerImagesUpdated(Intent intent);
}
