/*
 * Routes touches on an OpenGL view to the scene node under the finger. On a down event,
 * onInterceptTouchEvent hit-tests the Scenegraph singleton and remembers the node in a weak
 * reference, and later events in that gesture are intercepted while the node is held. onTouchEvent
 * first feeds each event to a GestureDetector, whose scroll and single-tap callbacks wrap events
 * in pan and tap recognizers for nodes implementing GestureEvents. It then forwards raw down,
 * move, up and cancel events to nodes implementing TouchEvents. Up and cancel release the held
 * node, and a touch that hits no node while the background layer is enabled and active broadcasts
 * a dismiss request.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

/**
 * Implementation of BubbleView in OpenGL
 * This class takes care of user input and passes touch and gesture events on to the scene node being hit.
 */

public class BubbleViewOpenGLImpl extends OpenGLView implements BubbleView, GestureDetector.OnGestureListener {

    private static final String LOG_TAG = "BubbleView";

    private GestureDetector gestureDetector;
    /**
     * Held weakly so this view never keeps a scene node alive; once it is cleared or collected,
     * get() yields null and every handler treats that as no node in play.
     */
    private WeakReference<SceneNode> nodeHit = new WeakReference<>(null);


    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public BubbleViewOpenGLImpl(Context context){
        super(context);
    }

    /**
     * Initialisation of the gesture detector
     */
    protected void initialise(){
        super.initialise();
        // The detector calls back into the OnGestureListener methods below; onTouchEvent
        // dereferences it, so initialise must have run before touches arrive.
        gestureDetector = new GestureDetector(getContext(), this);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean result = false;

        // Only a down event runs the hit test; for any other action the view intercepts exactly
        // when a node is still held from an earlier down, so the rest of that gesture reaches
        // onTouchEvent.
        if (action == MotionEvent.ACTION_DOWN){
            result = this.shouldProcessEvent(event);
        } else if (this.getCurrentNodeHit() != null){
            result = true;
        }

        OffersLog.d(LOG_TAG, "onInterceptTouchEvent: "+result, false );
        return result;
    }

    /**
     * Hit-tests the touch point and decides whether this view claims the event, updating nodeHit
     * as a side effect. Returns true on any node hit, or on a miss when both background-layer
     * flags are set; otherwise false.
     */
    private boolean shouldProcessEvent(MotionEvent event){
        OffersLog.d(LOG_TAG, "shouldProcessEvent: "+event, false );

        boolean result = false;
        PointF point = new PointF( event.getX(),event.getY() );

        SceneNode hitNode = Scenegraph.getInstance().pointCollision( point );

        if (hitNode != null){
            // there was a hit
            SceneNode currentNodeHit = this.getCurrentNodeHit();

            if (currentNodeHit == null){
                // all is ok and we will process this event
                nodeHit = new WeakReference<>(hitNode);
            } else {
                // A node already held keeps the touch unless it also passes its own hitTest at
                // this point; e.g. held A, Scenegraph returns B: if A.hitTest is false A stays, if
                // true B takes over.
                if (currentNodeHit == hitNode){
                    // same node that we are already processing
                } else {
                    // perform hit test to previous node
                    boolean touchingPreviousNode = currentNodeHit.hitTest(point);

                    if (touchingPreviousNode){
                        nodeHit = new WeakReference<>(hitNode);
                    }

                }
            }

            // return
            result = true;
        } else if (backgroundLayerEnabled && backgroundLayerActive){
            // no nodes were hit, but there is an active background layer, so the offers are dismissed

            Intent intent = new Intent("dismissoffers");
            // A miss on an active background layer sends the local dismissoffers broadcast and
            // still claims the event.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            result = true;
        }

        return result;
    }


    /**
     * Every event goes through the gesture detector before the raw dispatch below, so on an up
     * event onSingleTapUp still finds the held node before touchesEnded clears it. The detector's
     * return value is then overwritten: true while a node is held or the background layer is
     * enabled and active, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        OffersLog.d(LOG_TAG, "onTouchEvent: "+event, false);

        // send events to be processed by the gesture recognizers
        boolean result = gestureDetector.onTouchEvent(event);

        // send touch events to the SceneNode
        if (this.getCurrentNodeHit() == null){
            // if we are not processing any nodes return false
            if (backgroundLayerEnabled && backgroundLayerActive){
                // if the background layer is active then return true
                OffersLog.d(LOG_TAG, "onTouchEvent - no nodes being interacted with but background active", false);
                result = true;
            } else {
                OffersLog.d(LOG_TAG, "no nodes being interacted with and background inactive" );
                result = false;
            }
        } else {
            result = true;
            // getAction() includes pointer-index bits, so secondary-pointer down and up events
            // match none of these cases and fall to default.
            int action = event.getAction();

            OffersLog.d(LOG_TAG, "processing action: "+action, false );

            switch (action){
                case MotionEvent.ACTION_DOWN:{
                    touchesBegan(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    touchesMoved(event);
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    touchesEnded(event);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:{
                    touchesCancelled(event);
                    break;
                }

                default:{
                    // other events, do nothing
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Each touch helper re-reads the weak reference and forwards only to nodes implementing
     * TouchEvents, passing this view along; other nodes still hold the touch but get no raw
     * events.
     */
    private void touchesBegan(MotionEvent event){
        OffersLog.d(LOG_TAG, "touchesBegan: "+event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null){
            // pass event on to TouchEvents delegate
            if (currentNodeHit instanceof TouchEvents){
                TouchEvents touchObj = (TouchEvents) currentNodeHit;
                touchObj.touchesBegan(event, this);
            }
        }
    }

    private void touchesMoved(MotionEvent event){
        OffersLog.d(LOG_TAG, "touchesMoved: "+event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null){
            // pass event on to TouchEvents delegate
            if (currentNodeHit instanceof TouchEvents){
                TouchEvents touchObj = (TouchEvents) currentNodeHit;
                touchObj.touchesMoved( event, this );
            }
        }
    }

    private void touchesCancelled(MotionEvent event){
        OffersLog.d(LOG_TAG, "touchesCancelled: "+event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null){
            // pass event on to TouchEvents delegate
            if (currentNodeHit instanceof TouchEvents){
                TouchEvents touchObj = (TouchEvents) currentNodeHit;
                touchObj.touchesCancelled( event, this );
            }

            // Cleared even when the node isn't a TouchEvents, ending the interaction so the next
            // down event runs a fresh hit test.
            nodeHit = new WeakReference<>(null);
        }
    }

    private void touchesEnded(MotionEvent event){
        OffersLog.d(LOG_TAG, "touchesEnded: "+event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null){
            // pass event on to TouchEvents delegate
            if (currentNodeHit instanceof TouchEvents){
                TouchEvents touchObj = (TouchEvents) currentNodeHit;
                touchObj.touchesEnded( event, this );
            }

            // As with a cancel, the end of the touch releases the node whatever its type.
            nodeHit = new WeakReference<>(null);
        }
    }


    @Override
    public boolean onDown(MotionEvent event){
        OffersLog.d(LOG_TAG, "onDown: "+event.toString(), false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        // ignoring fling events.
        // we are not processing them.
        OffersLog.d(LOG_TAG, "onFling: "+e1.toString() + e2.toString(), false );

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null){
            if (currentNodeHit instanceof GestureEvents){
                // not implemented
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event){
        OffersLog.d(LOG_TAG, "onLongPress: "+event.toString(), false);
    }

    /**
     * Each scroll step becomes a PanGestureRecognizer with the initial down event, the current
     * move and the distance since the previous onScroll call (previous minus current position),
     * not the total from e1.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
        OffersLog.d(LOG_TAG, "onScroll: "+e1.toString() + e2.toString(), false );
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        // send event on to GestureEvent delegate
        if (currentNodeHit != null){
            if (currentNodeHit instanceof GestureEvents){
                GestureEvents gestureObj = (GestureEvents) currentNodeHit;
                gestureObj.gestureRecognized( new PanGestureRecognizer(e1,e2,distanceX,distanceY) );
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event){
        // do nothing
        OffersLog.d(LOG_TAG, "onShowPress: "+event.toString(), false );
    }

    /**
     * A tap reaches the node only while it is still held, which is the case because touchesEnded
     * runs after the detector.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event){
        OffersLog.d(LOG_TAG, "onSingleTapUp: " + event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        // send event on to GestureEvent delegate
        if (currentNodeHit != null){
            if (currentNodeHit instanceof GestureEvents){
                GestureEvents gestureObj = (GestureEvents) currentNodeHit;
                gestureObj.gestureRecognized( new TapGestureRecognizer(event) );
            }
        }

        return true;
    }

    /**
     * Null both when no node was stored and when the stored node has been garbage-collected.
     */
    private SceneNode getCurrentNodeHit(){
        return nodeHit.get();
    }

}
